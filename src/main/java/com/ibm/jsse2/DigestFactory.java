/*
 * Creates a new MD5 or SHA-1 MessageDigest from the provider that JsseProvider names as default. A
 * missing algorithm becomes an unchecked RuntimeException.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

final class DigestFactory {
    private DigestFactory() {
    }

    static MessageDigest md5() {
        return create("MD5");
    }

    static MessageDigest sha() {
        return create("SHA-1");
    }

    private static MessageDigest create(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm, JsseProvider.getDefaultProviderName());
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(algorithm, e);
        }
    }
}
