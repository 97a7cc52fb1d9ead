/*
 * A stand-in for the outside hosts the app talks to, which can't be had here: the podcast feed host,
 * the playlist (.m3u) host, the audio file host and the Shoutcast-style live stream server. It is a
 * small HTTP server on 127.0.0.1 (port 8765 by default, the port the resource arrays name) that
 * serves the files of a folder (stubs/www) and, at /stream, an endless live stream whose listeners it
 * counts; /7.html reports that count the way a Shoutcast v1 server does. Nothing is canned: every
 * answer is a real file or comes from the server's own state. Tests start and stop it; it can also
 * be run by hand:
 *
 *   javac -d /tmp/standin stubs/server/net/callanor/quranmp3/stub/StandInServer.java
 *   java -cp /tmp/standin net.callanor.quranmp3.stub.StandInServer [port] [folder]
 */
package net.callanor.quranmp3.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
    public static final int DEFAULT_PORT = 8765;
    /** Listeners the stream takes at once; one more is refused with 503. */
    public static final int MAX_LISTENERS = 32;
    /** Stream rate in kbit/s: the 8 kHz 8-bit mono source is 8000 bytes a second. */
    public static final int BITRATE_KBPS = 64;
    /** The file in the served folder that the live stream plays over and over. */
    public static final String STREAM_FILE = "stream.wav";

    private static final int CHUNK_BYTES = 1000;
    private static final long CHUNK_MILLIS = CHUNK_BYTES * 8L / BITRATE_KBPS;

    private final int port;
    private final File root;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    // Stream listener state, guarded by this.
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    /** A server for the files under root on 127.0.0.1:port (0 picks a free port). */
    public StandInServer(int port, File root) {
        this.port = port;
        this.root = root.getAbsoluteFile();
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", new Handler());
        running = true;
        server.start();
    }

    public synchronized void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** The port bound, or the one asked for before start(). */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    private final class Handler implements HttpHandler {
        @Override public void handle(HttpExchange exchange) throws IOException {
            try {
                String method = exchange.getRequestMethod();
                if (!"GET".equals(method)) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                String path = exchange.getRequestURI().getPath();
                if ("/stream".equals(path)) {
                    stream(exchange);
                } else if ("/7.html".equals(path)) {
                    status(exchange);
                } else {
                    file(exchange, path);
                }
            } finally {
                exchange.close();
            }
        }
    }

    /** The Shoutcast v1 status line: cur,status,peak,max,unique,bitrate,songtitle. */
    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // The song title field is always the file name here; a Shoutcast v1 server reports the
            // title now playing.
            line = currentListeners + "," + (running ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + BITRATE_KBPS + "," + STREAM_FILE;
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(exchange, 200, body);
    }

    /** Plays STREAM_FILE's bytes in a loop at the stream's bit rate until the listener leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        File source = new File(root, STREAM_FILE);
        if (!source.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(source.toPath());
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(listener);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // This answers HTTP 200 with no icy- headers and sends no in-band titles. A Shoutcast
            // v1 server answers ICY 200 OK, and for a client sending Icy-MetaData: 1 it inserts
            // titles every icy-metaint bytes.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int position = 0;
            while (running && data.length > 0) {
                int length = Math.min(CHUNK_BYTES, data.length - position);
                out.write(data, position, length);
                out.flush();
                position = (position + length) % data.length;
                Thread.sleep(CHUNK_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // the listener hung up, or the server is stopping
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** Serves a file under root; the type comes from the extension, and everything in html/ is HTML. */
    private void file(HttpExchange exchange, String path) throws IOException {
        Path rootPath = root.toPath();
        Path target = rootPath.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!target.startsWith(rootPath) || !Files.isRegularFile(target)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(rootPath.relativize(target)));
        send(exchange, 200, Files.readAllBytes(target));
    }

    private static String contentType(Path relative) {
        if (relative.getNameCount() > 1 && "html".equals(relative.getName(0).toString())) {
            return "text/html";
        }
        String name = relative.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.flush();
        }
    }

    /** Runs the server until the process is stopped: [port] [folder], by default 8765 and stubs/www. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File root = new File(args.length > 1 ? args[1] : "stubs/www");
        final StandInServer server = new StandInServer(port, root);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("serving " + root.getAbsolutePath() + " on http://127.0.0.1:" + server.getPort() + "/");
    }
}
