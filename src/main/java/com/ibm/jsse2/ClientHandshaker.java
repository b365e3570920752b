/*
 * Runs the client side of the handshake as a state machine driven through HandshakeState.
 * createMessage builds the ClientHello and picks a cached session to offer. processMessage checks
 * each incoming message against connectionState, which is the type of the last message received,
 * and records the server's choices, certificate and key exchange parameters. writeMessages then
 * decides what to send: the key exchange and Finished of a full handshake, or only the Finished of
 * a resumed one. A completed handshake caches its session under the peer's host and port.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.X509KeyManager;

final class ClientHandshaker extends HandshakeState {
    /**
     * The cached session put forward in the ClientHello, or null when none is offered. Resumption
     * happens only if the ServerHello echoes its id.
     */
    private SessionInfo offered;
    private PublicKey serverKey;
    /**
     * The temporary RSA key from an RSA_EXPORT ServerKeyExchange. When set, it replaces serverKey
     * for encrypting the pre-master secret.
     */
    private PublicKey ephemeralKey;
    private HandshakeMessage.DHServerKeyExchange dhKeyExchange;
    private HandshakeMessage.CertificateRequest certRequest;
    /**
     * Set once the client's Finished is written. In a full handshake the server's Finished is
     * accepted only after this.
     */
    private boolean finishedSent;

    ClientHandshaker(EngineCallbacks ec, EngineConfig config, ProtocolList protocols) {
        super(ec, config, protocols, true, true);
    }

    /**
     * Offers only the suites allowed at the highest enabled version. A cached session for this
     * host and port is offered only if it is still valid, has a non-empty id, and its version and
     * suite are among those now offered. Otherwise an empty id asks for a new session.
     */
    HandshakeMessage createMessage() throws SSLException {
        HandshakeMessage.ClientHello message = new HandshakeMessage.ClientHello(config.random, enabledProtocols.maxVersion);
        List<CipherSuite> suites = new ArrayList<>();
        for (CipherSuite suite : enabledCipherSuites.suites) {
            if (isCipherSuiteAllowed(suite, enabledProtocols.maxVersion)) {
                suites.add(suite);
            }
        }
        if (suites.isEmpty()) {
            context.failWithMessage(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, "No cipher suite enabled");
        }
        offered = config.getClientSession(context.getPeerHost(), context.getPeerPort());
        if (offered != null && !(offered.isValid() && offered.sessionId.getLength() > 0 && enabledProtocols.contains(offered.version) && suites.contains(offered.suite))) {
            offered = null;
        }
        message.sessionId = offered != null ? offered.sessionId : new SessionId(new byte[0]);
        message.cipherSuites = new CipherSuiteList(suites);
        clientRandom = message.random;
        return message;
    }

    void processMessage(byte type, int length) throws IOException {
        // A HelloRequest is ignored and leaves connectionState unchanged.
        if (type == HandshakeMessage.HELLO_REQUEST) {
            return;
        }
        boolean expected;
        if (connectionState == HandshakeMessage.CLIENT_HELLO) {
            expected = type == HandshakeMessage.SERVER_HELLO;
        } else if (type == HandshakeMessage.FINISHED) {
            expected = resumed ? connectionState == HandshakeMessage.SERVER_HELLO : finishedSent;
        } else {
            // Relies on handshake type codes rising in the order the server sends its messages.
            // Each message must come after the hello and carry a higher code than the last one, so
            // no message can repeat or go back, while optional ones may be skipped. A resumed
            // handshake allows nothing here except Finished.
            expected = connectionState > HandshakeMessage.CLIENT_HELLO && !resumed && type > connectionState;
        }
        if (!expected) {
            context.failWithMessage(DelegatingSSLSocket.ALERT_UNEXPECTED_MESSAGE, "Unexpected handshake message " + type);
        }
        try {
            switch (type) {
            case HandshakeMessage.SERVER_HELLO:
                serverHello(new HandshakeMessage.ServerHello(inputBuffer));
                break;
            case HandshakeMessage.CERTIFICATE:
                HandshakeMessage.Certificate certificate = new HandshakeMessage.Certificate(inputBuffer);
                trace(certificate);
                X509Certificate[] chain = certificate.getChain();
                // An empty chain or a missing trust manager ends the handshake with
                // bad_certificate. The suite's Kind name, for example DHE_RSA, is passed as the
                // auth type. Trust failures arrive as GeneralSecurityException and become
                // handshake_failure in the catch below.
                if (chain.length == 0 || config.trustManager == null) {
                    context.failWithMessage(DelegatingSSLSocket.ALERT_BAD_CERTIFICATE, "No trusted server certificate");
                }
                config.trustManager.checkServerTrusted(chain, keyExchange.name());
                // The leaf certificate's key later checks the ServerKeyExchange signature or, for
                // plain RSA, encrypts the pre-master secret.
                serverKey = chain[0].getPublicKey();
                session.setPeerCertificates(chain);
                break;
            case HandshakeMessage.SERVER_KEY_EXCHANGE:
                serverKeyExchange(length);
                break;
            case HandshakeMessage.CERTIFICATE_REQUEST:
                certRequest = new HandshakeMessage.CertificateRequest(inputBuffer);
                trace(certRequest);
                break;
            case HandshakeMessage.SERVER_HELLO_DONE:
                trace(new HandshakeMessage.ServerHelloDone(inputBuffer));
                // && binds before ||. The handshake fails if the Kind needs a certificate key and
                // none came, or if the Kind is a Diffie-Hellman one and no ServerKeyExchange came.
                // Example: DH_ANON needs only dhKeyExchange, and RSA needs only serverKey.
                if (keyExchange.keyType != null && serverKey == null || keyExchange != CipherSuite.Kind.RSA && keyExchange != CipherSuite.Kind.RSA_EXPORT && dhKeyExchange == null) {
                    context.failWithMessage(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, "Server key exchange missing");
                }
                break;
            case HandshakeMessage.FINISHED:
                HandshakeMessage.Finished finished = new HandshakeMessage.Finished(protocolVersion, inputBuffer);
                trace(finished);
                // Fails when checkTask reports the key derivation task not ready, as well as when
                // the server's verify data do not match the handshake hash under the master
                // secret.
                if (!checkTask(KeyDerivationTask.NAME) || !finished.verify(protocolVersion, handshakeHash, HandshakeMessage.Finished.SERVER_SENDER_TYPE, session.getMasterSecret())) {
                    context.failWithMessage(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, "Server Finished does not verify");
                }
                break;
            default:
                context.failWithMessage(DelegatingSSLSocket.ALERT_UNEXPECTED_MESSAGE, "Unexpected handshake message " + type);
            }
        } catch (GeneralSecurityException e) {
            context.failWithCause(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, e);
        }
        // Recorded only after the message is handled, so the checks above compare against the
        // previous type.
        connectionState = type;
    }

    private void serverHello(HandshakeMessage.ServerHello message) throws IOException {
        trace(message);
        ProtocolVersion version = message.protocolVersion;
        // The server may pick only an enabled version no higher than the one offered, a suite
        // allowed at that version, and compression method 0.
        if (!enabledProtocols.contains(version) || version.index > enabledProtocols.maxVersion.index) {
            context.failWithMessage(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, "Server chose " + version);
        }
        if (!isCipherSuiteAllowed(message.cipherSuite, version) || message.compressionMethod != 0) {
            context.failWithMessage(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, "Server chose " + message.cipherSuite);
        }
        setProtocolVersion(version);
        serverRandom = message.random;
        setCipherSuite(message.cipherSuite);
        // The server resumes by echoing the offered id. The cached suite and version must then
        // match, and the keys come from the cached master secret through a KeyDerivationTask. Any
        // other id starts a new session, which is refused when session creation is disabled.
        if (offered != null && message.sessionId.equals(offered.sessionId)) {
            if (offered.suite != cipherSuite || offered.version != version) {
                context.failWithMessage(DelegatingSSLSocket.ALERT_ILLEGAL_PARAMETER, "Resumed session differs");
            }
            session = offered;
            tasks.put(KeyDerivationTask.NAME, new KeyDerivationTask(offered.getMasterSecret()));
        } else {
            resumed = false;
            if (!enableSessionCreation) {
                context.failWithMessage(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, "Session creation is disabled");
            }
            session = new SessionInfo(message.sessionId, cipherSuite, version, context.getPeerHost(), context.getPeerPort(), config);
        }
    }

    /**
     * Each Kind expects its own form. RSA_EXPORT sends a signed temporary RSA key, checked against
     * the certificate key and both randoms. DH_ANON sends unsigned Diffie-Hellman parameters. The
     * DHE kinds send parameters that are parsed together with the certificate key and both
     * randoms. Plain RSA suites get no such message. trace skips the null dhKeyExchange left by
     * the RSA_EXPORT path.
     */
    private void serverKeyExchange(int length) throws IOException, GeneralSecurityException {
        switch (keyExchange) {
        case RSA_EXPORT:
            HandshakeMessage.RSAServerKeyExchange rsa = new HandshakeMessage.RSAServerKeyExchange(inputBuffer, serverKey, length);
            trace(rsa);
            if (!rsa.verifySignature(serverKey, clientRandom, serverRandom)) {
                context.failWithMessage(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, "Server key exchange does not verify");
            }
            ephemeralKey = rsa.getPublicKey();
            break;
        case DH_ANON:
            dhKeyExchange = new HandshakeMessage.DHServerKeyExchange(inputBuffer, false);
            break;
        case DHE_RSA:
        case DHE_DSS:
            dhKeyExchange = new HandshakeMessage.DHServerKeyExchange(inputBuffer, serverKey, clientRandom.bytes, serverRandom.bytes, length, true);
            break;
        default:
            context.failWithMessage(DelegatingSSLSocket.ALERT_UNEXPECTED_MESSAGE, "Unexpected server key exchange");
        }
        trace(dhKeyExchange);
    }

    ProtoSSLEngineResult.Status writeMessages() throws IOException {
        boolean sent = false;
        // A negative connectionState means nothing has happened yet, so the ClientHello goes out
        // first.
        if (connectionState < 0) {
            sendHandshakeMessage();
            sent = true;
        }
        if (!checkTask(KeyDerivationTask.NAME)) {
            return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
        }
        // In a full handshake the client's Finished follows the server's ServerHelloDone and is
        // preceded by the key exchange. When resuming, it follows the server's Finished.
        if (!finishedSent && connectionState == (resumed ? HandshakeMessage.FINISHED : HandshakeMessage.SERVER_HELLO_DONE)) {
            if (!resumed) {
                sendKeyExchange();
            }
            finishedSent = true;
            sendFinished(new HandshakeMessage.Finished(protocolVersion, handshakeHash, HandshakeMessage.Finished.CLIENT_SENDER_TYPE, session.getMasterSecret()));
            lastSentType = HandshakeMessage.FINISHED;
            sent = true;
        }
        // Only a completed handshake is cached, keyed by peer host and port, for later resumption.
        if (isFinished()) {
            config.cache(session, true);
            return ProtoSSLEngineResult.Status.HS_FINISHED;
        }
        // HS_NEED_WRAP after writing lets the engine send the output. Otherwise the next server
        // message is needed.
        return sent ? ProtoSSLEngineResult.Status.HS_NEED_WRAP : ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    }

    ProtoSSLEngineResult.Status readMessages() throws IOException {
        // Reading leads to the same decision, since a newly received message may allow the next
        // send.
        return writeMessages();
    }

    void handleWarning(byte description) {
    }

    /**
     * Order matters here. The client Certificate, if one was requested, precedes the
     * ClientKeyExchange. CertificateVerify comes last because it needs the master secret that
     * calculateKeys derives from the pre-master secret.
     */
    private void sendKeyExchange() throws IOException {
        try {
            PrivateKey key = null;
            if (certRequest != null) {
                X509KeyManager km = config.keyManager;
                // Without a usable alias the client sends no certificate. SSL 3.0 signals this
                // with a no_certificate warning, and TLS with an empty Certificate message.
                String alias = km == null ? null : km.chooseClientAlias(new String[] {"RSA", "DSA"}, certRequest.getAuthorities(), null);
                X509Certificate[] chain = alias == null ? null : km.getCertificateChain(alias);
                if (chain != null) {
                    key = km.getPrivateKey(alias);
                    send(new HandshakeMessage.Certificate(chain));
                } else if (protocolVersion.index < ProtocolVersion.TLS10.index) {
                    context.sendWarning(DelegatingSSLSocket.ALERT_NO_CERTIFICATE);
                } else {
                    send(new HandshakeMessage.Certificate(new X509Certificate[0]));
                }
            }
            byte[] preMaster;
            if (dhKeyExchange != null) {
                // Generates a key pair in the server's group and sends its public value. The
                // pre-master secret is then derived from the server's public value.
                DHParameters dh = new DHParameters(dhKeyExchange.getDhP(), dhKeyExchange.getDhG(), config.random);
                send(new HandshakeMessage.DHClientKeyExchange(dh.getYs()));
                preMaster = dh.computeSecret(dhKeyExchange.getDhYs());
            } else {
                // The RSA pre-master secret is encrypted to the temporary export key when one was
                // received, and otherwise to the certificate key.
                HandshakeMessage.RSAClientKeyExchange rsa = new HandshakeMessage.RSAClientKeyExchange(protocolVersion, enabledProtocols.maxVersion, config.random, ephemeralKey != null ? ephemeralKey : serverKey);
                send(rsa);
                preMaster = rsa.getPreMasterSecret();
            }
            calculateKeys(preMaster);
            if (key != null) {
                send(new HandshakeMessage.CertificateVerify(protocolVersion, handshakeHash, key, session.getMasterSecret(), config.random));
            }
        } catch (GeneralSecurityException e) {
            context.failWithCause(DelegatingSSLSocket.ALERT_HANDSHAKE_FAILURE, e);
        }
    }

    private void send(HandshakeMessage message) throws IOException {
        trace(message);
        message.write(outputBuffer);
    }

    /**
     * Prints only when DEBUG is set, and skips null messages.
     */
    private static void trace(HandshakeMessage message) throws IOException {
        if (DEBUG != null && message != null) {
            message.print(System.out);
        }
    }
}
