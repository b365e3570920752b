/*
 * Reads one record at a time into a fixed buffer: a 5-byte header, then the body. The caller then
 * decrypts and checks the MAC in place, in that order, and each step shrinks limit. The range
 * [pos, limit) left over is the plaintext that the InputStream methods hand out.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

final class InputRecord extends InputStream {
    /**
     * Largest accepted body length; the buffer adds 5 header bytes.
     */
    private static final int MAX_LENGTH = 16384 + 2048;

    private final byte[] buffer = new byte[5 + MAX_LENGTH];
    private int pos;
    private int limit;
    private boolean enabled;
    private HandshakeHash hash;
    private ProtocolVersion maxVersion = ProtocolVersion.DEFAULT;

    void register(HandshakeHash hash) {
        this.hash = hash;
    }

    void register(ProtocolVersion maxVersion) {
        this.maxVersion = maxVersion;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void readFrom(InputStream in, RecordBuffer output) throws IOException {
        pos = limit = 0;
        readFully(in, 0, 5);
        // Body length from header bytes 3 and 4, big-endian: 0x40 0x00 gives 16384.
        int length = (buffer[3] & 0xff) << 8 | buffer[4] & 0xff;
        // Rejects a major version other than 3, a minor version above maxVersion's, or a body
        // longer than MAX_LENGTH, before any body bytes are read.
        if (buffer[1] != 3 || buffer[2] > maxVersion.minor || length > MAX_LENGTH) {
            throw new SSLProtocolException("Unsupported record: version " + buffer[1] + "." + buffer[2] + ", length " + length);
        }
        readFully(in, 5, length);
        pos = 5;
        limit = 5 + length;
    }

    private void readFully(InputStream in, int off, int length) throws IOException {
        for (int n = 0; n < length;) {
            int count = in.read(buffer, off + n, length - n);
            // A count of 0 is treated like end of stream, so a stream that returns 0 cannot make
            // this loop spin.
            if (count <= 0) {
                throw (SSLException) new SSLException("Record incomplete").initCause(new BufferUnderflowException());
            }
            n += count;
        }
    }

    int getType() {
        return buffer[0];
    }

    /**
     * Only type 23 records are checked; the plaintext is taken as the remaining bytes minus the
     * MAC, capped at 16384. For example, 1044 left with a 20-byte MAC gives 1024, which overflows
     * room 1000.
     */
    boolean wouldOverflow(int room, CipherSpec mac) {
        return getType() == 23 && Math.min(limit - pos - mac.macSize, 16384) > room;
    }

    void decrypt(KeyMaterial keys) throws BadPaddingException {
        // KeyMaterial returns the length after removing padding, so limit moves back to the end of
        // data plus MAC.
        limit = pos + keys.decrypt(buffer, pos, limit - pos);
    }

    /**
     * The last macSize bytes are the MAC, recomputed over the type and the data before them. limit
     * is trimmed even on a mismatch, so callers must check the result. For example, 52 bytes with
     * a 20-byte MAC leave 32 bytes of data.
     */
    boolean verifyMac(CipherSpec mac) {
        int length = limit - pos - mac.macSize;
        if (length < 0) {
            return false;
        }
        byte[] expected = mac.compute((byte) getType(), buffer, pos, length);
        boolean ok = java.security.MessageDigest.isEqual(expected, java.util.Arrays.copyOfRange(buffer, pos + length, limit));
        limit = pos + length;
        return ok;
    }

    public int read() {
        return pos < limit ? buffer[pos++] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) {
        if (pos >= limit) {
            // A zero-length read returns 0 even when empty; -1 only means the record is used up.
            return len == 0 ? 0 : -1;
        }
        int n = Math.min(len, limit - pos);
        System.arraycopy(buffer, pos, b, off, n);
        pos += n;
        return n;
    }

    public int available() {
        return limit - pos;
    }
}
