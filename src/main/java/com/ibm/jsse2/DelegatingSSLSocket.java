package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

/**
 * An {@link javax.net.ssl.SSLSocket} that forwards socket options and state
 * queries to an underlying socket, or to its own {@code Socket} superclass
 * when it was created without one.
 *
 * @see javax.net.ssl.SSLSocket
 **/
abstract class DelegatingSSLSocket extends SSLSocket {
    // ---------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------
    private static final String EMPTY_STRING = "";
    final static boolean traceEnabled =
	    Debug.getBoolean(unscramble(EMPTY_STRING), false);
    static final byte STATE_INIT = 1;
    static final byte STATE_ACTIVE = 2;
    static final byte STATE_NONE = 0;
    static final byte EVENT_UNKNOWN = 100;
    static final byte EVENT_HELLO = 0x0a;
    static final byte EVENT_CLIENT_HELLO = 0x14;
    static final byte EVENT_SERVER_HELLO = 0x15;
    static final byte EVENT_CERTIFICATE = 0x16;
    static final byte EVENT_KEY_EXCHANGE = 0x1e;
    static final byte EVENT_HANDSHAKE_FAILURE = 0x28;
    static final byte EVENT_CERTIFICATE_REQUEST = 0x29;
    static final byte EVENT_CERTIFICATE_VERIFY = 0x2a;
    static final byte EVENT_CLIENT_KEY_EXCHANGE = 0x2b;
    static final byte EVENT_FINISHED_CLIENT = 0x2c;
    static final byte EVENT_FINISHED_SERVER = 0x2d;
    static final byte EVENT_CHANGE_CIPHER = 0x2e;
    static final byte EVENT_ALERT = 0x2f;
    static final byte EVENT_APPLICATION_DATA = 0x30;
    static final byte EVENT_RENEGOTIATE = 0x31;
    static final byte EVENT_SESSION_RESUME = 0x32;
    static final byte EVENT_SESSION_CLOSE = 0x33;
    static final byte EVENT_PROTOCOL_ERROR = 0x3c;
    static final byte EVENT_SHUTDOWN = 0x46;
    static final byte EVENT_CLOSED = 0x47;
    static final byte EVENT_TIMEOUT = 0x50;
    static final byte EVENT_INTERNAL_ERROR = 0x5a;
    // ---------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------

    /**
     * The socket that network options and queries are forwarded to; this
     * socket itself when no underlying socket was given.
     */
    final Socket delegate;


    /**
     * Returns a readable description of the given code.
     */
    static String describeState(byte stateOrder) {
        switch (stateOrder) {
            case STATE_NONE: return unscramble(EMPTY_STRING);
            case EVENT_HELLO: return unscramble(EMPTY_STRING);
            case EVENT_CLIENT_HELLO: return
            	unscramble(EMPTY_STRING);
            case EVENT_SERVER_HELLO: return
            	unscramble(EMPTY_STRING);
            case EVENT_CERTIFICATE: return
            	unscramble(EMPTY_STRING);
            case EVENT_KEY_EXCHANGE: return unscramble(EMPTY_STRING);
            case EVENT_HANDSHAKE_FAILURE: return unscramble(EMPTY_STRING);
            case EVENT_CERTIFICATE_REQUEST: return
            	unscramble(EMPTY_STRING);
            case EVENT_CERTIFICATE_VERIFY: return unscramble(EMPTY_STRING);
            case EVENT_CLIENT_KEY_EXCHANGE: return unscramble(EMPTY_STRING);
            case EVENT_FINISHED_CLIENT: return unscramble(EMPTY_STRING);
            case EVENT_FINISHED_SERVER: return unscramble(EMPTY_STRING);
            case EVENT_CHANGE_CIPHER: return unscramble(EMPTY_STRING);
            case EVENT_ALERT: return unscramble(EMPTY_STRING);
            case EVENT_APPLICATION_DATA: return unscramble(EMPTY_STRING);
            case EVENT_RENEGOTIATE: return unscramble(EMPTY_STRING);
            case EVENT_SESSION_RESUME: return unscramble(EMPTY_STRING);
            case EVENT_SESSION_CLOSE: return unscramble(EMPTY_STRING);
            case EVENT_PROTOCOL_ERROR: return unscramble(EMPTY_STRING);
            case EVENT_SHUTDOWN: return unscramble(EMPTY_STRING);
            case EVENT_CLOSED: return unscramble(EMPTY_STRING);
            case EVENT_TIMEOUT: return unscramble(EMPTY_STRING);
            case EVENT_INTERNAL_ERROR: return unscramble(EMPTY_STRING);
            case EVENT_UNKNOWN: return unscramble(EMPTY_STRING);
        }
        return new StringBuffer().append(
        	unscramble(EMPTY_STRING)).append(
        	(int)(stateOrder &0xff)).append(EMPTY_STRING)
        	.toString();
    }
    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------

    /**
     * Construct a socket without an underlying socket; options and
     * queries are handled by this socket itself.
     */
    DelegatingSSLSocket() {
        super();
        this.delegate = this;
    }

    /**
     * Construct a wrapper that forwards socket options and queries to
     * the given underlying socket.
     */
    DelegatingSSLSocket(Socket delegate) {
        super();
        this.delegate = delegate;
    }


    /**
     * Create an appropriate exception for the given code and message.
     *
     * @param stateOrder the code that selects the exception type
     * @param message the exception message
     * @return an {@code SSLHandshakeException} or {@code SSLException}
     */
    static SSLException createException(byte stateOrder, String message) {
        return createSSLException(stateOrder, null, message);
    }


    /**
     * Create an {@code SSLHandshakeException} or {@code SSLException},
     * depending on the given code, with the given cause and message.
     * When the message is null, the cause's text or an empty string
     * is used instead.
     */
    static SSLException createSSLException(
    	byte stateOrder, Throwable cause, String message) {
        if (message == null) {
            if (cause != null)
                message = cause.toString();
            else
                message = EMPTY_STRING;
        }
        SSLException ex;
        switch (stateOrder) {
        case EVENT_HANDSHAKE_FAILURE:
        case EVENT_CHANGE_CIPHER:
        case EVENT_PROTOCOL_ERROR:
        case EVENT_CLOSED:
        case EVENT_FINISHED_CLIENT:
        case EVENT_FINISHED_SERVER:
        case EVENT_CERTIFICATE_REQUEST:
        case EVENT_RENEGOTIATE:
        case EVENT_CLIENT_KEY_EXCHANGE:
        case EVENT_SESSION_CLOSE:
        case EVENT_APPLICATION_DATA:
        case EVENT_CERTIFICATE_VERIFY:
            ex = new SSLHandshakeException(message); 
            break;
        default:
            ex = new SSLException(message);
        }
        if (cause != null) {
            ex.initCause(cause);
	}
        return ex;
    }


    // ---------------------------------------------------------------------
    // General Methods
    // ---------------------------------------------------------------------

    /**
     * Return the NIO channel of the underlying socket (if any), by
     * delegating the call to it.
     */
    public final SocketChannel getChannel() {
        if (this.delegate == this) {
            return super.getChannel();
        }
        return this.delegate.getChannel();
    }



    public final void connect(SocketAddress remote) throws IOException {
        connect(remote, 0);
    }


    public final boolean isConnected() {
        if (this.delegate == this) {
            return super.isConnected();
        }
        return this.delegate.isConnected();
    }


    @Override
    public final boolean isBound() {
        if (this.delegate == this) {
            return super.isBound();
        }
        return this.delegate.isBound();
    }


    public final void shutdownInput() throws IOException {
        throw new UnsupportedOperationException(
        	unscramble(EMPTY_STRING));
    }


    public final void shutdownOutput() throws IOException {
        throw new UnsupportedOperationException(
        	unscramble(EMPTY_STRING));
    }


    public final boolean isInputShutdown() {
        if (this.delegate == this) {
            return super.isInputShutdown();
        }
        return this.delegate.isInputShutdown();
    }


    public final boolean isOutputShutdown() {
        if (this.delegate == this) {
            return super.isOutputShutdown();
        }
        return this.delegate.isOutputShutdown();
    }


    /**
     * Closes the socket; if that fails and there is no underlying socket,
     * closes the superclass socket directly.
     */
    protected final void finalize() throws Throwable {
        try {
            close();
        } catch (IOException ignored) {
            try {
                if (this.delegate == this) {
                    super.close();
                }
            } catch (IOException ignored2) {}
        } finally {
            super.finalize();

        }
    }


    // ---------------------------------------------------------------------
    // java.net.Socket methods
    // ---------------------------------------------------------------------

    public final InetAddress getInetAddress() {
        if (this.delegate == this) {
            return super.getInetAddress();
        }
        return this.delegate.getInetAddress();
    }


    public final InetAddress getLocalAddress() {
        if (this.delegate == this) {
            return super.getLocalAddress();
        }
        return this.delegate.getLocalAddress();
    }


    public final int getPort() {
        if (this.delegate == this) {
            return super.getPort();
        }
        return this.delegate.getPort();
    }


    public final int getLocalPort() {
        if (this.delegate == this) {
            return super.getLocalPort();
        }
        return this.delegate.getLocalPort();
    }


    public final void setTcpNoDelay(boolean on)
    	throws SocketException {
        if (this.delegate == this) {
            super.setTcpNoDelay(on);
        }
        else {
            this.delegate.setTcpNoDelay(on);
        }
    }


    public final boolean getTcpNoDelay()
    	throws SocketException {
        if (this.delegate == this) {
            return super.getTcpNoDelay();
        }
        return this.delegate.getTcpNoDelay();
    }


    public final void setSoLinger(boolean on, int linger)
    	throws SocketException {
        if (this.delegate == this) {
            super.setSoLinger(on, linger);
        }
        else {
            this.delegate.setSoLinger(on, linger);
        }
    }


    public final int getSoLinger()
    	throws SocketException {
        if (this.delegate == this) {
            return super.getSoLinger();
        }
        return this.delegate.getSoLinger();
    }


    public final void sendUrgentData(int value)
    	throws SocketException {
        throw new SocketException(
        	unscramble(EMPTY_STRING));
    }


    public final void setOOBInline(boolean on)
    	throws SocketException {
        throw new SocketException(
        	unscramble(EMPTY_STRING));
    }


    public final boolean getOOBInline()
    	throws SocketException {
        throw new SocketException(
        	unscramble(EMPTY_STRING));
    }


    public final int getSoTimeout()
    	throws SocketException {
        if (this.delegate == this) {
            return super.getSoTimeout();
        }
        return this.delegate.getSoTimeout();
    }


    public final void setSendBufferSize(int size)
    	throws SocketException {
        if (this.delegate == this) {
            super.setSendBufferSize(size);
        }
        else {
            this.delegate.setSendBufferSize(size);
        }
    }


    public final int getSendBufferSize()
    	throws SocketException {
        if (this.delegate == this) {
            return super.getSendBufferSize();
        }
        return this.delegate.getSendBufferSize();
    }


    public final void setReceiveBufferSize(int size)
    	throws SocketException {
        if (this.delegate == this) {
            super.setReceiveBufferSize(size);
        }
        else {
            this.delegate.setReceiveBufferSize(size);
        }
    }


    public final int getReceiveBufferSize()
    	throws SocketException {
        if (this.delegate == this) {
            return super.getReceiveBufferSize();
        }
        return this.delegate.getReceiveBufferSize();
    }


    public final void setKeepAlive(boolean on)
    	throws SocketException {
        if (this.delegate == this) {
            super.setKeepAlive(on);
        }
        else {
            this.delegate.setKeepAlive(on);
        }
    }


    public final boolean getKeepAlive()
    	throws SocketException {
        if (this.delegate == this) {
            return super.getKeepAlive();
        }
        return this.delegate.getKeepAlive();
    }


    public final void setTrafficClass(int value)
    	throws SocketException {
        if (this.delegate == this) {
            super.setTrafficClass(value);
        }
        else {
            this.delegate.setTrafficClass(value);
        }
    }


    public final int getTrafficClass()
    	throws SocketException {
        if (this.delegate == this) {
            return super.getTrafficClass();
        }
        return this.delegate.getTrafficClass();
    }


    public final void setReuseAddress(boolean on)
	throws SocketException {
	    if (this.delegate == this) {
	        super.setReuseAddress(on);
	    }
	    else {
	        this.delegate.setReuseAddress(on);
	    }
    }


    public final boolean getReuseAddress()
	throws SocketException {
	    if (this.delegate == this) {
	        return super.getReuseAddress();
	    }
	    return this.delegate.getReuseAddress();
    }


    // Decodes a string masked with a repeating five-value XOR key.
    private static String unscramble(String arg) {
	char[] chars = arg.toCharArray();
	int len = chars.length;
	for(int i = 0; i < len; i++)
	{
		chars[i] = (char) ((int) chars[i] ^ (i%5 != 0 ? i%5 != 1 ? i%5 != 2 ? i%5 != 3 ? 105 : 120 : 3 : 103 : 81));
	}

	return new String(chars);
    }


}
