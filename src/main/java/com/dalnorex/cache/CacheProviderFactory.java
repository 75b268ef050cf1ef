/*
 * Builds the configured CacheProvider by loading the class named in Configuration and calling its
 * no-argument constructor reflectively.
 */
package com.dalnorex.cache;

import com.dalnorex.config.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheProviderFactory {

    public static CacheProvider create() throws Exception {

        int cacheSize = Configuration.cacheSize();
        String cacheProviderClass = Configuration.cacheProviderClass();

        log.info("create cache; provider: {}, size: {}", cacheProviderClass, cacheSize);

        // Any class-loading, instantiation or cast failure propagates to the caller as an
        // exception. The logged size is not passed to the provider from here.
        return (CacheProvider) Class.forName(cacheProviderClass).newInstance();
    }

    private final static Logger log = LoggerFactory.getLogger(CacheProviderFactory.class);

}
