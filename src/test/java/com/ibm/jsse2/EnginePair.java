/*
 * Every wrap output is appended to the sender's wire, and every unwrap reads from the receiver's
 * wire. Delegated tasks run after each call so the next status is final. Wires stay in write mode
 * between calls, so their position counts pending bytes. flow logs each record's sender and
 * content type, and tasksRun counts the tasks executed.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Two engines joined by two in-memory wires, driven with wrap and unwrap as a user would. */
final class EnginePair {
    final SSLEngineImpl client;
    final SSLEngineImpl server;
    /**
     * 1 << 17 is 131072 bytes per direction; a put past that throws BufferOverflowException.
     */
    final ByteBuffer toServer = ByteBuffer.allocate(1 << 17);
    final ByteBuffer toClient = ByteBuffer.allocate(1 << 17);
    final StringBuilder flow = new StringBuilder();
    int tasksRun;

    EnginePair(EngineConfig clientConfig, EngineConfig serverConfig, String... suites) {
        // The client is given a peer host and port; the server is switched out of client mode just
        // after.
        client = new SSLEngineImpl(clientConfig, "localhost", 4433);
        server = new SSLEngineImpl(serverConfig);
        server.setUseClientMode(false);
        if (suites.length > 0) {
            client.setEnabledCipherSuites(suites);
            server.setEnabledCipherSuites(suites);
        }
    }

    EnginePair(String... suites) throws Exception {
        this(config(), config(), suites);
    }

    static EngineConfig config() throws Exception {
        EngineConfig config = new EngineConfig();
        config.engineInit(null, null, null);
        return config;
    }

    ByteBuffer wire(SSLEngineImpl sender) {
        return sender == client ? toServer : toClient;
    }

    ProtoSSLEngineResult wrap(SSLEngineImpl engine, ByteBuffer src) throws Exception {
        ByteBuffer out = ByteBuffer.allocate(engine.getPacketBufferSize());
        ProtoSSLEngineResult result = engine.wrap(src, out);
        out.flip();
        // Walks the records in the output. Each has a 5-byte header whose bytes 3–4 hold the body
        // length unsigned, so a 64-byte body moves pos by 69; the first header byte is logged.
        for (int pos = 0; pos + 5 <= out.limit(); pos += 5 + (out.getShort(pos + 3) & 0xffff)) {
            flow.append(engine == client ? " C" : " S").append(out.get(pos));
        }
        wire(engine).put(out);
        // Tasks run before returning so the caller sees their effect on the engine's next call.
        runTasks(engine);
        return result;
    }

    ProtoSSLEngineResult unwrap(SSLEngineImpl engine, ByteBuffer dst) throws Exception {
        ByteBuffer in = engine == client ? toClient : toServer;
        // Flips the wire to read mode for the engine.
        in.flip();
        try {
            return engine.unwrap(in, dst);
        } finally {
            // Compacting in finally keeps unread bytes at the front and returns the wire to write
            // mode even when unwrap throws.
            in.compact();
            runTasks(engine);
        }
    }

    void runTasks(SSLEngineImpl engine) {
        for (Runnable task; (task = engine.getDelegatedTask()) != null; tasksRun++) {
            task.run();
        }
    }

    /** Runs a handshake from the given statuses until both sides have answered HS_FINISHED. */
    void handshake(ProtoSSLEngineResult.Status clientStatus, ProtoSSLEngineResult.Status serverStatus) throws Exception {
        ProtoSSLEngineResult.Status[] status = {clientStatus, serverStatus};
        SSLEngineImpl[] engines = {client, server};
        // At most 100 rounds run, and each round lets both sides act once; a stuck pair fails with
        // both statuses.
        for (int round = 0; round < 100; round++) {
            for (int i = 0; i < 2; i++) {
                if (status[i] == ProtoSSLEngineResult.Status.HS_NEED_WRAP) {
                    status[i] = wrap(engines[i], null).getStatus();
                } else if (status[i] == ProtoSSLEngineResult.Status.HS_NEED_UNWRAP && (engines[i] == client ? toClient : toServer).position() > 0) {
                    status[i] = unwrap(engines[i], ByteBuffer.allocate(16384)).getStatus();
                }
            }
            // A side that reports HS_FINISHED takes no further action, so the loop ends once the
            // slower side catches up.
            if (status[0] == ProtoSSLEngineResult.Status.HS_FINISHED && status[1] == ProtoSSLEngineResult.Status.HS_FINISHED) {
                return;
            }
        }
        throw new AssertionError("Handshake stuck at " + status[0] + " / " + status[1]);
    }

    void handshake() throws Exception {
        handshake(ProtoSSLEngineResult.Status.HS_NEED_WRAP, ProtoSSLEngineResult.Status.HS_NEED_WRAP);
    }

    /** Sends text from one engine and checks that the other reads it. */
    void send(SSLEngineImpl from, String text) throws Exception {
        SSLEngineImpl to = from == client ? server : client;
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ProtoSSLEngineResult sent = wrap(from, ByteBuffer.wrap(bytes));
        assertEquals(ProtoSSLEngineResult.Status.OK, sent.getStatus());
        assertEquals(bytes.length, sent.inBytesConsumed());
        ByteBuffer dst = ByteBuffer.allocate(16384);
        ProtoSSLEngineResult received = unwrap(to, dst);
        assertEquals(ProtoSSLEngineResult.Status.OK, received.getStatus());
        assertEquals(text, StandardCharsets.UTF_8.decode(dst).toString());
        // The record is longer than the text because it adds a header and protection.
        assertTrue(sent.outBytesProduced() > bytes.length);
    }
}
