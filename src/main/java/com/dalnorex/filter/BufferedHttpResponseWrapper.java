/*
 * Wraps a servlet response so the body written through either getOutputStream or getWriter goes
 * into a BufferedServletOutputStream held in a public field, and records the last status code set
 * or sent. Only one of the two access paths may be used per response. Callers call flush to push
 * writer text down into that stream before reading the captured bytes.
 */
package com.dalnorex.filter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class BufferedHttpResponseWrapper extends HttpServletResponseWrapper {

    public BufferedHttpResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {

        // Writer and stream are exclusive, as the servlet API requires.
        if (writer != null) {
            throw new IllegalStateException("it's forbidden to call getOutputStream() once writer is open");
        }

        if (stream == null) {
            stream = new BufferedServletOutputStream();
        }

        return stream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {

        // getWriter sets stream itself, so stream non-null with writer null means the caller took
        // the stream first; repeated getWriter calls pass this check and return the same writer.
        if ((stream != null) && (writer == null)) {
            throw new IllegalStateException("it's forbidden to call getWriter() once stream is open");
        }

        if (writer == null) {
            stream = new BufferedServletOutputStream();
            // Text is encoded with the wrapped response's character encoding as it stands when the
            // writer is first requested; a later setCharacterEncoding does not change it.
            stringWriter = new OutputStreamWriter(stream, super.getCharacterEncoding());
            writer = new PrintWriter(stringWriter);
        }

        return writer;
    }

    /**
     * Ignores any length the servlet sets, so the wrapped response receives no Content-Length from
     * this call.
     */
    public void setContentLength(int len) {
    }

    @Override
    public void setStatus(int sc) {
        super.setStatus(sc);
        // The code is recorded only after delegating; if the delegate throws, statusCode keeps its
        // previous value.
        this.statusCode = sc;
    }

    @Override
    public void setStatus(int sc, String msg) {
        super.setStatus(sc, msg);
        this.statusCode = sc;
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        super.sendError(sc, msg);
        this.statusCode = sc;
    }

    @Override
    public void sendError(int sc) throws IOException {
        super.sendError(sc);
        this.statusCode = sc;
    }

    public void flush() throws IOException {

        // The writer is flushed first because characters wait in the PrintWriter and
        // OutputStreamWriter before their bytes reach stream.
        if (writer != null) {
            writer.flush();
        } else if (stringWriter != null) {
            stringWriter.flush();
        } else if (stream != null) {
            stream.flush();
        }
    }

    /**
     * Defaults to 200, the status of a response on which no status is ever set.
     */
    public int statusCode = 200;

    public BufferedServletOutputStream stream;

    public OutputStreamWriter stringWriter;

    public PrintWriter writer;

}
