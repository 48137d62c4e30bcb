/*
 * Working replacement for the app's web backend (https://www.app-backend.example/api/v1), which
 * can't be had here: users, submissions and ratings kept in memory, served over HTTPS on a
 * loopback port with the self-signed certificate in backend.p12. The app's URLs stay as they are;
 * useAsProxy points the JVM's HTTPS proxy setting, which OkHttp honours, at a tunnel to this
 * server, and has the JVM trust that certificate.
 */
package com.dorrara.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend implements HttpHandler {
    private static final Pattern RATINGS = Pattern.compile("/api/v1/submissions/([^/]+)/ratings");
    private static final char[] PASSWORD = "backend".toCharArray();

    private final HttpsServer mServer;
    /** The HTTPS proxy that the app is pointed at: it answers CONNECT with a tunnel to mServer. */
    private final ServerSocket mProxy;
    /** Trainer name per registered device id. */
    private final Map<String, String> mTrainers = new HashMap<>();
    private final Map<String, JSONObject> mSubmissions = new LinkedHashMap<>();
    /** Per submission id, each device's rating, 1 or -1. */
    private final Map<String, Map<String, Integer>> mRatings = new HashMap<>();
    private int mNextId = 1;

    /** Takes proxy connections on the loopback port given, or on a free one for 0. */
    public Backend(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Backend.class.getResourceAsStream("backend.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.createContext("/api/v1/", this);
        mServer.start();
        mProxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = mProxy.accept();
                    new Thread(() -> tunnel(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public Backend useAsProxy() throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + mProxy.getLocalPort());
        System.setProperty("javax.net.ssl.trustStore", Paths.get(Backend.class.getResource("backend.p12").toURI()).toString());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        return this;
    }

    public void stop() throws IOException {
        mProxy.close();
        mServer.stop(0);
    }

    /**
     * Reads the client's CONNECT request up to its empty line, then relays bytes both ways until
     * the server's side ends.
     */
    private void tunnel(Socket client) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), mServer.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            for (int last4 = 0, b; last4 != 0x0d0a0d0a; last4 = (last4 << 8) | b) {
                if ((b = in.read()) < 0) {
                    return;
                }
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException e) {
                    // the other direction ends the tunnel
                }
            });
            up.start();
            server.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException e) {
            // a closed connection ends the tunnel
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject payload = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            boolean post = "POST".equals(exchange.getRequestMethod());
            Matcher ratings = RATINGS.matcher(path);
            Object data;
            if (post && path.equals("/api/v1/users")) {
                data = user(query.get("deviceId"), payload);
            } else if (post && path.equals("/api/v1/submissions")) {
                data = submit(device(query), payload);
            } else if (path.equals("/api/v1/submissions")) {
                data = find(query);
            } else if (post && ratings.matches()) {
                data = rate(ratings.group(1), device(query), payload.getInt("rating"));
            } else {
                throw new NoSuchElementException("no such call: " + path);
            }
            answer = new JSONObject().put("data", data).toString();
        } catch (NoSuchElementException e) {
            status = 404;
            answer = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (Exception e) {
            status = 400;
            answer = "{\"error\":" + JSONObject.quote("" + e.getMessage()) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject user(String deviceId, JSONObject payload) throws Exception {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            mTrainers.put(deviceId, "");
        } else if (!mTrainers.containsKey(deviceId)) {
            throw new NoSuchElementException("unknown device " + deviceId);
        } else {
            mTrainers.put(deviceId, payload.getString("trainerName"));
        }
        return new JSONObject().put("deviceId", deviceId).put("trainerName", mTrainers.get(deviceId));
    }

    private String device(Map<String, String> query) {
        String deviceId = query.get("deviceId");
        if (!mTrainers.containsKey(deviceId)) {
            throw new NoSuchElementException("unknown device " + deviceId);
        }
        return deviceId;
    }

    private JSONObject submit(String deviceId, JSONObject payload) throws Exception {
        String id = "" + mNextId++;
        JSONObject submission = new JSONObject()
                .put("id", id)
                .put("pokemonId", payload.getInt("pokemonId"))
                .put("latitude", payload.getDouble("latitude"))
                .put("longitude", payload.getDouble("longitude"))
                .put("upvotes", 0)
                .put("downvotes", 0)
                .put("created", System.currentTimeMillis() / 1000)
                .put("trainerName", mTrainers.get(deviceId))
                .put("deviceId", deviceId);
        mSubmissions.put(id, submission);
        mRatings.put(id, new HashMap<String, Integer>());
        return submission;
    }

    private JSONArray find(Map<String, String> query) {
        double minLat = Double.parseDouble(query.get("minLatitude"));
        double minLon = Double.parseDouble(query.get("minLongitude"));
        double maxLat = Double.parseDouble(query.get("maxLatitude"));
        double maxLon = Double.parseDouble(query.get("maxLongitude"));
        int limit = Integer.parseInt(query.get("limit"));
        String pokemonId = query.get("pokemonId");
        JSONArray found = new JSONArray();
        for (Iterator<JSONObject> it = mSubmissions.values().iterator(); it.hasNext() && found.length() < limit; ) {
            JSONObject s = it.next();
            double lat = s.optDouble("latitude");
            double lon = s.optDouble("longitude");
            if (lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon
                    && (pokemonId == null || pokemonId.equals("" + s.optInt("pokemonId")))) {
                found.put(s);
            }
        }
        return found;
    }

    /** One rating per device and submission; a -1 from the device that reported it removes it. */
    private JSONObject rate(String id, String deviceId, int rating) throws Exception {
        JSONObject submission = mSubmissions.get(id);
        if (submission == null) {
            throw new NoSuchElementException("no submission " + id);
        }
        if (rating != 1 && rating != -1) {
            throw new IllegalArgumentException("rating must be 1 or -1");
        }
        Map<String, Integer> ratings = mRatings.get(id);
        ratings.put(deviceId, rating);
        int up = 0;
        for (int r : ratings.values()) {
            up += r > 0 ? 1 : 0;
        }
        submission.put("upvotes", up).put("downvotes", ratings.size() - up);
        if (rating == -1 && deviceId.equals(submission.getString("deviceId"))) {
            mSubmissions.remove(id);
            mRatings.remove(id);
        }
        return new JSONObject()
                .put("submissionUpvotes", up)
                .put("submissionDownvotes", ratings.size() - up);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
