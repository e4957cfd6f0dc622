/*
 * Serves the web views from a loopback HTTP server that proxies each GET or HEAD path to
 * sourceBaseUrl through the app downloader. startServer binds a socket and starts an accept
 * thread, which hands each connection to a pool worker running handle. handle parses the request
 * line, blocks until the downloader calls back, then copies the status, Content-Type and body into
 * a response and closes the connection. The static activePort, set on a successful bind, is what
 * isProxyUrl checks incoming URLs against.
 */
package com.altero.pugpigbolt.net.noxy;

import android.net.Uri;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.CachePolicy;
import com.altero.pugpigbolt.net.Timeout;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The local HTTP server the WebViews load from. It serves GET and HEAD requests on localhost by
 * fetching sourceBaseUrl + the request path through the app's downloader, so pages come from the
 * cache when offline. One request per connection.
 */
public class WebServer {
    /**
     * Holds -1 until a server binds. It is volatile because other threads read it through
     * isProxyUrl.
     */
    private static volatile int activePort = -1;

    private final int preferredPort;
    private final String sourceBaseUrl;
    /**
     * At most eight requests are handled at once, and further connections wait in the pool's
     * queue. The threads are daemons, so they do not keep the process alive.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
        Thread thread = new Thread(r, "com.altero.noxy.worker");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Stays null when both binds fail.
     */
    private ServerSocket serverSocket;

    public int port;

    public WebServer(int preferredPort, String sourceBaseUrl) {
        this.preferredPort = preferredPort;
        // Drops one trailing slash so that joining with a target such as "/a" does not produce
        // "//a".
        this.sourceBaseUrl = sourceBaseUrl.endsWith("/") ? sourceBaseUrl.substring(0, sourceBaseUrl.length() - 1) : sourceBaseUrl;
    }

    /**
     * Binds the preferred port, or any free port when that one is taken, and starts accepting.
     */
    public WebServer startServer() {
        try {
            serverSocket = bind(preferredPort);
        } catch (IOException e) {
            App.getLog().w("WebServer: port %d unavailable (%s); using a free port", preferredPort, e.getLocalizedMessage());
            try {
                // Port 0 lets the system choose any free port.
                serverSocket = bind(0);
            } catch (IOException e2) {
                App.getLog().w("WebServer: failed to start: %s", e2.getLocalizedMessage());
                // Returns without an accept thread, and port and activePort stay unchanged.
                return this;
            }
        }
        port = serverSocket.getLocalPort();
        activePort = port;
        App.getLog().i("WebServer serving %s on port %d", sourceBaseUrl, port);

        Thread acceptThread = new Thread(() -> {
            // The loop ends only once the server socket is closed. An accept error on an open
            // socket is logged and the loop continues.
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    // Each connection goes to the pool so a slow download never blocks accepting
                    // new connections.
                    pool.execute(() -> handle(socket));
                } catch (IOException e) {
                    App.getLog().w("WebServer: accept failed: %s", e.getLocalizedMessage());
                }
            }
        }, "com.altero.noxy.accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return this;
    }

    private static ServerSocket bind(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        // Must be set before bind; it lets a restart reuse a port still in TIME_WAIT.
        socket.setReuseAddress(true);
        // Binds to the loopback address only, so other devices cannot connect.
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return socket;
    }

    public String getLocalBaseURL() {
        return "http://localhost:" + port;
    }

    /**
     * A URL of this server that the app's URL rewriter turns into a source URL.
     */
    public static boolean isProxyUrl(Uri uri) {
        if (uri == null || uri.getHost() == null || App.getURLWriter() == null) {
            return false;
        }
        String host = uri.getHost();
        return ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)) && uri.getPort() == activePort
                && !App.getURLWriter().sourceURL(uri.toString()).equals(uri.toString());
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            // Skip the request headers.
            String line;
            // The headers are discarded, and the download below sends an empty header set.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
            }

            // For "GET /a.html?x=1 HTTP/1.1", parts[0] is "GET" and parts[1] is "/a.html?x=1"; the
            // query string stays in the target.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                writeSimple(out, 400, "Bad Request", false);
                return;
            }
            String method = parts[0];
            boolean isHead = "HEAD".equals(method);
            if (!"GET".equals(method) && !isHead) {
                writeSimple(out, 405, "Method Not Allowed", false);
                return;
            }
            String target = parts[1].startsWith("/") ? parts[1] : "/" + parts[1];

            // One-element arrays let the callback hand back its results. The latch holds this
            // worker, with no time limit, until the callback runs.
            Response[] result = new Response[1];
            Exception[] failure = new Exception[1];
            CountDownLatch done = new CountDownLatch(1);
            // Serves a fresh cached copy, otherwise goes to the network, and falls back to a stale
            // copy when the network fails.
            App.getDownloader().download(sourceBaseUrl + target, Headers.of(), CachePolicy.HTTP_STANDARD_STALE_FALLBACK, Timeout.distantFuture,
                    (response, error) -> {
                        result[0] = response;
                        failure[0] = error;
                        done.countDown();
                    });
            done.await();

            Response response = result[0];
            // With no response the client gets a 502; a HEAD request receives only the headers.
            if (response == null) {
                App.getLog().w("WebServer: %s failed: %s", target, failure[0] != null ? failure[0].getLocalizedMessage() : "no response");
                writeSimple(out, 502, "Bad Gateway", isHead);
                return;
            }
            try (Response r = response) {
                ResponseBody body = r.body();
                // The whole body is buffered in memory so Content-Length can be sent before it.
                byte[] bytes = body != null ? body.bytes() : new byte[0];
                String contentType = r.header("Content-Type");
                StringBuilder head = new StringBuilder()
                        .append("HTTP/1.1 ").append(r.code()).append(' ').append(r.message().isEmpty() ? "-" : r.message()).append("\r\n");
                if (contentType != null) {
                    head.append("Content-Type: ").append(contentType).append("\r\n");
                }
                // Only Content-Type and Content-Length are carried over from the source; every
                // other source header is dropped. Connection: close matches the
                // one-request-per-connection handling.
                head.append("Content-Length: ").append(bytes.length).append("\r\n")
                        .append("Connection: close\r\n\r\n");
                // HTTP header bytes are ISO-8859-1.
                out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                if (!isHead) {
                    out.write(bytes);
                }
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            App.getLog().w("WebServer: request failed: %s", e.getLocalizedMessage());
        }
    }

    private static void writeSimple(OutputStream out, int code, String message, boolean isHead) throws IOException {
        // The body is just the reason text, e.g. a 405 sends "Method Not Allowed" with
        // Content-Length 18.
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + code + " " + message + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (!isHead) {
            out.write(body);
        }
        out.flush();
    }

    /**
     * Reads one byte at a time: each CR is dropped, and an LF ends the line. It returns null only
     * when the stream ends with nothing read, so a final line without an LF is still returned.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.ISO_8859_1.name());
    }
}
