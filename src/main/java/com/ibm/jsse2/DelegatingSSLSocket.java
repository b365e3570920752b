/*
 * Implements an abstract SSLSocket that answers socket options and state queries, and builds TLS
 * alert names and SSLException objects. Each forwarding method checks whether delegate is this
 * object: if so, it calls the java.net.Socket superclass, otherwise the wrapped socket. Both
 * constructors fix delegate once, and every forwarding method is final, so subclasses cannot route
 * one option differently from the others. Shutdown, urgent data and OOB inline calls are refused
 * instead of forwarded, and finalize falls back to the superclass close when close throws an
 * IOException.
 */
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
    /**
     * Read once when the class is initialized, through Debug.getBoolean with false passed as the
     * default argument; it never changes afterwards.
     */
    final static boolean traceEnabled =
	    Debug.getBoolean(unscramble(EMPTY_STRING), false);
    /**
     * ALERT_WARNING and ALERT_FATAL are TLS alert levels; the constants after them are TLS alert
     * description codes, and they are the values the switches below compare against.
     */
    static final byte ALERT_WARNING = 1;
    static final byte ALERT_FATAL = 2;
    static final byte ALERT_CLOSE_NOTIFY = 0;
    static final byte ALERT_NO_RENEGOTIATION = 100;
    static final byte ALERT_UNEXPECTED_MESSAGE = 0x0a;
    static final byte ALERT_BAD_RECORD_MAC = 0x14;
    static final byte ALERT_DECRYPTION_FAILED = 0x15;
    static final byte ALERT_RECORD_OVERFLOW = 0x16;
    static final byte ALERT_DECOMPRESSION_FAILURE = 0x1e;
    static final byte ALERT_HANDSHAKE_FAILURE = 0x28;
    static final byte ALERT_NO_CERTIFICATE = 0x29;
    static final byte ALERT_BAD_CERTIFICATE = 0x2a;
    static final byte ALERT_UNSUPPORTED_CERTIFICATE = 0x2b;
    static final byte ALERT_CERTIFICATE_REVOKED = 0x2c;
    static final byte ALERT_CERTIFICATE_EXPIRED = 0x2d;
    static final byte ALERT_CERTIFICATE_UNKNOWN = 0x2e;
    static final byte ALERT_ILLEGAL_PARAMETER = 0x2f;
    static final byte ALERT_UNKNOWN_CA = 0x30;
    static final byte ALERT_ACCESS_DENIED = 0x31;
    static final byte ALERT_DECODE_ERROR = 0x32;
    static final byte ALERT_DECRYPT_ERROR = 0x33;
    static final byte ALERT_EXPORT_RESTRICTION = 0x3c;
    static final byte ALERT_PROTOCOL_VERSION = 0x46;
    static final byte ALERT_INSUFFICIENT_SECURITY = 0x47;
    static final byte ALERT_INTERNAL_ERROR = 0x50;
    static final byte ALERT_USER_CANCELED = 0x5a;
    // ---------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------

    /**
     * The socket that network options and queries are forwarded to; this
     * socket itself when no underlying socket was given.
     */
    final Socket delegate;


    /**
     * Returns a readable name of the given alert description.
     */
    static String describeAlert(byte description) {
        // Each known description code has its own case that returns a fixed name, so the order of
        // the cases does not matter.
        switch (description) {
            case ALERT_CLOSE_NOTIFY: return unscramble(EMPTY_STRING);
            case ALERT_UNEXPECTED_MESSAGE: return unscramble(EMPTY_STRING);
            case ALERT_BAD_RECORD_MAC: return
            	unscramble(EMPTY_STRING);
            case ALERT_DECRYPTION_FAILED: return
            	unscramble(EMPTY_STRING);
            case ALERT_RECORD_OVERFLOW: return
            	unscramble(EMPTY_STRING);
            case ALERT_DECOMPRESSION_FAILURE: return unscramble(EMPTY_STRING);
            case ALERT_HANDSHAKE_FAILURE: return unscramble(EMPTY_STRING);
            case ALERT_NO_CERTIFICATE: return
            	unscramble(EMPTY_STRING);
            case ALERT_BAD_CERTIFICATE: return unscramble(EMPTY_STRING);
            case ALERT_UNSUPPORTED_CERTIFICATE: return unscramble(EMPTY_STRING);
            case ALERT_CERTIFICATE_REVOKED: return unscramble(EMPTY_STRING);
            case ALERT_CERTIFICATE_EXPIRED: return unscramble(EMPTY_STRING);
            case ALERT_CERTIFICATE_UNKNOWN: return unscramble(EMPTY_STRING);
            case ALERT_ILLEGAL_PARAMETER: return unscramble(EMPTY_STRING);
            case ALERT_UNKNOWN_CA: return unscramble(EMPTY_STRING);
            case ALERT_ACCESS_DENIED: return unscramble(EMPTY_STRING);
            case ALERT_DECODE_ERROR: return unscramble(EMPTY_STRING);
            case ALERT_DECRYPT_ERROR: return unscramble(EMPTY_STRING);
            case ALERT_EXPORT_RESTRICTION: return unscramble(EMPTY_STRING);
            case ALERT_PROTOCOL_VERSION: return unscramble(EMPTY_STRING);
            case ALERT_INSUFFICIENT_SECURITY: return unscramble(EMPTY_STRING);
            case ALERT_INTERNAL_ERROR: return unscramble(EMPTY_STRING);
            case ALERT_USER_CANCELED: return unscramble(EMPTY_STRING);
            case ALERT_NO_RENEGOTIATION: return unscramble(EMPTY_STRING);
        }
        // Codes without a case fall through to here; the mask prints the byte as unsigned, so
        // (byte) 0xC8, which is -56 as a Java byte, is shown as 200.
        return new StringBuffer().append(
        	unscramble(EMPTY_STRING)).append(
        	(description &0xff)).append(EMPTY_STRING)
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
        // The Socket superclass is created unconnected and holds the real connection state in this
        // form.
        super();
        // Pointing delegate at this makes every forwarding method below take its super branch;
        // calling this.delegate.getX() would otherwise call the same final method again and
        // recurse without end.
        this.delegate = this;
    }

    /**
     * Construct a wrapper that forwards socket options and queries to
     * the given underlying socket.
     */
    DelegatingSSLSocket(Socket delegate) {
        super();
        // No null check is made here; a null argument makes every forwarding method throw
        // NullPointerException at its first call.
        this.delegate = delegate;
    }


    /**
     * Create an appropriate exception for the given alert description and message.
     *
     * @param description the alert description that selects the exception type
     * @param message the exception message
     * @return an {@code SSLHandshakeException} or {@code SSLException}
     */
    static SSLException createException(byte description, String message) {
        // With a null cause and a null message, the result carries EMPTY_STRING as its message and
        // has no cause.
        return createSSLException(description, null, message);
    }


    /**
     * Create an {@code SSLHandshakeException} or {@code SSLException},
     * depending on the given alert description, with the given cause and message.
     * When the message is null, the cause's text or an empty string
     * is used instead.
     */
    static SSLException createSSLException(
    	byte description, Throwable cause, String message) {
        // Fills in a missing message before the exception is built, because the exception
        // constructors used below take only a message.
        if (message == null) {
            if (cause != null)
                message = cause.toString();
            else
                message = EMPTY_STRING;
        }
        SSLException ex;
        // Certificate, authentication and handshake-negotiation codes yield SSLHandshakeException;
        // any other value, such as ALERT_BAD_RECORD_MAC (0x14) or an unknown code, yields a plain
        // SSLException.
        switch (description) {
        case ALERT_HANDSHAKE_FAILURE:
        case ALERT_CERTIFICATE_UNKNOWN:
        case ALERT_EXPORT_RESTRICTION:
        case ALERT_INSUFFICIENT_SECURITY:
        case ALERT_CERTIFICATE_REVOKED:
        case ALERT_CERTIFICATE_EXPIRED:
        case ALERT_NO_CERTIFICATE:
        case ALERT_ACCESS_DENIED:
        case ALERT_UNSUPPORTED_CERTIFICATE:
        case ALERT_DECRYPT_ERROR:
        case ALERT_UNKNOWN_CA:
        case ALERT_BAD_CERTIFICATE:
            ex = new SSLHandshakeException(message); 
            break;
        default:
            ex = new SSLException(message);
        }
        // initCause may be called only once per throwable; the constructors above set no cause, so
        // this single call is allowed.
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
        // With no wrapped socket, the superclass answers; java.net.Socket returns a channel only
        // when the socket was created from one.
        if (this.delegate == this) {
            return super.getChannel();
        }
        return this.delegate.getChannel();
    }



    public final void connect(SocketAddress remote) throws IOException {
        // Every one-argument connect goes through the two-argument overload with timeout 0, which
        // java.net.Socket treats as no timeout, so connection logic lives in one place.
        connect(remote, 0);
    }


    public final boolean isConnected() {
        // Reports the wrapped socket's connection state, not a handshake state.
        if (this.delegate == this) {
            return super.isConnected();
        }
        return this.delegate.isConnected();
    }


    @Override
    public final boolean isBound() {
        // The identity test picks the target on each call, because delegate never changes after
        // construction.
        if (this.delegate == this) {
            return super.isBound();
        }
        return this.delegate.isBound();
    }


    public final void shutdownInput() throws IOException {
        // Thrown in every case, whether or not a socket is wrapped; the exception is unchecked, so
        // callers that catch only IOException do not catch it.
        throw new UnsupportedOperationException(
        	unscramble(EMPTY_STRING));
    }


    public final void shutdownOutput() throws IOException {
        throw new UnsupportedOperationException(
        	unscramble(EMPTY_STRING));
    }


    public final boolean isInputShutdown() {
        // Only the query is forwarded: the wrapped socket can report a shutdown made directly on
        // it, even though shutdownInput here never performs one.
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
        // close is not final here, so this call reaches the most derived override of close.
        try {
            close();
        } catch (IOException ignored) {
            try {
                // When close fails and no socket is wrapped, the superclass socket is closed
                // directly so its resources are still released; with a wrapped socket, nothing
                // more is tried.
                if (this.delegate == this) {
                    super.close();
                }
            } catch (IOException ignored2) {}
        } finally {
            // Runs whether close succeeds or throws; only IOException is caught above, so other
            // exceptions propagate after this line.
            super.finalize();

        }
    }


    // ---------------------------------------------------------------------
    // java.net.Socket methods
    // ---------------------------------------------------------------------

    public final InetAddress getInetAddress() {
        // Returns the remote address of whichever socket holds the connection.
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
        // Options set here go straight to the socket that carries the bytes, so they take effect
        // at the TCP level and not on any buffered record data.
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
            // Both arguments are passed through unchanged, so the range checks and SocketException
            // come from the target socket.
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
        // Urgent data is rejected for every instance and is never passed to the wrapped socket.
        throw new SocketException(
        	unscramble(EMPTY_STRING));
    }


    public final void setOOBInline(boolean on)
    	throws SocketException {
        // Setting and reading OOB inline both fail, so no caller can observe or change that option
        // through this socket.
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
        // Only the timeout value is read here; the target socket applies it to its own blocking
        // reads.
        if (this.delegate == this) {
            return super.getSoTimeout();
        }
        return this.delegate.getSoTimeout();
    }


    public final void setSendBufferSize(int size)
    	throws SocketException {
        // Size checks and any SocketException come from the target socket.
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
            // Keep-alive is a TCP option, so it is set on the socket that carries the connection.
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
            // The value is forwarded unchanged; how it is checked and whether it is honoured
            // depends on the target socket.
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
	    // Forwarded like the other options; it affects binding of the target socket, so it matters
	    // only before that socket is bound.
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
	// Works on a copy of the characters, so the argument string is not changed.
	char[] chars = arg.toCharArray();
	int len = chars.length;
	for(int i = 0; i < len; i++)
	{
		// Index i is XORed with the key value chosen by i % 5, so the key repeats every five
		// characters and index 5 uses the same value as index 0.
		chars[i] = (char) ((int) chars[i] ^ (i%5 != 0 ? i%5 != 1 ? i%5 != 2 ? i%5 != 3 ? 105 : 120 : 3 : 103 : 81));
	}

	// The output has the same length as the input, because each character maps to exactly one
	// character.
	return new String(chars);
    }


}
