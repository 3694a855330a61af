/*
 * Declares an empty final class with no fields or methods.
 */
package com.selbelix.engine;

public final class UnusedHolder
{
}
