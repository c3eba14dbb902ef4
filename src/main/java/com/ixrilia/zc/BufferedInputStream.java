/*
 * Serves single bytes from a fixed buffer that is refilled by one bulk read of the wrapped stream
 * whenever it runs out, so byte-by-byte callers don't hit the wrapped stream for each byte.
 */
package com.ixrilia.zc;

import java.io.IOException;
import java.io.InputStream;

final class BufferedInputStream extends InputStream {
    public static final int DEFAULT_BUFFER_SIZE = 500;
    private byte[] buffer;
    private InputStream in;
    private int nextByteIdx = 0;
    /**
     * Unread bytes are buffer[nextByteIdx..numBytes); both zero means empty.
     */
    private int numBytes = 0;

    BufferedInputStream(InputStream in) {
        this(in, DEFAULT_BUFFER_SIZE);
    }

    BufferedInputStream(InputStream in, int bufferSize) {
        if (in == null) {
            throw new NullPointerException();
        } else if (bufferSize <= 0) {
            throw new IllegalArgumentException();
        } else {
            this.in = in;
            this.buffer = new byte[bufferSize];
        }
    }

    @Override
    public int available() throws IOException {
        return this.numBytes - this.nextByteIdx + this.in.available();
    }

    @Override
    public void close() throws IOException {
        this.in.close();
    }

    @Override
    public int read() throws IOException {
        if (this.nextByteIdx >= this.numBytes) {
            // The buffer length is positive, so this returns at least one byte or -1.
            int read = this.in.read(this.buffer);
            if (read == -1) {
                return -1;
            }
            this.nextByteIdx = 0;
            this.numBytes = read;
        }
        return this.buffer[this.nextByteIdx++] & 0xFF;
    }

    public long skip(long n) {
        return 0;
    }
}
