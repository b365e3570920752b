/*
 * Declares the services the handshake code calls on its engine: writing records, updating the
 * write state, sending alerts, failing the connection and naming the peer.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLException;

interface EngineCallbacks {
    /**
     * The cast succeeds only when the implementing object is an SSLEngineImpl; otherwise it throws
     * ClassCastException.
     */
    default SSLEngineImpl getEngine() {
        return (SSLEngineImpl) this;
    }

    Object getLock();

    void writeRecords(OutboundRecord record) throws IOException;

    void setProtocolVersion(ProtocolVersion version);

    void updateWriteState() throws SSLException;

    void sendWarning(byte description) throws IOException;

    void failWithMessage(byte description, String message) throws SSLException;

    void failWithCause(byte description, Throwable cause) throws SSLException;

    String getPeerHost();

    int getPeerPort();
}
