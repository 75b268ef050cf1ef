/*
 * Serves a previously cached page over HTTP GET, looked up by the "h" request parameter, to
 * callers whose address passes the configured allow-list. Checks run in a fixed order: parameter
 * present, client address resolved and checked, cache provider found in the servlet context, then
 * entry found. Each failure ends the request with a plain-text error through sendError. On success
 * the page is written out and, when configured, removed from the cache.
 */
package com.dalnorex.servlet;

import com.dalnorex.cache.CacheProvider;
import com.dalnorex.cache.CachedPage;
import com.dalnorex.config.Configuration;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DalnoRexCacheServlet extends HttpServlet {

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Configuration is refreshed first so every setting read below reflects the current
        // servlet context.
        Configuration.refreshConfig(request.getSession().getServletContext());
        request.setAttribute("dalnoRexDoNotProcess", "true");

        String requestId = request.getParameter("h");
        if (requestId == null) {
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, "please provide h=xxxxxxxxxxxxxxx parameter");
            return ;
        }

        final String remoteAddr;
        if (Configuration.ipAddressHeaderFieldName().isEmpty()) {
            if (log.isDebugEnabled()) log.debug("ip address header field not configured - using getRemoteAddr to resolve client IP.");
            remoteAddr = request.getRemoteAddr();
        } else {
            final String ipAddressHeaderValue = request.getHeader(Configuration.ipAddressHeaderFieldName());
            if (ipAddressHeaderValue == null) {
                if (log.isDebugEnabled())
                    log.debug("ip address header '{}' value was not present. falling back to getRemoteAddr.", Configuration.ipAddressHeaderFieldName());
                remoteAddr = request.getRemoteAddr();
            } else if (ipAddressHeaderValue.contains(", ")) {
                // use the last address in the header's list
                final String[] ipAddresses = ipAddressHeaderValue.split(", ");
                remoteAddr = ipAddresses[ipAddresses.length - 1];
            } else {
                remoteAddr = ipAddressHeaderValue;
            }
        }

        if (log.isDebugEnabled()) log.debug("remote addr: {}", remoteAddr);

        // When h equals "test" (any case) the address check is skipped, so such requests continue
        // to the cache lookup from any address.
        if ( ! Configuration.allowedAddresses().performCheck(remoteAddr) && ! "test".equalsIgnoreCase(requestId)) {
            sendError(response, HttpServletResponse.SC_FORBIDDEN, "ip range check failed for: " + remoteAddr);
            return ;
        }

        // The provider must already be stored in the servlet context under this key; if it is
        // absent the request gets a 500.
        CacheProvider cache = (CacheProvider) request.getSession().getServletContext().getAttribute("dalnorex.cache.provider");
        if (cache == null) {
            sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "cache provider isn't configured properly");
            return ;
        }

        CachedPage page =  cache.retrievePage(requestId);
        if (page == null) {
            if (log.isDebugEnabled()) log.debug("cache entry not found; return 404");
            sendError(response, HttpServletResponse.SC_NOT_FOUND, "no cache entry for h=" + requestId);
            return ;
        }

        log.debug("cache hit; serving cached content; bytes: {}", page.content.length);
        page.writeTo(response);

        // Removal runs only after writeTo returns, so an IOException while writing leaves the
        // entry in the cache.
        if (Configuration.deleteAfterPull()) {
            log.debug("requestId: {} deleting content in adherence to deleteAfterPull", requestId);
            cache.removePage(requestId);
        }
    }

    /**
     * Status, headers and content type are set before the writer is obtained, since they must
     * precede any body output.
     */
    private void sendError(HttpServletResponse response, int sc, String msg) throws IOException {
        response.addHeader("X-DalnoRex-Fetcher", "no-store");
        response.addHeader("X-Robots-Tag", "noindex, nofollow");
        response.setStatus(sc);
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        out.println(msg);
    }

    private static final Logger log = LoggerFactory.getLogger(DalnoRexCacheServlet.class);

}
