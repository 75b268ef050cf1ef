/*
 * Contract for a page store that keeps CachedPage objects under request id strings, with clearing
 * and counting.
 */
package com.dalnorex.cache;

public interface CacheProvider {

    public void clear();

    public void shutdown();

    public int cacheEntries();

    public void removePage(String rqId);

    public CachedPage retrievePage(String rqId);

    public void storePage(String rqId, CachedPage cachedResponse);

}
