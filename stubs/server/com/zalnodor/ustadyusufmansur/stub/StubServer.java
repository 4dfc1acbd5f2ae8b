package com.zalnodor.ustadyusufmansur.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's audio and feed server, which cannot be had: a small HTTP server on this
 * machine's loopback address that serves the files under stubs/www/ (relative to the project
 * root). The app's data points at http://localhost:18089/. It is a test source, no part of the app.
 */
public class StubServer {
    public static final int DEFAULT_PORT = 18089;

    private final HttpServer server;
    private final File root;

    public StubServer() throws IOException {
        this(DEFAULT_PORT);
    }

    /** Binds the port at once; requests wait until start(). */
    public StubServer(int port) throws IOException {
        root = new File("stubs/www").getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serveFile);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bound port; useful with port 0, which takes any free one. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        try {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, file.length());
            Files.copy(file.toPath(), exchange.getResponseBody());
        } finally {
            exchange.close();
        }
    }

    static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "mp3": return "audio/mpeg";
            case "html": return "text/html";
            case "xml":
            case "rss": return "application/rss+xml";
            case "pls": return "audio/x-scpls";
            case "m3u": return "audio/x-mpegurl";
            default: return "application/octet-stream";
        }
    }
}
