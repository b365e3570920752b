/*
 * Feeds each update to an MD5 and a SHA digest together. The getters return clones, so a caller
 * can finish a digest for a message check while the running hashes keep going.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;

final class HandshakeHash {
    private final MessageDigest md5 = DigestFactory.md5();
    private final MessageDigest sha = DigestFactory.sha();

    HandshakeHash(boolean certificateVerify) {
    }

    void update(byte[] b, int off, int len) {
        md5.update(b, off, len);
        sha.update(b, off, len);
    }

    void reset() {
        md5.reset();
        sha.reset();
    }

    MessageDigest getMd5Digest() {
        return copy(md5);
    }

    MessageDigest getShaDigest() {
        return copy(sha);
    }

    /**
     * A digest that cannot be cloned is reported as IllegalStateException.
     */
    private static MessageDigest copy(MessageDigest md) {
        try {
            return (MessageDigest) md.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
