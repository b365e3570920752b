/*
 * Acts as the SSLContextSpi behind the provider's TLS context. It holds the key manager, trust
 * manager, random source and enabled protocol names shared by everything created from it. Its
 * socket factory is the only entry point, since server socket factories and SSLEngine creation
 * throw. It also caches finished sessions for resumption by later handshakes: client sessions by
 * peer host and port, server sessions by session id.
 */
package com.ibm.jsse2;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public final class EngineConfig extends SSLContextSpi {
    String[] protocols = ProtocolList.getDefaultNames();
    X509KeyManager keyManager;
    X509TrustManager trustManager;
    SecureRandom random;
    private final Map<String, SessionInfo> clientSessions = new HashMap<>();
    private final Map<SessionId, SessionInfo> serverSessions = new HashMap<>();

    public EngineConfig() {
    }

    /**
     * Only the first X509 key manager and the first X509 trust manager are taken, and the rest are
     * ignored. Null arrays leave both unset, and then a client rejects every server certificate.
     */
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
        for (int i = 0; km != null && i < km.length; i++) {
            if (km[i] instanceof X509KeyManager) {
                keyManager = (X509KeyManager) km[i];
                break;
            }
        }
        for (int i = 0; tm != null && i < tm.length; i++) {
            if (tm[i] instanceof X509TrustManager) {
                trustManager = (X509TrustManager) tm[i];
                break;
            }
        }
        try {
            // A missing default random algorithm is reported as a KeyManagementException.
            random = sr != null ? sr : CryptoFactory.createSecureRandom("DEFAULT");
        } catch (NoSuchAlgorithmException e) {
            throw new KeyManagementException(e);
        }
    }

    /**
     * Example key: host localhost and port 4433 give "localhost:4433", the same key cache builds
     * from the session.
     */
    synchronized SessionInfo getClientSession(String host, int port) {
        return clientSessions.get(host + ":" + port);
    }

    synchronized SessionInfo getServerSession(SessionId id) {
        return serverSessions.get(id);
    }

    synchronized void cache(SessionInfo session, boolean client) {
        if (client) {
            // Client sessions without a peer host are not cached, because they have no key to look
            // up by.
            if (session.getPeerHost() != null) {
                clientSessions.put(session.getPeerHost() + ":" + session.getPeerPort(), session);
            }
        } else {
            serverSessions.put(session.sessionId, session);
        }
    }

    synchronized void remove(SessionInfo session) {
        // Drops the session from both caches. Each map loses at most one entry holding it.
        clientSessions.values().remove(session);
        serverSessions.values().remove(session);
    }

    protected SSLSocketFactory engineGetSocketFactory() {
        return new EngineSocketFactory(this);
    }

    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        throw new UnsupportedOperationException("Server sockets are not offered; layer a socket with setUseClientMode(false)");
    }

    protected SSLEngine engineCreateSSLEngine() {
        throw new UnsupportedOperationException("The engine is not a javax.net.ssl.SSLEngine");
    }

    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        throw new UnsupportedOperationException("The engine is not a javax.net.ssl.SSLEngine");
    }

    /**
     * No session context is offered, so callers receive null.
     */
    protected SSLSessionContext engineGetServerSessionContext() {
        return null;
    }

    protected SSLSessionContext engineGetClientSessionContext() {
        return null;
    }
}
