/*
 * Creates EngineSocket instances that all share one EngineConfig. The layered form wraps an
 * existing socket, while the other forms connect at once, because the EngineSocket constructor
 * binds and connects. The default and supported suite lists come from CipherSuiteList, not from
 * the config.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

final class EngineSocketFactory extends SSLSocketFactory {
    private final EngineConfig config;

    EngineSocketFactory(EngineConfig config) {
        this.config = config;
    }

    public String[] getDefaultCipherSuites() {
        return CipherSuiteList.getDefault().getNames();
    }

    public String[] getSupportedCipherSuites() {
        return CipherSuiteList.getSupported().getNames();
    }

    /**
     * No handshake happens here; it starts on the first read, write, getSession or startHandshake.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) {
        return new EngineSocket(config, socket, host, port, autoClose);
    }

    public Socket createSocket(String host, int port) throws IOException {
        // A null local address lets the system choose the local binding.
        return new EngineSocket(config, new InetSocketAddress(host, port), null);
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return new EngineSocket(config, new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return new EngineSocket(config, new InetSocketAddress(host, port), null);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return new EngineSocket(config, new InetSocketAddress(address, port), new InetSocketAddress(localAddress, localPort));
    }
}
