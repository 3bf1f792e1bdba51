/*
 * Stand-in server: one HTTP request to the service as the areas see it, and the ways to answer it
 * (JSON, raw bytes, the session cookie). Part of the stand-in, not the real service.
 */
package standin.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class Request {
    /** An error answer: {"code": code, "error": message} with the status. */
    static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static final String COOKIE = "gans_native_session";

    final String method;
    final String host;
    final String path;
    final Map<String, String> query = new HashMap<>();
    final Headers headers;
    final byte[] body;
    /** The session token from the cookie, "" without one. */
    final String session;
    private final HttpExchange exchange;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        headers = exchange.getRequestHeaders();
        String hostHeader = String.valueOf(headers.getFirst("Host"));
        host = hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        path = exchange.getRequestURI().getRawPath();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        body = exchange.getRequestBody().readAllBytes();
        String token = "";
        String cookies = headers.getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] parts = cookie.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(COOKIE)) token = parts[1];
            }
        }
        session = token;
    }

    boolean is(String method, String host, String path) {
        return this.method.equals(method) && this.host.equals(host) && this.path.equals(path);
    }

    /** The body as a JSON object ({} when empty); a malformed one is answered 400 by the server. */
    JSONObject json() throws JSONException {
        return new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
    }

    /** The signed-in user, or a 401 AUTH_REQUIRED answer. */
    ServerState.User user() throws Failure {
        ServerState.User user = ServerState.sessionUser(session);
        if (user == null) throw new Failure(401, "AUTH_REQUIRED", "Войдите в аккаунт снова");
        return user;
    }

    /** Sets the session cookie; "" with max age 0 ends it. */
    void cookie(String token, long maxAgeSeconds) {
        exchange.getResponseHeaders().add("Set-Cookie",
                COOKIE + "=" + token + "; Max-Age=" + maxAgeSeconds + "; Path=/; Secure; HttpOnly");
    }

    void send(int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    void json(int status, JSONObject json) throws IOException {
        send(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    void ok(JSONObject json) throws IOException {
        json(200, json);
    }

    void error(int status, String code, String message) throws Exception {
        json(status, new JSONObject().put("code", code).put("error", message));
    }
}
