// Stand-in for an outside class that cannot be had: a DSA private key held by a hardware token, which never leaves it.
package com.ibm.crypto.pkcs11impl.provider;

import java.security.PrivateKey;

public class PKCS11DSAPrivateKey implements PrivateKey {
    public String getAlgorithm() {
        return "DSA";
    }

    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
