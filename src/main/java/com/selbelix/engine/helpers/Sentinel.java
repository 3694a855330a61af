/*
 * Declares an empty final type with no fields or methods.
 */
package com.selbelix.engine.helpers;

public final class Sentinel {
}
