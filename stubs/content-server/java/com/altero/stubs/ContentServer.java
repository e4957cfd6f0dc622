package com.altero.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Stand-in for the publisher's content and configuration servers: an HTTPS server on localhost that serves
 * the files under stubs/content-server/files by path, with ETag / Last-Modified and 304 answers to
 * conditional GETs. The HTTP and TLS work is OkHttp's MockWebServer's; the certificate is server.p12, which
 * the JVM that runs the app trusts through truststore.p12. Surefire starts it through {@link Listener}
 * before the first test, so it is up before the app starts.
 */
public class ContentServer extends Dispatcher {
    public static final int PORT = 8443;
    private static final File HOME = new File(System.getProperty("stubs.dir", "stubs"), "content-server");
    private final File root = new File(HOME, "files");
    private final MockWebServer server = new MockWebServer();

    public ContentServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(HOME, "server.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Robolectric later puts Conscrypt first among the security providers, and the JDK's TLS cannot
        // initialise its named groups through it: have them initialised now, by starting one handshake.
        SSLEngine engine = ssl.createSSLEngine();
        engine.setUseClientMode(true);
        engine.wrap(ByteBuffer.allocate(0), ByteBuffer.allocate(engine.getSession().getPacketBufferSize()));
        server.useHttps(ssl.getSocketFactory(), false);
        server.setDispatcher(this);
        server.start(PORT);
        return this;
    }

    public static class Listener extends RunListener {
        @Override
        public void testRunStarted(Description description) throws Exception {
            new ContentServer().start();
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        File file = new File(root, path.endsWith("/") ? path + "index.html" : path);
        if (!file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        String etag = "\"" + Long.toHexString(file.lastModified()) + "-" + Long.toHexString(file.length()) + "\"";
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        String lastModified = httpDate.format(new Date(file.lastModified() / 1000 * 1000));
        MockResponse response = new MockResponse()
                .setHeader("ETag", etag)
                .setHeader("Last-Modified", lastModified)
                .setHeader("Cache-Control", "max-age=60");
        if (etag.equals(request.getHeader("If-None-Match")) || lastModified.equals(request.getHeader("If-Modified-Since"))) {
            return response.setResponseCode(304);
        }
        try {
            return response.setHeader("Content-Type", contentType(file.getName()))
                    .setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "json": return "application/json";
            case "html": return "text/html; charset=utf-8";
            case "css": return "text/css";
            case "js": return "application/javascript";
            case "pdf": return "application/pdf";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "xml": return "application/xml";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }
}
