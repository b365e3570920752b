/*
 * Holds one InputRecord, created along with the buffer.
 */
package com.ibm.jsse2;

final class InboundBuffer {
    final InputRecord record = new InputRecord();

    InboundBuffer(EngineCallbacks engine) {
    }
}
