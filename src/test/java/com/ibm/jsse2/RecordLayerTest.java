/*
 * Tests the record layer alone: OutboundRecord protects data with a suite's key material and MAC
 * spec into a RecordBuffer, and InputRecord reads, decrypts and MAC-checks the bytes back. Each
 * direction needs its own KeyMaterial and CipherSpec built from the same key, IV and MAC secret.
 * The read side must take records in the order they were written, because cipher state carries
 * from one record to the next. A second test shows RecordBuffer hands out only whole records.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.ibm.compat.ByteBufferInputStream;

class RecordLayerTest {
    /**
     * Shared key bytes, cut to each suite's key length by keys(); the IV array is cut the same
     * way.
     */
    private static final byte[] KEY = new byte[24];
    private static final byte[] IV = new byte[16];
    private static final byte[] SECRET = "mac secret of twenty".getBytes(StandardCharsets.US_ASCII);

    static {
        // Gives every key byte a distinct value: 1, 8, 15 and so on.
        for (int i = 0; i < KEY.length; i++) {
            KEY[i] = (byte) (i * 7 + 1);
        }
    }

    @ParameterizedTest
    @CsvSource({"SSLv3, SSL_DH_anon_WITH_RC4_128_MD5", "TLSv1, SSL_DH_anon_WITH_RC4_128_MD5",
        "SSLv3, SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", "TLSv1, TLS_DH_anon_WITH_AES_128_CBC_SHA"})
    void protectedRecordsReadBackAndChangedByteFails(String protocol, String suiteName) throws Exception {
        ProtocolVersion version = ProtocolVersion.of(protocol);
        CipherSuite suite = CipherSuite.of(suiteName);
        // Type 23 is application data, which read() asserts on the way back.
        OutboundRecord out = new OutboundRecord((byte) 23);
        out.setVersion(version);
        out.setKeyMaterial(keys(suite, version, true));
        out.setCipherSpec(suite.macParams.createCipher(version, SECRET));
        RecordBuffer buffer = new RecordBuffer(100);
        // Both records go through the same OutboundRecord, so the second is protected with the
        // state the first left behind.
        for (String text : new String[] {"first record", "second record, chained"}) {
            out.write(text.getBytes(StandardCharsets.US_ASCII));
            out.writeTo(buffer);
        }
        buffer.flush();
        ByteBuffer wire = ByteBuffer.allocate(200);
        buffer.drainTo(wire);
        wire.flip();
        // The wire bytes are copied before reading, because reading consumes the buffer.
        byte[] saved = java.util.Arrays.copyOf(wire.array(), wire.limit());

        KeyMaterial readKeys = keys(suite, version, false);
        CipherSpec readMac = suite.macParams.createCipher(version, SECRET);
        // One KeyMaterial and CipherSpec serve both reads, matching the writer's state; the second
        // record only reads back because that state carries over.
        assertEquals("first record", read(wire, readKeys, readMac));
        assertEquals("second record, chained", read(wire, readKeys, readMac));

        // Flipping the last byte changes only the second record.
        saved[saved.length - 1] ^= 1;
        ByteBuffer changed = ByteBuffer.wrap(saved);
        // Fresh read state is needed because the first reads already moved the earlier objects
        // past the first record.
        readKeys = keys(suite, version, false);
        readMac = suite.macParams.createCipher(version, SECRET);
        assertEquals("first record", read(changed, readKeys, readMac));
        InputRecord record = new InputRecord();
        record.readFrom(new ByteBufferInputStream(changed), buffer);
        // With a block cipher the change garbles the final block, which holds the padding, so
        // decryption may fail with BadPaddingException; the catch accepts that only for suites
        // with an IV, and otherwise the MAC check must fail.
        try {
            record.decrypt(readKeys);
            assertFalse(record.verifyMac(readMac));
        } catch (BadPaddingException expected) {
            assertTrue(suite.keyParams.ivLength > 0);
        }
    }

    @Test
    void recordBufferDrainsWholeRecordsOnly() throws Exception {
        RecordBuffer buffer = new RecordBuffer(100);
        for (int i = 0; i < 2; i++) {
            // No key material is set, so each record is a five-byte header plus its 10 bytes: 15
            // in all.
            OutboundRecord record = new OutboundRecord((byte) 22);
            record.write(new byte[10]);
            record.writeTo(buffer);
        }
        buffer.flush();
        assertFalse(buffer.isEmpty());
        // 14 bytes cannot hold one 15-byte record; the overflow comes wrapped in an IOException
        // and the record stays queued, as the next drain shows.
        IOException e = assertThrows(IOException.class, () -> buffer.drainTo(ByteBuffer.allocate(14)));
        assertInstanceOf(BufferOverflowException.class, e.getCause());
        // 29 bytes take the first record but not both (30), so only 15 are written.
        assertEquals(15, buffer.drainTo(ByteBuffer.allocate(29)));
        // A record may span several destination buffers: 5 + 10 holds the second 15-byte record.
        assertEquals(15, buffer.drainTo(new ByteBuffer[] {ByteBuffer.allocate(5), ByteBuffer.allocate(10)}));
        assertTrue(buffer.isEmpty());
    }

    private static KeyMaterial keys(CipherSuite suite, ProtocolVersion version, boolean encrypt) throws Exception {
        CipherSuite.KeyParams params = suite.keyParams;
        // Truncates or zero-pads the shared key and IV to the suite's lengths; an ivLength of 0
        // gives an empty IV.
        return params.createKeyMaterial(version, java.util.Arrays.copyOf(KEY, params.keyLength), java.util.Arrays.copyOf(IV, params.ivLength), encrypt);
    }

    /**
     * Reads exactly one record from the buffer's position, leaving the position at the next
     * record.
     */
    private static String read(ByteBuffer wire, KeyMaterial keys, CipherSpec mac) throws Exception {
        InputRecord record = new InputRecord();
        record.readFrom(new ByteBufferInputStream(wire), null);
        record.decrypt(keys);
        assertTrue(record.verifyMac(mac));
        assertEquals(23, record.getType());
        byte[] data = new byte[record.available()];
        record.read(data, 0, data.length);
        return new String(data, StandardCharsets.US_ASCII);
    }
}
