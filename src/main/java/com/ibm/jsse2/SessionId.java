/*
 * Holds a session identifier's bytes so identifiers compare and hash by content and can key maps.
 * The random form draws 32 bytes, getBytes hands out a copy, and the array constructor keeps the
 * caller's array as given.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;
import java.util.Arrays;

final class SessionId {
    private final byte[] id;

    SessionId(byte[] id) {
        this.id = id;
    }

    SessionId(SecureRandom random) {
        id = new byte[32];
        random.nextBytes(id);
    }

    byte[] getBytes() {
        return id.clone();
    }

    int getLength() {
        return id.length;
    }

    public boolean equals(Object o) {
        return o instanceof SessionId && Arrays.equals(id, ((SessionId) o).id);
    }

    public int hashCode() {
        return Arrays.hashCode(id);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (byte b : id) {
            sb.append(b & 0xff).append(", ");
        }
        return sb.append('}').toString();
    }
}
