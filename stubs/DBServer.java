/*
 * Stand-in for the BrainHome download server (https://downloads.example/mbt_file/brain_home/),
 * which can't be had here: a small HTTPS file server on the JDK's com.sun.net.httpserver.
 * It serves the files under FOLDER at the request's path, with Content-Length set, and 404 for
 * a file it lacks, under a certificate for HOST that the JDK's keytool makes once a run;
 * a client trusts it through sslContext.
 * The app keeps its address; the JVM's https.proxyHost=127.0.0.1 and https.proxyPort=PORT send
 * its connections here as CONNECT requests, and PORT passes each on to the HTTPS server;
 * any other request there gets 405.
 * Run: java stubs/DBServer.java PORT FOLDER HOST   (e.g. java stubs/DBServer.java 8443 stubs downloads.example)
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class DBServer {

    private static final char[] PASSWORD = "dbserver".toCharArray();

    // One key and certificate a host for the whole run, as keytool takes most of a second.
    private static final Map<String, SSLContext> sslContexts = new HashMap<>();

    public final SSLContext sslContext;
    private final HttpsServer https;
    private final ServerSocket proxy;

    private DBServer(SSLContext sslContext, HttpsServer https, ServerSocket proxy) {
        this.sslContext = sslContext;
        this.https = https;
        this.proxy = proxy;
    }

    public static DBServer start(int port, final File folder, String host) throws Exception {
        SSLContext sslContext = sslContexts.get(host);
        if (sslContext == null) {
            sslContext = sslContext(host);
            sslContexts.put(host, sslContext);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        https.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            byte[] body;
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
            } else {
                body = ("Not Found: " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(404, body.length);
            }
            System.out.println("DBServer: " + exchange.getRequestURI() + " -> " + exchange.getResponseCode());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        https.start();

        ServerSocket proxy = new ServerSocket(port, 50, loopback);
        Thread tunnels = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    // The CONNECT request's lines, up to the blank line; TLS starts after the reply.
                    InputStream in = client.getInputStream();
                    StringBuilder request = new StringBuilder();
                    while (!request.toString().endsWith("\r\n\r\n")) {
                        int b = in.read();
                        if (b < 0) {
                            throw new IOException("connection closed in the CONNECT request");
                        }
                        request.append((char) b);
                    }
                    if (!request.toString().startsWith("CONNECT ")) {
                        client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        client.close();
                        continue;
                    }
                    client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    Socket server = new Socket(loopback, https.getAddress().getPort());
                    pipe(client, server);
                    pipe(server, client);
                } catch (IOException e) {
                    if (!proxy.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        });
        tunnels.setDaemon(true);
        tunnels.start();
        return new DBServer(sslContext, https, proxy);
    }

    // A key and certificate for host from keytool, as the server's key and the client's trust.
    private static SSLContext sslContext(String host) throws Exception {
        File folder = Files.createTempDirectory("dbserver").toFile();
        File store = new File(folder, "server.p12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try {
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-keystore", store.getPath(),
                    "-storetype", "PKCS12", "-storepass", new String(PASSWORD), "-alias", "server",
                    "-keyalg", "EC", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-validity", "2")
                    .inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, PASSWORD);
            }
        } finally {
            store.delete();
            folder.delete();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return sslContext;
    }

    // Copies from's bytes to to until either side closes, then closes both.
    private static void pipe(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException ignored) {
            } finally {
                try {
                    from.close();
                    to.close();
                } catch (IOException ignored) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        https.stop(0);
    }

    public static void main(String[] args) throws Exception {
        DBServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        System.out.println("DBServer: serving " + args[1] + " as " + args[2] + " on 127.0.0.1:" + server.port());
    }
}
