/*
 * Runs a full handshake in the constructor before each test and keeps its session, then builds new
 * EnginePairs from the same two EngineConfigs. Sharing those configs is what lets a later pair
 * resume; a pair built with a fresh config has no prior session. FULL and ABBREVIATED give the
 * expected record order, with the server sending its Finished first when resuming.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import org.junit.jupiter.api.Test;

class SessionResumptionTest {
    private static final String SUITE = "TLS_DH_anon_WITH_AES_128_CBC_SHA";
    private static final String FULL = " C22 S22 C22 C20 C22 S20 S22";
    private static final String ABBREVIATED = " C22 S22 S20 S22 C20 C22";

    private final EngineConfig clientConfig;
    private final EngineConfig serverConfig;
    private final SSLSession first;

    SessionResumptionTest() throws Exception {
        clientConfig = EnginePair.config();
        serverConfig = EnginePair.config();
        EnginePair pair = new EnginePair(clientConfig, serverConfig, SUITE);
        pair.handshake();
        assertEquals(FULL, pair.flow.toString());
        // The full handshake runs no delegated tasks, while the resumed one below runs exactly
        // two.
        assertEquals(0, pair.tasksRun);
        first = pair.client.getSession();
    }

    @Test
    void secondClientResumesTheSession() throws Exception {
        EnginePair pair = new EnginePair(clientConfig, serverConfig, SUITE);
        pair.handshake();
        assertEquals(ABBREVIATED, pair.flow.toString());
        assertEquals(2, pair.tasksRun);
        assertArrayEquals(first.getId(), pair.client.getSession().getId());
        assertArrayEquals(first.getId(), pair.server.getSession().getId());
        pair.send(pair.client, "resumed");
        pair.send(pair.server, "resumed too");
    }

    @Test
    void invalidatedSessionGivesFullHandshakeWithNewId() throws Exception {
        first.invalidate();
        EnginePair pair = new EnginePair(clientConfig, serverConfig, SUITE);
        pair.handshake();
        assertEquals(FULL, pair.flow.toString());
        assertFalse(java.util.Arrays.equals(first.getId(), pair.client.getSession().getId()));
        assertArrayEquals(pair.client.getSession().getId(), pair.server.getSession().getId());
    }

    @Test
    void sessionCreationOffAllowsOnlyResumption() throws Exception {
        // Session creation is disabled on each side in turn.
        for (boolean onClient : new boolean[] {true, false}) {
            EnginePair resumed = new EnginePair(clientConfig, serverConfig, SUITE);
            (onClient ? resumed.client : resumed.server).setEnableSessionCreation(false);
            resumed.handshake();
            // Resuming creates no session, so it still succeeds.
            assertEquals(ABBREVIATED, resumed.flow.toString());

            // A fresh client config has nothing to resume, so a full handshake is needed and
            // refused; the failure comes as an SSLException wrapping an SSLHandshakeException.
            EnginePair fresh = new EnginePair(EnginePair.config(), serverConfig, SUITE);
            (onClient ? fresh.client : fresh.server).setEnableSessionCreation(false);
            SSLException e = assertThrows(SSLException.class, fresh::handshake);
            assertInstanceOf(SSLHandshakeException.class, e.getCause());
        }
    }
}
