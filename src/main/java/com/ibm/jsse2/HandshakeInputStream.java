/*
 * Buffers handshake bytes taken from InputRecords and parses big-endian integers and
 * length-prefixed vectors from them. Reading past the buffered bytes throws SSLProtocolException
 * instead of blocking or returning -1. The hashed index trails pos, and discard feeds the bytes
 * consumed since the last call into the HandshakeHash. load keeps all indices relative to the
 * start of the array.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

final class HandshakeInputStream extends InputStream {
    private final HandshakeHash hash;
    private byte[] data = new byte[0];
    private int pos;
    /**
     * End of the marked message, which discard skips to at the least.
     */
    private int markPos;
    private int markEnd;
    /**
     * Index up to which bytes have already gone to the hash.
     */
    private int hashed;

    HandshakeInputStream(HandshakeHash hash) {
        this.hash = hash;
    }

    /**
     * Keeps the unread tail and appends the record's bytes, shifting every index back by pos. For
     * example, 10 bytes with pos 6 plus 4 new ones give 8 bytes and pos 0, and hashed drops by 6.
     */
    void load(InputRecord in) throws IOException {
        int length = in.available();
        byte[] joined = Arrays.copyOfRange(data, pos, data.length + length);
        in.read(joined, data.length - pos, length);
        data = joined;
        markPos -= pos;
        markEnd -= pos;
        hashed -= pos;
        pos = 0;
    }

    public int available() {
        return data.length - pos;
    }

    public synchronized void mark(int length) {
        markPos = pos;
        markEnd = pos + length;
    }

    public synchronized void reset() {
        pos = markPos;
    }

    public long skip(long n) {
        pos += (int) Math.min(n, available());
        // Skipped bytes count as hashed, so they never reach the hash.
        hashed = pos;
        return n;
    }

    /**
     * Moves pos to at least markEnd, then hashes everything since the last hash point. With hashed
     * 0, pos 4 and markEnd 40, 40 bytes are hashed.
     */
    void discard() {
        pos = Math.max(pos, markEnd);
        hash.update(data, hashed, pos - hashed);
        hashed = pos;
    }

    public int read() throws IOException {
        if (pos >= data.length) {
            throw new SSLProtocolException("Handshake message truncated");
        }
        return data[pos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len > available()) {
            throw new SSLProtocolException("Handshake message truncated");
        }
        System.arraycopy(data, pos, b, off, len);
        pos += len;
        return len;
    }

    void readFully(byte[] b) throws IOException {
        read(b, 0, b.length);
    }

    int readByte() throws IOException {
        return read();
    }

    int readUint8() throws IOException {
        return read();
    }

    int readUint16() throws IOException {
        // Big-endian: the bytes 0x01 0x02 give 258.
        return read() << 8 | read();
    }

    int readUint24() throws IOException {
        return read() << 16 | readUint16();
    }

    int readLength() throws IOException {
        return readUint24();
    }

    byte[] readVector8() throws IOException {
        return readBytes(readUint8());
    }

    byte[] readVector16() throws IOException {
        return readBytes(readUint16());
    }

    private byte[] readBytes(int length) throws IOException {
        byte[] b = new byte[length];
        read(b, 0, length);
        return b;
    }
}
