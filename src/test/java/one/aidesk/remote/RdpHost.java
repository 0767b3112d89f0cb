/*
 * Runs a loopback TCP server on a free port that plays the remote desktop end for the tests. An
 * accept loop on a daemon thread hands each connection to its own thread, where serve reads one
 * length-prefixed request, writes the fixed confirm, switches the same socket to server-side TLS
 * with the key store loaded by tls(), and echoes every decrypted byte back. Callers read port() to
 * point the code under test at it and call close() to stop accepting.
 */
package one.aidesk.remote;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * A small RDP host for the tests: answers the X.224 request choosing TLS, completes TLS with the
 * stand-in's certificate, then echoes what it receives.
 */
final class RdpHost implements AutoCloseable {
    private static final byte[] CONFIRM = {3, 0, 0, 19, 14, (byte) 0xD0, 0, 0, 0x12, 0x34, 0,
        2, 0, 8, 0, 1, 0, 0, 0};   // Connection Confirm, RDP_NEG_RSP selecting TLS
    final ServerSocket server;

    RdpHost() throws Exception {
        // Port 0 picks a free port; binding to loopback keeps the server off other interfaces, and
        // the backlog is 8.
        server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        SSLContext tls = tls();
        Thread t = new Thread(() -> {
            // Accept failures are swallowed and the loop retries until close() closes the server
            // socket, which also makes a pending accept throw.
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(tls, s)).start();
                } catch (Exception ignored) { }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    int port() { return server.getLocalPort(); }

    static SSLContext tls() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The key store is read from target/ relative to the working directory, so tests must run
        // where that file exists.
        try (InputStream in = new FileInputStream("target/stub-tls.p12")) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the provider defaults; only the key
        // managers matter, since this side only acts as the TLS server.
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    private static void serve(SSLContext tls, Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[4];
            in.readFully(head);
            // Bytes 2 and 3 of the header give the whole packet length big-endian, so the rest is
            // that length minus 4; for the 19-byte request Page sends, that is 15 more bytes.
            in.readFully(new byte[((head[2] & 255) << 8 | (head[3] & 255)) - 4]);
            s.getOutputStream().write(CONFIRM);
            // Layers TLS over the socket already used for the plain exchange; with autoClose
            // false, closing the TLS socket leaves s open, and s is closed by the
            // try-with-resources.
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(s, null, s.getPort(), false);
            secure.setUseClientMode(false);
            secure.startHandshake();
            InputStream sin = secure.getInputStream();
            OutputStream sout = secure.getOutputStream();
            byte[] buf = new byte[4096];
            // Echoes until the peer closes and read returns -1; any error ends the connection
            // silently.
            for (int n; (n = sin.read(buf)) > 0; ) { sout.write(buf, 0, n); sout.flush(); }
        } catch (Exception ignored) { }
    }

    @Override public void close() throws Exception { server.close(); }
}
