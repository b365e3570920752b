/*
 * Holds the handshake state shared by the client and server sides of a TLS/SSL engine: the
 * negotiated version and cipher suite, the two randoms, the session, the handshake hash and the
 * per-direction key material. Subclasses build, parse and drive messages through processMessage,
 * createMessage, readMessages and writeMessages. readRecords splits inbound data into whole
 * handshake messages and hands each to processMessage, while sendHandshakeMessage and sendFinished
 * push outbound messages through outputBuffer. Once the pre-master secret is known, calculateKeys
 * derives the master secret and a key block, with either the SSLv3-style MD5/SHA construction or
 * the TLS PRF. The getRead and getWrite methods then hand out each key or MAC secret once,
 * clearing it, and deferred work such as key derivation is queued in tasks and polled through
 * nextTask and checkTask.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

abstract class HandshakeState implements HandshakeConstants
{
    /**
     * Starts at -1; isFinished compares it with FINISHED only when the session is resumed.
     */
    int lastSentType;
    final boolean isClient;
    EngineCallbacks context;
    HandshakeOutputStream outputBuffer;
    HandshakeInputStream inputBuffer;
    /**
     * Set by sendHandshakeMessage to the type of the message it wrote, and -1 before any;
     * isInitialized, isFinished and stateName all read it.
     */
    int connectionState;
    EngineConfig config;
    ProtocolList enabledProtocols;
    /**
     * Shared scratch digests for the SSLv3 derivations and the TLS PRF; each digest() call resets
     * them, so two derivations must not run on them at once.
     */
    private MessageDigest md5Digest, shaDigest;
    ProtocolVersion protocolVersion;
    HandshakeRandom clientRandom;
    HandshakeRandom serverRandom;
    SessionInfo session;
    HandshakeHash handshakeHash;
    boolean resumed;
    CipherSuiteList enabledCipherSuites;
    CipherSuite cipherSuite;
    CipherSuite.Kind keyExchange;
    boolean finishedFlag;
    boolean enableSessionCreation;
    /**
     * Set by readRecords when a message header promises more bytes than are buffered.
     */
    boolean hasPendingInput;
    /**
     * Handshake tasks keyed by name; insertion order decides which waiting task nextTask returns
     * first.
     */
    LinkedHashMap<String, HandshakeTask> tasks;
    /**
     * Filled by deriveKeys and nulled one by one as the getter methods consume them.
     */
    private byte[] clientWriteKey, serverWriteKey, clientWriteIv, serverWriteIv, clientMacSecret, serverMacSecret;
    static final Debug DEBUG = Debug.getInstance(decryptString(""));

    /**
     * Order matters: handshakeHash must exist before setProtocols builds the streams around it,
     * and setProtocols must run before setProtocolVersion, which writes the version into
     * outputBuffer's record.
     */
    HandshakeState(EngineCallbacks ec, EngineConfig config, ProtocolList protocols, boolean certificateVerify, boolean client) {
        lastSentType = -1;
        tasks = new LinkedHashMap<>();
        this.config = config;
        context = ec;
        isClient = client;
        enableSessionCreation = true;
        md5Digest = DigestFactory.md5();
        shaDigest = DigestFactory.sha();
        handshakeHash = new HandshakeHash(certificateVerify);
        setProtocols(protocols);
        setProtocolVersion(INITIAL_VERSION);
        ec.getEngine().getInboundPipe().record.register(handshakeHash);
        // -1 marks that nothing has been sent yet; sendHandshakeMessage only sends while this is
        // negative.
        connectionState = -1;
    }

    /**
     * Keeps the version in step in three places, this state, the engine callbacks and the outbound
     * record of outputBuffer, so outputBuffer must already exist.
     */
    void setProtocolVersion(ProtocolVersion version) {
        protocolVersion = version;
        context.setProtocolVersion(version);
        outputBuffer.record.setVersion(version);
    }

    /**
     * Replaces both handshake streams with new ones built for the list's version and maximum
     * version, so anything held in the previous streams is no longer reachable through these
     * fields; the inbound record is given the maximum version.
     */
    void setProtocols(ProtocolList protocols) {
        enabledProtocols = protocols;
        protocolVersion = protocols.version;
        ProtocolVersion maxVersion = protocols.maxVersion;
        outputBuffer = new HandshakeOutputStream(protocolVersion, maxVersion, handshakeHash, context);
        inputBuffer = new HandshakeInputStream(handshakeHash);
        context.getEngine().getInboundPipe().record.register(maxVersion);
    }

    /**
     * keyExchange is cached from the suite's kind so later steps need not look through
     * cipherSuite.
     */
    void setCipherSuite(CipherSuite suite) {
        cipherSuite = suite;
        keyExchange = suite.kind;
    }

    boolean isCipherSuiteValid(CipherSuite suite) {
        return enabledCipherSuites.contains(suite) && suite.isUsable();
    }

    /**
     * A suite can pass isCipherSuiteValid yet fail here, when it is enabled and usable but not
     * usable with the given version.
     */
    boolean isCipherSuiteAllowed(CipherSuite suite, ProtocolVersion version) {
        return isCipherSuiteValid(suite) && suite.isUsableWith(version);
    }

    void setEnableSessionCreation(boolean value) {
        enableSessionCreation = value;
    }

    /**
     * Reading uses the peer's write keys: a client reads with the server's key and IV, a server
     * with the client's. The fields are nulled after use, so each is handed out once per
     * deriveKeys run and a second call passes null.
     */
    KeyMaterial getReadKeys()
        throws NoSuchAlgorithmException {
        CipherSuite.KeyParams params = cipherSuite.keyParams;
        KeyMaterial result;
        if(isClient) {
            result = params.createKeyMaterial(protocolVersion, serverWriteKey, serverWriteIv, false);
            serverWriteKey = null;
            serverWriteIv = null;
        } else {
            result = params.createKeyMaterial(protocolVersion, clientWriteKey, clientWriteIv, false);
            clientWriteKey = null;
            clientWriteIv = null;
        }
        return result;
    }

    /**
     * Mirror of getReadKeys: each side writes with its own key and IV, and the write flag passed
     * is true.
     */
    KeyMaterial getWriteKeys()
        throws NoSuchAlgorithmException {
        CipherSuite.KeyParams params = cipherSuite.keyParams;
        KeyMaterial result;
        if(isClient) {
            result = params.createKeyMaterial(protocolVersion, clientWriteKey, clientWriteIv, true);
            clientWriteKey = null;
            clientWriteIv = null;
        } else {
            result = params.createKeyMaterial(protocolVersion, serverWriteKey, serverWriteIv, true);
            serverWriteKey = null;
            serverWriteIv = null;
        }
        return result;
    }

    /**
     * Picks the peer's MAC secret for checking inbound records and clears it once the MAC spec is
     * created.
     */
    CipherSpec getReadMac()
        throws NoSuchAlgorithmException {
        CipherSuite.MacParams params = cipherSuite.macParams;
        CipherSpec result;
        if(isClient) {
            result = params.createCipher(protocolVersion, serverMacSecret);
            serverMacSecret = null;
        } else {
            result = params.createCipher(protocolVersion, clientMacSecret);
            clientMacSecret = null;
        }
        return result;
    }

    /**
     * Uses this side's own MAC secret for outbound records, clearing it afterwards.
     */
    CipherSpec getWriteMac()
        throws NoSuchAlgorithmException {
        CipherSuite.MacParams params = cipherSuite.macParams;
        CipherSpec result;
        if(isClient) {
            result = params.createCipher(protocolVersion, clientMacSecret);
            clientMacSecret = null;
        } else {
            result = params.createCipher(protocolVersion, serverMacSecret);
            serverMacSecret = null;
        }
        return result;
    }

    /**
     * A full handshake counts as done once connectionState reaches FINISHED; a resumed one also
     * needs this side's last sent message to be FINISHED.
     */
    boolean isFinished() {
        if(!resumed) {
            return connectionState == HandshakeMessage.FINISHED;
        } else {
            return connectionState == HandshakeMessage.FINISHED && lastSentType == HandshakeMessage.FINISHED;
        }
    }

    SessionInfo getSession() {
        return session;
    }

    /**
     * Consumes every complete handshake message in the loaded input. Each header is four bytes, a
     * type byte then a length; if fewer body bytes remain than the length, the stream is rewound
     * to the header and hasPendingInput is set so the partial message waits for more data.
     * Example: a header length of 100 with 60 bytes available stops the loop without consuming the
     * header.
     */
    void readRecords(InputRecord in) throws IOException {
        hasPendingInput = false;
        for(inputBuffer.load(in); inputBuffer.available() > 0;) {
            // The mark covers the header so reset can rewind to its first byte.
            inputBuffer.mark(4);
            byte type = (byte)inputBuffer.readByte();
            int len = inputBuffer.readLength();
            if(inputBuffer.available() < len) {
                inputBuffer.reset();
                hasPendingInput = true;
                return;
            }
            // HELLO_REQUEST reaches processMessage with the stream rewound to its header, after
            // which header and body are skipped explicitly; other messages are processed from the
            // body under a mark of their length and then discarded.
            if(type == HandshakeMessage.HELLO_REQUEST) {
                inputBuffer.reset();
                processMessage(type, len);
                inputBuffer.skip(4 + len);
            } else {
                inputBuffer.mark(len);
                processMessage(type, len);
                inputBuffer.discard();
            }
        }
    }

    abstract void processMessage(byte type, int length) throws IOException;

    /**
     * True once a message has been sent, because connectionState then holds a non-negative type
     * code.
     */
    boolean isInitialized() {
        return connectionState >= 0;
    }

    /**
     * Sends at most one message: it returns at once if connectionState is already set. The
     * subclass builds the message, which is written and flushed, and its type becomes
     * connectionState.
     */
    void sendHandshakeMessage() throws IOException {
        if(connectionState >= 0) {
            return;
        }
        HandshakeMessage message = createMessage();
        if(DEBUG != null && Debug.isOn(decryptString(""))) {
            message.print(System.out);
        }
        message.write(outputBuffer);
        outputBuffer.flush();
        connectionState = message.getType();
    }

    abstract HandshakeMessage createMessage() throws SSLException;

    abstract void handleWarning(byte description) throws SSLProtocolException;

    /**
     * Pending handshake bytes are flushed first so they go out under the old write state. Under
     * the engine lock, a record of content type 20 holding the single byte 1 is written,
     * updateWriteState switches outbound protection, and only then is Finished written, so it
     * travels under the new state.
     */
    void sendFinished(HandshakeMessage.Finished finished) throws IOException {
        outputBuffer.flush();
        synchronized(context.getLock()) {
            OutboundRecord record = new OutboundRecord((byte)20);
            record.setVersion(protocolVersion);
            record.write(1);
            context.writeRecords(record);
            context.updateWriteState();
            if(DEBUG != null && Debug.isOn(decryptString(""))) {
                finished.print(System.out);
            }
            finished.write(outputBuffer);
            outputBuffer.flush();
        }
    }

    /**
     * cipherSuite, both randoms and session must be set first; the 48-byte master secret is stored
     * in the session and then expanded into the key block.
     */
    void calculateKeys(byte preMasterSecret[]) {
        byte masterSecret[] = prf(preMasterSecret);
        session.setMasterSecret(masterSecret);
        deriveKeys(masterSecret);
    }

    /**
     * Below TLS 1.0, unless the suite's name matches either of two names, three rounds compute
     * MD5(pre || SHA(label || pre || clientRandom || serverRandom)) with labels A, BB and CCC,
     * each 16-byte MD5 output filling bytes 16*j to 16*j+15. Otherwise the TLS PRF with the
     * master-secret label fills all 48 bytes.
     */
    private byte[] prf(byte preMasterSecret[]) {
        byte masterSecret[] = new byte[48];
        // With the debug option on, the pre-master secret is hex-dumped to standard output;
        // encoding errors are ignored.
        if(DEBUG != null && Debug.isOn(decryptString(""))) {
            try {
                HexDumpEncoder encoder = new HexDumpEncoder();
                System.out.println(decryptString(""));
                System.out.println(decryptString(""));
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                encoder.encodeBuffer(preMasterSecret, stream);
                System.out.println(stream.toString(decryptString("")));
            }
            catch(IOException e) { }
        }
        if(protocolVersion.minor < ProtocolVersion.TLS10.minor && !cipherSuite.toString().equals(decryptString("")) && !cipherSuite.toString().equals(decryptString(""))) {
            for(int j = 0; j < 3; j++) {
                // 65 + j gives the letter A, B or C, fed in j + 1 times.
                byte label = (byte)(65 + j);
                for(int i = 0; i <= j; i++) {
                    shaDigest.update(label);
                }

                shaDigest.update(preMasterSecret);
                shaDigest.update(clientRandom.bytes);
                shaDigest.update(serverRandom.bytes);
                md5Digest.update(preMasterSecret);
                // digest() resets each digest, so the next round starts clean.
                md5Digest.update(shaDigest.digest());
                System.arraycopy(md5Digest.digest(), 0, masterSecret, 16 * j, 16);
            }

        } else {
            tlsPrf(preMasterSecret, Ssl3Finisher.MASTER_SECRET_LABEL, masterSecret);
        }
        return masterSecret;
    }

    /**
     * Client random then server random, the order used for the master secret and the export keys.
     */
    private void tlsPrf(byte secret[], byte label[], byte output[]) {
        Ssl3Finisher.derive(md5Digest, shaDigest, secret, label, clientRandom.bytes, serverRandom.bytes, output);
    }

    /**
     * Server random first, the order key expansion uses.
     */
    private void tlsPrfSwapped(byte secret[], byte label[], byte output[]) {
        Ssl3Finisher.derive(md5Digest, shaDigest, secret, label, serverRandom.bytes, clientRandom.bytes, output);
    }

    /**
     * Expands the master secret into client MAC, server MAC, client key, server key and, for
     * non-exportable suites, client IV and server IV, in that order. Example: MAC 20, key 16, IV
     * 16, non-exportable gives 2 * 52 = 104 bytes, with the client key at offset 40, the server
     * key at 56 and the IVs at 72 and 88.
     */
    void deriveKeys(byte masterSecret[]) {
        int macSize = cipherSuite.macParams.macSize;
        boolean exportable = cipherSuite.exportable;
        int keyLength = cipherSuite.keyParams.keyLength;
        int ivLength = cipherSuite.keyParams.ivLength;
        int keyBlockLength = 2 * (macSize + keyLength + (!exportable ? ivLength : 0));
        byte keyBlock[] = new byte[keyBlockLength];
        if(protocolVersion.minor < ProtocolVersion.TLS10.minor && !cipherSuite.toString().equals(decryptString("")) && !cipherSuite.toString().equals(decryptString(""))) {
            // Round i feeds the label 65 + i repeated i + 1 times, with server random before
            // client random, and writes 16 bytes at i * 16; the last round copies only what is
            // left. For 104 bytes seven rounds run, and the seventh copies 8 bytes at offset 96.
            for(int i = 0; keyBlockLength > 0; i++) {
                byte label = (byte)(65 + i);
                for(int k = 0; k <= i; k++) {
                    shaDigest.update(label);
                }

                shaDigest.update(masterSecret);
                shaDigest.update(serverRandom.bytes);
                shaDigest.update(clientRandom.bytes);
                md5Digest.update(masterSecret);
                md5Digest.update(shaDigest.digest());
                System.arraycopy(md5Digest.digest(), 0, keyBlock, i * 16, Math.min(keyBlockLength, 16));
                keyBlockLength -= 16;
            }

        } else {
            tlsPrfSwapped(masterSecret, Ssl3Finisher.KEY_EXPANSION_LABEL, keyBlock);
        }
        clientMacSecret = new byte[macSize];
        serverMacSecret = new byte[macSize];
        System.arraycopy(keyBlock, 0, clientMacSecret, 0, macSize);
        System.arraycopy(keyBlock, macSize, serverMacSecret, 0, macSize);
        clientWriteKey = new byte[keyLength];
        serverWriteKey = new byte[keyLength];
        System.arraycopy(keyBlock, 2 * macSize, clientWriteKey, 0, keyLength);
        System.arraycopy(keyBlock, 2 * macSize + keyLength, serverWriteKey, 0, keyLength);
        // Exportable suites get IV arrays here but they stay unfilled; the export step below fills
        // them.
        if(ivLength != 0) {
            clientWriteIv = new byte[ivLength];
            serverWriteIv = new byte[ivLength];
            if(!exportable) {
                System.arraycopy(keyBlock, 2 * (macSize + keyLength), clientWriteIv, 0, ivLength);
                System.arraycopy(keyBlock, 2 * (macSize + keyLength) + ivLength, serverWriteIv, 0, ivLength);
            }
        } else {
            clientWriteIv = null;
            serverWriteIv = null;
        }
        // Export suites replace the full-length keys with exportKeyLength-byte ones.
        if(exportable) {
            int exportKeyLength = cipherSuite.keyParams.exportKeyLength;
            // Each key becomes the first exportKeyLength bytes of an MD5 over the key and both
            // randoms, and the IVs come from MD5 over the randoms alone; client values take client
            // random first, server values server random first.
            if(protocolVersion.minor < ProtocolVersion.TLS10.minor && !cipherSuite.toString().equals(decryptString("")) && !cipherSuite.toString().equals(decryptString(""))) {
                md5Digest.update(clientWriteKey);
                md5Digest.update(clientRandom.bytes);
                md5Digest.update(serverRandom.bytes);
                clientWriteKey = new byte[exportKeyLength];
                System.arraycopy(md5Digest.digest(), 0, clientWriteKey, 0, exportKeyLength);
                md5Digest.update(serverWriteKey);
                md5Digest.update(serverRandom.bytes);
                md5Digest.update(clientRandom.bytes);
                serverWriteKey = new byte[exportKeyLength];
                System.arraycopy(md5Digest.digest(), 0, serverWriteKey, 0, exportKeyLength);
                if(ivLength != 0) {
                    md5Digest.update(clientRandom.bytes);
                    md5Digest.update(serverRandom.bytes);
                    System.arraycopy(md5Digest.digest(), 0, clientWriteIv, 0, ivLength);
                    md5Digest.update(serverRandom.bytes);
                    md5Digest.update(clientRandom.bytes);
                    System.arraycopy(md5Digest.digest(), 0, serverWriteIv, 0, ivLength);
                }
            } else {
                // Under TLS the PRF runs over each key with its own label, writing exportKeyLength
                // bytes.
                byte derived[] = new byte[exportKeyLength];
                tlsPrf(clientWriteKey, Ssl3Finisher.CLIENT_WRITE_KEY_LABEL, derived);
                clientWriteKey = derived;
                derived = new byte[exportKeyLength];
                tlsPrf(serverWriteKey, Ssl3Finisher.SERVER_WRITE_KEY_LABEL, derived);
                serverWriteKey = derived;
                if(ivLength != 0) {
                    derived = new byte[2 * ivLength];
                    // The IV block uses no secret, only the label and randoms, and is split into
                    // client then server IVs.
                    tlsPrf(null, Ssl3Finisher.IV_BLOCK_LABEL, derived);
                    System.arraycopy(derived, 0, clientWriteIv, 0, ivLength);
                    System.arraycopy(derived, ivLength, serverWriteIv, 0, ivLength);
                }
            }
        }
        // Debug output dumps the randoms, the master secret and each derived value; IVs are
        // printed only when present.
        if(DEBUG != null && Debug.isOn(decryptString(""))) {
            try {
                HexDumpEncoder encoder = new HexDumpEncoder();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                System.out.println(decryptString(""));
                System.out.println(decryptString(""));
                encoder.encodeBuffer(clientRandom.bytes, stream);
                System.out.println(stream.toString(decryptString("")));
                stream.reset();
                System.out.println(decryptString(""));
                encoder.encodeBuffer(serverRandom.bytes, stream);
                System.out.println(stream.toString(decryptString("")));
                stream.reset();
                System.out.println(decryptString(""));
                encoder.encodeBuffer(masterSecret, stream);
                System.out.println(stream.toString(decryptString("")));
                stream.reset();
                System.out.println(decryptString(""));
                encoder.encodeBuffer(clientMacSecret, stream);
                System.out.println(stream.toString(decryptString("")));
                stream.reset();
                System.out.println(decryptString(""));
                encoder.encodeBuffer(serverMacSecret, stream);
                System.out.println(stream.toString(decryptString("")));
                stream.reset();
                System.out.println(decryptString(""));
                encoder.encodeBuffer(clientWriteKey, stream);
                System.out.println(stream.toString(decryptString("")));
                stream.reset();
                System.out.println(decryptString(""));
                encoder.encodeBuffer(serverWriteKey, stream);
                System.out.println(stream.toString(decryptString("")));
                stream.reset();
                if(clientWriteIv != null) {
                    System.out.println(decryptString(""));
                    encoder.encodeBuffer(clientWriteIv, stream);
                    System.out.println(stream.toString(decryptString("")));
                    stream.reset();
                    System.out.println(decryptString(""));
                    encoder.encodeBuffer(serverWriteIv, stream);
                    System.out.println(stream.toString(decryptString("")));
                    stream.reset();
                } else {
                    System.out.println(decryptString(""));
                }
            }
            catch(IOException e) { }
        }
    }

    /**
     * Always throws; the cause is attached with initCause because the constructor used takes only
     * a message.
     */
    static void throwSSLException(String message, Throwable cause) throws SSLException {
        SSLException exception = new SSLException(message);
        exception.initCause(cause);
        throw exception;
    }

    /**
     * Returns the first task in insertion order whose state is 0, or null when none is waiting;
     * the task's state is left unchanged.
     */
    Runnable nextTask() {
        if(!tasks.isEmpty()) {
            for(HandshakeTask task : tasks.values()) {
                if(task.getState() == 0) {
                    return (Runnable) task;
                }
            }

        }
        return null;
    }

    abstract ProtoSSLEngineResult.Status readMessages() throws IOException;

    abstract ProtoSSLEngineResult.Status writeMessages() throws IOException;

    boolean hasPendingInput() {
        return hasPendingInput;
    }

    /**
     * Reports whether the named task lets the handshake go on: an unknown name or state 1 gives
     * true, state 0 gives false, and state 2 rethrows the task's error, or a new IOException built
     * from the name when it stored none. Any other state also gives true.
     */
    boolean checkTask(String name) throws IOException {
        HandshakeTask task = tasks.get(name);
        if(task != null) {
            switch(task.getState()) {
            case 0:
                return false;

            case 1:
                return true;

            case 2:
                IOException error = task.getError();
                if(error == null) {
                    error = new IOException(new StringBuffer().append(name).append(decryptString("")).toString());
                }
                throw error;
            }
        }
        return true;
    }

    /**
     * Maps a connectionState value to a display name; -1 and ten type codes are listed, and any
     * other value yields an empty name.
     */
    String stateName(int state) {
        String name = "";
        switch(state) {
        case -1: 
            name = decryptString("");
            break;

        case 2: // '\002'
            name = decryptString("");
            break;

        case 3: // '\003'
            name = decryptString("");
            break;

        case 11: // '\013'
            name = decryptString("");
            break;

        case 12: // '\f'
            name = decryptString("");
            break;

        case 14: // '\016'
            name = decryptString("");
            break;

        case 15: // '\017'
            name = decryptString("");
            break;

        case 16: // '\020'
            name = decryptString("");
            break;

        case 18: // '\022'
            name = decryptString("");
            break;

        case 19: // '\023'
            name = decryptString("");
            break;

        case 20: // '\024'
            name = decryptString("");
            break;
        }
        return name;
    }

    // XORs every character with a repeating five-value key
    private static String decryptString(String s) {
        // toCharArray returns a new array, so the argument string is left untouched.
        char chars[] = s.toCharArray();
        int length = chars.length;
        int index = 0;
        while(index < length) {
            int key;
            // index % 5 cycles through the keys, so characters 0, 5 and 10 share a key.
            switch(index % 5) {
            case 0:
                key = 48;
                break;
            case 1:
                key = 108;
                break;
            case 2:
                key = 6;
                break;
            case 3:
                key = 124;
                break;
            default:
                key = 74;
                break;
            }
            // XOR is its own inverse, so applying the same key twice gives back the input.
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }
        return new String(chars);
    }

    /**
     * Runs deriveKeys on the enclosing state, so it must complete before the getRead and getWrite
     * methods are called. State 0 means not yet run; run moves it to 1, and a later call does
     * nothing.
     */
    class KeyDerivationTask extends HandshakeTask implements Runnable {
        static final String NAME = "";
        /**
         * Kept as the caller's array reference, not a copy.
         */
        private byte masterSecret[];
        public void run() {
            if(state == 0) {
                HandshakeState.this.deriveKeys(masterSecret);
                state = 1;
                if(Debug.isOn(decryptString(""))) {
                    Debug.println(Debug.out, decryptString(""));
                }
            }
        }

        KeyDerivationTask(byte masterSecret[]) {
            this.masterSecret = masterSecret;
        }

        // XORs every character with a repeating five-value key
        private static String decryptString(String s) {
            // Same scheme as the enclosing class's decryptString but with its own five keys.
            char chars[] = s.toCharArray();
            int length = chars.length;
            int index = 0;
            while(index < length) {
                int key;
                switch(index % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 110;
                    break;
                }
                chars[index] = (char)(chars[index] ^ key);
                index++;
            }
            return new String(chars);
        }
    }

}
