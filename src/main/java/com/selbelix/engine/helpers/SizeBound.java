package com.selbelix.engine.helpers;

/**
 * minimum or maximum bound type
 *
 */
enum SizeBound {
	/**
	 * Marks whether a size is a lower or an upper limit.
	 */
	MIN,
	MAX;
}
