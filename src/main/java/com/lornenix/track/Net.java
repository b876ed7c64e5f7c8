/*
 * The app's HTTP calls, all static: Firebase Auth's sign-in, password reset and token refresh over
 * its REST API, and the authorised GET that CheckService reads Firestore with. Every request goes
 * through req; when the system property lornenix.host is set (e.g. http://127.0.0.1:PORT), req puts
 * it in place of the URL's leading "https://", so the stand-in in stubs/ answers.
 */
package com.lornenix.track;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

public class Net {
    static final String API_KEY = "YOUR_WEB_API_KEY"; // مفتاح Firebase Web API
    static final String AUTH = "https://identitytoolkit.googleapis.com/v1/accounts:";

    /** The code and body of one HTTP reply. */
    static class Resp { final int code; final String body; Resp(int code, String body) { this.code = code; this.body = body; } }

    // "user" لوحدها بتبقى user+track1@mail.example
    static String norm(String email) { String e = email.trim(); return e.isEmpty() || e.contains("@") ? e : e + "+track1@mail.example"; }

    static void signIn(Context c, String email, String pw) throws Exception {
        String q = new JSONObject().put("email", norm(email)).put("password", pw).put("returnSecureToken", true).toString();
        JSONObject r = ok(req(AUTH + "signInWithPassword?key=" + API_KEY, "application/json", q, null));
        c.getSharedPreferences("lornenix", Context.MODE_PRIVATE).edit().putString("rt", r.getString("refreshToken")).apply();
    }

    static void resetPassword(String email) throws Exception {
        ok(req(AUTH + "sendOobCode?key=" + API_KEY, "application/json", new JSONObject().put("requestType", "PASSWORD_RESET").put("email", email).toString(), null));
    }

    /** The ID token traded for the stored refresh token, or null before any sign-in. */
    static String token(Context c) throws Exception {
        String rt = c.getSharedPreferences("lornenix", Context.MODE_PRIVATE).getString("rt", null);
        if (rt == null) return null;
        String q = "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(rt, "UTF-8");
        return ok(req("https://securetoken.googleapis.com/v1/token?key=" + API_KEY, "application/x-www-form-urlencoded", q, null)).getString("id_token");
    }

    static Resp getResp(String url, String token) throws IOException { return req(url, null, null, token); }

    static boolean looksJson(String body) { String s = body == null ? "" : body.trim(); return s.startsWith("{") || s.startsWith("["); }

    // الكود وأول ٢٠٠ حرف من الرد
    static String diag(int code, String body) {
        String s = body == null ? "" : body.replaceAll("\\s+", " ").trim();
        return "كود " + code + " · " + (s.length() > 200 ? s.substring(0, 200) + "…" : s);
    }

    // A reply that isn't 200 throws with Firebase's error.message, or diag when it has none.
    static JSONObject ok(Resp r) throws Exception {
        if (r.code == 200) return new JSONObject(r.body);
        String m; try { m = new JSONObject(r.body).getJSONObject("error").getString("message"); } catch (Exception e) { m = diag(r.code, r.body); }
        throw new Exception(m);
    }

    static Resp req(String url, String type, String body, String token) throws IOException {
        String host = System.getProperty("lornenix.host");
        if (host != null && url.startsWith("https://")) url = host + "/" + url.substring(8);
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setConnectTimeout(20000); h.setReadTimeout(30000);
        if (token != null) h.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            h.setDoOutput(true); h.setRequestProperty("Content-Type", type);
            try (OutputStream o = h.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = h.getResponseCode();
        InputStream is = code < 400 ? h.getInputStream() : h.getErrorStream();
        if (is == null) return new Resp(code, "");
        try (Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A")) { return new Resp(code, s.hasNext() ? s.next() : ""); }
    }
}
