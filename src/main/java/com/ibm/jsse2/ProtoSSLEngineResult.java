/*
 * Result of one wrap or unwrap: a status plus the bytes consumed and produced. The HS_ statuses
 * tell EngineSocket.startHandshake whether to wrap, unwrap or stop.
 */
package com.ibm.jsse2;

final class ProtoSSLEngineResult {
    enum Status { OK, BUFFER_UNDERFLOW, BUFFER_OVERFLOW, CLOSED, HS_NEED_WRAP, HS_NEED_UNWRAP, HS_FINISHED }

    private final Status status;
    private final int consumed;
    private final int produced;

    ProtoSSLEngineResult(Status status, int consumed, int produced) {
        this.status = status;
        this.consumed = consumed;
        this.produced = produced;
    }

    Status getStatus() {
        return status;
    }

    int inBytesConsumed() {
        return consumed;
    }

    int outBytesProduced() {
        return produced;
    }
}
