/*
 * Writes handshake messages through a HandshakeOutputStream, frames the bytes as one handshake
 * record and parses them back with a HandshakeInputStream, checking each field. The write side and
 * the read side each own a HandshakeHash, so a Finished built from the write hash can be verified
 * against the read hash. Reading follows a fixed order for every message: next() reads the
 * four-byte header and returns the type, a message constructor parses the body, then discard()
 * ends the message. The second test shows that discard() also hashes body bytes the parser never
 * read.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

import com.ibm.compat.ByteBufferInputStream;

class HandshakeMessageTest {
    /**
     * Each direction has its own hash, and each must see exactly the bytes its stream handled,
     * since the tests compare them only through Finished verification or raw digests.
     */
    private final HandshakeHash writeHash = new HandshakeHash(false);
    private final HandshakeHash readHash = new HandshakeHash(false);
    private final HandshakeOutputStream out = new HandshakeOutputStream(ProtocolVersion.TLS10, ProtocolVersion.TLS10, writeHash, null);
    private final HandshakeInputStream in = new HandshakeInputStream(readHash);

    @Test
    void messagesReadBackEqual() throws Exception {
        SecureRandom random = new SecureRandom();
        HandshakeMessage.ClientHello clientHello = new HandshakeMessage.ClientHello(random, ProtocolVersion.TLS10);
        clientHello.sessionId = new SessionId(new byte[] {1, 2, 3});
        clientHello.cipherSuites = new CipherSuiteList(new String[] {"SSL_DH_anon_WITH_RC4_128_MD5", "TLS_DH_anon_WITH_AES_128_CBC_SHA"});
        HandshakeMessage.ServerHello serverHello = new HandshakeMessage.ServerHello();
        // The ServerHello carries its own version field, SSL30 here, apart from the TLS10 the
        // output stream was built with; the read-back below checks that this field round-trips.
        serverHello.protocolVersion = ProtocolVersion.SSL30;
        serverHello.random = new HandshakeRandom(random);
        serverHello.sessionId = new SessionId(random);
        serverHello.cipherSuite = CipherSuite.of("SSL_DH_anon_WITH_3DES_EDE_CBC_SHA");
        // DH_anon suites send no signature, and the read below passes false and expects isSigned()
        // to be false.
        DHParameters dh = new DHParameters(512, random);
        for (HandshakeMessage m : new HandshakeMessage[] {clientHello, serverHello, new HandshakeMessage.DHServerKeyExchange(dh)}) {
            m.write(out);
        }
        // The Finished is built after the three messages, so writeHash already covers them; the
        // same 48-byte array is later passed to verify.
        new HandshakeMessage.Finished(ProtocolVersion.TLS10, writeHash, HandshakeMessage.Finished.CLIENT_SENDER_TYPE, new byte[48]).write(out);
        // All four messages share one record body, which load() wraps in a single record header.
        load(out.record.toByteArray());

        assertEquals(1, next());
        HandshakeMessage.ClientHello ch = new HandshakeMessage.ClientHello(in);
        in.discard();
        assertEquals(ProtocolVersion.TLS10, ch.protocolVersion);
        assertArrayEquals(clientHello.random.bytes, ch.random.bytes);
        assertEquals(clientHello.sessionId, ch.sessionId);
        assertArrayEquals(clientHello.cipherSuites.getNames(), ch.cipherSuites.getNames());
        // No compression methods were set on the written hello, yet one method byte of zero is
        // read back, so the writer supplied that single entry itself.
        assertArrayEquals(new byte[] {0}, ch.compressionMethods);

        assertEquals(2, next());
        HandshakeMessage.ServerHello sh = new HandshakeMessage.ServerHello(in);
        in.discard();
        assertEquals(ProtocolVersion.SSL30, sh.protocolVersion);
        assertArrayEquals(serverHello.random.bytes, sh.random.bytes);
        assertEquals(serverHello.sessionId, sh.sessionId);
        assertSame(serverHello.cipherSuite, sh.cipherSuite);

        assertEquals(12, next());
        HandshakeMessage.DHServerKeyExchange ske = new HandshakeMessage.DHServerKeyExchange(in, false);
        in.discard();
        assertEquals(dh.getP(), ske.getDhP());
        assertEquals(dh.getG(), ske.getDhG());
        assertEquals(dh.getYs(), ske.getDhYs());
        assertFalse(ske.isSigned());

        assertEquals(20, next());
        // The Finished is not discarded before verify, so readHash covers the three earlier
        // messages but not the Finished, which is what writeHash held when the Finished was built.
        HandshakeMessage.Finished fin = new HandshakeMessage.Finished(ProtocolVersion.TLS10, in);
        assertTrue(fin.verify(ProtocolVersion.TLS10, readHash, HandshakeMessage.Finished.CLIENT_SENDER_TYPE, new byte[48]));
        // The sender type goes into the computation, so the same hash and array with the server's
        // sender type must not match.
        assertFalse(fin.verify(ProtocolVersion.TLS10, readHash, HandshakeMessage.Finished.SERVER_SENDER_TYPE, new byte[48]));
    }

    @Test
    void discardSkipsUnreadExtensionsAndHashesTheWholeMessage() throws Exception {
        HandshakeMessage.ClientHello hello = new HandshakeMessage.ClientHello(new SecureRandom(), ProtocolVersion.TLS10);
        hello.sessionId = new SessionId(new byte[0]);
        hello.cipherSuites = CipherSuiteList.getSupported();
        hello.write(out);
        byte[] message = out.record.toByteArray();
        // The body grows by 6 for the extensions appended below (two bytes of block length, two of
        // type, two of extension length), and 4 is taken off for the header itself; a 100-byte
        // message gets a header length of 102.
        int length = message.length - 4 + 6;
        message[1] = (byte) (length >> 16);
        message[2] = (byte) (length >> 8);
        message[3] = (byte) length;
        ByteArrayOutputStream withExtensions = new ByteArrayOutputStream();
        withExtensions.write(message);
        // Bytes 0,4 give a four-byte extensions block holding one extension with type bytes ff 01
        // and zero length; the last four bytes are a separate header of type 14 with length zero,
        // so next() can show the reader landed exactly after the extensions.
        withExtensions.write(new byte[] {0, 4, (byte) 0xff, 1, 0, 0, 14, 0, 0, 0});
        load(withExtensions.toByteArray());
        assertEquals(1, next());
        // Whatever the ClientHello constructor leaves unread, discard() must move past it, or
        // next() below would not find type 14.
        new HandshakeMessage.ClientHello(in);
        in.discard();
        assertEquals(14, next());

        HandshakeHash expected = new HandshakeHash(false);
        byte[] hashed = withExtensions.toByteArray();
        // The expected digest covers the whole ClientHello with its extensions but not the
        // trailing four-byte header, which next() read without any discard.
        expected.update(hashed, 0, hashed.length - 4);
        assertArrayEquals(expected.getShaDigest().digest(), readHash.getShaDigest().digest());
    }

    /**
     * Frames a body as one record: type 22 (handshake), version bytes 3,1 and a two-byte
     * big-endian length; only the low 16 bits of the length are kept, so bodies must stay below
     * 65536 bytes.
     */
    private void load(byte[] body) throws Exception {
        byte[] framed = new byte[5 + body.length];
        framed[0] = 22;
        framed[1] = 3;
        framed[2] = 1;
        framed[3] = (byte) (body.length >> 8);
        framed[4] = (byte) body.length;
        System.arraycopy(body, 0, framed, 5, body.length);
        InputRecord record = new InputRecord();
        record.readFrom(new ByteBufferInputStream(java.nio.ByteBuffer.wrap(framed)), null);
        in.load(record);
    }

    /**
     * mark(4) covers the type byte and three-byte length; the second mark is set to the body
     * length just read, so the following parse and discard() apply to that body. Returns the type,
     * for example 1 before a ClientHello.
     */
    private int next() throws Exception {
        in.mark(4);
        int type = in.readByte();
        in.mark(in.readLength());
        return type;
    }
}
