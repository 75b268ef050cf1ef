/*
 * Holds the application's settings as static state: a DOM Document parsed from the scripts XML
 * file, a Properties set loaded from the properties file, and an IP filter built from those
 * properties. refreshConfig reloads each source only when its file is newer than the last load or
 * nothing has been loaded yet, and falls back to the servlet resource stream when the context has
 * no real file path. The typed getters read the shared Properties with defaults, so they return
 * defaults until the first successful load.
 */
package com.dalnorex.config;

import com.dalnorex.network.IPAccessFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Configuration {

    /**
     * Synchronized on the class so two refreshes never load at once. Both reloads are assigned
     * before combining so each runs; the result is true if either source was loaded. An XML
     * failure skips the properties reload for this call, and every failure is logged and reported
     * as false instead of thrown.
     */
    public synchronized static boolean refreshConfig(ServletContext context) {

        try {
            boolean xml = reloadXml(context);
            boolean prop = reloadProperties(context);
            return xml || prop;
        } catch (ParserConfigurationException e) {
            log.error("xml parser failure", e);
        } catch (SAXException e) {
            log.error("xml parser failure", e);
        } catch (IOException e) {
            log.error("cannot locate DalnoRex configuration: {}", e.getMessage());
        } catch (ServletException e) {
            log.error("unknown failure", e);
        }

        return false;
    }

    private static boolean reloadXml(ServletContext context) throws IOException, ParserConfigurationException,
        SAXException {

        // getRealPath returns null when the webapp content is not available as files on disk; then
        // no timestamp can be read.
        String dalnoRexScriptsPath = context.getRealPath(dalnoRexScriptsXmlPath);
        if (dalnoRexScriptsPath != null) {
            long dalnoRexScriptsTs = new File(dalnoRexScriptsPath).lastModified();

            // Example: last load stored 1000 and the file now reports 2000, so it reloads. A
            // missing file reports 0, which never exceeds the stored value, so only the null check
            // can force a load, and that then fails opening the file.
            if ((xmlFileTs.get() < dalnoRexScriptsTs) || (dalnoRexScripts == null)) {
                log.info("loading xml content from file: " + dalnoRexScriptsPath);

                parseAndClose(new FileInputStream(dalnoRexScriptsPath));

                // The timestamp is stored only after a successful parse, so a failed parse is
                // retried on the next refresh.
                xmlFileTs.set(dalnoRexScriptsTs);

                return true;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("xml file is already uptodate");
                }
            }
        } else {
            // Without a file path changes cannot be detected, so the resource is parsed only once.
            if (dalnoRexScripts == null) {
                log.info("loading xml content from resource: " + dalnoRexScriptsXmlPath);
                parseAndClose(context.getResourceAsStream(dalnoRexScriptsXmlPath));
                return true;
            } else {
                log.debug("can't determine xml file timestamp; xml is already loaded");
            }
        }

        return false;
    }

    private static boolean reloadProperties(ServletContext context) throws IOException, ServletException {

        String dalnoRexPropPath = context.getRealPath(dalnoRexPropsPath);
        if (dalnoRexPropPath != null) {
            long dalnoRexPropTs = new File(dalnoRexPropPath).lastModified();

            // Same rule as the XML: a newer file or nothing loaded yet triggers a load; the
            // timestamp is stored only after it succeeds.
            if ((propFileTs.get() < dalnoRexPropTs) || (properties.isEmpty())) {
                log.info("loading properties from file: " + dalnoRexPropPath);

                // Properties.load adds to the existing entries without clearing them, so a key
                // removed from the file keeps its old value.
                loadPropAndClose(new FileInputStream(dalnoRexPropPath));

                propFileTs.set(dalnoRexPropTs);

                return true;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("config properties are already uptodate");
                }
            }
        } else if (properties.isEmpty()) {
            log.info("loading properties from resource: " + dalnoRexPropsPath);
            loadPropAndClose(context.getResourceAsStream(dalnoRexPropsPath));
            return true;
        } else {
            if (log.isDebugEnabled()) {
                log.debug("can't determine file timestamp; properties are already loaded");
            }
        }

        return false;
    }

    private static void parseAndClose(InputStream in) throws SAXException, IOException, ParserConfigurationException {

        // A null stream means the resource was not found; it is reported under the configured
        // path.
        if (in == null) {
            throw new FileNotFoundException(dalnoRexScriptsXmlPath);
        }
        try {
            dalnoRexScripts = DocumentBuilderFactory
                .newInstance()
                .newDocumentBuilder()
                .parse(in);
        } finally {
            in.close();
        }
    }

    private static void loadPropAndClose(InputStream in) throws IOException, ServletException {

        if (in == null) {
            throw new FileNotFoundException(dalnoRexPropsPath);
        }
        try {
            properties.load(in);
            // The IP filter is rebuilt on every properties load from the AllowedAddresses value,
            // which is null if the key is absent.
            allowedAddresses = new IPAccessFilter(properties.getProperty("AllowedAddresses"));
        } finally {
            in.close();
        }
    }

    public static Document dalnoRexScripts() {

        return dalnoRexScripts;
    }

    public static String ehCacheName() {

        return properties.getProperty("EhCacheName", "dalnoRexCache");
    }

    public static int cacheSize() {

        // Throws NumberFormatException if MaxCachedPages is not an integer.
        return Integer.parseInt(properties.getProperty("MaxCachedPages", "100"));
    }

    public static boolean deleteAfterPull() {

        // Only the text true, in any letter case, yields true; anything else is false.
        return Boolean.parseBoolean(properties.getProperty("DeleteAfterPull", "false"));
    }

    public static String doNotProcessCookieName() {

        return properties.getProperty("DoNotProcessCookieName", "DoNotProcessCookie");
    }

    public static String doNotProcessCookieValue() {

        // No default: returns null when the key is absent.
        return properties.getProperty("DoNotProcessCookieValue");
    }

    public static String cacheProviderClass() {

        return properties.getProperty("CacheProvider", "com.dalnorex.cache.impl.HashMapProviderImpl");
    }

    public static IPAccessFilter allowedAddresses() {

        return allowedAddresses;
    }

    /**
     * Returned as raw text, not parsed, so callers compare the string themselves.
     */
    public static String disable() {
        return properties.getProperty("Disable", "false");
    }

    public static String ipAddressHeaderFieldName() {
        return properties.getProperty("IPAddressHeaderFieldName", "");
    }

    public static boolean ignoreHttpStatusCode() {
        return Boolean.valueOf(properties.getProperty("IgnoreHttpStatusCode", "false"));
    }

    /**
     * Public and mutable; shared by every getter and filled by loadPropAndClose.
     */
    public static final Properties properties = new Properties();

    private static Document dalnoRexScripts;

    private static IPAccessFilter allowedAddresses;

    private final static String dalnoRexScriptsXmlPath = "/WEB-INF/DalnoRexScripts.xml";

    private final static String dalnoRexPropsPath = "/WEB-INF/DalnoRex.properties";

    /**
     * Last-modified times of the two files at their last successful load, starting at 0.
     */
    private static AtomicLong propFileTs = new AtomicLong();

    private static AtomicLong xmlFileTs = new AtomicLong();

    private final static Logger log = LoggerFactory.getLogger(Configuration.class);

}
