package com.selbelix.engine.asset;

public enum ResourceType {
	Data,
	Image,
	Xml,
	Plist,
	
	/**
	 * Count must stay last, because its ordinal sizes the per-type cache and pending lists.
	 */
	Count	// Placeholder for number of enum constants
}
