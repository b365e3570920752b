/*
 * Checks CryptoFactory's provider choice and caching, its refusal of token keys when only the
 * default provider is allowed, and how DelegatingSSLSocket maps alert codes to exception types.
 * The tests expect a provider named BC to be the default.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Map;

import javax.crypto.Cipher;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

import com.ibm.crypto.pkcs11impl.provider.PKCS11DSAPrivateKey;

class CryptoFactoryTest {
    @Test
    void givenClassesLoad() throws Exception {
        for (String name : new String[] {"SSLEngineImpl", "HandshakeState", "HandshakeMessage", "CryptoFactory", "DelegatingSSLSocket",
                "HandshakeMessage$Certificate", "HandshakeMessage$Finished", "HandshakeMessage$CertificateVerify"}) {
            // Passing true runs each class's static initialisation, so a failing initialiser shows
            // up here.
            Class.forName("com.ibm.jsse2." + name, true, getClass().getClassLoader());
        }
    }

    @Test
    void cipherComesFromDefaultProviderAndItsProviderIsCached() throws Exception {
        Cipher cipher = CryptoFactory.createCipher("DESede/CBC/NoPadding");
        assertEquals("BC", cipher.getProvider().getName());
        // Reads the private provider cache by reflection to check that the first call stored BC
        // under the transformation.
        Field field = CryptoFactory.class.getDeclaredField("cipherProviders");
        field.setAccessible(true);
        assertEquals("BC", ((Map<?, ?>) field.get(null)).get("DESede/CBC/NoPadding"));
        assertEquals("BC", CryptoFactory.createCipher("DESede/CBC/NoPadding").getProvider().getName());
    }

    @Test
    void pkcs11KeyRefusedWhenOnlyDefaultProviderMayBeUsed() throws Exception {
        PrivateKey dsa = KeyPairGenerator.getInstance("DSA").generateKeyPair().getPrivate();
        System.setProperty("jsse.defaultProviderOnly", "true");
        try {
            // With the property set, a software DSA key still gets the default provider.
            assertEquals("BC", CryptoFactory.getSignature(dsa, "SHA1withDSA").getProvider().getName());
            PKCS11DSAPrivateKey token = new PKCS11DSAPrivateKey();
            assertThrows(NoSuchAlgorithmException.class, () -> CryptoFactory.getSignature(token, "SHA1withDSA"));
            assertThrows(NoSuchAlgorithmException.class, () -> CryptoFactory.getCipher("DSA", token));
        } finally {
            // Cleared in finally so later tests see the default behaviour even if an assertion
            // fails.
            System.clearProperty("jsse.defaultProviderOnly");
        }
    }

    @Test
    void alertsMapToHandshakeOrPlainSSLException() {
        for (int alert : new int[] {40, 41, 42, 43, 44, 45, 46, 48, 49, 51, 60, 71}) {
            // Each code in this list yields the handshake subtype.
            assertInstanceOf(SSLHandshakeException.class, DelegatingSSLSocket.createSSLException((byte) alert, null, "x"));
        }
        for (int alert : new int[] {0, 10, 20, 21, 30, 47, 50, 70, 80}) {
            SSLException e = DelegatingSSLSocket.createSSLException((byte) alert, new IllegalStateException("cause"), null);
            assertFalse(e instanceof SSLHandshakeException);
            // With a null message, the cause's toString becomes the exception message.
            assertEquals("java.lang.IllegalStateException: cause", e.getMessage());
        }
    }
}
