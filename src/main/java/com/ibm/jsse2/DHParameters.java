/*
 * Holds one Diffie-Hellman key pair and derives the shared secret from a peer's public value. It
 * either generates a new group of a given bit size together with the pair, or generates a pair
 * inside a group p, g received from the peer.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

final class DHParameters {
    private final DHPublicKey publicKey;
    private final DHPrivateKey privateKey;

    DHParameters(int bits, SecureRandom random) throws GeneralSecurityException {
        this(generate(null, bits, random));
    }

    DHParameters(BigInteger p, BigInteger g, SecureRandom random) throws GeneralSecurityException {
        this(generate(new DHParameterSpec(p, g), 0, random));
    }

    private DHParameters(KeyPair pair) {
        publicKey = (DHPublicKey) pair.getPublic();
        privateKey = (DHPrivateKey) pair.getPrivate();
    }

    private static KeyPair generate(DHParameterSpec spec, int bits, SecureRandom random) throws GeneralSecurityException {
        KeyPairGenerator generator = CryptoFactory.createKeyPairGenerator("DH");
        // Holds the generator's lock across initialize and generateKeyPair, so the two run as one
        // step for any thread using the same instance.
        synchronized (generator) {
            if (spec != null) {
                generator.initialize(spec, random);
            } else {
                generator.initialize(bits, random);
            }
            return generator.generateKeyPair();
        }
    }

    BigInteger getP() {
        return publicKey.getParams().getP();
    }

    BigInteger getG() {
        return publicKey.getParams().getG();
    }

    BigInteger getYs() {
        return publicKey.getY();
    }

    /**
     * Computes peerY to the power x, mod p, and converts the result with
     * HandshakeMessage.toUnsignedBytes. Example with toy numbers: p 23, x 6 and peerY 8 give
     * 262144 mod 23 = 13.
     */
    byte[] computeSecret(BigInteger peerY) {
        return HandshakeMessage.toUnsignedBytes(peerY.modPow(privateKey.getX(), getP()));
    }
}
