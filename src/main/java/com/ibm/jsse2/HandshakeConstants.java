package com.ibm.jsse2;

interface HandshakeConstants {
    ProtocolVersion INITIAL_VERSION = ProtocolVersion.SSL30;
    CipherSuite.Kind KIND_DUAL_1 = CipherSuite.Kind.RSA;
    CipherSuite.Kind KIND_DUAL_2 = CipherSuite.Kind.DHE_RSA;
    CipherSuite.Kind KIND_RSA_ONLY = CipherSuite.Kind.RSA_EXPORT;
}
