/*
 * Gives INITIAL_VERSION, fixed to SSL30, to every class that implements this interface.
 */
package com.ibm.jsse2;

interface HandshakeConstants {
    ProtocolVersion INITIAL_VERSION = ProtocolVersion.SSL30;
}
