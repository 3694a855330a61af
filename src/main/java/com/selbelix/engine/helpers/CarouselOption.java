/*
 * Names the adjustable settings of a carousel layout, such as arc and radius.
 */
package com.selbelix.engine.helpers;

public enum CarouselOption
{
	Count,
    Arc,
    Angle, 
    Radius, 
    Tilt,
    Spacing
}
