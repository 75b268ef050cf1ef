package com.dalnorex.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Keeps all that is written in buffer, so that the filter can rewrite the body once the chain
 * completes.
 */
public class BufferedServletOutputStream extends ServletOutputStream {

    @Override
    public void write(int b) throws IOException {
        buffer.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        buffer.write(b, off, len);
    }

    /**
     * Writing into memory never blocks.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
        throw new UnsupportedOperationException("non-blocking output is not supported by DalnoRex filter");
    }

    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

}
