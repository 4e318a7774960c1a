// Replacement for the app's backend (a stand-in, not the real service): the https side of the
// proxy. It answers CONNECT, ends the TLS with the key the build makes for the https hosts the app
// calls (maps.googleapis.com; see pom.xml), and hands the decrypted bytes to the backend's plain
// HTTP port, where the Router serves them by their Host header.
package backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class TlsFront {

    /** PKCS12 store with the key and certificate; its password is "backend". */
    public static final String KEY_STORE = System.getProperty("backend.tls", "target/backend-tls.jks");

    private final ServerSocket server;

    private TlsFront(final SSLContext tls, final int backendPort) throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                tunnel(tls, client, backendPort);
                            }
                        });
                    } catch (IOException closed) {
                        return;
                    }
                }
            }
        });
    }

    /** Starts on a free port, or returns null when the build made no key store. */
    static TlsFront start(int backendPort) throws IOException {
        if (!new File(KEY_STORE).isFile()) {
            return null;
        }
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEY_STORE)) {
                keys.load(in, "backend".toCharArray());
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, "backend".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            return new TlsFront(tls, backendPort);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    int getPort() {
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void tunnel(SSLContext tls, Socket client, int backendPort) {
        try (Socket raw = client; Socket backend = new Socket(InetAddress.getLoopbackAddress(), backendPort)) {
            String head = readHead(raw.getInputStream());
            OutputStream out = raw.getOutputStream();
            if (!head.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            final SSLSocket decrypted = (SSLSocket) tls.getSocketFactory().createSocket(raw, null, raw.getPort(), false);
            decrypted.setUseClientMode(false);
            final Socket to = backend;
            daemon(new Runnable() {
                @Override
                public void run() {
                    copy(decrypted, to);
                }
            });
            copy(backend, decrypted);
        } catch (IOException e) {
            // the client or the backend closed the connection
        }
    }

    /** The CONNECT line and its headers, up to the empty line. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) {
            head.append((char) c);
        }
        return head.toString();
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // closed
        }
        try {
            to.close();
            from.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "backend-tls");
        thread.setDaemon(true);
        thread.start();
    }
}
