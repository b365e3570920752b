/*
 * Computes the TLS 1.0 pseudo-random function and the Finished values built on it, using the
 * caller's MD5 and SHA digests as HMAC hashes. derive splits the secret, runs expand once per
 * digest and XORs the two streams; expand chains hmac calls. The digests are shared and left reset
 * after each hmac, so they must not be in use elsewhere meanwhile.
 */
package com.ibm.jsse2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class Ssl3Finisher {
    static final byte[] MASTER_SECRET_LABEL = label("master secret");
    static final byte[] KEY_EXPANSION_LABEL = label("key expansion");
    static final byte[] CLIENT_WRITE_KEY_LABEL = label("client write key");
    static final byte[] SERVER_WRITE_KEY_LABEL = label("server write key");
    static final byte[] IV_BLOCK_LABEL = label("IV block");
    static final byte[] CLIENT_FINISHED_LABEL = label("client finished");
    static final byte[] SERVER_FINISHED_LABEL = label("server finished");

    private Ssl3Finisher() {
    }

    private static byte[] label(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    static void derive(MessageDigest md5, MessageDigest sha, byte[] secret, byte[] label, byte[] seed1, byte[] seed2, byte[] out) {
        if (secret == null) {
            secret = new byte[0];
        }
        // The halves overlap by one byte when the length is odd. A 5-byte secret gives half 3, s1
        // bytes 0–2 and s2 bytes 2–4. A null secret gives two empty halves.
        int half = (secret.length + 1) / 2;
        byte[] s1 = new byte[half];
        byte[] s2 = new byte[half];
        System.arraycopy(secret, 0, s1, 0, half);
        System.arraycopy(secret, secret.length - half, s2, 0, half);
        byte[] seed = new byte[label.length + seed1.length + seed2.length];
        System.arraycopy(label, 0, seed, 0, label.length);
        System.arraycopy(seed1, 0, seed, label.length, seed1.length);
        System.arraycopy(seed2, 0, seed, label.length + seed1.length, seed2.length);
        byte[] sha1 = new byte[out.length];
        expand(md5, s1, seed, out);
        expand(sha, s2, seed, sha1);
        for (int i = 0; i < out.length; i++) {
            out[i] ^= sha1[i];
        }
    }

    static void computeFinished(MessageDigest md5, MessageDigest sha, byte[] master, byte[] label, byte[] md5Hash, byte[] shaHash, byte[] out) {
        derive(md5, sha, master, label, md5Hash, shaHash, out);
    }

    private static void expand(MessageDigest md, byte[] secret, byte[] seed, byte[] out) {
        byte[] a = seed;
        // Each round advances A by one HMAC and emits the HMAC of A followed by the seed. With a
        // 20-byte hash and 48 output bytes, three rounds run and the last copies only 8 bytes.
        for (int pos = 0; pos < out.length;) {
            a = hmac(md, secret, a);
            byte[] chunk = hmac(md, secret, a, seed);
            int n = Math.min(chunk.length, out.length - pos);
            System.arraycopy(chunk, 0, out, pos, n);
            pos += n;
        }
    }

    static byte[] hmac(MessageDigest md, byte[] secret, byte[]... parts) {
        // Keys longer than the 64-byte block are hashed first; shorter ones are zero-padded by the
        // loop below.
        byte[] key = secret.length > 64 ? md.digest(secret) : secret;
        byte[] pad = new byte[64];
        for (int i = 0; i < 64; i++) {
            pad[i] = (byte) ((i < key.length ? key[i] : 0) ^ 0x36);
        }
        md.update(pad);
        for (byte[] part : parts) {
            md.update(part);
        }
        byte[] inner = md.digest();
        for (int i = 0; i < 64; i++) {
            // Turns the inner pad into the outer pad in place, since XORing with 0x36 again undoes
            // the inner pad.
            pad[i] ^= 0x36 ^ 0x5c;
        }
        md.update(pad);
        return md.digest(inner);
    }
}
