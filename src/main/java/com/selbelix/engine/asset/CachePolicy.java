package com.selbelix.engine.asset;

/**
 * Parsed from strings by CacheStore.parsePolicy. Unknown names become Cache.
 */
public enum CachePolicy {
	NoCache,			// do not add item to cache after retrieval
	NoCacheLookup,		// do not try to retrieve the item from cache (in case of asset loader)
	Cache,				// stores item in cache, but final decision on whether the item is actually added to the cache is left to the asset loader
	CacheImportant		// force the item to be stored in the cache

}
