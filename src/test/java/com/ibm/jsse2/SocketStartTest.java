/*
 * Exercises the provider through the standard SSLContext API over real loopback sockets: its
 * factory creates client sockets directly and server sockets layered over accepted plain sockets.
 * Each test runs the peer on an executor thread and waits on futures with timeouts, so a stuck
 * side fails the test instead of hanging it, and shutdownNow in finally interrupts any leftover
 * task. The tests cover a line exchange under TLSv1 and SSLv3, delivery of a fatal alert when no
 * suite is shared, and forwarding of socket options to the socket beneath.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The start of the program: the provider's SSLContext, its socket factory and its sockets over loopback. */
class SocketStartTest {
    private static final String SUITE = "SSL_DH_anon_WITH_RC4_128_MD5";
    /**
     * Bounds socket reads, accepts and every future wait; the whole client side is bounded by
     * three times this.
     */
    private static final int TIMEOUT_MS = 10_000;

    private static SSLSocketFactory factory() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS", new JsseProvider());
        // No key or trust material is given, which the anonymous suite does not need.
        context.init(null, null, null);
        return context.getSocketFactory();
    }

    /** Enables the suite and protocol, listens for the handshake, runs it and checks the agreed suite. */
    private static void handshake(SSLSocket socket, String protocol) throws Exception {
        socket.setEnabledCipherSuites(new String[] {SUITE});
        socket.setEnabledProtocols(new String[] {protocol});
        CompletableFuture<HandshakeCompletedEvent> told = new CompletableFuture<>();
        // The listener completes the future when the handshake ends; the event is then read with a
        // timeout in case it never fires.
        socket.addHandshakeCompletedListener(told::complete);
        socket.startHandshake();
        // The suite is checked in the event and in the session, so both must report the agreed
        // suite.
        assertEquals(SUITE, told.get(TIMEOUT_MS, TimeUnit.MILLISECONDS).getCipherSuite());
        assertEquals(SUITE, socket.getSession().getCipherSuite());
    }

    private static BufferedReader reader(Socket socket) throws Exception {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    private static PrintWriter writer(Socket socket) throws Exception {
        // autoFlush is on, so each println goes out at once; otherwise the peer's readLine would
        // keep waiting.
        return new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
    }

    @ParameterizedTest
    @ValueSource(strings = {"TLSv1", "SSLv3"})
    void layeredServerAndClientSocketExchangeLines(String protocol) throws Exception {
        SSLSocketFactory factory = factory();
        ExecutorService threads = Executors.newFixedThreadPool(2);
        // Port 0 picks a free port, and a backlog of 1 serves the single client.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            listener.setSoTimeout(TIMEOUT_MS);
            int port = listener.getLocalPort();
            Future<String> server = threads.submit(() -> {
                Socket accepted = listener.accept();
                accepted.setSoTimeout(TIMEOUT_MS);
                // autoClose is true, so closing the SSL socket also closes accepted, as asserted
                // below; sockets from the factory start in client mode, so server mode is set
                // before the handshake.
                SSLSocket socket = (SSLSocket) factory.createSocket(accepted, "localhost", port, true);
                socket.setUseClientMode(false);
                handshake(socket, protocol);
                BufferedReader in = reader(socket);
                String line = in.readLine();
                writer(socket).println("server heard: " + line);
                assertNull(in.readLine(), "the client's close ends the stream");
                socket.close();
                assertTrue(accepted.isClosed(), "autoClose closes the layered socket");
                return line;
            });
            assertTimeoutPreemptively(Duration.ofMillis(3 * TIMEOUT_MS), () -> {
                try (SSLSocket client = (SSLSocket) factory.createSocket("localhost", port)) {
                    client.setSoTimeout(TIMEOUT_MS);
                    handshake(client, protocol);
                    BufferedReader in = reader(client);
                    // The reply is read on a second pool thread started before the write, and the
                    // short sleep gives that reader time to block in readLine; the write must
                    // still go through while it waits.
                    Future<String> reply = threads.submit(in::readLine);
                    Thread.sleep(100);
                    writer(client).println("hello from the client");
                    assertEquals("server heard: hello from the client", reply.get(TIMEOUT_MS, TimeUnit.MILLISECONDS), "a blocked reader does not hold up a writer");
                }
                // The server's result is checked after the client socket closes, since the server
                // only returns once it sees that close.
                assertEquals("hello from the client", server.get(TIMEOUT_MS, TimeUnit.MILLISECONDS));
            });
        } finally {
            threads.shutdownNow();
        }
    }

    @Test
    void failingSideSendsItsFatalAlertBeforeItIsClosed() throws Exception {
        SSLSocketFactory factory = factory();
        ExecutorService threads = Executors.newSingleThreadExecutor();
        // The latch keeps the server's sockets open until the client has its exception, so the
        // client fails on the alert and not on a closed connection.
        CountDownLatch clientDone = new CountDownLatch(1);
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            listener.setSoTimeout(TIMEOUT_MS);
            Future<SSLException> server = threads.submit(() -> {
                try (Socket accepted = listener.accept();
                        SSLSocket socket = (SSLSocket) factory.createSocket(accepted, "localhost", listener.getLocalPort(), true)) {
                    socket.setUseClientMode(false);
                    // The server enables only a suite the client does not offer, so negotiation
                    // fails on the server side.
                    socket.setEnabledCipherSuites(new String[] {"SSL_DH_anon_WITH_DES_CBC_SHA"});
                    SSLException failure = assertThrows(SSLException.class, socket::startHandshake);
                    // Waiting here delays the try-with-resources close until the client is done.
                    clientDone.await();
                    return failure;
                }
            });
            try (SSLSocket client = (SSLSocket) factory.createSocket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
                client.setSoTimeout(TIMEOUT_MS);
                client.setEnabledCipherSuites(new String[] {SUITE});
                SSLException e = assertThrows(SSLException.class, client::startHandshake, "the alert comes while the server's socket is open");
                // The client's SSLException carries the handshake failure reported by the alert as
                // its cause.
                assertInstanceOf(SSLHandshakeException.class, e.getCause());
            } finally {
                // Counted down in finally, so the server thread is released even when a client
                // assertion fails.
                clientDone.countDown();
            }
            // The server returns its own failure, which must also wrap an SSLHandshakeException.
            assertInstanceOf(SSLHandshakeException.class, server.get(TIMEOUT_MS, TimeUnit.MILLISECONDS).getCause());
        } finally {
            threads.shutdownNow();
        }
    }

    @Test
    void layeredSocketForwardsOptionsToTheUnderlyingSocket() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket plain = new Socket()) {
            listener.setSoTimeout(TIMEOUT_MS);
            // A connected plain socket is layered over, and other is its accepted peer, used to
            // compare buffer sizes.
            plain.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), listener.getLocalPort()), TIMEOUT_MS);
            try (Socket other = listener.accept();
                    SSLSocket socket = (SSLSocket) factory().createSocket(plain, "localhost", plain.getPort(), true)) {
                // Each option is set on, then off, through the SSL socket and read back from the
                // plain socket beneath.
                for (boolean on : new boolean[] {true, false}) {
                    socket.setTcpNoDelay(on);
                    socket.setKeepAlive(on);
                    socket.setSoLinger(on, 7);
                    assertEquals(on, plain.getTcpNoDelay());
                    assertEquals(on, plain.getKeepAlive());
                    // getSoLinger gives -1 when lingering is off and the linger time when it is
                    // on.
                    assertEquals(on ? 7 : -1, plain.getSoLinger());
                    assertEquals(plain.getSoLinger(), socket.getSoLinger());
                }
                // The system may round buffer sizes: the other end, set directly, shows what it makes of them.
                socket.setSendBufferSize(12_345);
                socket.setReceiveBufferSize(23_456);
                other.setSendBufferSize(12_345);
                other.setReceiveBufferSize(23_456);
                assertEquals(other.getSendBufferSize(), plain.getSendBufferSize());
                assertEquals(other.getReceiveBufferSize(), plain.getReceiveBufferSize());
                assertEquals(plain.getSendBufferSize(), socket.getSendBufferSize());
                assertEquals(plain.getReceiveBufferSize(), socket.getReceiveBufferSize());
                // The layered socket rejects input shutdown and urgent data, with the exceptions
                // asserted here.
                assertThrows(UnsupportedOperationException.class, socket::shutdownInput);
                assertThrows(SocketException.class, () -> socket.sendUrgentData(1));
            }
        }
    }
}
