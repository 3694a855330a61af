/*
 * Lists the carousel layout styles, from linear through wheel and cover flow to custom.
 */
package com.selbelix.engine.helpers;

public enum CarouselType
{
    Linear,
    Rotary,
    InvertedRotary,
    Cylinder,
    InvertedCylinder,
    Wheel,
    InvertedWheel,
    CoverFlow,
    CoverFlow2,
    TimeMachine,
    InvertedTimeMachine,
    Custom
}
