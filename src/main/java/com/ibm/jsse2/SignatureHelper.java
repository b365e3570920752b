/*
 * Wraps a Signature obtained from CryptoFactory, chosen either by algorithm alone or to suit a
 * private key, and passes signing and verification calls straight through. Callers init, then
 * update, then sign or verify.
 */
package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

final class SignatureHelper {
    private final Signature signature;

    SignatureHelper(String algorithm) throws NoSuchAlgorithmException {
        signature = CryptoFactory.createSignature(algorithm);
    }

    SignatureHelper(PrivateKey key, String algorithm) throws NoSuchAlgorithmException {
        signature = CryptoFactory.getSignature(key, algorithm);
    }

    void initSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
        signature.initSign(key, random);
    }

    void initVerify(PublicKey key) throws InvalidKeyException {
        signature.initVerify(key);
    }

    void update(byte b) throws SignatureException {
        signature.update(b);
    }

    void update(byte[] b) throws SignatureException {
        signature.update(b);
    }

    /**
     * Finishes both running digests and feeds their values in order, first then second. digest()
     * also resets each one, so the caller cannot keep hashing the same transcript afterward.
     */
    void updateWithDigests(MessageDigest md5, MessageDigest sha) throws SignatureException {
        signature.update(md5.digest());
        signature.update(sha.digest());
    }

    byte[] sign() throws SignatureException {
        return signature.sign();
    }

    boolean verify(byte[] signed) throws SignatureException {
        return signature.verify(signed);
    }
}
