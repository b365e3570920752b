/*
 * Server side of the handshake. processMessage checks each incoming type against connectionState
 * and the flags, then parses and applies it; the check also sets connectionState to that type.
 * writeMessages sends the server flight after a ClientHello and the server Finished when it is
 * due, and returns the status the engine loop acts on. The key-exchange state picked in sendHello
 * (ephemeralKey, dh) decides how ClientKeyExchange is decoded. Session, suite, hash and output
 * buffer are shared with HandshakeState.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

final class ServerHandshaker extends HandshakeState {
    /**
     * Compared with AUTH_NONE and AUTH_NEED; the setter can change it before the hello flight is
     * sent.
     */
    private byte clientAuthMode;
    /**
     * Set by canServe; after suite selection these hold the chosen suite's key and chain, since
     * the loop stops at the first suite it can serve.
     */
    private PrivateKey privateKey;
    private X509Certificate[] certChain;
    /**
     * Set only for RSA_EXPORT with a certificate key over 512 bits; it then replaces privateKey
     * for decrypting the pre-master secret.
     */
    private PrivateKey ephemeralKey;
    /**
     * Non-null exactly when a DH key exchange was sent, which selects DH decoding for
     * ClientKeyExchange.
     */
    private DHParameters dh;
    /**
     * Key from the client's first certificate; null means no client certificate, which blocks
     * CertificateVerify.
     */
    private PublicKey peerKey;
    private boolean certRequested;
    /**
     * helloSent and finishedSent make each flight go out only once.
     */
    private boolean helloSent;
    private boolean finishedSent;

    ServerHandshaker(EngineCallbacks ec, EngineConfig config, ProtocolList protocols, byte clientAuthMode) {
        super(ec, config, protocols, clientAuthMode != SSLEngineImpl.AUTH_NONE, false);
        this.clientAuthMode = clientAuthMode;
    }

    void setClientAuthMode(byte mode) {
        clientAuthMode = mode;
    }

    HandshakeMessage createMessage() {
        return new HandshakeMessage.HelloRequest();
    }

    void processMessage(byte type, int length) throws IOException {
        boolean expected;
        // ClientHello is accepted only before anything else is processed. Certificate is accepted
        // only right after it, and only if one was requested. ClientKeyExchange needs a sent
        // hello, a full handshake and an earlier state. CertificateVerify must follow the key
        // exchange and needs a peer key. Finished follows our own Finished when resuming, and the
        // key exchange otherwise.
        switch (type) {
        case HandshakeMessage.CLIENT_HELLO:
            expected = connectionState <= 0;
            break;
        case HandshakeMessage.CERTIFICATE:
            expected = connectionState == HandshakeMessage.CLIENT_HELLO && certRequested;
            break;
        case HandshakeMessage.CLIENT_KEY_EXCHANGE:
            expected = helloSent && !resumed && connectionState < type;
            break;
        case HandshakeMessage.CERTIFICATE_VERIFY:
            expected = connectionState == HandshakeMessage.CLIENT_KEY_EXCHANGE && peerKey != null;
            break;
        case HandshakeMessage.FINISHED:
            expected = resumed ? finishedSent : connectionState >= HandshakeMessage.CLIENT_KEY_EXCHANGE;
            break;
        default:
            expected = false;
        }
        if (!expected) {
            // An unexpected message is reported with the unexpected-message alert code.
            context.failWithMessage(DelegatingSSLSocket.ALERT_UNEXPECTED_MESSAGE, "Unexpected handshake message " + type);
        }
        try {
            switch (type) {
            case HandshakeMessage.CLIENT_HELLO:
                clientHello(new HandshakeMessage.ClientHello(inputBuffer));
                break;
            case HandshakeMessage.CERTIFICATE:
                HandshakeMessage.Certificate certificate = new HandshakeMessage.Certificate(inputBuffer);
                trace(certificate);
                X509Certificate[] chain = certificate.getChain();
                // An empty chain is accepted and leaves peerKey null; if a certificate is
                // required, that is caught at ClientKeyExchange.
                if (chain.length > 0) {
                    config.trustManager.checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
                    peerKey = chain[0].getPublicKey();
                    session.setPeerCertificates(chain);
                }
                break;
            case HandshakeMessage.CLIENT_KEY_EXCHANGE:
                // Catches a missing certificate, an empty chain, or a no-certificate warning, when
                // authentication is required.
                if (certRequested && clientAuthMode == SSLEngineImpl.AUTH_NEED && peerKey == null) {
                    context.failWithMessage(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, "Client certificate required");
                }
                byte[] preMaster;
                if (dh != null) {
                    HandshakeMessage.DHClientKeyExchange message = new HandshakeMessage.DHClientKeyExchange(inputBuffer);
                    trace(message);
                    preMaster = dh.computeSecret(message.getDhYc());
                } else {
                    // The RSA message is decrypted with the temporary export key if one was made,
                    // otherwise with the certificate's key.
                    HandshakeMessage.RSAClientKeyExchange message = new HandshakeMessage.RSAClientKeyExchange(inputBuffer, length, protocolVersion, ephemeralKey != null ? ephemeralKey : privateKey);
                    trace(message);
                    preMaster = message.getPreMasterSecret();
                }
                calculateKeys(preMaster);
                break;
            case HandshakeMessage.CERTIFICATE_VERIFY:
                HandshakeMessage.CertificateVerify verify = new HandshakeMessage.CertificateVerify(inputBuffer);
                trace(verify);
                // The signature is checked against the handshake hash and the master secret.
                if (!verify.verify(protocolVersion, handshakeHash, peerKey, session.getMasterSecret())) {
                    context.failWithMessage(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, "Certificate verify failed");
                }
                break;
            default:
                HandshakeMessage.Finished finished = new HandshakeMessage.Finished(protocolVersion, inputBuffer);
                trace(finished);
                // The client's Finished is checked with the client sender type against the master
                // secret.
                if (!finished.verify(protocolVersion, handshakeHash, HandshakeMessage.Finished.CLIENT_SENDER_TYPE, session.getMasterSecret())) {
                    context.failWithMessage(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, "Client Finished does not verify");
                }
            }
        } catch (GeneralSecurityException e) {
            context.failWithCause(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, e);
        }
        connectionState = type;
    }

    private void clientHello(HandshakeMessage.ClientHello message) throws IOException {
        trace(message);
        // The client's version is capped at our highest: a client at 3.1 with a maximum of SSL30
        // gets SSL30. The result must still be enabled.
        ProtocolVersion version = message.protocolVersion.index > enabledProtocols.maxVersion.index ? enabledProtocols.maxVersion : message.protocolVersion;
        if (!enabledProtocols.contains(version)) {
            context.failWithMessage(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, "No protocol version in common with " + message.protocolVersion);
        }
        clientRandom = message.random;
        serverRandom = new HandshakeRandom(config.random);
        // An empty session id skips the cache lookup.
        SessionInfo cached = message.sessionId.getLength() == 0 ? null : config.getServerSession(message.sessionId);
        // Resumption needs a valid cached session with the same version whose suite the client
        // still offers and we still allow; key derivation then runs as a task from the cached
        // master secret.
        if (cached != null && cached.isValid() && cached.version == version && message.cipherSuites.contains(cached.suite) && isCipherSuiteAllowed(cached.suite, version)) {
            session = cached;
            setCipherSuite(cached.suite);
            tasks.put(KeyDerivationTask.NAME, new KeyDerivationTask(cached.getMasterSecret()));
        } else {
            resumed = false;
            if (!enableSessionCreation) {
                context.failWithMessage(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, "Session creation is disabled");
            }
            // Walks the client's suites in its order, taking the first that is allowed and that we
            // have a key for.
            for (CipherSuite suite : message.cipherSuites.suites) {
                if (isCipherSuiteAllowed(suite, version) && canServe(suite)) {
                    setCipherSuite(suite);
                    break;
                }
            }
            if (cipherSuite == null) {
                context.failWithMessage(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, "No cipher suite in common");
            }
            // A new session gets a fresh id from config.random.
            session = new SessionInfo(new SessionId(config.random), cipherSuite, version, context.getPeerHost(), context.getPeerPort(), config);
        }
        setProtocolVersion(version);
    }

    /**
     * Suites with no key type need no certificate. For the others the key manager picks an alias,
     * and its key and chain are stored as a side effect.
     */
    private boolean canServe(CipherSuite suite) {
        if (suite.kind.keyType == null) {
            return true;
        }
        String alias = config.keyManager == null ? null : config.keyManager.chooseServerAlias(suite.kind.keyType, null, null);
        if (alias == null) {
            return false;
        }
        privateKey = config.keyManager.getPrivateKey(alias);
        certChain = config.keyManager.getCertificateChain(alias);
        return privateKey != null && certChain != null;
    }

    /**
     * The hello flight goes out once after ClientHello. While key derivation is pending,
     * HS_NEED_WRAP keeps the loop calling back. Our Finished follows the hello when resuming and
     * the client's Finished otherwise. The session is cached once the handshake is finished.
     */
    ProtoSSLEngineResult.Status writeMessages() throws IOException {
        boolean sent = false;
        if (connectionState == HandshakeMessage.CLIENT_HELLO && !helloSent) {
            sendHello();
            sent = true;
        }
        if (!checkTask(KeyDerivationTask.NAME)) {
            return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
        }
        if (!finishedSent && (resumed ? helloSent : connectionState == HandshakeMessage.FINISHED)) {
            finishedSent = true;
            sendFinished(new HandshakeMessage.Finished(protocolVersion, handshakeHash, HandshakeMessage.Finished.SERVER_SENDER_TYPE, session.getMasterSecret()));
            lastSentType = HandshakeMessage.FINISHED;
            sent = true;
        }
        if (isFinished()) {
            config.cache(session, false);
            return ProtoSSLEngineResult.Status.HS_FINISHED;
        }
        // After sending, the loop is told to wrap again; otherwise it waits for peer data.
        return sent ? ProtoSSLEngineResult.Status.HS_NEED_WRAP : ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    }

    ProtoSSLEngineResult.Status readMessages() throws IOException {
        // Reports the status writeMessages computes, which also sends anything now due.
        return writeMessages();
    }

    /**
     * A no-certificate warning in place of a requested Certificate moves the state to CERTIFICATE,
     * so ClientKeyExchange is then accepted with peerKey null.
     */
    void handleWarning(byte description) {
        if (description == DelegatingSSLSocket.ALERT_NO_CERTIFICATE && certRequested && connectionState == HandshakeMessage.CLIENT_HELLO) {
            connectionState = HandshakeMessage.CERTIFICATE;
        }
    }

    /**
     * A full handshake sends ServerHello, Certificate if any, the key exchange for the suite,
     * CertificateRequest and ServerHelloDone; resumption sends only ServerHello. One flush at the
     * end sends the whole flight.
     */
    private void sendHello() throws IOException {
        helloSent = true;
        HandshakeMessage.ServerHello message = new HandshakeMessage.ServerHello();
        message.protocolVersion = protocolVersion;
        message.random = serverRandom;
        message.sessionId = session.sessionId;
        message.cipherSuite = cipherSuite;
        send(message);
        if (!resumed) {
            try {
                if (certChain != null) {
                    send(new HandshakeMessage.Certificate(certChain));
                }
                switch (keyExchange) {
                case RSA_EXPORT:
                    // A temporary 512-bit RSA key is made only when the certificate modulus is
                    // longer than 512 bits, and it is signed with the long-term key.
                    if (((RSAPublicKey) certChain[0].getPublicKey()).getModulus().bitLength() > 512) {
                        KeyPairGenerator generator = CryptoFactory.createKeyPairGenerator("RSA");
                        KeyPair pair;
                        synchronized (generator) {
                            generator.initialize(512, config.random);
                            pair = generator.generateKeyPair();
                        }
                        ephemeralKey = pair.getPrivate();
                        send(new HandshakeMessage.RSAServerKeyExchange(pair.getPublic(), privateKey, clientRandom, serverRandom, config.random));
                    }
                    break;
                case DHE_RSA:
                case DHE_DSS:
                    // Exportable suites use a 512-bit DH group and others 1024; DHE parameters are
                    // signed over both randoms, while anonymous DH is unsigned.
                    dh = new DHParameters(cipherSuite.exportable ? 512 : 1024, config.random);
                    send(new HandshakeMessage.DHServerKeyExchange(dh, privateKey, clientRandom.bytes, serverRandom.bytes, config.random));
                    break;
                case DH_ANON:
                    dh = new DHParameters(cipherSuite.exportable ? 512 : 1024, config.random);
                    send(new HandshakeMessage.DHServerKeyExchange(dh));
                    break;
                default:
                    break;
                }
                // A certificate request is never sent for DH_ANON; the issuer list comes from the
                // trust manager, or is empty without one.
                if (clientAuthMode != SSLEngineImpl.AUTH_NONE && keyExchange != CipherSuite.Kind.DH_ANON) {
                    certRequested = true;
                    send(new HandshakeMessage.CertificateRequest(config.trustManager == null ? new X509Certificate[0] : config.trustManager.getAcceptedIssuers(), keyExchange));
                }
                send(new HandshakeMessage.ServerHelloDone());
            } catch (GeneralSecurityException e) {
                context.failWithCause(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, e);
            }
        }
        outputBuffer.flush();
    }

    private void send(HandshakeMessage message) throws IOException {
        trace(message);
        message.write(outputBuffer);
    }

    /**
     * Prints each message only when DEBUG is non-null.
     */
    private static void trace(HandshakeMessage message) throws IOException {
        if (DEBUG != null) {
            message.print(System.out);
        }
    }
}
