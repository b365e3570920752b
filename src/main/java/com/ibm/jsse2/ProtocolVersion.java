/*
 * Two shared instances cover SSLv3 and TLSv1. of(String) accepts only their names, while
 * of(int,int) returns a shared instance for 3.0 and 3.1 and a new one for anything else, so
 * comparing with == works only for those two. index orders versions: 3.0 is 768 and 3.1 is 769.
 */
package com.ibm.jsse2;

final class ProtocolVersion {
    static final ProtocolVersion SSL30 = new ProtocolVersion(3, 0, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(3, 1, "TLSv1");
    static final ProtocolVersion DEFAULT = TLS10;

    final int major;
    final int minor;
    final int index;
    private final String name;

    private ProtocolVersion(int major, int minor, String name) {
        this.major = major;
        this.minor = minor;
        this.index = major << 8 | minor;
        this.name = name;
    }

    static ProtocolVersion of(int major, int minor) {
        if (major == 3 && minor == 0) {
            return SSL30;
        }
        if (major == 3 && minor == 1) {
            return TLS10;
        }
        return new ProtocolVersion(major, minor, "Unknown-" + major + "." + minor);
    }

    static ProtocolVersion of(String name) {
        if (SSL30.name.equals(name)) {
            return SSL30;
        }
        if (TLS10.name.equals(name)) {
            return TLS10;
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    public String toString() {
        return name;
    }
}
