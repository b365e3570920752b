/*
 * Passes records between this provider's SSLEngineImpl and the JDK's SSLEngine through two
 * in-memory buffers. oursWrap and jdkWrap append to the peer's buffer, while oursUnwrap and
 * jdkUnwrap flip that buffer, consume from it and compact it back. handshake() gives each engine a
 * step per round until both report completion; the tests then move data both ways, or expect the
 * JDK to reject an SSLv3 handshake.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import org.junit.jupiter.api.Test;

/** Our engine as client against the JDK's own SSLEngine as server, DH_anon, in memory. */
class JdkPeerTest {
    /**
     * Both engines are limited to this one suite, so a successful handshake can only agree on it.
     */
    private static final String SUITE = "TLS_DH_anon_WITH_AES_128_CBC_SHA";

    static {
        // The JDK reads this security property when its TLS engines are set up, so it is set in a
        // static initializer before any engine exists; replacing the default list is what keeps
        // the old protocols and anonymous suites used here from being refused.
        Security.setProperty("jdk.tls.disabledAlgorithms", "SSLv2Hello");
    }

    /**
     * Both buffers stay in write mode between calls: position is the count of bytes waiting for
     * the other side, which is what every loop tests.
     */
    private final ByteBuffer toServer = ByteBuffer.allocate(1 << 17);
    private final ByteBuffer toClient = ByteBuffer.allocate(1 << 17);

    @Test
    void handshakeAndDataWithJdkServer() throws Exception {
        SSLEngineImpl ours = ours("TLSv1", SUITE);
        SSLEngine jdk = jdk("TLSv1", SUITE);
        ByteBuffer jdkApp = ByteBuffer.allocate(jdk.getSession().getApplicationBufferSize());
        handshake(ours, jdk, jdkApp);
        assertEquals(SUITE, ours.getSession().getCipherSuite());
        assertEquals(SUITE, jdk.getSession().getCipherSuite());
        assertEquals("TLSv1", ours.getSession().getProtocol());
        assertEquals("TLSv1", jdk.getSession().getProtocol());

        ProtoSSLEngineResult sent = oursWrap(ours, ByteBuffer.wrap("hello jdk".getBytes(StandardCharsets.UTF_8)));
        assertEquals(ProtoSSLEngineResult.Status.OK, sent.getStatus());
        jdkApp.clear();
        // SSLEngine.unwrap consumes at most one record per call, so the JDK is called until every
        // queued byte is used.
        while (toServer.position() > 0) {
            jdkUnwrap(jdk, jdkApp);
        }
        jdkApp.flip();
        assertEquals("hello jdk", StandardCharsets.UTF_8.decode(jdkApp).toString());

        jdkWrap(jdk, ByteBuffer.wrap("hello ours".getBytes(StandardCharsets.UTF_8)));
        StringBuilder received = new StringBuilder();
        // The JDK may split the text over several records; each unwrap gets a fresh buffer and the
        // decoded pieces are joined before comparing.
        while (toClient.position() > 0) {
            ByteBuffer dst = ByteBuffer.allocate(16384);
            assertEquals(ProtoSSLEngineResult.Status.OK, oursUnwrap(ours, dst).getStatus());
            received.append(StandardCharsets.UTF_8.decode(dst));
        }
        assertEquals("hello ours", received.toString());
    }

    @Test
    void jdkReadsOurProtectedSsl3FinishedButNotItsHiddenSender() throws Exception {
        String suite = "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA";
        SSLEngine jdk = jdk("SSLv3", suite);
        // The JDK server fails once it reaches the client's SSLv3 Finished; the exception
        // propagates out of jdkUnwrap through handshake(), and the message check ties it to that
        // stage.
        SSLHandshakeException e = assertThrows(SSLHandshakeException.class,
                () -> handshake(ours("SSLv3", suite), jdk, ByteBuffer.allocate(jdk.getSession().getApplicationBufferSize())));
        assertTrue(e.getMessage().contains("Finished"), e.getMessage());
    }

    private static SSLEngineImpl ours(String protocol, String suite) throws Exception {
        EngineConfig config = new EngineConfig();
        // No key or trust material is given, which the anonymous suites here do not need.
        config.engineInit(null, null, null);
        // Host and port are only handed to the engine; no connection is made, since all traffic
        // goes through the buffers.
        SSLEngineImpl ours = new SSLEngineImpl(config, "localhost", 4433);
        ours.setEnabledCipherSuites(new String[] {suite});
        ours.setEnabledProtocols(new String[] {protocol});
        return ours;
    }

    private static SSLEngine jdk(String protocol, String suite) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        SSLEngine jdk = context.createSSLEngine();
        jdk.setUseClientMode(false);
        jdk.setEnabledCipherSuites(new String[] {suite});
        jdk.setEnabledProtocols(new String[] {protocol});
        // beginHandshake puts the server engine in NEED_UNWRAP before the loop first asks for its
        // status.
        jdk.beginHandshake();
        return jdk;
    }

    private void handshake(SSLEngineImpl ours, SSLEngine jdk, ByteBuffer jdkApp) throws Exception {
        // The client must first wrap its ClientHello, so the loop starts in HS_NEED_WRAP.
        ProtoSSLEngineResult.Status status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
        // The loop ends only when our engine has reported HS_FINISHED and the JDK engine has left
        // handshaking.
        for (int round = 0; status != ProtoSSLEngineResult.Status.HS_FINISHED
                || jdk.getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING; round++) {
            // The round cap turns a state where both sides wait to unwrap into a failure instead
            // of a hang.
            if (round > 100) {
                throw new AssertionError("Handshake stuck at " + status + " / " + jdk.getHandshakeStatus());
            }
            if (status == ProtoSSLEngineResult.Status.HS_NEED_WRAP) {
                // A null source is passed because only handshake data is produced; the returned
                // status chooses the next step.
                status = oursWrap(ours, null).getStatus();
            }
            // Our engine unwraps only while it asks to and bytes are waiting; otherwise the JDK
            // gets its turn.
            while (status == ProtoSSLEngineResult.Status.HS_NEED_UNWRAP && toClient.position() > 0) {
                status = oursUnwrap(ours, ByteBuffer.allocate(16384)).getStatus();
            }
            HandshakeStatus hs = jdk.getHandshakeStatus();
            // Every delegated task must run before the JDK engine will wrap or unwrap again.
            if (hs == HandshakeStatus.NEED_TASK) {
                for (Runnable task; (task = jdk.getDelegatedTask()) != null; ) {
                    task.run();
                }
            } else if (hs == HandshakeStatus.NEED_WRAP) {
                // An empty source makes the JDK write only its handshake records.
                jdkWrap(jdk, ByteBuffer.allocate(0));
            } else if (hs == HandshakeStatus.NEED_UNWRAP && toServer.position() > 0) {
                jdkUnwrap(jdk, jdkApp);
            }
        }
    }

    private ProtoSSLEngineResult oursWrap(SSLEngineImpl ours, ByteBuffer src) throws Exception {
        // The engine's packet buffer size holds one whole record, so each wrap's output fits.
        ByteBuffer out = ByteBuffer.allocate(ours.getPacketBufferSize());
        ProtoSSLEngineResult result = ours.wrap(src, out);
        toServer.put(out.flip());
        // Tasks run after every call, so our engine never stalls waiting for them.
        runTasks(ours);
        return result;
    }

    private ProtoSSLEngineResult oursUnwrap(SSLEngineImpl ours, ByteBuffer dst) throws Exception {
        // compact sits in finally so toClient returns to write mode and keeps its unread bytes
        // even when unwrap throws.
        toClient.flip();
        try {
            return ours.unwrap(toClient, dst);
        } finally {
            toClient.compact();
            runTasks(ours);
        }
    }

    private static void runTasks(SSLEngineImpl ours) {
        for (Runnable task; (task = ours.getDelegatedTask()) != null; ) {
            task.run();
        }
    }

    private void jdkWrap(SSLEngine jdk, ByteBuffer src) throws Exception {
        ByteBuffer out = ByteBuffer.allocate(jdk.getSession().getPacketBufferSize());
        jdk.wrap(src, out);
        toClient.put(out.flip());
    }

    private void jdkUnwrap(SSLEngine jdk, ByteBuffer dst) throws Exception {
        // Same flip, unwrap and compact pattern as oursUnwrap, so an exception from the JDK still
        // leaves toServer in write mode.
        toServer.flip();
        try {
            jdk.unwrap(toServer, dst);
        } finally {
            toServer.compact();
        }
    }
}
