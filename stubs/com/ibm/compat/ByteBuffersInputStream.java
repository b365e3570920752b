// Stand-in for an outside class that cannot be had: an InputStream over several ByteBuffers in turn, advancing their positions.
package com.ibm.compat;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBuffersInputStream extends InputStream {
    private final ByteBuffer[] buffers;

    public ByteBuffersInputStream(ByteBuffer[] buffers) {
        this.buffers = buffers;
    }

    private ByteBuffer current() {
        for (ByteBuffer b : buffers) {
            if (b.hasRemaining()) {
                return b;
            }
        }
        return null;
    }

    public int read() {
        ByteBuffer b = current();
        return b == null ? -1 : b.get() & 0xff;
    }

    public int read(byte[] dst, int off, int len) {
        if (len == 0) {
            return 0;
        }
        int total = 0;
        ByteBuffer b;
        while (total < len && (b = current()) != null) {
            int n = Math.min(len - total, b.remaining());
            b.get(dst, off + total, n);
            total += n;
        }
        return total == 0 ? -1 : total;
    }

    public int available() {
        int total = 0;
        for (ByteBuffer b : buffers) {
            total += b.remaining();
        }
        return total;
    }
}
