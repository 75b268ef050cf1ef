/*
 * Checks that the wrapper hands out either its output stream or its writer, never both, and that
 * text written through the writer lands in the stream's byte buffer in the response's character
 * encoding.
 */
package com.dalnorex.filter;

import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class BufferedHttpResponseWrapperTest {

    /**
     * The wrapped response is a proxy that reports UTF-8 as its encoding and null for every other
     * call.
     */
    private static BufferedHttpResponseWrapper wrapper() {
        return new BufferedHttpResponseWrapper((HttpServletResponse) Proxy.newProxyInstance(
            HttpServletResponse.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
            (proxy, method, args) -> method.getName().equals("getCharacterEncoding") ? "UTF-8" : null));
    }

    /**
     * Asking for the writer after the stream, or the reverse, must throw IllegalStateException.
     */
    @Test(expected = IllegalStateException.class)
    public void writerAfterStreamThrows() throws Exception {
        BufferedHttpResponseWrapper response = wrapper();
        response.getOutputStream();
        response.getWriter();
    }

    @Test(expected = IllegalStateException.class)
    public void streamAfterWriterThrows() throws Exception {
        BufferedHttpResponseWrapper response = wrapper();
        response.getWriter();
        response.getOutputStream();
    }

    @Test
    public void writerTextReachesTheBufferInTheResponseEncoding() throws Exception {
        BufferedHttpResponseWrapper response = wrapper();
        response.getWriter().write("caf\u00e9");
        // Flushing moves the writer's text into the buffer; the final e-acute takes two bytes in
        // UTF-8, so five bytes are expected.
        response.flush();

        assertArrayEquals("caf\u00e9".getBytes("UTF-8"), response.stream.buffer.toByteArray());
    }
}
