/*
 * Checks both cache providers through the CacheProvider calls. The in-memory map is capped by the
 * MaxCachedPages property of the static Configuration, which every test in the class loader
 * shares. The Ehcache provider uses the cache manager that the example's ehcache.xml sets up.
 * Every page is built from a request proxy that answers null to each call.
 */
package com.dalnorex.cache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dalnorex.cache.CacheProvider;
import com.dalnorex.cache.CachedPage;
import com.dalnorex.config.Configuration;

import java.io.File;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.CacheManager;

import org.junit.Test;

public class CacheProvidersTest {

    /**
     * Builds a page with a one-byte body from a request proxy that returns null for every method,
     * so no real request is needed.
     */
    private static CachedPage page() {
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> null);
        return new CachedPage(request, "text/html", new byte[] {'<'});
    }

    @Test
    public void hashMapDropsTheOldestPagePastMaxCachedPages() {
        // Set before the provider is created; the finally removes it so other tests sharing the
        // static Configuration don't keep a cap of 2.
        Configuration.properties.setProperty("MaxCachedPages", "2");
        try {
            CacheProvider cache = new HashMapProviderImpl();
            // Second and third are kept so assertSame can check that the very same instances come
            // back.
            CachedPage second = page(), third = page();
            cache.storePage("first", page());
            cache.storePage("second", second);
            cache.storePage("third", third);

            // With a cap of 2, storing the third page drops the first and oldest, while the two
            // later ones stay.
            assertNull(cache.retrievePage("first"));
            assertSame(second, cache.retrievePage("second"));
            assertSame(third, cache.retrievePage("third"));
        } finally {
            Configuration.properties.remove("MaxCachedPages");
        }
    }

    @Test
    public void ehCacheStoresCountsAndRemovesPagesInTheExampleCache() throws Exception {
        // The singleton manager is created from the example's config before the provider is
        // constructed.
        CacheManager.create(new File("example/WEB-INF/classes/ehcache.xml").toURI().toURL());
        CacheProvider cache = new EhCacheProviderImpl();
        CachedPage page = page();
        cache.storePage("id", page);

        assertSame(page, cache.retrievePage("id"));
        // cacheEntries is 1 after one store and falls to 0 after removePage.
        assertEquals(1, cache.cacheEntries());
        cache.removePage("id");
        assertNull(cache.retrievePage("id"));
        assertEquals(0, cache.cacheEntries());
    }
}
