/*
 * Collects plaintext of one record type and frames it into records. Each record gets its MAC
 * appended, is encrypted by KeyMaterial, and gets a 5-byte header of type, version and body
 * length. writeTo splits the data into fragments of at most 16384 bytes, while drainTo emits
 * everything as one record; both then reset the buffer. The MAC and keys start as NULL, and a
 * change through the setters affects only records produced later.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

final class OutboundRecord extends ByteArrayOutputStream {
    private static final int MAX_FRAGMENT = 16384;

    private final byte type;
    private ProtocolVersion version = ProtocolVersion.DEFAULT;
    private CipherSpec mac = CipherSpec.NULL;
    private KeyMaterial keys = KeyMaterial.NULL;

    OutboundRecord(byte type) {
        this.type = type;
    }

    void setVersion(ProtocolVersion version) {
        this.version = version;
    }

    void setCipherSpec(CipherSpec mac) {
        this.mac = mac;
    }

    void setKeyMaterial(KeyMaterial keys) {
        this.keys = keys;
    }

    boolean isEmpty() {
        return size() == 0;
    }

    boolean wouldOverflow(int room, CipherSpec mac, KeyMaterial keys) {
        // Projected record size is the header plus the encrypted data and MAC. For example, 100
        // bytes with a 20-byte MAC and 8-byte blocks give 5 + 128 = 133; an empty buffer never
        // overflows.
        return !isEmpty() && 5 + keys.encryptedSize(size() + mac.macSize) > room;
    }

    void writeTo(RecordBuffer output) {
        // 40000 buffered bytes become records of 16384, 16384 and 7232.
        for (int off = 0; off < count; off += MAX_FRAGMENT) {
            output.writeBytes(protect(off, Math.min(MAX_FRAGMENT, count - off)));
        }
        reset();
    }

    int drainTo(ByteBuffer[] dsts) {
        if (isEmpty()) {
            return 0;
        }
        // drainTo does not split the data into fragments; RecordBuffer.put spreads the one record
        // across the destinations.
        byte[] record = protect(0, count);
        RecordBuffer.put(dsts, record);
        reset();
        return record.length;
    }

    private byte[] protect(int off, int length) {
        byte[] digest = mac.compute(type, buf, off, length);
        // The copy runs past the fragment, adding room that is then filled with the digest.
        byte[] plain = Arrays.copyOfRange(buf, off, off + length + digest.length);
        System.arraycopy(digest, 0, plain, length, digest.length);
        byte[] body = keys.encrypt(plain);
        byte[] record = new byte[5 + body.length];
        record[0] = type;
        record[1] = (byte) version.major;
        record[2] = (byte) version.minor;
        record[3] = (byte) (body.length >> 8);
        record[4] = (byte) body.length;
        System.arraycopy(body, 0, record, 5, body.length);
        return record;
    }
}
