package com.zalnodor.ustadyusufmansur.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's audio and feed server, which cannot be had: a small HTTP server on this
 * machine's loopback address that serves the files under stubs/www/ (relative to the project
 * root). The app's data points at http://localhost:18089/. It is a test source, no part of the app.
 * It also runs a live stream at /live (the lecture files, one after another, on the server's clock)
 * with its status page at /7.html, which reports the listeners, the bitrate and the current title.
 */
public class StubServer {
    public static final int DEFAULT_PORT = 18089;

    /** The live stream's programme: 8 kHz 8-bit mono WAV files and their titles. */
    private static final String[][] PROGRAMME = {
        {"audio/lecture1.wav", "First lecture"},
        {"audio/lecture2.wav", "Second lecture"},
        {"audio/lecture3.wav", "Third lecture"},
    };
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final File root;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<HttpExchange> listeners = ConcurrentHashMap.newKeySet();
    private final long startMillis = System.currentTimeMillis();
    private volatile int peakListeners;
    private volatile boolean running = true;
    private boolean started;

    public StubServer() throws IOException {
        this(DEFAULT_PORT);
    }

    /** Binds the port at once; requests wait until start(). */
    public StubServer(int port) throws IOException {
        root = new File("stubs/www").getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/live", this::serveLive);
        server.createContext("/7.html", this::serveStatus);
        // The live stream holds its request open, so each request gets its own thread
        server.setExecutor(executor);
    }

    public void start() {
        started = true;
        server.start();
    }

    public void stop() {
        running = false;
        // Only the running dispatcher lets the port go, so a server never started starts to stop
        if (!started) {
            server.start();
        }
        server.stop(0);
        executor.shutdownNow();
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
            case "wav": return "audio/wav";
            case "png": return "image/png";
            default: return "application/octet-stream";
        }
    }

    /** The sound data of a programme file (after its 44-byte WAV header). */
    private byte[] samples(int i) throws IOException {
        byte[] wav = Files.readAllBytes(new File(root, PROGRAMME[i][0]).toPath());
        return Arrays.copyOfRange(wav, 44, wav.length);
    }

    /** Bytes per second of the programme's files, read from the first one's header. */
    private int byteRate() throws IOException {
        byte[] header = Files.readAllBytes(new File(root, PROGRAMME[0][0]).toPath());
        return ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** Where the programme is now: {file index, byte offset}, from the time since the start. */
    private int[] programmePosition() throws IOException {
        long bytes = (System.currentTimeMillis() - startMillis) * byteRate() / 1000;
        int total = 0;
        for (int i = 0; i < PROGRAMME.length; i++) {
            total += samples(i).length;
        }
        bytes %= total;
        int i = 0;
        while (bytes >= samples(i).length) {
            bytes -= samples(i++).length;
        }
        return new int[] {i, (int) bytes};
    }

    /** Sends the programme from where it is now, a second at a time, until the listener leaves. */
    private void serveLive(HttpExchange exchange) throws IOException {
        listeners.add(exchange);
        peakListeners = Math.max(peakListeners, listeners.size());
        try {
            int rate = byteRate();
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Live broadcast");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(rate * 8 / 1000));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] header = Files.readAllBytes(new File(root, PROGRAMME[0][0]).toPath());
            out.write(Arrays.copyOf(header, 44)); // a stream has no end: the lengths are left as they are
            int[] position = programmePosition();
            while (running) {
                byte[] data = samples(position[0]);
                int end = Math.min(data.length, position[1] + rate);
                out.write(data, position[1], end - position[1]);
                out.flush();
                // as fast as it plays
                Thread.sleep((end - position[1]) * 1000L / rate);
                position = (end < data.length) ? new int[] {position[0], end}
                        : new int[] {(position[0] + 1) % PROGRAMME.length, 0};
            }
        } catch (IOException | InterruptedException gone) {
            // the listener left, or the server stops
        } finally {
            listeners.remove(exchange);
            exchange.close();
        }
    }

    /**
     * The stream's status page in the usual one-line form: current listeners, status (1 on air),
     * peak, most allowed, unique listeners (by address), bitrate in kbit/s and the current title.
     */
    private void serveStatus(HttpExchange exchange) throws IOException {
        try {
            Set<InetAddress> addresses = new HashSet<>();
            for (HttpExchange listener : listeners) {
                addresses.add(listener.getRemoteAddress().getAddress());
            }
            String line = listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + addresses.size() + "," + (byteRate() * 8 / 1000) + "," + PROGRAMME[programmePosition()[0]][1];
            byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
        } finally {
            exchange.close();
        }
    }
}
