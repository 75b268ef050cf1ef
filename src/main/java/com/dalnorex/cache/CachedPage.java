/*
 * Holds a captured response body with its content type and the request URI, and can replay it onto
 * a later servlet response; being Serializable lets a cache store it beyond plain object
 * references.
 */
package com.dalnorex.cache;

import com.dalnorex.digest.RequestDigest;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CachedPage implements Serializable {

    public final byte[] content;

    public final String uri;

    public final String contentType;

    public CachedPage(HttpServletRequest rq, String contentType, byte[] content) {

        this.content = content;
        // The URI includes the query string, as built by RequestDigest.uri.
        this.uri = RequestDigest.uri(rq);
        this.contentType = contentType;
    }

    /**
     * Sets type and length from the stored bytes before writing, then closes the output stream
     * even if the write fails, so the response is finished once this returns.
     */
    public void writeTo(HttpServletResponse response) throws IOException {

        response.setContentType(contentType);
        response.setContentLength(content.length);

        ServletOutputStream os = response.getOutputStream();
        try {
            os.write(content);
        } finally {
            os.close();
        }
    }

    private final Date timestamp = new Date();

}
