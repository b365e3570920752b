/*
 * Drives pairs of engines through handshakes, data transfer, buffer edge cases, closure and fatal
 * alerts, using EnginePair's in-memory wires. Most tests use anonymous Diffie-Hellman suites, so
 * no keys or certificates are needed. Record bytes are checked by index: a 5-byte header of
 * content type, two version bytes and a two-byte length, then the body.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class EngineHandshakeTest {
    private static final ProtoSSLEngineResult.Status OK = ProtoSSLEngineResult.Status.OK;

    @ParameterizedTest
    @CsvSource({"TLSv1, SSL_DH_anon_WITH_RC4_128_MD5", "SSLv3, SSL_DH_anon_WITH_RC4_128_MD5",
        "TLSv1, SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA", "SSLv3, SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
        "TLSv1, TLS_DH_anon_WITH_AES_128_CBC_SHA", "SSLv3, SSL_DH_anon_WITH_3DES_EDE_CBC_SHA"})
    void anonymousHandshakeCompletesAndCarriesData(String protocol, String suite) throws Exception {
        EnginePair pair = new EnginePair(suite);
        // Only the client is limited, so the server must settle on the client's version for both
        // sessions to report it.
        pair.client.setEnabledProtocols(new String[] {protocol});
        pair.handshake();
        for (SSLEngineImpl engine : new SSLEngineImpl[] {pair.client, pair.server}) {
            assertEquals(suite, engine.getSession().getCipherSuite());
            assertEquals(protocol, engine.getSession().getProtocol());
        }
        pair.send(pair.client, "hello server");
        pair.send(pair.server, "hello client");
    }

    @Test
    void arrayFormsCarryDataAcrossSeveralBuffers() throws Exception {
        EnginePair pair = new EnginePair("TLS_DH_anon_WITH_AES_128_CBC_SHA");
        pair.handshake();
        for (SSLEngineImpl[] ends : new SSLEngineImpl[][] {{pair.client, pair.server}, {pair.server, pair.client}}) {
            ByteBuffer out = ByteBuffer.allocate(18432);
            // The null entry among the sources must be tolerated. "first " and "second" are 6
            // bytes each, which gives the 12 bytes consumed.
            ProtoSSLEngineResult sent = ends[0].wrap(new ByteBuffer[] {ascii("first "), null, ascii("second")}, new ByteBuffer[] {out});
            assertEquals(OK, sent.getStatus());
            assertEquals(12, sent.inBytesConsumed());
            out.flip();
            // The 5-byte first destination fills before the rest spills into the second, so the
            // joined text proves the order.
            ByteBuffer[] dsts = {ByteBuffer.allocate(5), ByteBuffer.allocate(100)};
            ProtoSSLEngineResult received = ends[1].unwrap(new ByteBuffer[] {out}, dsts);
            assertEquals(OK, received.getStatus());
            assertEquals(12, received.outBytesProduced());
            assertEquals("first second", text(dsts[0]) + text(dsts[1]));
        }
    }

    @Test
    void halfRecordUnderflowsAndSmallDestinationOverflows() throws Exception {
        EnginePair pair = new EnginePair("SSL_DH_anon_WITH_DES_CBC_SHA");
        pair.handshake();
        ProtoSSLEngineResult.Status overflow = ProtoSSLEngineResult.Status.BUFFER_OVERFLOW;
        // Fourteen bytes of text plus header, MAC and block padding exceed 20 bytes, so nothing
        // fits.
        assertEquals(overflow, pair.client.wrap(ascii("a line of data"), ByteBuffer.allocate(20)).getStatus());
        ByteBuffer record = ByteBuffer.allocate(100);
        assertEquals(OK, pair.client.wrap(ascii("a line of data"), record).getStatus());
        record.flip();
        // Half of the record's bytes, sharing the same backing array.
        ByteBuffer half = ByteBuffer.wrap(record.array(), 0, record.limit() / 2);
        assertEquals(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, pair.server.unwrap(half, ByteBuffer.allocate(100)).getStatus());
        // Underflow consumes nothing, so the full record can be offered later.
        assertEquals(0, half.position());
        assertEquals(overflow, pair.server.unwrap(record, ByteBuffer.allocate(4)).getStatus());
        // Overflow also leaves the record unread, so the retry below decrypts it from the start.
        assertEquals(0, record.position());
        ByteBuffer dst = ByteBuffer.allocate(100);
        assertEquals(OK, pair.server.unwrap(record, dst).getStatus());
        assertEquals("a line of data", text(dst));
    }

    @Test
    void fullSizeBlockCipherRecordFitsApplicationBuffer() throws Exception {
        EnginePair pair = new EnginePair("TLS_DH_anon_WITH_AES_128_CBC_SHA");
        pair.handshake();
        // 16384 zero bytes make the largest plaintext record; after decryption it must fit the
        // reported application buffer size.
        assertEquals(OK, pair.wrap(pair.client, ByteBuffer.allocate(16384)).getStatus());
        ProtoSSLEngineResult received = pair.unwrap(pair.server, ByteBuffer.allocate(pair.server.getApplicationBufferSize()));
        assertEquals(OK, received.getStatus());
        assertEquals(16384, received.outBytesProduced());
    }

    @Test
    void emptySourceStartsTheHandshake() throws Exception {
        EnginePair pair = new EnginePair("SSL_DH_anon_WITH_RC4_128_MD5");
        // An empty source still starts the handshake: the client emits its first record and then
        // waits for input.
        assertEquals(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, pair.wrap(pair.client, ByteBuffer.allocate(0)).getStatus());
        // Index 5 is the handshake message type, the first byte after the record header.
        assertEquals(1, pair.toServer.get(5), "a ClientHello");
        // Both sides resume from waiting for input, and the server reads the record already on its
        // wire.
        pair.handshake(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, ProtoSSLEngineResult.Status.HS_NEED_UNWRAP);
        pair.send(pair.client, "after an empty start");
    }

    /** Two engines limited to the one protocol and the given suites. */
    private static EnginePair pair(String protocol, String... suites) throws Exception {
        EnginePair pair = new EnginePair(suites);
        // Both ends are limited here so neither can negotiate another version.
        pair.client.setEnabledProtocols(new String[] {protocol});
        pair.server.setEnabledProtocols(new String[] {protocol});
        return pair;
    }

    @ParameterizedTest
    @CsvSource({"TLSv1, 1", "SSLv3, 0"})
    void closeOutboundSendsCloseNotifyAndBothSidesClose(String protocol, byte minor) throws Exception {
        EnginePair pair = pair(protocol, "SSL_DH_anon_WITH_RC4_128_MD5");
        pair.handshake();
        pair.client.assertOpen();
        pair.client.closeOutbound();
        // After closeOutbound, the engine reports itself no longer open.
        assertThrows(IOException.class, pair.client::assertOpen);
        assertEquals(ProtoSSLEngineResult.Status.CLOSED, pair.wrap(pair.client, null).getStatus());
        // The close record starts with content type 21 and the negotiated version.
        assertArrayEquals(new byte[] {21, 3, minor}, java.util.Arrays.copyOf(pair.toServer.array(), 3));
        // Reading the close message closes the server too, so both sides report outbound done.
        assertEquals(ProtoSSLEngineResult.Status.CLOSED, pair.unwrap(pair.server, ByteBuffer.allocate(100)).getStatus());
        assertTrue(pair.client.isOutboundDone());
        assertTrue(pair.server.isOutboundDone());
    }

    @ParameterizedTest
    @CsvSource({"TLSv1, 1", "SSLv3, 0"})
    void changedByteEndsReaderWithBadRecordMac(String protocol, byte minor) throws Exception {
        EnginePair pair = pair(protocol, "SSL_DH_anon_WITH_RC4_128_MD5");
        pair.handshake();
        pair.wrap(pair.client, ascii("secret data"));
        // Byte 8 lies inside the encrypted body. RC4 is a stream cipher, so one flipped bit flips
        // one plaintext bit and only the MAC check can catch it.
        pair.toServer.put(8, (byte) (pair.toServer.get(8) ^ 1));
        SSLException e = assertThrows(SSLException.class, () -> pair.unwrap(pair.server, ByteBuffer.allocate(100)));
        assertFalse(e instanceof SSLHandshakeException || e.getCause() instanceof SSLHandshakeException);
        assertFalse(pair.server.getSession().isValid(), "a fatal alert invalidates the session");
        // The server's next wrap sends the fatal alert and reports CLOSED.
        assertEquals(ProtoSSLEngineResult.Status.CLOSED, pair.wrap(pair.server, null).getStatus());
        assertArrayEquals(new byte[] {21, 3, minor}, java.util.Arrays.copyOf(pair.toClient.array(), 3));
        SSLException peer = assertThrows(SSLException.class, () -> pair.unwrap(pair.client, ByteBuffer.allocate(100)));
        assertEquals(SSLException.class, peer.getCause().getClass(), "the peer fails with the alert it was sent");
        assertEquals(0, pair.wrap(pair.client, null).outBytesProduced(), "and answers it with no alert");
    }

    @ParameterizedTest
    @CsvSource({"TLSv1, TLSv1, SSL_DH_anon_WITH_DES_CBC_SHA", "SSLv3, SSLv3, SSL_DH_anon_WITH_DES_CBC_SHA",
        "SSLv3, TLSv1, SSL_DH_anon_WITH_RC4_128_MD5"})
    void noCommonSuiteOrProtocolEndsInHandshakeFailureOnBothSides(String clientProtocol, String serverProtocol, String serverSuite) throws Exception {
        // No suite arguments are given, so the enabled suites are set for each side below.
        EnginePair pair = new EnginePair();
        pair.client.setEnabledProtocols(new String[] {clientProtocol});
        pair.server.setEnabledProtocols(new String[] {serverProtocol});
        pair.client.setEnabledCipherSuites(new String[] {"SSL_DH_anon_WITH_RC4_128_MD5"});
        pair.server.setEnabledCipherSuites(new String[] {serverSuite});
        assertEquals(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, pair.wrap(pair.client, null).getStatus());
        // The server fails while reading the hello; the message depends on whether the versions or
        // the suites disagree.
        SSLException server = assertThrows(SSLException.class, () -> pair.unwrap(pair.server, null));
        assertInstanceOf(SSLHandshakeException.class, server.getCause());
        assertEquals(clientProtocol.equals(serverProtocol) ? "No cipher suite in common" : "No protocol version in common with " + clientProtocol,
            server.getCause().getMessage());
        pair.wrap(pair.server, null);
        // The bytes are content type 21, version 3.0, body length 2, then the two alert bytes.
        assertArrayEquals(new byte[] {21, 3, 0, 0, 2, 2, 40}, java.util.Arrays.copyOf(pair.toClient.array(), 7), "SSL 3.0, as the hellos");
        SSLException client = assertThrows(SSLException.class, () -> pair.unwrap(pair.client, null));
        assertInstanceOf(SSLHandshakeException.class, client.getCause());
        assertEquals(0, pair.wrap(pair.client, null).outBytesProduced(), "the client answers the alert with none");
    }

    @Test
    void messageOutOfOrderEndsWithUnexpectedMessageAlert() throws Exception {
        EnginePair pair = new EnginePair();
        pair.wrap(pair.client, null);
        // Injects a handshake record with version 3.1 and length 4, holding message type 14 with
        // an empty body, while the client still expects the server's first message.
        pair.toClient.put(new byte[] {22, 3, 1, 0, 4, 14, 0, 0, 0});
        SSLException e = assertThrows(SSLException.class, () -> pair.unwrap(pair.client, null));
        assertFalse(e instanceof SSLHandshakeException || e.getCause() instanceof SSLHandshakeException);
        // Drops the client's earlier record so the alert lands at index 0.
        pair.toServer.clear();
        pair.wrap(pair.client, null);
        assertArrayEquals(new byte[] {21, 3, 0, 0, 2, 2, 10}, java.util.Arrays.copyOf(pair.toServer.array(), 7));
    }

    static ByteBuffer ascii(String s) {
        return ByteBuffer.wrap(s.getBytes(StandardCharsets.US_ASCII));
    }

    static String text(ByteBuffer b) {
        return StandardCharsets.US_ASCII.decode(b).toString();
    }
}
