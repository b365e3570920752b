/*
 * Registers EngineConfig as the SSLContext implementation for four protocol names. It also
 * supplies the crypto provider named "BC", installing BouncyCastleProvider on the first request if
 * it is absent.
 */
package com.ibm.jsse2;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class JsseProvider extends Provider {
    private static final String DEFAULT_PROVIDER = "BC";

    public JsseProvider() {
        super("JsseProvider", "1.0", "SSL 3.0 and TLS 1.0 over SSLContext");
        for (String protocol : new String[] {"SSL", "SSLv3", "TLS", "TLSv1"}) {
            put("SSLContext." + protocol, EngineConfig.class.getName());
        }
    }

    /**
     * Synchronized so that two first calls cannot both find the provider missing and add it twice.
     */
    static synchronized String getDefaultProviderName() {
        if (Security.getProvider(DEFAULT_PROVIDER) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        return DEFAULT_PROVIDER;
    }

    static Provider getProvider() {
        return Security.getProvider(getDefaultProviderName());
    }

    static boolean useDefaultProviderOnly() {
        // Read through Debug.getBoolean, false unless set.
        return Debug.getBoolean("jsse.defaultProviderOnly", false);
    }
}
