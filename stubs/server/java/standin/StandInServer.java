// Stand-in for the app's remote servers, on this machine only (see the class comment).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's remote endpoints, all on this machine (loopback only):
 * <ul>
 *   <li>http://localhost:8787 — the home config (string vid_url, /home.json), the connect config
 *   (string holaurl, /connect.json), the clips EB_Config.mediaUrl + N + ".mp4" (/clips/N.mp4, N from
 *   1 to the connect config's limit) and the images the girls-call list names (/images/...);</li>
 *   <li>https://data.example (port 443) — the girls-call list fixed in EB_GirlsCallActivity
 *   (/json/livevideochat/live_girls_call.json); the name reaches this machine through the hosts
 *   file given as -Djdk.net.hosts.file and the certificate is trusted through the trust store
 *   given as -Djavax.net.ssl.trustStore;</li>
 *   <li>ws://localhost:8788 — the room server LiveChatActivity signals through (wsRoom).</li>
 * </ul>
 * Files come from the directory named by -Dstandin.dir (default stubs/server, relative to the
 * working directory). Room protocol, JSON text frames: a client sends {"cmd":"join","room":ID}; the
 * callers of one room are paired two by two and each gets {"cmd":"paired","initiator":B}, true for
 * the one that waited; any other message is relayed unchanged to the partner; {"cmd":"bye"} or a
 * dropped connection sends {"cmd":"bye"} to the partner and dissolves the pair.
 */
public final class StandInServer implements AutoCloseable {

    public static final int HTTP_PORT = 8787;
    public static final int HTTPS_PORT = 443;
    public static final int ROOM_PORT = 8788;

    private static final String STORE_PASSWORD = "standin";
    private static final Pattern LIMIT = Pattern.compile("\"limit\"\\s*:\\s*(\\d+)");
    private static final Pattern CLIP = Pattern.compile("/clips/(\\d{1,9})\\.mp4");
    private static final Pattern CMD = Pattern.compile("\"cmd\"\\s*:\\s*\"(\\w+)\"");
    private static final Pattern ROOM = Pattern.compile("\"room\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private static StandInServer running;

    private final Path dir;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer http;
    private HttpsServer https;
    private RoomServer rooms;

    private StandInServer(Path dir) {
        this.dir = dir;
    }

    /** Starts all three servers; returns once they listen. Close the result, or call stop(). */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            StandInServer server = new StandInServer(
                    Paths.get(System.getProperty("standin.dir", "stubs/server")).toAbsolutePath());
            try {
                server.listen();
            } catch (Exception e) {
                server.shutdown();
                throw e;
            }
            running = server;
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.shutdown();
            running = null;
        }
    }

    @Override
    public void close() {
        stop();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server: http://localhost:" + HTTP_PORT + ", https://data.example:"
                + HTTPS_PORT + ", ws://localhost:" + ROOM_PORT + " (Ctrl-C stops it)");
        Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::stop));
    }

    private void listen() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir.resolve("keystore.p12"))));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::serve);
            server.setExecutor(executor);
            server.start();
        }
        rooms = new RoomServer(new InetSocketAddress(loopback, ROOM_PORT));
        rooms.startAndWait();
    }

    private void shutdown() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        if (rooms != null) {
            try {
                rooms.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        executor.shutdownNow();
    }

    private static SSLContext sslContext(Path keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** Maps a request path to its data file, or null when there is none. */
    private Path fileFor(String path) throws IOException {
        Path data = dir.resolve("data");
        switch (path) {
            case "/home.json":
                return data.resolve("home.json");
            case "/connect.json":
                return data.resolve("connect.json");
            case "/json/livevideochat/live_girls_call.json":
                return data.resolve("girls.json");
        }
        Matcher clip = CLIP.matcher(path);
        if (clip.matches()) {
            Matcher limit = LIMIT.matcher(Files.readString(data.resolve("connect.json")));
            int number = Integer.parseInt(clip.group(1));
            return limit.find() && number >= 1 && number <= Integer.parseInt(limit.group(1))
                    ? data.resolve("clip.mp4") : null;
        }
        if (path.startsWith("/images/") && path.indexOf('/', "/images/".length()) < 0) {
            return data.resolve(path.substring(1));
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            Path file = exchange.getRequestMethod().equals("GET")
                    ? fileFor(exchange.getRequestURI().getPath()) : null;
            if (file == null || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            String name = file.getFileName().toString();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json")
                    ? "application/json; charset=utf-8"
                    : name.endsWith(".mp4") ? "video/mp4" : "image/png");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");

            // Players may ask for a byte range: "bytes=FROM-" or "bytes=FROM-TO".
            int from = 0;
            int to = body.length - 1;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.matches("bytes=\\d+-\\d*")) {
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                from = Integer.parseInt(bounds[0]);
                if (!bounds[1].isEmpty()) {
                    to = Math.min(to, Integer.parseInt(bounds[1]));
                }
                if (from > to) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + to + "/" + body.length);
            }
            exchange.sendResponseHeaders(status, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, to - from + 1);
            }
        }
    }

    /** The room server: pairs the callers of a room two by two and relays between partners. */
    private static final class RoomServer extends WebSocketServer {
        private static final String BYE = "{\"cmd\":\"bye\"}";

        private final Map<String, WebSocket> waiting = new HashMap<>();
        private final Map<WebSocket, WebSocket> partners = new HashMap<>();
        private final CountDownLatch started = new CountDownLatch(1);
        private volatile Exception startError;

        RoomServer(InetSocketAddress address) {
            super(address);
            setReuseAddr(true);
        }

        void startAndWait() throws Exception {
            start();
            if (!started.await(10, TimeUnit.SECONDS)) {
                throw new IOException("room server did not start");
            }
            if (startError != null) {
                throw startError;
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public synchronized void onMessage(WebSocket conn, String message) {
            Matcher cmd = CMD.matcher(message);
            String command = cmd.find() ? cmd.group(1) : "";
            if (command.equals("join")) {
                Matcher room = ROOM.matcher(message);
                join(conn, room.find() ? room.group(1) : "");
            } else if (command.equals("bye")) {
                leave(conn);
            } else {
                send(partners.get(conn), message);
            }
        }

        private void join(WebSocket conn, String room) {
            leave(conn);
            WebSocket first = waiting.remove(room);
            if (first == null) {
                waiting.put(room, conn);
                return;
            }
            partners.put(first, conn);
            partners.put(conn, first);
            send(first, "{\"cmd\":\"paired\",\"initiator\":true}");
            send(conn, "{\"cmd\":\"paired\",\"initiator\":false}");
        }

        private void leave(WebSocket conn) {
            waiting.values().remove(conn);
            WebSocket partner = partners.remove(conn);
            if (partner != null) {
                partners.remove(partner);
                send(partner, BYE);
            }
        }

        private static void send(WebSocket to, String text) {
            if (to != null && to.isOpen()) {
                to.send(text);
            }
        }

        @Override
        public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
            leave(conn);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                // An error without a connection is the server's own: it could not bind.
                startError = ex;
                started.countDown();
            }
        }
    }
}
