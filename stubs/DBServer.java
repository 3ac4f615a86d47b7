/*
 * Stand-in for the BrainHome download server (http://downloads.example/mbt_file/brain_home/),
 * which can't be had here: a small HTTP file server on the JDK's com.sun.net.httpserver.
 * It serves the files under FOLDER at the request's path, with Content-Length set, and 404 for
 * a file it lacks. The app keeps its address; the JVM's http.proxyHost=127.0.0.1 and
 * http.proxyPort=PORT send its requests here in absolute form, whose path names the file.
 * Run: java stubs/DBServer.java PORT FOLDER   (e.g. java stubs/DBServer.java 8080 stubs)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DBServer {

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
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
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("DBServer: serving " + args[1] + " on 127.0.0.1:" + server.getAddress().getPort());
    }
}
