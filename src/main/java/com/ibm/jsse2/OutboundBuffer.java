/*
 * Holds one OutboundRecord stamped with type 23.
 */
package com.ibm.jsse2;

final class OutboundBuffer {
    final OutboundRecord record = new OutboundRecord((byte) 23);

    OutboundBuffer(EngineCallbacks engine) {
    }
}
