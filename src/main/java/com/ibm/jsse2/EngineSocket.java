/*
 * Runs an SSLEngineImpl behind the socket API. Writes go through engine.wrap into netOut and then
 * out on the raw stream. Reads fill netIn from the raw stream, pass it through engine.unwrap into
 * appIn, and hand bytes out from there. Both directions first call startHandshake, which loops on
 * the engine status, running delegated tasks and alternating send and receive until HS_FINISHED.
 * The raw streams come from this socket or from a wrapped one (delegate) and are fetched at the
 * first handshake. readLock guards the inbound buffers and writeLock the outbound ones.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

final class EngineSocket extends DelegatingSSLSocket {
    private final SSLEngineImpl engine;
    /**
     * Read only when wrapping another socket; it decides whether close also closes that socket.
     */
    private final boolean autoClose;
    private final List<HandshakeCompletedListener> listeners = new ArrayList<>();
    /**
     * Raw peer bytes the engine has not consumed yet; kept in write mode between calls, so
     * position() is the number of buffered bytes.
     */
    private final ByteBuffer netIn = ByteBuffer.allocate(18432);
    /**
     * Holds the output of one wrap; it is cleared before every send.
     */
    private final ByteBuffer netOut = ByteBuffer.allocate(18432);
    /**
     * Decrypted data waiting for read; a limit of 0 means nothing is buffered.
     */
    private final ByteBuffer appIn = ByteBuffer.allocate(16384);
    /**
     * Null until the first handshake; close uses a null rawOut to skip sending when nothing was
     * ever set up.
     */
    private InputStream rawIn;
    private OutputStream rawOut;
    private final Object readLock = new Object();
    private final Object writeLock = new Object();
    /**
     * Set once the first handshake completes; later startHandshake calls then return at once.
     */
    private volatile boolean handshaken;
    /**
     * Latched when the engine reports CLOSED, so later reads return -1 without touching the
     * stream.
     */
    private boolean inboundClosed;
    /**
     * Makes close run once and lets isClosed report true for a wrapped socket that is still open.
     */
    private volatile boolean closed;

    /**
     * Binds if a local address is given and connects before the engine exists; autoClose is true
     * because no outside socket is involved.
     */
    EngineSocket(EngineConfig config, InetSocketAddress remote, InetSocketAddress local) throws IOException {
        if (local != null) {
            bind(local);
        }
        connect(remote);
        engine = new SSLEngineImpl(config, remote.getHostString(), remote.getPort());
        autoClose = true;
        // A zero limit marks appIn empty, so the first read goes to receive.
        appIn.limit(0);
    }

    EngineSocket(EngineConfig config, Socket socket, String host, int port, boolean autoClose) {
        super(socket);
        engine = new SSLEngineImpl(config, host, port);
        this.autoClose = autoClose;
        appIn.limit(0);
    }

    public synchronized void startHandshake() throws IOException {
        if (handshaken) {
            return;
        }
        if (rawIn == null) {
            rawIn = delegate == this ? super.getInputStream() : delegate.getInputStream();
            rawOut = delegate == this ? super.getOutputStream() : delegate.getOutputStream();
        }
        // The first step is a wrap with no application data, which lets the engine emit its
        // opening flight and report what it needs next.
        ProtoSSLEngineResult.Status status = send(null);
        while (status != ProtoSSLEngineResult.Status.HS_FINISHED) {
            // Delegated tasks must finish before the status is acted on.
            for (Runnable task; (task = engine.getDelegatedTask()) != null;) {
                task.run();
            }
            if (status == ProtoSSLEngineResult.Status.HS_NEED_WRAP) {
                status = send(null);
            } else if (status == ProtoSSLEngineResult.Status.HS_NEED_UNWRAP) {
                status = receive().getStatus();
            } else {
                throw new SSLException("Handshake ended with " + status);
            }
        }
        handshaken = true;
        HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, engine.getSession());
        // Listeners are iterated over a copy, so one may remove itself during the callback.
        for (HandshakeCompletedListener listener : new ArrayList<>(listeners)) {
            listener.handshakeCompleted(event);
        }
    }

    /**
     * Wraps src (null for handshake or close output) and writes whatever was produced, even zero
     * bytes. netOut is shared, so callers hold writeLock or, during the handshake, the socket
     * monitor.
     */
    private ProtoSSLEngineResult.Status send(ByteBuffer src) throws IOException {
        netOut.clear();
        ProtoSSLEngineResult result = engine.wrap(src, netOut);
        rawOut.write(netOut.array(), 0, netOut.position());
        rawOut.flush();
        return result.getStatus();
    }

    /**
     * Unwraps buffered bytes; an underflow means only part of a record is present, so more bytes
     * are read into the free space. For example, 3 of 5 header bytes stay at the front after
     * compact and the next read appends to them.
     */
    private ProtoSSLEngineResult receive() throws IOException {
        appIn.clear();
        while (true) {
            if (netIn.position() > 0) {
                netIn.flip();
                ProtoSSLEngineResult result;
                try {
                    result = engine.unwrap(netIn, appIn);
                } catch (SSLException e) {
                    // A failed unwrap may leave an alert queued in the engine; one wrap sends it
                    // before the error propagates.
                    sendPendingAlert(e);
                    throw e;
                }
                netIn.compact();
                if (result.getStatus() != ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    // When no application data came out, the limit is set to 0 so the read loop
                    // sees an empty buffer and calls receive again.
                    if (result.outBytesProduced() == 0) {
                        appIn.limit(0);
                    }
                    return result;
                }
            }
            int n = rawIn.read(netIn.array(), netIn.position(), netIn.remaining());
            // End of stream in the middle of a record or handshake is reported as EOFException.
            if (n < 0) {
                throw new EOFException("Connection closed by the peer");
            }
            netIn.position(netIn.position() + n);
        }
    }

    private void sendPendingAlert(SSLException failure) {
        synchronized (writeLock) {
            try {
                send(null);
            } catch (IOException e) {
                // A failure while sending the alert is attached as suppressed, so the caller still
                // sees the original error.
                failure.addSuppressed(e);
            }
        }
    }

    int read(byte[] b, int off, int len) throws IOException {
        startHandshake();
        synchronized (readLock) {
            // One receive may yield no application data, so the loop repeats until data arrives or
            // the engine reports CLOSED.
            while (!appIn.hasRemaining()) {
                if (inboundClosed || receive().getStatus() == ProtoSSLEngineResult.Status.CLOSED) {
                    inboundClosed = true;
                    return -1;
                }
            }
            int n = Math.min(len, appIn.remaining());
            appIn.get(b, off, n);
            return n;
        }
    }

    void write(byte[] b, int off, int len) throws IOException {
        startHandshake();
        synchronized (writeLock) {
            while (len > 0) {
                // Splits the data into chunks no larger than the engine's application buffer, one
                // send each; with a size of 16384, 40000 bytes go out as 16384, 16384 and 7232.
                int n = Math.min(len, engine.getApplicationBufferSize());
                send(ByteBuffer.wrap(b, off, n));
                off += n;
                len -= n;
            }
        }
    }

    public void close() throws IOException {
        try {
            // The flag is set under writeLock, so only the first call sends the close, and it
            // cannot interleave with a write.
            synchronized (writeLock) {
                if (closed) {
                    return;
                }
                closed = true;
                if (rawOut != null) {
                    engine.closeOutbound();
                    send(null);
                }
            }
        } finally {
            // The transport is closed even if sending the close failed; a wrapped socket is closed
            // only when autoClose is set.
            if (delegate == this) {
                super.close();
            } else if (autoClose) {
                delegate.close();
            }
        }
    }

    /**
     * The timeout goes to whichever socket owns the raw streams, so it bounds the blocking reads
     * in receive.
     */
    public void setSoTimeout(int timeout) throws SocketException {
        if (delegate == this) {
            super.setSoTimeout(timeout);
        } else {
            delegate.setSoTimeout(timeout);
        }
    }

    public boolean isClosed() {
        return delegate == this ? super.isClosed() : closed || delegate.isClosed();
    }

    public InputStream getInputStream() {
        // Each call returns a new wrapper over the same shared buffers; a zero-length read returns
        // 0 without starting the handshake.
        return new InputStream() {
            public int read() throws IOException {
                byte[] b = new byte[1];
                // The byte is masked to 0..255 so that -1 only ever means end of stream.
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : EngineSocket.this.read(b, off, len);
            }
        };
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                EngineSocket.this.write(b, off, len);
            }
        };
    }

    /**
     * Starts the handshake if needed; a failure yields SessionInfo.NULL instead of an exception.
     */
    public SSLSession getSession() {
        try {
            startHandshake();
        } catch (IOException e) {
            return SessionInfo.NULL;
        }
        return engine.getSession();
    }

    /**
     * Synchronized on the same monitor as startHandshake, so changes cannot race with the copy
     * made for notification.
     */
    public synchronized void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        listeners.remove(listener);
    }

    /**
     * These accessors pass straight to the engine; the socket keeps no copy of these settings.
     */
    public String[] getSupportedCipherSuites() {
        return engine.getSupportedCipherSuites();
    }

    public String[] getEnabledCipherSuites() {
        return engine.getEnabledCipherSuites();
    }

    public void setEnabledCipherSuites(String[] suites) {
        engine.setEnabledCipherSuites(suites);
    }

    public String[] getSupportedProtocols() {
        return engine.getSupportedProtocols();
    }

    public String[] getEnabledProtocols() {
        return engine.getEnabledProtocols();
    }

    public void setEnabledProtocols(String[] protocols) {
        engine.setEnabledProtocols(protocols);
    }

    public void setUseClientMode(boolean mode) {
        engine.setUseClientMode(mode);
    }

    public boolean getUseClientMode() {
        return engine.getUseClientMode();
    }

    public void setNeedClientAuth(boolean need) {
        engine.setNeedClientAuth(need);
    }

    public boolean getNeedClientAuth() {
        return engine.getNeedClientAuth();
    }

    public void setWantClientAuth(boolean want) {
        engine.setWantClientAuth(want);
    }

    public boolean getWantClientAuth() {
        return engine.getWantClientAuth();
    }

    public void setEnableSessionCreation(boolean flag) {
        engine.setEnableSessionCreation(flag);
    }

    public boolean getEnableSessionCreation() {
        return engine.getEnableSessionCreation();
    }
}
