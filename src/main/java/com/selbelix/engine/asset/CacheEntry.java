package com.selbelix.engine.asset;

/**
 * One entry per URI and type. Storing again replaces value in place.
 */
public final class CacheEntry {
    public Object value;    // the cached resource
}
