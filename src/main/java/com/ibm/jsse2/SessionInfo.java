/*
 * Records one negotiated session (identifier, cipher suite, protocol version, peer address, master
 * secret and peer chain) and exposes it through the standard SSLSession view. The master secret
 * and peer chain are filled in by setters after construction. Validity depends on a cache being
 * supplied, since invalidate drops the session from that cache.
 */
package com.ibm.jsse2;

import java.security.Principal;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

final class SessionInfo implements SSLSession {
    /**
     * Placeholder session with an empty identifier and no cache, so it is never valid.
     */
    static final SessionInfo NULL = new SessionInfo(new SessionId(new byte[0]), CipherSuite.of(0, 0), ProtocolVersion.DEFAULT, null, -1, null);

    final SessionId sessionId;
    final CipherSuite suite;
    final ProtocolVersion version;
    private final String peerHost;
    private final int peerPort;
    private final EngineConfig cache;
    private final long creationTime = System.currentTimeMillis();
    private final Map<String, Object> values = new HashMap<>();
    private byte[] masterSecret;
    private Certificate[] peerCertificates;
    private boolean valid;

    SessionInfo(SessionId sessionId, CipherSuite suite, ProtocolVersion version, String peerHost, int peerPort, EngineConfig cache) {
        this.sessionId = sessionId;
        this.suite = suite;
        this.version = version;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
        this.cache = cache;
        // A session without a cache is never valid; with one it stays valid until invalidate is
        // called.
        valid = cache != null;
    }

    void setMasterSecret(byte[] masterSecret) {
        this.masterSecret = masterSecret;
    }

    byte[] getMasterSecret() {
        return masterSecret;
    }

    void setPeerCertificates(Certificate[] chain) {
        peerCertificates = chain;
    }

    public byte[] getId() {
        return sessionId.getBytes();
    }

    public SSLSessionContext getSessionContext() {
        return null;
    }

    public long getCreationTime() {
        return creationTime;
    }

    /**
     * Access time is not tracked, so this reports the creation time.
     */
    public long getLastAccessedTime() {
        return creationTime;
    }

    public synchronized void invalidate() {
        valid = false;
        if (cache != null) {
            // Asks the cache this session was created with to drop it.
            cache.remove(this);
        }
    }

    public synchronized boolean isValid() {
        return valid;
    }

    public void putValue(String name, Object value) {
        values.put(name, value);
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    public void removeValue(String name) {
        values.remove(name);
    }

    public String[] getValueNames() {
        return values.keySet().toArray(new String[0]);
    }

    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        if (peerCertificates == null) {
            // Thrown until setPeerCertificates has supplied a chain; the returned array is a copy,
            // so callers cannot replace its entries.
            throw new SSLPeerUnverifiedException("Peer not authenticated");
        }
        return peerCertificates.clone();
    }

    public Certificate[] getLocalCertificates() {
        return null;
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        // Takes the subject of the first certificate in the chain and assumes it is X.509; a
        // missing chain throws as above.
        return ((java.security.cert.X509Certificate) getPeerCertificates()[0]).getSubjectX500Principal();
    }

    public Principal getLocalPrincipal() {
        return null;
    }

    public String getCipherSuite() {
        return suite.toString();
    }

    public String getProtocol() {
        return version.toString();
    }

    public String getPeerHost() {
        return peerHost;
    }

    public int getPeerPort() {
        return peerPort;
    }

    public int getPacketBufferSize() {
        // The 16384-byte application buffer plus 2048 bytes, leaving room for a record's framing
        // and protection.
        return 18432;
    }

    public int getApplicationBufferSize() {
        // 16384 bytes, the most plaintext one TLS record may carry.
        return 16384;
    }
}
