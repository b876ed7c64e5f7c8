/*
 * Test stand-in for Firebase, one HTTP server on loopback at a port chosen at start. Requests come
 * as /<host>/<path>, the way Net rewrites them when lornenix.host is set to url().
 * - Firebase Auth (identitytoolkit, securetoken) is a sign-in service, so this part is a plain
 *   stand-in: it signs in the accounts that its caller adds, with tokens of its own making.
 * - Firestore is a small working replacement: documents kept in memory, read by GET and written by
 *   PATCH (honouring updateMask.fieldPaths), both behind an ID token that the auth part issued.
 */
package com.lornenix.track;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class FirebaseStub {
    final HttpServer server;
    final Map<String, String> accounts = new ConcurrentHashMap<>(); // address -> password
    final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // refresh token -> address
    final Set<String> idTokens = ConcurrentHashMap.newKeySet();
    final List<String> mailed = new CopyOnWriteArrayList<>(); // addresses a reset link went to
    final Map<String, JSONObject> docs = new ConcurrentHashMap<>(); // path below documents/ -> fields

    static class Fail extends Exception { final int code; Fail(int code, String m) { super(m); this.code = code; } }

    FirebaseStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url() { return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort(); }

    void stop() { server.stop(0); }

    /** Stores fields of a document, as a PATCH does; a null mask replaces all fields. */
    synchronized JSONObject put(String path, JSONObject fields, List<String> mask) throws Exception {
        JSONObject d = mask == null ? new JSONObject(fields.toString()) : docs.getOrDefault(path, new JSONObject());
        if (mask != null) for (String f : mask) if (fields.has(f)) d.put(f, fields.get(f)); else d.remove(f);
        docs.put(path, d);
        return d;
    }

    void handle(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200; String r;
        try { r = answer(x.getRequestMethod(), x.getRequestURI().getPath(), form(x.getRequestURI().getRawQuery()), body, x.getRequestHeaders().getFirst("Authorization")).toString(); }
        catch (Exception e) { // Firebase's error shape: {"error":{"code":..,"message":..}}
            code = e instanceof Fail ? ((Fail) e).code : 400;
            r = "{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}}";
        }
        byte[] out = r.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        x.sendResponseHeaders(code, out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }

    /** A query string or form body as name -> values. */
    static Map<String, List<String>> form(String s) throws IOException {
        Map<String, List<String>> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) { String[] p = kv.split("=", 2); m.computeIfAbsent(URLDecoder.decode(p[0], "UTF-8"), k -> new ArrayList<>()).add(p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : ""); }
        return m;
    }

    JSONObject answer(String method, String path, Map<String, List<String>> q, String body, String auth) throws Exception {
        if (path.endsWith("/accounts:signInWithPassword")) {
            JSONObject b = new JSONObject(body); String email = b.optString("email"), pw = b.optString("password");
            if (!accounts.containsKey(email)) throw new Fail(400, "EMAIL_NOT_FOUND");
            if (pw.isEmpty()) throw new Fail(400, "MISSING_PASSWORD");
            if (!accounts.get(email).equals(pw)) throw new Fail(400, "INVALID_PASSWORD");
            String rt = UUID.randomUUID().toString(); refreshTokens.put(rt, email);
            return new JSONObject().put("idToken", idToken()).put("refreshToken", rt);
        }
        if (path.endsWith("/accounts:sendOobCode")) {
            String email = new JSONObject(body).optString("email");
            if (!accounts.containsKey(email)) throw new Fail(400, "EMAIL_NOT_FOUND");
            mailed.add(email);
            return new JSONObject().put("email", email);
        }
        if (path.startsWith("/securetoken.googleapis.com/v1/token")) {
            String rt = form(body).getOrDefault("refresh_token", List.of("")).get(0);
            if (!refreshTokens.containsKey(rt)) throw new Fail(400, "INVALID_REFRESH_TOKEN");
            return new JSONObject().put("id_token", idToken()).put("refresh_token", rt);
        }
        int at = path.indexOf("/documents/");
        if (!path.startsWith("/firestore.googleapis.com/v1/projects/") || at < 0) throw new Fail(404, "no such path: " + path);
        if (auth == null || !idTokens.contains(auth.replaceFirst("^Bearer ", ""))) throw new Fail(401, "Request had invalid authentication credentials.");
        String doc = path.substring(at + 11), name = path.substring("/firestore.googleapis.com/v1/".length());
        JSONObject fields;
        if ("PATCH".equals(method)) fields = put(doc, new JSONObject(body).getJSONObject("fields"), q.get("updateMask.fieldPaths"));
        else if ("GET".equals(method) && docs.containsKey(doc)) fields = docs.get(doc);
        else if ("GET".equals(method)) throw new Fail(404, "Document \"" + name + "\" not found.");
        else throw new Fail(405, "method " + method);
        return new JSONObject().put("name", name).put("fields", fields);
    }

    String idToken() { String t = "id-" + UUID.randomUUID(); idTokens.add(t); return t; }
}
