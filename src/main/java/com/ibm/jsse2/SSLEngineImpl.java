/*
 * Implements a non-blocking TLS engine over caller-supplied ByteBuffers. wrap either protects
 * application bytes into a record or drains queued handshake and alert records into the
 * destination, while unwrap reads one record from the sources, decrypts it, checks its MAC and
 * acts on its content type. A single int state, from NEW to CLOSED, controls what both directions
 * may do. A client or server handshaker writes its messages into the shared recordBuffer through
 * writeRecords, and wrap later drains that buffer. Per-direction keys and MAC specs start as NULL
 * and are replaced from the handshaker, and the first fatal error is stored so that later calls
 * rethrow it.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

import com.ibm.compat.ByteBufferInputStream;
import com.ibm.compat.ByteBuffersInputStream;

/**
 * Passes itself to the handshakers and the inbound and outbound pipes it creates, as their
 * callback target; it also serves as the lock for its synchronized methods.
 */
final class SSLEngineImpl extends ProtoSSLEngine implements EngineCallbacks
{
    /**
     * The order of these values matters: sendAlert tests state >= STATE_CLOSED, and the
     * end-of-stream path in unwrapRecords tests state <= STATE_NEW.
     */
    private static final int STATE_NEW = 1;
    private static final int STATE_OPEN = 2;
    private static final int STATE_REHANDSHAKE = 3;
    private static final int STATE_DATA_PENDING = 4;
    private static final int STATE_RESERVED = 5;
    private static final int STATE_CLOSING_OUT = 6;
    private static final int STATE_CLOSING_IN = 7;
    private static final int STATE_CLOSED = 8;
    
    /**
     * Upper bound on the plaintext bytes that one wrapRecords call copies (16384 = 2^14); the
     * packet size leaves 2048 bytes above it.
     */
    private static final int APP_BUFFER_SIZE = 16384;
    private static final int PACKET_BUFFER_SIZE = 18432;
    
    private String peerHost;
    private int peerPort;
    
    /**
     * Client authentication modes kept in clientAuthMode; need and want overwrite each other, so
     * only the most recent setter call counts.
     */
    static final byte AUTH_NONE = 0;
    static final byte AUTH_WANT = 1;
    static final byte AUTH_NEED = 2;
    
    /**
     * Current lifecycle stage, one of the STATE_ constants; some paths read it through the
     * synchronized getState and others read it directly.
     */
    private int state;
    
    /**
     * Set once any alert record has been written, which stops the close methods from queuing a
     * second close_notify.
     */
    private boolean alertSent;
    /**
     * Set when a change-cipher record is accepted and cleared by the next handshake record;
     * application data that arrives while it is set is rejected.
     */
    private boolean changeCipherPending;
    private boolean inboundDone;
    private boolean outboundDone;
    
    /**
     * First fatal error seen; once set, isReadyForData throws a wrapper around it and failFatal
     * rethrows it on every later failure.
     */
    private SSLException failure;
    private byte clientAuthMode;
    private CipherSuiteList enabledCipherSuites;
    private boolean enableSessionCreation = true;
    private boolean serverMode;
    /**
     * Private monitor, separate from this object's monitor, that guards writes into recordBuffer
     * and outboundPipe.record.
     */
    private Object lock;

    /**
     * Inbound and outbound cipher state; all four start as NULL in init and are replaced only by
     * updateReadState and updateWriteState.
     */
    private CipherSpec inboundMac;
    private CipherSpec outboundMac;
    private KeyMaterial inboundKeys;
    private KeyMaterial outboundKeys;
    private EngineConfig config;
    /**
     * Handshaker has reported FINISHED but records are still queued; the next wrap that empties
     * recordBuffer completes the move to OPEN.
     */
    private boolean finishedPending;
    private SessionInfo session;
    /**
     * Null once a handshake completes; resetHandshaker creates a new one for renegotiation or a
     * mode change.
     */
    private HandshakeState handshaker;
    /**
     * Outbound staging area for handshake and alert records, filled by writeRecords and emptied
     * into caller buffers by wrap.
     */
    private RecordBuffer recordBuffer;
    private InboundBuffer inboundPipe;
    private OutboundBuffer outboundPipe;
    private ProtocolList enabledProtocols;
    private ProtocolVersion protocolVersion;
    
    /**
     * Builds an engine with no peer host or port; getPeerHost then returns null and getPeerPort
     * returns 0.
     */
    SSLEngineImpl(EngineConfig engineConfig)
    {
        protocolVersion = ProtocolVersion.DEFAULT;
        init(engineConfig);
    }

    /**
     * Stores the peer host and port before init, so they are in place when the handshaker is
     * created.
     */
    SSLEngineImpl(EngineConfig engineConfig, String host, int port)
    {
        protocolVersion = ProtocolVersion.DEFAULT;
        peerHost = host;
        peerPort = port;
        init(engineConfig);
    }

    /**
     * Mode can change only in NEW and before the handshaker has started. A real change rebuilds
     * the handshaker, because client and server use different handshaker classes; asking for the
     * mode already in force is a no-op. Any other state throws.
     */
    public synchronized void setUseClientMode(boolean clientMode) {
        switch(state){
        case STATE_NEW:
            if(!handshaker.isInitialized())
            {
                if(serverMode != !clientMode)
                {
                    serverMode = !clientMode;
                    resetHandshaker();
                }
                break;
            } else
            {
                throw new IllegalArgumentException(decodeString(""));
            }

        default:
            if(Debug.isEnabled(decodeString("")))
                Debug.println(Debug.out, decodeString("") + state);
            throw new IllegalArgumentException(decodeString(""));
        }
    }

    /**
     * DATA_PENDING counts as not handshaking even though it shares several code paths with the
     * handshake states.
     */
    public boolean isHandshaking()
    {
        if(state == STATE_NEW || state == STATE_REHANDSHAKE)
            return true;
        else
            return false;
    }

    /**
     * resetHandshaker runs last because it reads serverMode, clientAuthMode, enabledCipherSuites,
     * enabledProtocols and state, all set here. Since serverMode defaults to false, a new engine
     * starts with a ClientHandshaker until setUseClientMode(false) is called.
     */
    private void init(EngineConfig engineConfig)
    {
        config = engineConfig;
        enabledCipherSuites = CipherSuiteList.getDefault();
        enabledProtocols = new ProtocolList(engineConfig.protocols);
        session = SessionInfo.NULL;
        state = STATE_NEW;
        outboundKeys = KeyMaterial.NULL;
        outboundMac = CipherSpec.NULL;
        inboundKeys = KeyMaterial.NULL;
        inboundMac = CipherSpec.NULL;
        
        lock = new Object();
        // Sized by getPacketBufferSize, which is 18432 bytes.
        recordBuffer = new RecordBuffer(getPacketBufferSize());
        inboundPipe = new InboundBuffer(this);
        outboundPipe = new OutboundBuffer(this);
        resetHandshaker();
    }

    private synchronized int getState()
    {
        return state;
    }

    /**
     * Throws when the engine is ready for data but not OPEN, which covers the closing states, or
     * when it is CLOSED. For example, DATA_PENDING passes because isReadyForData returns false,
     * while CLOSING_OUT with no failure fails the first test. isReadyForData can itself throw once
     * a failure is stored.
     */
    public void assertOpen()
        throws IOException
    {
        if(isReadyForData() && getState() != STATE_OPEN || getState() == STATE_CLOSED)
            throw new IOException(decodeString(""));
        else
            return;
    }

    /**
     * Does nothing; inbound records are processed directly in unwrapRecords.
     */
    public void onInboundRecord(InputRecord record)
        throws IOException
    {
    }

    public Object getLock()
    {
        return lock;
    }

    private synchronized void setState(int newState)
    {
        state = newState;
    }

    /**
     * Records are stamped with the outbound MAC and keys in force at the moment of writing, so
     * records queued before updateWriteState keep the old protection. Empty records are skipped.
     */
    public void writeRecords(OutboundRecord record)
        throws IOException
    {
        synchronized(lock)
        {
            if(!record.isEmpty())
            {
                record.setCipherSpec(outboundMac);
                record.setKeyMaterial(outboundKeys);
                record.writeTo(recordBuffer);
                recordBuffer.flush();
            }
        }
    }

    public boolean isReadyForData()
        throws IOException
    {
        // Handshaking and DATA_PENDING report not ready. Every other state reports ready unless a
        // failure is stored, and in that case the stored failure is thrown as the cause of a new
        // SSLException.
        switch(getState()){
        case STATE_NEW:
        case STATE_REHANDSHAKE:
        case STATE_DATA_PENDING:
            return false;

        default:
            if(failure == null)
                return true;
            IOException exception = new SSLException(decodeString("") + failure);
            exception.initCause(failure);
            throw exception;
        }
    }

    /**
     * Reads at most one record from srcs and returns a result whose consumed count is the total
     * advance of all source positions. When a record cannot be completed or would not fit, the
     * sources are rewound to their saved positions so that the caller can retry. Plaintext is
     * written into dsts with each touched buffer's position left at its start and its limit at the
     * end of the new data.
     */
    private ProtoSSLEngineResult unwrapRecords(InputRecord record, ByteBuffer srcs[], ByteBuffer dsts[])
        throws IOException
    {
        // Saved source positions; every rewind below restores these values.
        int positions[] = null;
        InputStream stream = null;
        int produced = 0;
        int consumed = 0;
        int outRemaining = 0;
        ProtoSSLEngineResult.Status status = null;
        // Total free space in all destinations, used to reject a record before decrypting it.
        for(int n = 0; n < dsts.length; n++)
            outRemaining += dsts[n].remaining();

        if(srcs.length == 1)
        {
            stream = new ByteBufferInputStream(srcs[0]);
            positions = (new int[] {
                srcs[0].position()
            });
        } else
        {
            stream = new ByteBuffersInputStream(srcs);
            positions = new int[srcs.length];
            for(int n = 0; n < srcs.length; n++)
                positions[n] = srcs[n].position();

        }
        // In CLOSED nothing is read; status stays null and consumed is computed as zero.
        if(getState() != STATE_CLOSED) {
        	try{
        		// Reading is disabled here and enabled again only on the application-data path,
        		// just before the payload is copied out.
        		record.setEnabled(false);
        		record.readFrom(stream, recordBuffer);
        	} catch(SSLHandshakeException e){
        	    // When records are still queued, inbound is closed without an alert and the
        	    // exception is rethrown, so the caller can still wrap out what is pending.
        	    // Otherwise the error becomes a fatal unexpected_message.
        	    if(!recordBuffer.isEmpty())
        	    {
        	        closeInboundInternal(false);
        	        throw e;
        	    }
        	    failWithCause(DelegatingSSLSocket.ALERT_UNEXPECTED_MESSAGE, e);
        	} catch(SSLException e){
        	    Throwable cause = e.getCause();
        	    // A BufferUnderflowException cause means only part of a record was present; the
        	    // sources are rewound and BUFFER_UNDERFLOW is reported with zero bytes consumed.
        	    if(cause != null && (cause instanceof BufferUnderflowException))
        	    {
        	        for(int n = 0; n < srcs.length; n++)
        	            srcs[n].position(positions[n]);

        	        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
        	    } else
        	    {
        	        failWithCause(DelegatingSSLSocket.ALERT_UNEXPECTED_MESSAGE, e);
        	    }
        	} catch (EOFException e){
        	    SSLException eofFailure = null;
        	    // Running out of input before the first handshake has advanced past NEW is
        	    // reported as a handshake failure, and later as a protocol error.
        	    if(getState() <= STATE_NEW)
        	        eofFailure = new SSLHandshakeException(decodeString(""));
        	    else
        	        eofFailure = new SSLProtocolException(decodeString(""));
        	    throw eofFailure;
        	}
        	// The size check runs before decryption, so a record that is too large can be refused
        	// by rewinding the sources, before any cipher state is used on it.
        	if(!record.wouldOverflow(outRemaining, inboundMac))
        	{
        	    try{
        	    	record.decrypt(inboundKeys);
        	    } catch (BadPaddingException e){
        			// failFatal always throws, so a padding error never reaches the MAC check.
        			failFatal(DelegatingSSLSocket.ALERT_BAD_RECORD_MAC, decodeString(""), e);
        	    }
        	    if(record.verifyMac(inboundMac)){
        	    	// Dispatch happens under the engine monitor because it reads and changes
        	    	// state, session and handshaker.
        	    	synchronized(this){
        	    		switch(record.getType()){
        	    		case 20:
        		            // A change-cipher record is accepted only during a handshake and only
        		            // as exactly one byte whose value is 1. It switches the read keys
        		            // right away so that the following records are decrypted with the new
        		            // keys.
        		            if((state == STATE_NEW || state == STATE_REHANDSHAKE) && record.available() == 1 && record.read() == 1)
        		            {
        		                updateReadState();
        		                changeCipherPending = true;
        		                status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        		            } else
        		            {
        		                failWithMessage(DelegatingSSLSocket.ALERT_UNEXPECTED_MESSAGE, decodeString("") + state);
        		            }
        		            break;

        		        case 21:
        		            if(Debug.isEnabled(decodeString("")))
        		                Debug.println(Debug.out, decodeString(""));
        		            status = handleAlert(record);
        		            break;

        		        case 22:
        		            // A handshake record arriving in OPEN or DATA_PENDING starts a
        		            // renegotiation led by the peer. state is set before resetHandshaker
        		            // so that the new handshaker's record uses the negotiated
        		            // protocolVersion.
        		            if(state == STATE_OPEN || state == STATE_DATA_PENDING)
        		            {
        		                state = STATE_REHANDSHAKE;
        		                resetHandshaker();
        		            }
        		            changeCipherPending = false;
        		            try
        		            {
        		                handshaker.readRecords(record);
        		            }
        		            catch(IOException e)
        		            {
        		                throw e;
        		            }
        		            status = handshaker.writeMessages();
        		            // The handshake is complete but replies are still queued; NEED_WRAP is
        		            // reported and the move to OPEN is deferred to the wrap call that
        		            // empties the queue.
        		            if(status == ProtoSSLEngineResult.Status.HS_FINISHED && !recordBuffer.isEmpty())
        		            {
        		                finishedPending = true;
        		                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
        		            }
        		            // Nothing is left to send, so the session is adopted and the engine
        		            // becomes OPEN at once.
        		            if(status == ProtoSSLEngineResult.Status.HS_FINISHED)
        		            {
        		                session = handshaker.getSession();
        		                handshaker = null;
        		                state = STATE_OPEN;
        		            }
        		            break;

        		        default:
        		            break;

        		        case 23:
        		            // The first application record moves OPEN to DATA_PENDING. Application
        		            // data is also accepted during renegotiation and while closing, but
        		            // not in NEW.
        		            if(state == STATE_OPEN)
        		            	state = STATE_DATA_PENDING;
        		            else if(state != STATE_DATA_PENDING && state != STATE_REHANDSHAKE && state != STATE_CLOSING_OUT && state != STATE_CLOSING_IN)
        		            	throw new SSLProtocolException(decodeString("") + state);
        		            if(changeCipherPending)
        		            	throw new SSLProtocolException(decodeString(""));
        		            else{
        		            	record.setEnabled(true);
        		                int available = record.available();
        		                if(dsts.length == 1)
        		                {
        		                    // With a single destination the whole payload must fit;
        		                    // otherwise the source is rewound and an overflow cause is
        		                    // thrown, which unwrap turns into BUFFER_OVERFLOW.
        		                    if(dsts[0].remaining() < available)
        		                    {
        		                        srcs[0].position(positions[0]);
        		                        throw (IOException)(new IOException()).initCause(new BufferOverflowException());
        		                    }
        		                    int start = dsts[0].position();
        		                    if(!dsts[0].isDirect())
        		                    {
        		                        // Heap buffers receive the bytes straight into their
        		                        // backing array at position plus arrayOffset, so the
        		                        // buffer's position does not move.
        		                        record.read(dsts[0].array(), start + dsts[0].arrayOffset(), available);
        		                    } else
        		                    {
        		                        byte data[] = new byte[record.available()];
        		                        record.read(data, 0, data.length);
        		                        dsts[0].put(data, 0, data.length);
        		                    }
        		                    // Leaves the new data readable in place; for example, position
        		                    // 100 with 300 bytes gives position 100 and limit 400.
        		                    dsts[0].limit(start + available);
        		                    dsts[0].position(start);
        		                    status = ProtoSSLEngineResult.Status.OK;
        		                    produced = available;
        		                    break;
        		                }
        		                int total = 0;
        		                boolean direct = false;
        		                for(int n = 0; n < dsts.length; n++)
        		                    total += dsts[n].remaining();

        		                if(total < available)
        		                {
        		                    for(int n = 0; n < srcs.length; n++)
        		                        srcs[n].position(positions[n]);

        		                    throw (IOException)(new IOException()).initCause(new BufferOverflowException());
        		                }
        		                // The loop stops at the first direct buffer, so direct is true if
        		                // any destination is direct; the whole copy then goes through a
        		                // temporary array.
        		                for(int n = 0; n < dsts.length && !(direct = dsts[n].isDirect()); n++);
        		                int starts[] = new int[dsts.length];
        		                for(int n = 0; n < dsts.length; n++)
        		                    starts[n] = dsts[n].position();

        		                int left = available;
        		                if(!direct)
        		                {
        		                    // Fills the destinations in order. With remaining sizes 200
        		                    // and 500 and 300 bytes available, the first gets 200 bytes
        		                    // and the second 100, and each limit marks the end of its
        		                    // data. Buffers reached after the data runs out get limit
        		                    // equal to position, so they show nothing to read.
        		                    for(int n = 0; n < dsts.length; n++)
        		                    {
        		                        starts[n] = dsts[n].position();
        		                        int chunk = dsts[n].remaining();
        		                        if(chunk > left)
        		                            chunk = left;
        		                        if(left > 0)
        		                        {
        		                            record.read(dsts[n].array(), starts[n] + dsts[n].arrayOffset(), chunk);
        		                            dsts[n].limit(starts[n] + chunk);
        		                            dsts[n].position(starts[n]);
        		                            left -= chunk;
        		                        } else
        		                        {
        		                            dsts[n].limit(dsts[n].position());
        		                        }
        		                    }

        		                } else
        		                {
        		                    byte data[] = new byte[record.available()];
        		                    record.read(data, 0, data.length);
        		                    int offset = 0;
        		                    // put advances each position, so the limit is set to the new
        		                    // position and the position is then reset to the saved start.
        		                    for(int n = 0; n < dsts.length; n++)
        		                    {
        		                        int chunk = dsts[n].remaining();
        		                        starts[n] = dsts[n].position();
        		                        if(data.length - offset < chunk)
        		                            chunk = data.length - offset;
        		                        dsts[n].put(data, offset, chunk);
        		                        offset += chunk;
        		                        dsts[n].limit(dsts[n].position());
        		                        dsts[n].position(starts[n]);
        		                    }

        		                }
        		                status = ProtoSSLEngineResult.Status.OK;
        		                produced = available;
        		            }
        		            break;
        	    		}
        	    	}
        	    } else{
        	    	// A failed MAC on a handshake record is reported as handshake_failure; on any
        	    	// other record type it is reported as bad_record_mac.
        	    	if(record.getType() == 22)
        	                failWithMessage(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, decodeString(""));
        	            else
        	                failWithMessage(DelegatingSSLSocket.ALERT_BAD_RECORD_MAC, decodeString(""));
        	    }
        	} else{
            	// The record would not fit in the destinations, so the sources are rewound and an
            	// overflow cause is thrown.
            	for(int n = 0; n < srcs.length; n++)
                    srcs[n].position(positions[n]);

                throw (IOException)(new IOException()).initCause(new BufferOverflowException());
        	}
        }
        for(int n = 0; n < srcs.length; n++)
            consumed += srcs[n].position() - positions[n];

        return new ProtoSSLEngineResult(status, consumed, produced);
    }

    public InboundBuffer getInboundPipe()
    {
        return inboundPipe;
    }

    /**
     * Builds the handshaker for the current mode and copies the enabled suites and the
     * session-creation flag into it. Only during renegotiation is its record version set to
     * protocolVersion; the first handshake keeps the version the handshaker started with.
     * finishedPending is cleared so that a completion left over from an earlier handshake cannot
     * carry into this one.
     */
    private void resetHandshaker()
    {
        if(serverMode)
            handshaker = new ServerHandshaker(this, config, enabledProtocols, clientAuthMode);
        else
            handshaker = new ClientHandshaker(this, config, enabledProtocols);
        handshaker.resumed = true;
        handshaker.enabledCipherSuites = enabledCipherSuites;
        handshaker.setEnableSessionCreation(enableSessionCreation);
        if(state == STATE_REHANDSHAKE)
            handshaker.outputBuffer.record.setVersion(protocolVersion);
        finishedPending = false;
    }

    /**
     * NEW continues, REHANDSHAKE returns at once, DATA_PENDING gets a fresh handshaker, and every
     * other state throws. A client handshaker that has not started sends its first message; a
     * server sends one only outside NEW and then resets its handshake hash.
     */
    private synchronized void prepareHandshake()
        throws IOException
    {
        switch(state){
        case STATE_NEW:
            break;

        default:
            throw new SocketException(decodeString(""));

        case STATE_REHANDSHAKE:
            return;

        case STATE_DATA_PENDING:
            resetHandshaker();
            break;
        }
        if(!handshaker.isInitialized())
        {
            if(handshaker instanceof ClientHandshaker)
            {
                handshaker.sendHandshakeMessage();
            } else
            {
                if(state != STATE_NEW)
                {
                    handshaker.sendHandshakeMessage();
                    handshaker.handshakeHash.reset();
                }
                return;
            }
        }
    }

    public void sendWarning(byte description)
        throws IOException
    {
        sendAlert(DelegatingSSLSocket.ALERT_WARNING, description);
    }

    /**
     * Both helpers hand off to failFatal and so always throw.
     */
    public synchronized void failWithMessage(byte description, String message)
        throws SSLException
    {
        failFatal(description, message, null);
    }

    public synchronized void failWithCause(byte description, Throwable cause)
        throws SSLException
    {
        failFatal(description, null, cause);
    }

    /**
     * Always throws. It invalidates the session on every call. On the first failure it closes
     * inbound without close_notify and queues a fatal alert, and if that alert cannot be written
     * and nothing else is queued, it shuts the engine down. An SSLException cause is kept as it is
     * and any other cause is wrapped. On any later failure it shuts down and throws the stored
     * first failure.
     */
    public synchronized void failFatal(byte description, String message, Throwable cause)
        throws SSLException
    {
        session.invalidate();
        if(failure == null)
        {
            closeInboundInternal(false);
            try
            {
                sendAlert(DelegatingSSLSocket.ALERT_FATAL, description);
            }
            catch(IOException e)
            {
                if(recordBuffer.isEmpty())
                    shutdown();
            }
            if(cause instanceof SSLException)
                failure = (SSLException)cause;
            else
                failure = DelegatingSSLSocket.createSSLException(description, cause, message);
        } else
        {
            shutdown();
        }
        throw failure;
    }

    /**
     * Closes both directions without close_notify and then forces CLOSED, which overwrites the
     * CLOSING_ state those calls set; after this, sendAlert does nothing.
     */
    void shutdown()
    {
        if(Debug.isEnabled(decodeString("")))
            Debug.println(Debug.out, decodeString(""));
        closeInboundInternal(false);
        closeOutboundInternal(false);
        state = STATE_CLOSED;
    }

    /**
     * Does nothing once the engine is CLOSED. It builds a two-byte record of type 21 (level, then
     * description) with the current protocolVersion and queues it through writeRecords, so it uses
     * the current outbound keys. alertSent is set only after the write succeeds.
     */
    private void sendAlert(byte level, byte description)
        throws IOException
    {
        if(state >= STATE_CLOSED)
            return;
        OutboundRecord record = new OutboundRecord((byte)21);
        record.setVersion(protocolVersion);
        boolean debug = Debug.isEnabled(decodeString(""));
        if(debug)
        {
            Debug.println(Debug.out, currentThreadName() + decodeString("") + protocolVersion + decodeString(""));
            if(level == DelegatingSSLSocket.ALERT_FATAL)
                Debug.print(Debug.out, decodeString(""));
            else
            if(level == DelegatingSSLSocket.ALERT_WARNING)
                Debug.print(Debug.out, decodeString(""));
            else
                Debug.print(Debug.out, decodeString("") + (level & 255) + decodeString(""));
            Debug.println(Debug.out, decodeString("") + DelegatingSSLSocket.describeAlert(description));
        }
        record.write(level);
        record.write(description);
        try
        {
            writeRecords(record);
        }
        catch(IOException e)
        {
            if(debug)
                Debug.println(Debug.out, decodeString("") + e);
            throw e;
        }
        alertSent = true;
    }

    /**
     * Allowed only during a handshake. It installs the handshaker's read keys and MAC, and a
     * missing algorithm becomes an SSLException with the original as its cause.
     */
    private void updateReadState()
        throws SSLException
    {
        if(state != STATE_NEW && state != STATE_REHANDSHAKE)
            throw new SSLProtocolException(decodeString(""));
        try
        {
            inboundKeys = handshaker.getReadKeys();
            inboundMac = handshaker.getReadMac();
        }
        catch(NoSuchAlgorithmException e)
        {
            throw (SSLException)(new SSLException(decodeString(""))).initCause(e);
        }
    }

    /**
     * Outbound counterpart of updateReadState, with the same state rule; after it runs,
     * writeRecords and wrapRecords protect data with the new keys.
     */
    public void updateWriteState()
        throws SSLException
    {
        if(state != STATE_NEW && state != STATE_REHANDSHAKE)
            throw new SSLProtocolException(decodeString(""));
        try
        {
            outboundKeys = handshaker.getWriteKeys();
            outboundMac = handshaker.getWriteMac();
        }
        catch(NoSuchAlgorithmException e)
        {
            throw (SSLException)(new SSLException(decodeString(""))).initCause(e);
        }
    }

    /**
     * Also updates the version on the outbound application record; sendAlert reads protocolVersion
     * on each call.
     */
    public synchronized void setProtocolVersion(ProtocolVersion version)
    {
        protocolVersion = version;
        outboundPipe.record.setVersion(version);
    }

    public SSLSession getSession()
    {
        synchronized(this)
        {
            return session;
        }
    }

    /**
     * need=false resets the mode to none even if want was set before. The change reaches the
     * current handshaker only if it is a server handshaker that has not started; otherwise it
     * applies from the next resetHandshaker.
     */
    public synchronized void setNeedClientAuth(boolean need)
    {
        clientAuthMode = need ? AUTH_NEED : 0;
        if(handshaker != null && (handshaker instanceof ServerHandshaker) && !handshaker.isInitialized())
            ((ServerHandshaker)handshaker).setClientAuthMode(clientAuthMode);
    }

    public synchronized boolean getNeedClientAuth()
    {
        return clientAuthMode == AUTH_NEED;
    }

    public synchronized void setWantClientAuth(boolean want)
    {
        // Same rule as setNeedClientAuth: want=false clears any earlier need setting.
        clientAuthMode = want ? AUTH_WANT : 0;
        if(handshaker != null && (handshaker instanceof ServerHandshaker) && !handshaker.isInitialized())
            ((ServerHandshaker)handshaker).setClientAuthMode(clientAuthMode);
    }

    public synchronized boolean getWantClientAuth()
    {
        return clientAuthMode == AUTH_WANT;
    }

    public synchronized boolean getUseClientMode()
    {
        return !serverMode;
    }

    public String[] getSupportedCipherSuites()
    {
        // Initialization runs before the supported list is read.
        CipherSuiteList.initialize();
        return CipherSuiteList.getSupported().getNames();
    }

    /**
     * Always stored for future handshakers, but passed to the current one only if it has not
     * started.
     */
    public synchronized void setEnabledCipherSuites(String suites[])
    {
        enabledCipherSuites = new CipherSuiteList(suites);
        if(handshaker != null && !handshaker.isInitialized())
            handshaker.enabledCipherSuites = enabledCipherSuites;
    }

    public synchronized String[] getEnabledCipherSuites()
    {
        return enabledCipherSuites.getNames();
    }

    public String[] getSupportedProtocols()
    {
        return ProtocolList.getSupported().getNames();
    }

    /**
     * Follows the same rule as setEnabledCipherSuites: a handshaker that has already started keeps
     * its protocol list.
     */
    public synchronized void setEnabledProtocols(String protocols[])
    {
        enabledProtocols = new ProtocolList(protocols);
        if(handshaker != null && !handshaker.isInitialized())
            handshaker.setProtocols(enabledProtocols);
    }

    public synchronized String[] getEnabledProtocols()
    {
        return enabledProtocols.getNames();
    }

    private static String currentThreadName()
    {
        return Thread.currentThread().getName();
    }

    /**
     * Only OPEN and DATA_PENDING start a renegotiation. In NEW and REHANDSHAKE it does nothing,
     * since the handshake is already pending and is driven by wrap and unwrap. Closing or closed
     * engines throw.
     */
    public synchronized void beginHandshake()
    {
        switch(state){
        case STATE_OPEN:
        case STATE_DATA_PENDING:
            state = STATE_REHANDSHAKE;
            resetHandshaker();
            break;
            
        case STATE_CLOSING_OUT:
        case STATE_CLOSING_IN:
        case STATE_CLOSED:
            throw new IllegalStateException(decodeString(""));
        }
    }

    public ProtoSSLEngineResult wrap(ByteBuffer src, ByteBuffer dst)
        throws SSLException, ReadOnlyBufferException
    {
        // Passing a source marks OPEN as DATA_PENDING, and application data offered before the
        // first handshake is rejected.
        if(src != null)
            if(state == STATE_OPEN)
                state = STATE_DATA_PENDING;
            else
            if(state == STATE_NEW && src.hasRemaining())
                throw new SSLProtocolException(decodeString(""));
        // The destination is validated only after the state change above has been made.
        if(dst == null)
            throw new NullPointerException();
        if(dst.isReadOnly())
            throw new ReadOnlyBufferException();
        ProtoSSLEngineResult result = null;
        int produced = 0;
        ProtoSSLEngineResult.Status status = null;
        switch(state){
        case STATE_NEW:
        case STATE_REHANDSHAKE:
            // Reached only in REHANDSHAKE, because NEW with data was rejected above; application
            // data goes out under the current keys while renegotiation continues.
            if(src != null && src.hasRemaining())
            {
                try
                {
                    result = wrapRecords(toArray(src), toArray(dst));
                }
                catch(BufferOverflowException e)
                {
                    if(Debug.isEnabled(decodeString("")))
                    {
                        Debug.print(Debug.out, decodeString("") + e.toString());
                        e.printStackTrace();
                    }
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
                break;
            }
            if(handshaker != null && handshaker.isInitialized())
            {
                // Queued handshake records are drained first, and the handshaker is asked for new
                // messages only once the queue is empty.
                if(!recordBuffer.isEmpty())
                {
                    try
                    {
                        produced = recordBuffer.drainTo(dst);
                    }
                    catch(IOException e)
                    {
                        if(Debug.isEnabled(decodeString("")))
                        {
                            Debug.print(Debug.out, decodeString("") + e.toString());
                            e.printStackTrace();
                        }
                        if(e.getCause() instanceof BufferOverflowException)
                            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        handleException(e);
                    }
                    // Leftover bytes mean another wrap is needed. An empty queue with
                    // finishedPending completes the handshake. Otherwise the handshaker writes its
                    // next messages, and a FINISHED from that step becomes NEED_UNWRAP with
                    // finishedPending set, so a later wrap that finds the queue empty completes
                    // it.
                    if(!recordBuffer.isEmpty())
                        status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    else
                    if(finishedPending)
                    {
                        status = ProtoSSLEngineResult.Status.HS_FINISHED;
                        session = handshaker.getSession();
                        handshaker = null;
                        state = STATE_OPEN;
                    } else
                    {
                        try
                        {
                            status = handshaker.writeMessages();
                            if(status == ProtoSSLEngineResult.Status.HS_FINISHED)
                            {
                                finishedPending = true;
                                status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                            }
                        }
                        catch(IOException e)
                        {
                            if(Debug.isEnabled(decodeString("")))
                            {
                                Debug.print(Debug.out, decodeString("") + e.toString());
                                e.printStackTrace();
                            }
                            handleException(e);
                        }
                    }
                    result = new ProtoSSLEngineResult(status, 0, produced);
                    break;
                }
                try
                {
                    // Nothing was queued, so the handshaker processes what it has received, and
                    // any records it produces are drained in the same call.
                    status = handshaker.readMessages();
                    produced = recordBuffer.drainTo(dst);
                    if(status == ProtoSSLEngineResult.Status.HS_FINISHED && !recordBuffer.isEmpty())
                    {
                        status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        finishedPending = true;
                    }
                }
                catch(IOException e)
                {
                    if(Debug.isEnabled(decodeString("")))
                    {
                        Debug.print(Debug.out, decodeString("") + e.toString());
                        e.printStackTrace();
                    }
                    if(e.getCause() instanceof BufferOverflowException)
                        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    handleException(e);
                }
                result = new ProtoSSLEngineResult(status, 0, produced);
                break;
            }
            try
            {
                // No handshaker has started yet, so a fresh one begins. For a server in NEW
                // restartHandshake sends nothing, so produced can be 0; NEED_UNWRAP is reported
                // either way.
                restartHandshake();
                produced = recordBuffer.drainTo(dst);
                result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, produced);
            }
            catch(IOException e)
            {
                if(Debug.isEnabled(decodeString("")))
                {
                    Debug.print(Debug.out, decodeString("") + e.toString());
                    e.printStackTrace();
                }
                if(e.getCause() instanceof BufferOverflowException)
                {
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    break;
                }
                handleException(e);
            }
            break;

        case STATE_DATA_PENDING:
            try
            {
                // A null src becomes an empty array through toArray, so wrapRecords then copies no
                // plaintext.
                result = wrapRecords(toArray(src), toArray(dst));
            }
            catch(BufferOverflowException e)
            {
                result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            }
            break;

        case STATE_CLOSING_OUT:
            // Application data is still wrapped while closing, until outbound has been marked
            // done; otherwise the code falls through to drain the closing records.
            if(!outboundDone && src != null && src.remaining() != 0)
            {
                try
                {
                    result = wrapRecords(toArray(src), toArray(dst));
                }
                catch(BufferOverflowException e)
                {
                    if(Debug.isEnabled(decodeString("")))
                    {
                        Debug.print(Debug.out, decodeString("") + e.toString());
                        e.printStackTrace();
                    }
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
                break;
            }
            // fall through

        case STATE_CLOSING_IN:
            // Drains queued alerts. When the queue is empty the engine shuts down and reports
            // CLOSED, and while bytes remain it asks for another wrap.
            if(!recordBuffer.isEmpty())
            {
                int drained;
                try
                {
                    drained = recordBuffer.drainTo(dst);
                }
                catch(IOException e)
                {
                    if(Debug.isEnabled(decodeString("")))
                    {
                        Debug.print(Debug.out, decodeString("") + e.toString());
                        e.printStackTrace();
                    }
                    shutdown();
                    throw (SSLException)(new SSLException(e.toString())).initCause(e);
                }
                ProtoSSLEngineResult.Status closeStatus;
                if(!recordBuffer.isEmpty())
                {
                    closeStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                } else
                {
                    shutdown();
                    closeStatus = ProtoSSLEngineResult.Status.CLOSED;
                }
                result = new ProtoSSLEngineResult(closeStatus, 0, drained);
            } else
            {
                shutdown();
                result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            }
            break;

        case STATE_CLOSED:
            result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            break;
        }
        if(Debug.isEnabled(decodeString("")))
            Debug.println(Debug.out, decodeString("") + result.inBytesConsumed() + decodeString("") + result.outBytesProduced() + decodeString("") + result.getStatus());
        return result;
    }

    /**
     * Same state machine as the single-buffer wrap, with null sources removed first and
     * application data detected across all sources.
     */
    public ProtoSSLEngineResult wrap(ByteBuffer srcs[], ByteBuffer dsts[])
        throws SSLException, ReadOnlyBufferException
    {
        boolean hasData = false;
        ByteBuffer nonNullSrcs[] = srcs;
        // hasData becomes true as soon as any non-null source has bytes remaining, and only then
        // are the array compaction and the state change done.
        if(srcs != null && srcs.length > 0)
        {
            for(int i = 0; i < srcs.length; i++)
            {
                if(srcs[i] == null || !srcs[i].hasRemaining())
                    continue;
                hasData = true;
                break;
            }

            if(hasData)
            {
                int count = 0;
                for(int i = 0; i < srcs.length; i++)
                    if(srcs[i] != null)
                        count++;

                // Null entries are removed while order is kept; for example {null, a, null}
                // becomes {a}.
                if(count < srcs.length)
                {
                    nonNullSrcs = new ByteBuffer[count];
                    int to = 0;
                    for(int from = 0; from < srcs.length; from++)
                        if(srcs[from] != null)
                            nonNullSrcs[to++] = srcs[from];
                }
                if(state == STATE_OPEN)
                    state = STATE_DATA_PENDING;
                else
                if(state == STATE_NEW)
                    throw new SSLProtocolException(decodeString(""));
            }
        }
        // The destination array must be non-empty and contain no null or read-only entry.
        if(dsts == null || dsts.length == 0)
            throw new NullPointerException();
        for(int i = 0; i < dsts.length; i++)
        {
            if(dsts[i] == null)
                throw new NullPointerException();
            if(dsts[i].isReadOnly())
                throw new ReadOnlyBufferException();
        }

        ProtoSSLEngineResult result = null;
        int produced = 0;
        ProtoSSLEngineResult.Status status = null;
        switch(state){
        case STATE_NEW:
        case STATE_REHANDSHAKE:
            if(hasData)
            {
                try
                {
                    result = wrapRecords(nonNullSrcs, dsts);
                }
                catch(BufferOverflowException e)
                {
                    if(Debug.isEnabled(decodeString("")))
                    {
                        Debug.print(Debug.out, decodeString("") + e.toString());
                        e.printStackTrace();
                    }
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
                break;
            }
            if(handshaker != null && handshaker.isInitialized())
            {
                if(!recordBuffer.isEmpty())
                {
                	try
                    {
                		produced = recordBuffer.drainTo(dsts);
                    }
                    catch(IOException e)
                    {
                        if(Debug.isEnabled(decodeString("")))
                        {
                            Debug.print(Debug.out, decodeString("") + e.toString());
                            e.printStackTrace();
                        }
                        if(e.getCause() instanceof BufferOverflowException)
                            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        handleException(e);
                    }
                    if(!recordBuffer.isEmpty())
                        status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    else
                    if(finishedPending)
                    {
                        status = ProtoSSLEngineResult.Status.HS_FINISHED;
                        session = handshaker.getSession();
                        handshaker = null;
                        state = STATE_OPEN;
                    } else
                    {
                        try{
                        	status = handshaker.writeMessages();
                            if(status == ProtoSSLEngineResult.Status.HS_FINISHED)
                            {
                                finishedPending = true;
                                status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                            }
                        } catch(IOException e)
                        {
                            if(Debug.isEnabled(decodeString("")))
                            {
                                Debug.print(Debug.out, decodeString("") + e.toString());
                                e.printStackTrace();
                            }
                            handleException(e);
                        }
                    }
                    result = new ProtoSSLEngineResult(status, 0, produced);
                    break;
                }
                try
                {
                    status = handshaker.readMessages();
                    produced = recordBuffer.drainTo(dsts);
                    if(status == ProtoSSLEngineResult.Status.HS_FINISHED && !recordBuffer.isEmpty())
                    {
                        status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        finishedPending = true;
                    }
                }
                catch(IOException e)
                {
                    if(Debug.isEnabled(decodeString("")))
                    {
                        Debug.print(Debug.out, decodeString("") + e.toString());
                        e.printStackTrace();
                    }
                    if(e.getCause() instanceof BufferOverflowException)
                        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    handleException(e);
                }
                result = new ProtoSSLEngineResult(status, 0, produced);
                break;
            }
            try
            {
                restartHandshake();
                produced = recordBuffer.drainTo(dsts);
                result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, produced);
            }
            catch(IOException e)
            {
                if(Debug.isEnabled(decodeString("")))
                {
                    Debug.print(Debug.out, decodeString("") + e.toString());
                    e.printStackTrace();
                }
                if(e.getCause() instanceof BufferOverflowException)
                {
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    break;
                }
                handleException(e);
            }
            break;

        case STATE_DATA_PENDING:
            // Unlike the single-buffer wrap, DATA_PENDING with no data returns OK with zero bytes
            // instead of calling wrapRecords.
            if(hasData)
            {
                try
                {
                    result = wrapRecords(nonNullSrcs, dsts);
                }
                catch(BufferOverflowException e)
                {
                    if(Debug.isEnabled(decodeString("")))
                    {
                        Debug.print(Debug.out, decodeString("") + e.toString());
                        e.printStackTrace();
                    }
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
            } else
            {
                result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, 0);
            }
            break;
        case STATE_CLOSING_OUT:
            if(!outboundDone && hasData)
            {
                try
                {
                    result = wrapRecords(nonNullSrcs, dsts);
                }
                catch(BufferOverflowException e)
                {
                    if(Debug.isEnabled(decodeString("")))
                    {
                        Debug.print(Debug.out, decodeString("") + e.toString());
                        e.printStackTrace();
                    }
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
                break;
            }
            // fall through

        case STATE_CLOSING_IN:
            if(!recordBuffer.isEmpty())
            {
                int drained;
                try
                {
                    drained = recordBuffer.drainTo(dsts);
                }
                catch(IOException e)
                {
                    if(Debug.isEnabled(decodeString("")))
                    {
                        Debug.print(Debug.out, decodeString("") + e.toString());
                        e.printStackTrace();
                    }
                    // Here, unlike the single-buffer closing path, an overflow while draining is
                    // reported as BUFFER_OVERFLOW and does not shut the engine down.
                    if(e.getCause() instanceof BufferOverflowException)
                        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    shutdown();
                    throw (SSLException)(new SSLException(e.toString())).initCause(e);
                }
                ProtoSSLEngineResult.Status closeStatus;
                if(!recordBuffer.isEmpty())
                {
                    closeStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                } else
                {
                    shutdown();
                    closeStatus = ProtoSSLEngineResult.Status.CLOSED;
                }
                result = new ProtoSSLEngineResult(closeStatus, 0, drained);
            } else
            {
                shutdown();
                result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            }
            break;

        case STATE_CLOSED:
            result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            break;
        }
        if(Debug.isEnabled(decodeString("")))
            Debug.println(Debug.out, decodeString("") + result.inBytesConsumed() + decodeString("") + result.outBytesProduced() + decodeString("") + result.getStatus());
        return result;
    }

    /**
     * Reads one record. In the closing states the input is processed only while inbound is still
     * open and src has bytes; otherwise the call reports NEED_WRAP if records are queued, or shuts
     * down and reports CLOSED. CLOSED always reports CLOSED.
     */
    public ProtoSSLEngineResult unwrap(ByteBuffer src, ByteBuffer dst)
        throws SSLException, ReadOnlyBufferException
    {
        ProtoSSLEngineResult result = null;
        switch(state){
        case STATE_NEW:
        case STATE_REHANDSHAKE:
        case STATE_DATA_PENDING:
        default:
            break;

        case STATE_CLOSING_OUT:
        case STATE_CLOSING_IN:
            if(!inboundDone && src != null && src.remaining() != 0)
                break;
            if(!recordBuffer.isEmpty())
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
            shutdown();
            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);

        case STATE_CLOSED:
            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
        }
        // With no input, every state except NEW asks for more bytes. In NEW, queued output means
        // NEED_WRAP; otherwise the handshaker's writeMessages status is returned.
        if(src == null || src.remaining() == 0)
        {
            if(state != STATE_NEW)
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
            if(!recordBuffer.isEmpty())
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
            try
            {
                return new ProtoSSLEngineResult(handshaker.writeMessages(), 0, 0);
            }
            catch(IOException e)
            {
                if(Debug.isEnabled(decodeString("")))
                {
                    Debug.print(Debug.out, decodeString("") + e.toString());
                    e.printStackTrace();
                }
                handleException(e);
            }
        }
        // A null dst is allowed; toArray turns it into an empty array, and unwrapRecords then sees
        // zero free space.
        if(dst != null && dst.isReadOnly())
            throw new ReadOnlyBufferException();
        try
        {
            if(Debug.isEnabled(decodeString("")))
                Debug.println(Debug.out, decodeString(""));
            // The inbound pipe's single record object is reused on every call.
            result = unwrapRecords(inboundPipe.record, toArray(src), toArray(dst));
        }
        catch(IOException e)
        {
            if(Debug.isEnabled(decodeString("")))
            {
                Debug.print(Debug.out, decodeString("") + e.toString());
                e.printStackTrace();
            }
            // An overflow cause becomes a BUFFER_OVERFLOW result. Every other error goes through
            // handleException, which always throws, so result is assigned whenever the debug line
            // below is reached.
            Throwable cause = e.getCause();
            if(cause != null)
            {
                if(cause instanceof BufferOverflowException)
                    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                handleException(e);
            } else
            {
                handleException(e);
            }
        }
        if(Debug.isEnabled(decodeString("")))
            Debug.println(Debug.out, decodeString("") + result.inBytesConsumed() + decodeString("") + result.outBytesProduced() + decodeString("") + result.getStatus());
        return result;
    }

    public ProtoSSLEngineResult unwrap(ByteBuffer srcs[], ByteBuffer dsts[])
        throws SSLException, ReadOnlyBufferException
    {
        ProtoSSLEngineResult result = null;
        ByteBuffer nonNullSrcs[] = srcs;
        boolean empty = false;
        // empty ends true only when no source is non-null with bytes remaining; for example {null,
        // an exhausted buffer} gives true and {null, a} gives false.
        if(srcs == null || srcs.length == 0)
        {
            empty = true;
        } else
        {
            for(int i = 0; i < srcs.length; i++)
            {
                if(srcs[i] != null && srcs[i].remaining() != 0)
                {
                    empty = false;
                    break;
                }
                empty = true;
            }

            if(!empty)
            {
                int count = 0;
                for(int i = 0; i < srcs.length; i++)
                    if(srcs[i] != null)
                        count++;

                // Null sources are removed in order, as in the array wrap.
                if(count < srcs.length)
                {
                    nonNullSrcs = new ByteBuffer[count];
                    int to = 0;
                    for(int from = 0; from < srcs.length; from++)
                        if(srcs[from] != null)
                            nonNullSrcs[to++] = srcs[from];
                }
            }
        }
        switch(state){
        case STATE_NEW:
        case STATE_REHANDSHAKE:
        case STATE_DATA_PENDING:
        default:
            break;

        case STATE_CLOSING_OUT:
        case STATE_CLOSING_IN:
            // Same closing rule as the single-buffer unwrap, using the combined empty flag.
            if(!inboundDone && !empty)
                break;
            if(!recordBuffer.isEmpty())
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
            shutdown();
            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);

        case STATE_CLOSED:
            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
        }
        if(empty)
        {
            if(state != STATE_NEW)
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
            if(!recordBuffer.isEmpty())
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
            try
            {
                return new ProtoSSLEngineResult(handshaker.writeMessages(), 0, 0);
            }
            catch(IOException e)
            {
                if(Debug.isEnabled(decodeString("")))
                {
                    Debug.print(Debug.out, decodeString("") + e.toString());
                    e.printStackTrace();
                }
                handleException(e);
            }
        }
        // A null array is allowed here; each entry is checked for being read-only.
        if(dsts != null)
        {
            for(int i = 0; i < dsts.length; i++)
                if(dsts[i].isReadOnly())
                    throw new ReadOnlyBufferException();

        }
        try
        {
            if(Debug.isEnabled(decodeString("")))
                Debug.println(Debug.out, decodeString(""));
            result = unwrapRecords(inboundPipe.record, nonNullSrcs, dsts);
        }
        catch(IOException e)
        {
            if(Debug.isEnabled(decodeString("")))
            {
                Debug.print(Debug.out, decodeString("") + e.toString());
                e.printStackTrace();
            }
            if(e.getCause() instanceof BufferOverflowException)
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            handleException(e);
        }
        if(Debug.isEnabled(decodeString("")))
            Debug.println(Debug.out, decodeString("") + result.inBytesConsumed() + decodeString("") + result.outBytesProduced() + decodeString("") + result.getStatus());
        return result;
    }

    /**
     * Returns null once the handshake has finished and handshaker has been cleared.
     */
    public Runnable getDelegatedTask()
    {
        if(handshaker != null)
            return handshaker.nextTask();
        else
            return null;
    }

    /**
     * Always starts from a new handshaker. A client sends its first message at once. A server
     * sends nothing in NEW and waits for the peer, but during renegotiation it sends a message and
     * then resets its handshake hash.
     */
    private void restartHandshake()
        throws IOException
    {
        resetHandshaker();
        if(handshaker instanceof ClientHandshaker)
        {
            handshaker.sendHandshakeMessage();
        } else
        {
            if(state != STATE_NEW) {
            	handshaker.sendHandshakeMessage();
            	handshaker.handshakeHash.reset();
            }
            return;
        }
    }

    public String getPeerHost()
    {
        return peerHost;
    }

    public int getPeerPort()
    {
        return peerPort;
    }

    public boolean isInboundDone()
    {
        return inboundDone;
    }

    /**
     * True only in CLOSED, and it latches outboundDone when it sees that state.
     */
    public boolean isOutboundDone()
    {
        if(state == STATE_CLOSED){
            outboundDone = true;
            return true;
        } else{
            return false;
        }
    }

    public void closeOutbound()
    {
        closeOutboundInternal(true);
    }

    /**
     * Acts only once. NEW moves to CLOSING_IN and any other state to CLOSING_OUT. close_notify is
     * queued only if requested and no alert has been sent yet, and a failure to queue it is
     * ignored.
     */
    private void closeOutboundInternal(boolean sendCloseNotify)
    {
        if(!outboundDone){
        	if(state == STATE_NEW)
            	state = STATE_CLOSING_IN;
            else
            	state = STATE_CLOSING_OUT;
            outboundDone = true;
            if(sendCloseNotify & !alertSent)
                try{
                	sendAlert(DelegatingSSLSocket.ALERT_WARNING, DelegatingSSLSocket.ALERT_CLOSE_NOTIFY);
                } catch(IOException e){
                	//Ignore it
                }
        }
    }

    public void closeInbound()
    {
        closeInboundInternal(true);
    }

    /**
     * Same state change as closeOutboundInternal, but it marks the inbound side. failFatal calls
     * it with false so that its own fatal alert is not preceded by a close_notify.
     */
    private void closeInboundInternal(boolean sendCloseNotify)
    {
        if(!inboundDone){
        	if(state == STATE_NEW)
            	state = STATE_CLOSING_IN;
            else
            	state = STATE_CLOSING_OUT;
            inboundDone = true;
            if(sendCloseNotify & !alertSent)
                try{
                	sendAlert(DelegatingSSLSocket.ALERT_WARNING, DelegatingSSLSocket.ALERT_CLOSE_NOTIFY);
                } catch(IOException e){
                	//Ignore it
                }
        }
    }

    public synchronized void setEnableSessionCreation(boolean enabled)
    {
        enableSessionCreation = enabled;
        if(handshaker != null && !handshaker.isInitialized())
            handshaker.setEnableSessionCreation(enableSessionCreation);
    }

    public synchronized boolean getEnableSessionCreation()
    {
        return enableSessionCreation;
    }

    /**
     * Fixed sizes that do not depend on the negotiated suite; recordBuffer is built with the
     * packet size.
     */
    public int getPacketBufferSize()
    {
        return (PACKET_BUFFER_SIZE);
    }

    public int getApplicationBufferSize()
    {
        return (APP_BUFFER_SIZE);
    }

    /**
     * Reads the level byte and the description byte. A description of -1 makes the engine fail
     * with illegal_parameter. A warning close_notify closes the engine, or fails it if it arrives
     * before the first handshake has advanced past NEW. Other warnings go to the handshaker, and
     * more input is then requested.
     */
    private ProtoSSLEngineResult.Status handleAlert(InputRecord record)
        throws IOException
    {
        ProtoSSLEngineResult.Status status = null;
        byte level = (byte)record.read();
        byte description = (byte)record.read();
        if(description == -1)
            failWithMessage(DelegatingSSLSocket.ALERT_ILLEGAL_PARAMETER, decodeString(""));
        if(Debug.isEnabled(decodeString("")))
        {
            Debug.print(Debug.out, currentThreadName());
            Debug.print(Debug.out, decodeString("") + protocolVersion + decodeString(""));
            if(level == DelegatingSSLSocket.ALERT_FATAL)
                Debug.print(Debug.out, decodeString(""));
            else
            if(level == DelegatingSSLSocket.ALERT_WARNING)
                Debug.print(Debug.out, decodeString(""));
            else
                Debug.print(Debug.out, decodeString("") + (level & 255) + decodeString(""));
            Debug.println(Debug.out, DelegatingSSLSocket.describeAlert(description));
        }
        if(level == DelegatingSSLSocket.ALERT_WARNING)
        {
            if(description == DelegatingSSLSocket.ALERT_CLOSE_NOTIFY)
            {
                if(state == STATE_NEW)
                    failWithMessage(DelegatingSSLSocket.ALERT_UNEXPECTED_MESSAGE, decodeString(""));
                else
                    shutdown();
                status = ProtoSSLEngineResult.Status.CLOSED;
            } else
            {
                if(handshaker != null)
                    handshaker.handleWarning(description);
                status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
            }
        } else
        {
            String message = decodeString("") + DelegatingSSLSocket.describeAlert(description);
            // The peer's fatal alert is stored first, so failWithMessage takes its later-failure
            // branch: it sends no alert of its own, shuts down and throws the stored exception.
            if(failure == null)
                failure = DelegatingSSLSocket.createException(description, message);
            failWithMessage(DelegatingSSLSocket.ALERT_UNEXPECTED_MESSAGE, message);
        }
        return status;
    }

    /**
     * Does nothing; cipher changes are applied in unwrapRecords through updateReadState.
     */
    public void onCipherSpecChange(boolean value)
        throws IOException
    {
    }

    public String getHostName()
    {
    	return getPeerHost();
    }

    public int getPort()
    {
    	return getPeerPort();
    }

    /**
     * The engine has no local socket, so -1 is returned.
     */
    public int getLocalPort()
    {
        return -1;
    }

    /**
     * Shuts down immediately without sending close_notify.
     */
    public void close()
    {
        shutdown();
    }

    /**
     * Resolves the stored peer host; a host name that cannot be resolved gives null.
     */
    public String getPeerAddress()
    {
        try
        {
            InetAddress address = InetAddress.getByName(getHostName());
            return address.getHostAddress();
        }
        catch(UnknownHostException e)
        {
            return null;
        }
    }

    /**
     * Always throws an SSLException. In the closing and closed states it only wraps the exception
     * and sends no alert. A plain IOException triggers a fatal unexpected_message alert, and the
     * resulting exception is wrapped again. Other SSLExceptions map to unexpected_message, and
     * exceptions that are not IOExceptions map to internal_error.
     */
    public void handleException(Exception exception)
        throws SSLException
    {
        if(state == STATE_CLOSING_OUT || state == STATE_CLOSING_IN || state == STATE_CLOSED)
            throw (SSLException)(new SSLException(exception.toString())).initCause(exception);
        boolean isSslException = exception instanceof SSLException;
        if(!isSslException && (exception instanceof IOException))
            try
            {
                failWithCause(DelegatingSSLSocket.ALERT_UNEXPECTED_MESSAGE, exception);
            }
            catch(IOException e)
            {
                throw (SSLException)(new SSLException(exception.toString())).initCause(e);
            }
        failWithCause(isSslException ? DelegatingSSLSocket.ALERT_UNEXPECTED_MESSAGE : DelegatingSSLSocket.ALERT_INTERNAL_ERROR, exception);
    }

    /**
     * Copies as many whole sources as fit under APP_BUFFER_SIZE into the outbound record, then
     * protects it with the current keys and drains it into dsts. For example, sources of 10000 and
     * 8000 bytes give a total of 18000, which is more than 16384, so the second source is left
     * untouched and consumed is 10000. If the protected record would not fit in the destinations,
     * the record is reset and the sources are rewound.
     */
    private ProtoSSLEngineResult wrapRecords(ByteBuffer srcs[], ByteBuffer dsts[])
        throws SSLException
    {
        int consumed = 0;
        int produced = 0;
        int positions[] = new int[srcs.length];
        for(int n = 0; n < srcs.length; n++)
            positions[n] = srcs[n].position();

        int outRemaining = 0;
        for(int n = 0; n < dsts.length; n++)
            outRemaining += dsts[n].remaining();

        try
        {
            synchronized(lock)
            {
                for(int n = 0; n < srcs.length; n++)
                {
                    consumed += srcs[n].remaining();
                    if(consumed > APP_BUFFER_SIZE)
                    {
                        consumed -= srcs[n].remaining();
                        break;
                    }
                    // Heap sources are read straight from their backing array, so the position is
                    // advanced by hand; direct sources are read with get, which advances it.
                    if(srcs[n].hasArray())
                    {
                        outboundPipe.record.write(srcs[n].array(), srcs[n].position() + srcs[n].arrayOffset(), srcs[n].remaining());
                        srcs[n].position(srcs[n].position() + srcs[n].remaining());
                        continue;
                    }
                    byte data[] = new byte[srcs[n].remaining()];
                    srcs[n].get(data, 0, data.length);
                    outboundPipe.record.write(data);
                }

                // The check uses the current outbound MAC and keys, since protection adds bytes
                // beyond the plaintext length.
                if(outboundPipe.record.wouldOverflow(outRemaining, outboundMac, outboundKeys))
                {
                    outboundPipe.record.reset();
                    throw new BufferOverflowException();
                }
                outboundPipe.record.setCipherSpec(outboundMac);
                outboundPipe.record.setKeyMaterial(outboundKeys);
                produced = outboundPipe.record.drainTo(dsts);
            }
        }
        catch(IOException e)
        {
            handleException(e);
            for(int n = 0; n < srcs.length; n++)
                srcs[n].position(positions[n]);

        }
        catch(RuntimeException e)
        {
            // Sources are rewound before the result is chosen, so a BUFFER_OVERFLOW result reports
            // zero bytes consumed and matches the buffer positions.
            for(int n = 0; n < srcs.length; n++)
                srcs[n].position(positions[n]);
            if(e instanceof BufferOverflowException)
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            handleException(e);
        }
        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, consumed, produced);
    }

    /**
     * Lets callers pass a null buffer; it becomes an empty array, so loops over sources or
     * destinations run zero times.
     */
    private static ByteBuffer[] toArray(ByteBuffer buffer)
    {
        return buffer == null ? new ByteBuffer[0] : new ByteBuffer[] {buffer};
    }

    // Decodes an obfuscated string constant by XOR-ing each char with a rotating key.
    private static String decodeString(String s)
    {
        char chars[] = s.toCharArray();
        int length = chars.length;
        int index = 0;
        boolean checkEnd = true;
        // Each outer pass either returns once index reaches the length or transforms one
        // character; the inner loop always breaks after one character when the input is non-empty.
        while(true)
        {
            if(checkEnd)
            {
                if(index >= length)
                    return new String(chars);
                checkEnd = false;
                continue;
            }
            char target[] = chars;
            int pos = index;
            while(true)
            {
                char c = target[pos];
                int key;
                switch(index % 5){
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 57;
                    break;
                }
                target[pos] = (char)(c ^ key);
                index++;
                if(length != 0)
                {
                    checkEnd = true;
                    break;
                }
                target = chars;
                pos = length;
            }
        }
    }
}
