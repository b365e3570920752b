/*
 * Holds the fixed table of known cipher suites, each found by its two-byte wire id or by its name,
 * together with each suite's recipes for record ciphers and MACs. Kind names the key exchange and
 * the certificate key type it needs. KeyParams turns derived key and IV bytes into an initialised
 * Cipher wrapped in KeyMaterial. MacParams turns a MAC secret into a CipherSpec over MD5 or SHA-1.
 * Ids missing from the table still resolve, to placeholder suites that report themselves unusable.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CipherSuite {
    enum Kind {
        /**
         * keyType is the certificate key algorithm the server must present for the suite; DH_ANON
         * has none.
         */
        RSA("RSA"), RSA_EXPORT("RSA"), DHE_RSA("RSA"), DHE_DSS("DSA"), DH_ANON(null);

        final String keyType;

        Kind(String keyType) {
            this.keyType = keyType;
        }
    }

    static final class KeyParams {
        static final KeyParams RC4_128 = new KeyParams("RC4", "RC4", 16, 0, 16);
        static final KeyParams RC4_40 = new KeyParams("RC4", "RC4", 5, 0, 16);
        static final KeyParams DES = new KeyParams("DES/CBC/NoPadding", "DES", 8, 8, 8);
        static final KeyParams DES40 = new KeyParams("DES/CBC/NoPadding", "DES", 5, 8, 8);
        static final KeyParams DES3 = new KeyParams("DESede/CBC/NoPadding", "DESede", 24, 8, 24);
        static final KeyParams AES128 = new KeyParams("AES/CBC/NoPadding", "AES", 16, 16, 16);

        private final String transformation;
        private final String algorithm;
        final int keyLength;
        final int ivLength;
        /**
         * Equals keyLength for full-strength ciphers. A smaller keyLength marks a suite
         * exportable, as with RC4_40 (5 against 16) and DES40 (5 against 8).
         */
        final int exportKeyLength;

        private KeyParams(String transformation, String algorithm, int keyLength, int ivLength, int exportKeyLength) {
            this.transformation = transformation;
            this.algorithm = algorithm;
            this.keyLength = keyLength;
            this.ivLength = ivLength;
            this.exportKeyLength = exportKeyLength;
        }

        /**
         * Chooses the mode from encrypt and passes an IV only when the cipher uses one; RC4 has an
         * ivLength of 0. Any GeneralSecurityException from init is rethrown as a
         * NoSuchAlgorithmException that names the transformation.
         */
        KeyMaterial createKeyMaterial(ProtocolVersion version, byte[] key, byte[] iv, boolean encrypt) throws NoSuchAlgorithmException {
            Cipher cipher = CryptoFactory.createCipher(transformation);
            try {
                int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
                SecretKeySpec spec = new SecretKeySpec(key, algorithm);
                if (ivLength == 0) {
                    cipher.init(mode, spec);
                } else {
                    cipher.init(mode, spec, new IvParameterSpec(iv));
                }
            } catch (GeneralSecurityException e) {
                throw new NoSuchAlgorithmException(transformation, e);
            }
            return new KeyMaterial(cipher, version);
        }
    }

    static final class MacParams {
        static final MacParams MD5 = new MacParams(16);
        static final MacParams SHA = new MacParams(20);

        final int macSize;

        private MacParams(int macSize) {
            this.macSize = macSize;
        }

        /**
         * Maps the size back to its digest: 16 selects MD5 and any other size selects SHA-1. Each
         * call gets a new digest instance, so no two CipherSpecs share digest state.
         */
        CipherSpec createCipher(ProtocolVersion version, byte[] secret) {
            return new CipherSpec(version, macSize == 16 ? DigestFactory.md5() : DigestFactory.sha(), secret);
        }
    }

    /**
     * Both maps keep insertion order, so all() lists suites in the ascending id order of the table
     * below.
     */
    private static final Map<Integer, CipherSuite> BY_ID = new LinkedHashMap<>();
    private static final Map<String, CipherSuite> BY_NAME = new LinkedHashMap<>();

    static {
        add(0x0003, "SSL_RSA_EXPORT_WITH_RC4_40_MD5", Kind.RSA_EXPORT, KeyParams.RC4_40, MacParams.MD5);
        add(0x0004, "SSL_RSA_WITH_RC4_128_MD5", Kind.RSA, KeyParams.RC4_128, MacParams.MD5);
        add(0x0005, "SSL_RSA_WITH_RC4_128_SHA", Kind.RSA, KeyParams.RC4_128, MacParams.SHA);
        add(0x0008, "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", Kind.RSA_EXPORT, KeyParams.DES40, MacParams.SHA);
        add(0x0009, "SSL_RSA_WITH_DES_CBC_SHA", Kind.RSA, KeyParams.DES, MacParams.SHA);
        add(0x000A, "SSL_RSA_WITH_3DES_EDE_CBC_SHA", Kind.RSA, KeyParams.DES3, MacParams.SHA);
        add(0x0011, "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", Kind.DHE_DSS, KeyParams.DES40, MacParams.SHA);
        add(0x0012, "SSL_DHE_DSS_WITH_DES_CBC_SHA", Kind.DHE_DSS, KeyParams.DES, MacParams.SHA);
        add(0x0013, "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", Kind.DHE_DSS, KeyParams.DES3, MacParams.SHA);
        add(0x0014, "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", Kind.DHE_RSA, KeyParams.DES40, MacParams.SHA);
        add(0x0015, "SSL_DHE_RSA_WITH_DES_CBC_SHA", Kind.DHE_RSA, KeyParams.DES, MacParams.SHA);
        add(0x0016, "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", Kind.DHE_RSA, KeyParams.DES3, MacParams.SHA);
        add(0x0017, "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5", Kind.DH_ANON, KeyParams.RC4_40, MacParams.MD5);
        add(0x0018, "SSL_DH_anon_WITH_RC4_128_MD5", Kind.DH_ANON, KeyParams.RC4_128, MacParams.MD5);
        add(0x0019, "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA", Kind.DH_ANON, KeyParams.DES40, MacParams.SHA);
        add(0x001A, "SSL_DH_anon_WITH_DES_CBC_SHA", Kind.DH_ANON, KeyParams.DES, MacParams.SHA);
        add(0x001B, "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", Kind.DH_ANON, KeyParams.DES3, MacParams.SHA);
        add(0x002F, "TLS_RSA_WITH_AES_128_CBC_SHA", Kind.RSA, KeyParams.AES128, MacParams.SHA);
        add(0x0032, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", Kind.DHE_DSS, KeyParams.AES128, MacParams.SHA);
        add(0x0033, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", Kind.DHE_RSA, KeyParams.AES128, MacParams.SHA);
        add(0x0034, "TLS_DH_anon_WITH_AES_128_CBC_SHA", Kind.DH_ANON, KeyParams.AES128, MacParams.SHA);
    }

    final int id;
    private final String name;
    final Kind kind;
    final KeyParams keyParams;
    final MacParams macParams;
    final boolean exportable;

    private CipherSuite(int id, String name, Kind kind, KeyParams keyParams, MacParams macParams) {
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.keyParams = keyParams;
        this.macParams = macParams;
        // Computed once from the key parameters. Placeholder suites have no key parameters, so
        // they are never exportable.
        exportable = keyParams != null && keyParams.keyLength < keyParams.exportKeyLength;
    }

    private static void add(int id, String name, Kind kind, KeyParams keyParams, MacParams macParams) {
        CipherSuite suite = new CipherSuite(id, name, kind, keyParams, macParams);
        BY_ID.put(id, suite);
        BY_NAME.put(name, suite);
    }

    /**
     * Example: high 0x00 and low 0x2F combine to 0x002F, which is TLS_RSA_WITH_AES_128_CBC_SHA.
     * Only the low eight bits of each argument are kept. An unknown id gets a new placeholder that
     * sits outside both maps and has a null kind and null parameters, so a peer's list parses
     * without error.
     */
    static CipherSuite of(int high, int low) {
        int id = (high & 0xff) << 8 | (low & 0xff);
        CipherSuite suite = BY_ID.get(id);
        return suite != null ? suite : new CipherSuite(id, String.format("Unknown 0x%02X:0x%02X", high & 0xff, low & 0xff), null, null, null);
    }

    /**
     * Unlike the wire lookup, an unknown name is an error here, so a CipherSuiteList built from
     * names rejects unsupported entries.
     */
    static CipherSuite of(String name) {
        CipherSuite suite = BY_NAME.get(name);
        if (suite == null) {
            throw new IllegalArgumentException("Unsupported cipher suite: " + name);
        }
        return suite;
    }

    /**
     * Returns a new list on each call, so changing it leaves the table untouched.
     */
    static List<CipherSuite> all() {
        return new ArrayList<>(BY_ID.values());
    }

    boolean isUsable() {
        return keyParams != null;
    }

    /**
     * Suites whose names start with SSL_ work at every version. The TLS_ suites, here the AES
     * ones, need TLS 1.0 or later.
     */
    boolean isUsableWith(ProtocolVersion version) {
        return isUsable() && (name.startsWith("SSL_") || version.index >= ProtocolVersion.TLS10.index);
    }

    public String toString() {
        return name;
    }
}
