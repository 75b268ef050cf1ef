/*
 * Adapts an Ehcache cache, looked up by the configured name from the singleton CacheManager, to
 * the CacheProvider contract, storing each page as an Element keyed by its request id.
 */
package com.dalnorex.cache.impl;

import com.dalnorex.cache.CacheProvider;
import com.dalnorex.cache.CachedPage;
import com.dalnorex.config.Configuration;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EhCacheProviderImpl implements CacheProvider {

    private final Cache cache;

    public EhCacheProviderImpl() {

        // If no cache of that name is defined in the Ehcache configuration, getCache returns null
        // and later calls here throw NullPointerException.
        this.cache = CacheManager.create().getCache(Configuration.ehCacheName());
    }

    @Override
    public void clear() {

        cache.removeAll();
    }

    @Override
    public void shutdown() {

        cache.dispose();
    }

    @Override
    public int cacheEntries() {

        // The statistics count is a long narrowed to int.
        return (int) cache.getStatistics().getObjectCount();
    }

    @Override
    public void removePage(String rqId) {

        cache.remove(rqId);
    }

    @Override
    public CachedPage retrievePage(String rqId) {

        Element element = cache.get(rqId);
        // A key that is absent or has expired yields null, which is the contract's value for a
        // miss.
        if (element == null) {
            return null;
        } else {
            return (CachedPage) element.getObjectValue();
        }
    }

    @Override
    public void storePage(String rqId, CachedPage cachedPage) {

        cache.put(new Element(rqId, cachedPage));
    }

    private final static Logger log = LoggerFactory.getLogger(EhCacheProviderImpl.class);

}
