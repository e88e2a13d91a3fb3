// Stand-in for the app's own server (StorageUtils.getApiUrl and getServerUrl, under the base URL of
// the system property "torvazo.server.url"), which is outside this project. A small working
// replacement on loopback for the two calls the app makes:
// - POST /api (key, pkg and lang in the form body, token in the query), sent by LicenseVerifier:
//   answers with the reply stored for the key, the file replies/<key> in its folder, sent as it is
//   (the app reads it through StorageUtils.decode, which changes nothing). A key without a reply
//   gets 404, which the app ignores.
// - POST /report (the UnexError fields in the form body, token in the query), sent by
//   CrashActivity: stores the report as reports/<n>.properties in its folder and answers 200.
package com.torvazo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Serves the app's API and report calls on 127.0.0.1 from a folder: start() it, set
 * "torvazo.server.url" to getUrl().
 */
public class AppServer implements HttpHandler {

    private final File repliesDir;
    private final File reportsDir;
    private final HttpServer server;

    /** Uses the replies and reports in folder (created if missing) and binds 127.0.0.1:port (0: a free port). */
    public AppServer(File folder, int port) throws IOException {
        repliesDir = new File(folder, "replies");
        reportsDir = new File(folder, "reports");
        repliesDir.mkdirs();
        reportsDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL for "torvazo.server.url", e.g. "http://127.0.0.1:8765". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stores the reply to the key. */
    public synchronized void setReply(String key, String reply) throws IOException {
        Files.write(new File(repliesDir, key).toPath(), reply.getBytes(StandardCharsets.UTF_8));
    }

    /** The stored reports, oldest first: their form fields and the token. */
    public synchronized List<Properties> getReports() throws IOException {
        List<Properties> reports = new ArrayList<>();
        for (int n = 1; ; n++) {
            File file = new File(reportsDir, n + ".properties");
            if (!file.exists()) {
                return reports;
            }
            Properties report = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                report.load(in);
            }
            reports.add(report);
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Properties fields = new Properties();
        parseForm(exchange.getRequestURI().getRawQuery(), fields);
        parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), fields);
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        byte[] body = new byte[0];
        if (path.equals("/api")) {
            File reply = new File(repliesDir, fields.getProperty("key"));
            if (reply.isFile()) {
                body = Files.readAllBytes(reply.toPath());
                status = 200;
            }
        } else if (path.equals("/report")) {
            File file = new File(reportsDir, (getReports().size() + 1) + ".properties");
            try (OutputStream out = new FileOutputStream(file)) {
                fields.store(out, null);
            }
            status = 200;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    // Adds the name=value pairs of a URL-encoded form or query to fields.
    private static void parseForm(String form, Properties fields) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            fields.setProperty(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
