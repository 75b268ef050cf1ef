/*
 * Buffers each HTTP response, caches HTML pages under a per-request id and inserts configured
 * script fragments into them before the page reaches the client. init sets up logging, builds the
 * script list and creates the cache provider. doFilter first decides whether to skip the request
 * entirely, then runs the chain into a BufferedHttpResponseWrapper and writes the captured bytes
 * back either unchanged or rewritten by performInjection. The script list is shared by all
 * requests; refreshConfig rebuilds it under a lock and swaps it in whole. destroy clears and shuts
 * down the cache.
 */
package com.dalnorex.filter;

import com.dalnorex.cache.CacheProvider;
import com.dalnorex.cache.CacheProviderFactory;
import com.dalnorex.cache.CachedPage;
import com.dalnorex.config.Configuration;
import com.dalnorex.digest.RequestDigest;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

public class DalnoRexScriptInjectFilter implements Filter {

	public void init(FilterConfig config) throws ServletException {

		//configure logging from dalnorex.log4j.properties when the bundled log4j is present
		try{
			// Logging is configured from dalnorex.log4j.properties only when this bundled
			// appender class loads. Otherwise the lookup is skipped silently and the default
			// logging setup stays.
			Class.forName("com.dalnorex.org.apache.log4j.Appender");
			// The context class loader is used so the properties file is found on the web
			// application's classpath.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			URL url = loader.getResource("dalnorex.log4j.properties");
			PropertyConfigurator.configure(url);
		}catch (ClassNotFoundException cnfe){
		}

		log.info("initializing dalnorex filter");
		// force is true so the script list is built even when the configuration reports nothing
		// new.
		refreshConfig(config.getServletContext(), true);

		try{ //init cache provider
			cache = CacheProviderFactory.create();
			// Published under "dalnorex.cache.provider" so other components in the same context
			// can reach the pages stored by performInjection.
			config.getServletContext().
				setAttribute("dalnorex.cache.provider", cache);
		} catch (Exception ex){
			log.error("cache provider failure", ex);
			// A failed cache provider aborts filter initialisation, since performInjection stores
			// every processed page in it.
			throw new ServletException(ex);
		}
	}

	/**
	 * Synchronized so that two refreshes cannot interleave. The list is filled anew and then
	 * swapped in, so a request that is injecting keeps the whole list it started with. With force
	 * set, the list is rebuilt even when the configuration reports no change.
	 */
	private synchronized void refreshConfig(ServletContext ctx, boolean force)
			throws ServletException {
		// Each request calls this through doFilter, so every request takes this lock once even
		// when nothing has changed.
		boolean refreshDone = Configuration.refreshConfig(ctx);
		if (refreshDone || force){
			List<DalnoRexScript> filled = new ArrayList<DalnoRexScript>();
			log.debug("parsing script xml tree");
			NodeList scriptTags = Configuration.dalnoRexScripts().getElementsByTagName("script");
			for (int i=0; i<scriptTags.getLength(); i++)
				filled.add(new DalnoRexScript(scriptTags.item(i)));
			this.scripts = filled;
			log.info("DalnoRex scripts detected: {}", this.scripts.size());
		}
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {

		// Non-HTTP requests are rejected outright rather than passed along the chain.
		if (!(servletRequest instanceof HttpServletRequest))
			throw new ServletException("only http protocol is supported by DalnoRex filter");

		HttpServletRequest request = (HttpServletRequest)servletRequest;
		HttpServletResponse response = (HttpServletResponse)servletResponse;

		boolean enableDebugLog = log.isDebugEnabled();

		boolean disableFilter = false;
		String requestId = null;

		try{
			// The same id is stored as a request attribute, used as the cache key in
			// performInjection and substituted for %CacheToken% in scripts.
			requestId = RequestDigest.id(request); 
			request.setAttribute("dalnorex.request.id", requestId);

			if (enableDebugLog)
				log.debug("uri: {}, requestId: {}", RequestDigest.uri(request), requestId);

			// verifying configuration for disabled scenarios ...
			refreshConfig(request.getSession().getServletContext(), false);

			// Requests under <context>/DalnoRexCache are never buffered or injected.
			disableFilter = RequestDigest.uri(request).startsWith(request.getContextPath() + "/DalnoRexCache");
			// The flag is compared case-insensitively with "true"; any other value, such as "yes",
			// leaves the filter active.
			disableFilter = disableFilter ||
						Configuration.disable().toLowerCase().equals("true");

			if (!disableFilter){
				String cookieName = Configuration.doNotProcessCookieName();
				String cookieValue = Configuration.doNotProcessCookieValue();
				Cookie [] cookies = request.getCookies();
				if (cookies != null) {
					for (Cookie cookie : cookies){
						// The cookie name is matched case-insensitively, and a null configured
						// value lets a cookie with that name disable processing whatever its
						// value.
						if ((cookie.getName().equalsIgnoreCase(cookieName)) &&
							((cookieValue == null || cookieValue.equalsIgnoreCase(cookie.getValue())))){
							if (enableDebugLog)
								log.debug("cookie: {} detected", cookieName);

							disableFilter = true;
							break;
						}
					}
				}
			}
			
		} catch (Exception ex){
			// Any exception while deciding, including one from the configuration refresh, sends
			// the request through unfiltered.
			log.debug("error in init, fallback to original resource w/o injecting scripts");
			chain.doFilter(servletRequest, servletResponse);
			return;
		}
		
		if (disableFilter) {

			if (enableDebugLog)
				log.debug("skip case found, fallback to original resource w/o injecting scripts");

			chain.doFilter(servletRequest, servletResponse);
			return;
		}

		// Output of the downstream resource goes into this wrapper; the client receives nothing
		// until writeAsBytes or writeAsString runs below.
		BufferedHttpResponseWrapper wrappedResponse = new BufferedHttpResponseWrapper(response);

		try{
			if (enableDebugLog)
				log.debug("proceed to original resource first");
			chain.doFilter(request, wrappedResponse);
		}finally{
			if (enableDebugLog)
				log.debug("request processing complete, flushing underlying buffers; sc: {}", 
					new Integer(wrappedResponse.statusCode));
			// Flushing in finally moves pending output into the buffer even when the chain throws;
			// the exception still propagates, so nothing is then written to the client.
			wrappedResponse.flush();
		}

		if (enableDebugLog)
			log.debug("wrappedResponse; stream: {}, size: {}, buffer: {}, encoding: {}",
					new Object[]{new Boolean(wrappedResponse.stream != null),
					new Integer(wrappedResponse.stream != null ? wrappedResponse.stream.buffer.size() : -1),
					new Boolean(wrappedResponse.stream != null ? wrappedResponse.stream.buffer != null : false),
					wrappedResponse.getCharacterEncoding()});

		// A null stream is treated as an empty response and nothing is written to the client.
		if (wrappedResponse.stream == null){
			log.debug("empty response, returning no content");
			return;
		}
		if (wrappedResponse.stream.buffer == null){
			log.error("empty response buffer for a non empty stream, returning no content");
			return;
		}

		// Unless ignoreHttpStatusCode is set, any status other than 200, such as 302 or 404, gets
		// its bytes written back unchanged, and only when there are any.
		if (!Configuration.ignoreHttpStatusCode() &&
				wrappedResponse.statusCode != HttpServletResponse.SC_OK){
			if (enableDebugLog)
				log.debug("abnormal status code {}; writing original response; bytes: {}", 
						new Object[]{new Integer(wrappedResponse.statusCode), 
						new Integer(wrappedResponse.stream != null ? wrappedResponse.stream.buffer.size() : 0)});
			
			if (wrappedResponse.stream != null && wrappedResponse.stream.buffer.size() > 0)
				writeAsBytes(response, wrappedResponse);

		}else if ((request.getQueryString() != null && request.getQueryString().contains("dalnoRexDoNotProcess=true")) ||
			(request.getAttribute("dalnoRexDoNotProcess") != null && 
			 Boolean.valueOf((String)request.getAttribute("dalnoRexDoNotProcess")))) {
			
			// Reached when the query string contains dalnoRexDoNotProcess=true anywhere, or the
			// request attribute of that name is a String that Boolean.valueOf reads as true, case
			// ignored.
			if (enableDebugLog)
				log.debug("explicit dalnoRexDoNotProcess param; writing original response; bytes: {}", 
					new Integer(wrappedResponse.stream != null ? wrappedResponse.stream.buffer.size() : 0));

			if (wrappedResponse.stream != null && wrappedResponse.stream.buffer.size() > 0)
				writeAsBytes(response, wrappedResponse);

		}else{
			//handle normally
			String contentType = wrappedResponse.getContentType();
			// Matching is by substring, so a value like "text/html; charset=UTF-8" qualifies.
			if (contentType != null && 
				((contentType.toLowerCase().indexOf("text/html") >=0) ||
				(contentType.toLowerCase().indexOf("application/xhtml") >= 0))) { //do scripts injection

				String content = performInjection(requestId, request, wrappedResponse, contentType);

				if (enableDebugLog)
					log.debug("writing processed content to client; chars: {}", new Integer(content.length()));

				writeAsString(response, content);
			}else{
				if (enableDebugLog)
					log.debug("non processable content type: {}; no caching done either; writing original response; bytes : {}", 
						new Object[]{contentType, new Integer(wrappedResponse.stream != null ? wrappedResponse.stream.buffer.size() : 0)});
				// Unlike the branches above, this writes the buffer even when it is empty.
				writeAsBytes(response, wrappedResponse);
			}
		}
	}

	/**
	 * Decodes the buffer with the response encoding and caches the page as it was before
	 * injection. It then applies each script in list order to the text the previous scripts
	 * produced. The loop iterates whichever list the volatile field held when it started.
	 */
	private String performInjection(String requestId, 
			HttpServletRequest request, BufferedHttpResponseWrapper wrappedResponse, String contentType)
			throws UnsupportedEncodingException
	{
		String content;
		String encoding = wrappedResponse.getCharacterEncoding();
		content = new String(wrappedResponse.stream.buffer.toByteArray(), encoding);

		boolean enableDebugLog = log.isDebugEnabled();
		if (enableDebugLog)
			log.debug("content type: {}, encoding: {}, chars: {}, requestId: {}",
					new Object[]{contentType, encoding, new Integer(content.length()), requestId});

		// cache html content ...
		cache.storePage(requestId, new CachedPage(
			request, contentType, content.getBytes(encoding)));
	
		// inject scripts into response html content ...
		for (DalnoRexScript script : scripts){
			if (enableDebugLog)
				log.debug("injecting dalnorex script fragment: {}", script.name);

			// The check runs on the already modified content, so text inserted by an earlier
			// script can stop a later one.
			if (script.doNotReplace != null && script.doNotReplace.matcher(content).find()){
				if (enableDebugLog)
					log.debug("do not replace regexp: ({}) found inside content; skip dalnorex script injection", 
							script.doNotReplace);
				continue;
			}

			if (script.insertAfter != null){
				if (enableDebugLog)
					log.debug("insert after regexp: ({}) found; injecting script into html content", 
						script.insertAfter);
				// Only the first match is used. If both insertAfter and insertBefore are set, the
				// script is inserted twice. The script is quoted, so $ and backslashes in it stay.
				content = script.insertAfter.matcher(content).replaceFirst(
					"$0" + Matcher.quoteReplacement(enrichContent(request, requestId, script.content)));
			}

			if (script.insertBefore != null){
				if (enableDebugLog)
					log.debug("insert before regexp: ({}) found; injecting script into html content", 
						script.insertBefore);
				// replaceFirst leaves the content unchanged when the anchor is not found, so a
				// missing anchor injects nothing and logs no warning.
				content = script.insertBefore.matcher(content).replaceFirst(
					Matcher.quoteReplacement(enrichContent(request, requestId, script.content)) + "$0");
			}
		}
		return content;
	}

	/**
	 * For host "shop", port 8080 and context "/app", %RootPath% becomes "shop:8080/app"; port 80
	 * is omitted, no scheme is added, and port 443 is kept. %RootPath% is replaced first, then
	 * %CacheToken%, both case-insensitively.
	 */
	private String enrichContent(HttpServletRequest request, String requestId, String scriptContent) {

		//%RootPath%  - replaced with server name, non-default port and context path
		//%CacheToken% - replaced with the request id

		String rootPath =
			request.getServerName() +
			(request.getServerPort() != 80 ? ":" + request.getServerPort() : "") +
			request.getContextPath();

		log.debug("enriching script with RootPath: {}; CacheToken: {}",
			rootPath, requestId);

		return cacheTokenRe.matcher(
				rootPathRe.matcher(scriptContent).replaceAll(rootPath)).replaceAll(requestId);
	}

	private static void writeAsString(HttpServletResponse response, String content) throws IOException {

		PrintWriter writer = response.getWriter();
		try{
			writer.write(content);
		}finally{
			// Closing the writer commits the response, so nothing can be appended after this.
			writer.close();
		}
	}

	private static void writeAsBytes(HttpServletResponse response, BufferedHttpResponseWrapper wrappedResponse)
			throws IOException {

		OutputStream stream = response.getOutputStream();
		try{
			// The captured bytes go out exactly as the resource produced them, with no
			// re-encoding.
			stream.write(wrappedResponse.stream.buffer.toByteArray());
		}finally{
			stream.close();
		}
	}

	public void destroy() {
		cache.clear();
		cache.shutdown();
	}

	/**
	 * Assigned in init and shared by all requests.
	 */
	private CacheProvider cache;
	/**
	 * Volatile so requests see the list refreshConfig swaps in; it starts empty until init fills
	 * it.
	 */
	private volatile List<DalnoRexScript> scripts = new ArrayList<DalnoRexScript>();
	private static final Logger log = LoggerFactory.getLogger(DalnoRexScriptInjectFilter.class);
	private static final Pattern rootPathRe = Pattern.compile("%RootPath%", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	private static final Pattern cacheTokenRe = Pattern.compile("%CacheToken%", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
}
