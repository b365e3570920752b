package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class EngineHandshakeTest {
    @ParameterizedTest
    @CsvSource({"TLSv1, SSL_DH_anon_WITH_RC4_128_MD5", "SSLv3, SSL_DH_anon_WITH_RC4_128_MD5",
        "TLSv1, SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA", "SSLv3, SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
        "TLSv1, TLS_DH_anon_WITH_AES_128_CBC_SHA", "SSLv3, SSL_DH_anon_WITH_3DES_EDE_CBC_SHA"})
    void anonymousHandshakeCompletesAndCarriesData(String protocol, String suite) throws Exception {
        EnginePair pair = new EnginePair(suite);
        pair.client.setEnabledProtocols(new String[] {protocol});
        pair.handshake();
        for (SSLEngineImpl engine : new SSLEngineImpl[] {pair.client, pair.server}) {
            assertEquals(suite, engine.getSession().getCipherSuite());
            assertEquals(protocol, engine.getSession().getProtocol());
        }
        pair.send(pair.client, "hello server");
        pair.send(pair.server, "hello client");
    }
}
