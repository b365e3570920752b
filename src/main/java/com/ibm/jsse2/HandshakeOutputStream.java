/*
 * Serialises handshake messages. Each byte written goes into an OutboundRecord of type 22 and into
 * the running HandshakeHash in the same call, so the hash always matches what is queued. flush
 * hands the record to context.writeRecords.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

final class HandshakeOutputStream extends OutputStream {
    final OutboundRecord record = new OutboundRecord((byte) 22);
    private final HandshakeHash hash;
    private final EngineCallbacks context;

    HandshakeOutputStream(ProtocolVersion version, ProtocolVersion maxVersion, HandshakeHash hash, EngineCallbacks context) {
        record.setVersion(version);
        this.hash = hash;
        this.context = context;
    }

    /**
     * Only the low 8 bits of b are kept, which the multi-byte writers rely on.
     */
    public void write(int b) {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) {
        record.write(b, off, len);
        hash.update(b, off, len);
    }

    void writeUint8(int value) {
        write(value);
    }

    void writeUint16(int value) {
        // Shifting picks out each byte in big-endian order: 0x0102 writes 0x01 and then 0x02.
        write(value >> 8);
        write(value);
    }

    void writeUint24(int value) {
        write(value >> 16);
        writeUint16(value);
    }

    /**
     * The prefix keeps only the low bits of the length, so the array must fit the prefix width;
     * the same holds for the 16- and 24-bit forms.
     */
    void writeVector8(byte[] b) {
        writeUint8(b.length);
        write(b, 0, b.length);
    }

    void writeVector16(byte[] b) {
        writeUint16(b.length);
        write(b, 0, b.length);
    }

    void writeVector24(byte[] b) {
        writeUint24(b.length);
        write(b, 0, b.length);
    }

    public void flush() throws IOException {
        context.writeRecords(record);
    }
}
