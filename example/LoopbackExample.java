// The README's example: run it with the command in README.md, section "Example".

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.ibm.jsse2.JsseProvider;

public class LoopbackExample {
    /**
     * Both ends enable only this anonymous Diffie-Hellman suite. Its Kind has no key type, so the
     * client's checks never require a server certificate. CipherSuiteList.getDefault leaves
     * DH_anon suites out, so the suite has to be enabled by name.
     */
    static final String[] SUITES = {"SSL_DH_anon_WITH_RC4_128_MD5"};
    /**
     * Applied to accept, to both sockets' reads and to the final join, so a stalled handshake ends
     * in a timeout instead of a hang.
     */
    static final int TIMEOUT_MS = 10_000;

    public static void main(String[] args) throws Exception {
        Provider provider = new JsseProvider();
        Security.addProvider(provider);
        SSLContext context = SSLContext.getInstance("TLS", provider);
        // Null managers leave EngineConfig with no key or trust manager and a SecureRandom from
        // CryptoFactory; the anonymous suite below needs neither manager.
        context.init(null, null, null);
        SSLSocketFactory factory = context.getSocketFactory();

        // Port 0 asks the system for a free port, which the next lines read back. A backlog of 1
        // suits the single connection.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            listener.setSoTimeout(TIMEOUT_MS);
            int port = listener.getLocalPort();
            Thread server = new Thread(() -> {
                try (Socket accepted = listener.accept()) {
                    accepted.setSoTimeout(TIMEOUT_MS);
                    // EngineConfig offers no server socket factory, so the server layers TLS over
                    // the plain accepted socket and switches it to server mode. autoClose true
                    // ties the closing of the two sockets together.
                    SSLSocket socket = (SSLSocket) factory.createSocket(accepted, "localhost", port, true);
                    socket.setUseClientMode(false);
                    socket.setEnabledCipherSuites(SUITES);
                    BufferedReader in = reader(socket);
                    PrintWriter out = writer(socket);
                    // Reads until the client closes its socket and readLine returns null.
                    for (String line; (line = in.readLine()) != null;) {
                        System.out.println("server read: " + line);
                        out.println("echo: " + line);
                    }
                    System.out.println("server read the end of the stream");
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            server.start();

            // The writer flushes on every println, so each line goes out at once. The loop reads
            // the echo before sending the next line, which keeps both sides in step.
            try (SSLSocket client = (SSLSocket) factory.createSocket("localhost", port)) {
                client.setSoTimeout(TIMEOUT_MS);
                client.setEnabledCipherSuites(SUITES);
                BufferedReader in = reader(client);
                PrintWriter out = writer(client);
                for (String line : new String[] {"hello over loopback", "second line", "bye"}) {
                    out.println(line);
                    System.out.println("client read: " + in.readLine());
                }
                System.out.println("suite " + client.getSession().getCipherSuite()
                        + ", protocol " + client.getSession().getProtocol());
            }
            // Waits at most TIMEOUT_MS for the server thread to log the end of the stream after
            // the client socket has closed.
            server.join(TIMEOUT_MS);
        }
    }

    static BufferedReader reader(Socket socket) throws Exception {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    static PrintWriter writer(Socket socket) throws Exception {
        return new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
    }
}
