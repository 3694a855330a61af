/*
 * Holds the in-memory caches: a list indexed by ResourceType ordinal, each element a map from URI
 * to CacheEntry.
 */
package com.selbelix.engine.asset;

import java.util.ArrayList;
import java.util.HashMap;

public final class CacheStore {
    ArrayList caches = new ArrayList(ResourceType.Count.ordinal());
    CacheStore() {
        for (int i = 0; i < ResourceType.Count.ordinal(); ++i)
            caches.add(new HashMap());
    }
    /**
     * Null or an unknown string falls back to Cache.
     */
    public static CachePolicy parsePolicy(String value){
    	if(value==null)
    		return CachePolicy.Cache;
        return value.equals("NoCache") ? CachePolicy.NoCache :
                value.equals("Cache") ? CachePolicy.Cache :
                value.equals("CacheImportant") ? CachePolicy.CacheImportant :
                value.equals("NoCacheLookup") ? CachePolicy.NoCacheLookup : 
                CachePolicy.Cache;
    }

}
