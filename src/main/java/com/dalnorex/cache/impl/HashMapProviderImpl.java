/*
 * Keeps pages in memory in an insertion-ordered LinkedHashMap capped at the configured cache size,
 * wrapped for synchronized access; once the cap is passed the oldest stored page is dropped.
 */
package com.dalnorex.cache.impl;

import com.dalnorex.cache.CacheProvider;
import com.dalnorex.cache.CachedPage;
import com.dalnorex.config.Configuration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashMapProviderImpl implements CacheProvider {

    private final Map<String, CachedPage> pages;

    public HashMapProviderImpl() {

        // The limit is read once at construction, so later configuration reloads do not resize an
        // existing cache.
        final int limit = Configuration.cacheSize();
        this.pages =
            Collections
                .synchronizedMap(new LinkedHashMap<String, CachedPage>() {

                    @Override
                    protected boolean removeEldestEntry(Map.Entry<String, CachedPage> eldest) {

                        // Called after each put: with limit 100, the 101st distinct id makes size
                        // 101, so the eldest entry is evicted and 100 remain. Re-putting an
                        // existing id keeps its original position because the map is
                        // insertion-ordered.
                        return size() > limit;
                    }
                });
    }

    @Override
    public void clear() {

        pages.clear();
    }

    @Override
    public void shutdown() {

        // Shutdown only empties the map; the provider stays usable afterwards.
        pages.clear();
    }

    @Override
    public int cacheEntries() {

        return pages.size();
    }

    @Override
    public CachedPage retrievePage(String rqId) {

        return pages.get(rqId);
    }

    @Override
    public void storePage(String rqId, CachedPage cachedResponse) {

        pages.put(rqId, cachedResponse);
    }

    @Override
    public void removePage(String rqId) {

        pages.remove(rqId);
    }

    private final Logger log = LoggerFactory.getLogger(HashMapProviderImpl.class);

}
