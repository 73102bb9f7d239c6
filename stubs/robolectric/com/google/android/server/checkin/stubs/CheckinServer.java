/*
 * Small working replacement for the checkin server (/checkin, /crash, /content/default), on the
 * JDK's HTTP server at 127.0.0.1 on a free port. Whoever runs the service starts it, says what it
 * answers, and points the code's fixed URLs at url() with GoogleHttpClient's url: rules.
 */
package com.google.android.server.checkin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckinServer {
    /** The checkin requests and crash reports received, in order. */
    public final List<JSONObject> checkins = Collections.synchronizedList(new ArrayList<>());
    public final List<byte[]> crashes = Collections.synchronizedList(new ArrayList<>());

    /** What /checkin answers: its status, stats_ok, and the settings, digest and intents given. */
    public volatile int checkinStatus = 200;
    public volatile boolean statsOk = true;
    public final Map<String, String> settings = Collections.synchronizedMap(new LinkedHashMap<>());
    public volatile String digest;
    public final JSONArray intents = new JSONArray();

    /** What /crash answers. */
    public volatile int crashStatus = 200;

    /** What /content/default answers: the status with this body, or with this Location. */
    public volatile int contentStatus = 200;
    public volatile String contentBody = "";
    public volatile String contentLocation;

    private final HttpServer mServer;

    public CheckinServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/checkin", this::checkin);
        mServer.createContext("/crash", exchange -> {
            crashes.add(exchange.getRequestBody().readAllBytes());
            reply(exchange, crashStatus, "");
        });
        mServer.createContext("/content/default", exchange -> {
            if (contentLocation != null) {
                exchange.getResponseHeaders().set("Location", contentLocation);
            }
            reply(exchange, contentStatus, contentBody);
        });
        mServer.start();
    }

    /** The base URL, e.g. "http://127.0.0.1:40000/". */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void checkin(HttpExchange exchange) throws IOException {
        JSONObject request;
        try {
            request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
        } catch (JSONException e) {
            reply(exchange, 400, "");
            return;
        }
        checkins.add(request);
        try {
            JSONObject reply = new JSONObject();
            reply.put("stats_ok", statsOk);
            reply.put("time_msec", System.currentTimeMillis());
            if (request.has("market_checkin")) reply.put("market_ok", true);
            if (digest != null) {
                reply.put("digest", digest);
                JSONArray array = new JSONArray();
                synchronized (settings) {
                    for (Map.Entry<String, String> e : settings.entrySet()) {
                        array.put(new JSONObject().put("name", e.getKey())
                                .put("value", e.getValue()));
                    }
                }
                reply.put("setting", array);
            }
            if (intents.length() > 0) reply.put("intent", intents);
            reply(exchange, checkinStatus, reply.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
