/*
 * Holds 32 random bytes, either made locally or read from a peer's message; write and print output
 * the same array. Locally made values have their first four bytes replaced by the current time.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

final class HandshakeRandom {
    final byte[] bytes = new byte[32];

    HandshakeRandom(SecureRandom random) {
        random.nextBytes(bytes);
        // Whole seconds since the epoch, cut to an int, stored big-endian in the first four bytes.
        int time = (int) (System.currentTimeMillis() / 1000);
        bytes[0] = (byte) (time >> 24);
        bytes[1] = (byte) (time >> 16);
        bytes[2] = (byte) (time >> 8);
        bytes[3] = (byte) time;
    }

    HandshakeRandom(HandshakeInputStream in) throws IOException {
        in.readFully(bytes);
    }

    void write(HandshakeOutputStream out) throws IOException {
        out.write(bytes);
    }

    void print(PrintStream out) {
        Debug.printBytes(out, "", bytes);
    }
}
