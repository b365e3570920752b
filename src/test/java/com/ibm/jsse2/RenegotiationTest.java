/*
 * Renegotiates a completed EnginePair connection, started by either side, and checks that it ends
 * in a new session both sides share and that still carries data. The constructor runs before each
 * test, so each starts from a fresh completed handshake. pair.flow logs every record sent as
 * sending side and content type, and the asserted strings fix their order, including application
 * data sent mid-handshake.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class RenegotiationTest {
    private static final ProtoSSLEngineResult.Status NEED_WRAP = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
    private static final ProtoSSLEngineResult.Status NEED_UNWRAP = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;

    private final EnginePair pair;
    private final byte[] firstId;

    RenegotiationTest() throws Exception {
        pair = new EnginePair("SSL_DH_anon_WITH_RC4_128_MD5");
        pair.handshake();
        firstId = pair.client.getSession().getId();
        // Invalidating the client's session forces a full handshake with a new ID instead of a
        // resumption, which assertNewSessionCarriesData checks against firstId.
        pair.client.getSession().invalidate();
    }

    private void sendBefore() throws Exception {
        pair.send(pair.client, "before");
        pair.send(pair.server, "before");
        // Clearing flow makes the asserted record sequence start at the renegotiation.
        pair.flow.setLength(0);
    }

    @Test
    void clientStartsFullHandshakeUnderCurrentKeys() throws Exception {
        sendBefore();
        pair.client.beginHandshake();
        // The client's first wrap sends only its ClientHello and then waits for the server.
        assertEquals(NEED_UNWRAP, pair.wrap(pair.client, null).getStatus());
        assertEquals(22, pair.toServer.get(0));
        // The 45-byte ClientHello gains a 16-byte MD5 MAC and no padding under RC4, so it went out
        // under the current keys.
        assertEquals(45 + 16, pair.toServer.getShort(3), "ClientHello protected by RC4 and an MD5 MAC");
        // Application data from the server during the handshake appears as S23 in the flow.
        pair.send(pair.server, "during");
        pair.handshake(NEED_UNWRAP, NEED_UNWRAP);
        assertEquals(" C22 S23 S22 C22 C20 C22 S20 S22", pair.flow.toString());
        assertNewSessionCarriesData();
    }

    @Test
    void serverHelloRequestMakesClientStartHandshake() throws Exception {
        sendBefore();
        pair.server.beginHandshake();
        assertEquals(NEED_UNWRAP, pair.wrap(pair.server, null).getStatus());
        pair.send(pair.client, "during");
        // The HelloRequest only prompts the client, which answers NEED_WRAP to send its own
        // ClientHello.
        assertEquals(NEED_WRAP, pair.unwrap(pair.client, null).getStatus());
        pair.handshake(NEED_WRAP, NEED_UNWRAP);
        assertEquals(" S22 C23 C22 S22 C22 C20 C22 S20 S22", pair.flow.toString());
        assertNewSessionCarriesData();
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void eitherSideRenegotiatesRightAfterHandshakeBeforeAnyData(boolean clientStarts) throws Exception {
        SSLEngineImpl starter = clientStarts ? pair.client : pair.server;
        starter.beginHandshake();
        assertEquals(NEED_UNWRAP, pair.wrap(starter, null).getStatus());
        pair.handshake(NEED_UNWRAP, NEED_UNWRAP);
        assertNewSessionCarriesData();
    }

    private void assertNewSessionCarriesData() throws Exception {
        assertFalse(Arrays.equals(firstId, pair.client.getSession().getId()));
        assertArrayEquals(pair.client.getSession().getId(), pair.server.getSession().getId());
        pair.send(pair.client, "after");
        pair.send(pair.server, "after");
        // Both buffers at position 0 show that every send was fully consumed.
        assertEquals(0, pair.toClient.position() + pair.toServer.position());
    }
}
