/*
 * Produces cache keys and URIs for requests: id gives each request a random 32-hex-character key
 * unless it is a test request, and uri rebuilds the path with its query string.
 */
package com.dalnorex.digest;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Hex;

public class RequestDigest {

    public static String id(HttpServletRequest rq) throws ServletException {

        try {
            String id;

            // A query containing dalnoRexTest=true gets the fixed id "test", so all such requests
            // share one cache key.
            if ((rq.getQueryString() != null) && (rq.getQueryString().contains("dalnoRexTest=true"))) {
                id = "test";
            } else {
                byte[] randomBytes = new byte[16];
                // A fresh SHA1PRNG instance is created per call; its 16 random bytes encode to 32
                // lowercase hex characters.
                SecureRandom.getInstance("SHA1PRNG").nextBytes(randomBytes);
                id = new String(Hex.encodeHex(randomBytes));
            }

            return id;
        } catch (NoSuchAlgorithmException ex) {
            throw new ServletException(ex);
        }
    }

    public static String uri(HttpServletRequest rq) {
        // Example: path /a/b with query x=1 gives /a/b?x=1; without a query it gives the path
        // alone, with no trailing question mark.
        return rq.getRequestURI() + (rq.getQueryString() != null ? "?" + rq.getQueryString() : "");
    }
}
