/*
 * Runs one shipment check as a foreground service. A worker thread gets a token from Net and
 * fetches the shipment list from Firestore. The main thread then loads the Egypt Post tracking
 * page in an offscreen WebView, injects the check.js asset with the token and rows filled in, and
 * polls window.__chkRes once a second. Every path, success or failure, ends in done, which reports
 * the result, schedules the next run and stops the service. The token and row fields are written
 * on the worker thread and read on the main thread, and started makes sure the script is injected
 * only once.
 */
package com.lornenix.track;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class CheckService extends Service {
    /**
     * The same id serves the progress notification and the result notification, so the result
     * takes the place of the progress one.
     */
    static final int NOTIFICATION_ID = 7;
    static final String CHANNEL_ID = "lornenix_chk";

    WebView webView;
    Handler handler;
    String token;
    String rowsJson;
    long startedAt;
    /**
     * loaded is set by onPageFinished and read by the 30 s watchdog; started blocks a second
     * injection and silences load errors once the script runs.
     */
    boolean loaded = false;
    boolean started = false;

    @Override public void onCreate() { super.onCreate(); handler = new Handler(Looper.getMainLooper()); }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        startedAt = System.currentTimeMillis();
        // Goes foreground before any network work, so the progress notification is visible while
        // the check runs.
        startFg("بيتفحص الشحنات...");
        new Thread(() -> {
            try {
                token = Net.token(this);
                if (token == null) { done("مقدرتش أقرأ", "محتاج تسجيل دخول في الأبليكيشن"); return; }
                Net.Resp shipDoc = Net.getResp("https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents/ship/shipments.v1", token);
                // A non-200 status or a body that isn't JSON is reported as a protection page;
                // Net.diag builds the detail text from the code and body.
                if (shipDoc.code != 200 || !Net.looksJson(shipDoc.body)) { done("الموقع رجّع صفحة حماية", Net.diag(shipDoc.code, shipDoc.body)); return; }
                // The shipment list is kept as one JSON string in fields.v.stringValue, and it
                // stays a string, ready to be spliced into the script.
                try { rowsJson = new JSONObject(shipDoc.body).getJSONObject("fields").getJSONObject("v").getString("stringValue"); }
                catch (Exception e) { done("رد غير متوقع", Net.diag(shipDoc.code, shipDoc.body)); return; }
                // The WebView has to be created on the main thread, so this work moves to the main
                // looper.
                handler.post(this::openWeb);
            } catch (Exception e) { done("مقدرتش أقرأ", clean(e)); }
        }).start();
        return START_NOT_STICKY;
    }

    void openWeb() {
        try {
            webView = new WebView(this);
            WebSettings s = webView.getSettings();
            s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true);
            s.setUserAgentString("Mozilla/5.0 (Linux; Android 13; SM-A536B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true); cm.setAcceptThirdPartyCookies(webView, true);
            webView.setWebViewClient(new WebViewClient() {
                // onPageFinished may fire more than once; each call schedules startEngine 5 s
                // later, but only the first one passes its started check.
                @Override public void onPageFinished(WebView view, String url) { loaded = true; handler.postDelayed(() -> startEngine(view), 5000); }
                @Override public void onReceivedError(WebView view, int code, String desc, String url) {
                    handler.post(() -> { if (!started) done("مقدرتش أفتح موقع البريد", "كود "+code+" · "+desc); });
                }
            });
            webView.loadUrl("https://egyptpost.gov.eg/ar-eg/Home/EServices/Track-And-Trace");
            // The 30 s watchdog ends the run only if the page never finished loading and the
            // script never started.
            handler.postDelayed(() -> { if (!started && !loaded) done("الصفحة ما كملتش تحميل", "مرّت ٣٠ ثانية والموقع مارجّعش الصفحة كاملة — جرّب تاني"); }, 30000);
        } catch (Exception e) { done("مقدرتش أقرأ", String.valueOf(e.getMessage())); }
    }

    void startEngine(WebView view) {
        if (view == null || token == null || started) return;
        started = true;
        try {
            // The placeholders are swapped for the raw text, so rowsJson must be valid where
            // __ROWS__ sits in check.js.
            String js = readAsset("check.js").replace("__TOKEN__", token).replace("__ROWS__", rowsJson);
            // Clearing the result first means the poll only sees output from this injection; the
            // two evaluations run in order.
            view.evaluateJavascript("window.__chkRes=''", null);
            view.evaluateJavascript(js, null);
            pollRes(view, 0);
        } catch (Exception e) { done("مقدرتش أقرأ", String.valueOf(e.getMessage())); }
    }

    void pollRes(WebView view, int n) {
        if (view == null) return;
        // Each poll waits 1 s, and n runs from 0 to 60, so the run gives up after about 61 s.
        if (n > 60) { done("رد غير متوقع من الصفحة", "الصفحة مارجّعتش نتيجة خلال ٦٠ ثانية"); return; }
        handler.postDelayed(() -> {
            if (view == null) return;
            view.evaluateJavascript("(window.__chkRes||'')", value -> {
                String v = (value==null) ? "" : value.trim();
                // evaluateJavascript hands back a JSON-encoded value, so an empty result arrives
                // as two quote characters and keeps the poll going. Only the stripped copy is
                // tested, and finishWith still gets the raw value.
                if (v.length()>2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length()-1);
                if (v.length() > 2) finishWith(value); else pollRes(view, n+1);
            });
        }, 1000);
    }

    void finishWith(String raw) {
        try {
            String r = raw;
            // Only the outer quotes, escaped quotes and escaped backslashes are undone; any other
            // JSON escape stays as written.
            if (r != null && r.length()>1 && r.startsWith("\"") && r.endsWith("\"")) {
                r = r.substring(1, r.length()-1).replace("\\\"","\"").replace("\\\\","\\");
            }
            if (r == null || r.isEmpty() || "null".equals(r.trim()) || !r.trim().startsWith("{"))
                { done("رد غير متوقع من الصفحة", Net.diag(0, r)); return; }
            JSONObject res = new JSONObject(r);
            String at = res.optString("at", "");
            int ok = res.optInt("ok", 0), bad = res.optInt("bad", 0);
            String err = res.optString("err", "");
            JSONObject first = res.optJSONObject("first");
            // For example, ok=3 and bad=1 give "checked 3 shipments — failed 1"; the failure part
            // is left out when bad is 0.
            String body = "اتفحصت "+ok+" شحنة" + (bad>0 ? " — فشل " + bad : "");
            if (first != null) body += " | أول شحنة "+first.optString("wb")+": قبل «"+first.optString("before")+"» بعد «"+first.optString("after")+"»";
            // Any ok count above zero counts as success even if some shipments failed; otherwise
            // the script's err text is shown, or a default message.
            if (ok > 0) done("تم الفحص الساعة " + at, body);
            else done("مقدرتش أقرأ", err.isEmpty() ? "موقع البريد مارضاش يرجّع البيانات" : err);
        }
        catch (Exception e) { done("رد غير متوقع", clean(e)); }
    }

    static String clean(Exception e){ String m=String.valueOf(e.getMessage());
        // These substrings match org.json parse errors and add a hint that the reply was probably
        // a protection page.
        if (m.contains("cannot be converted to JSONObject")||m.contains("Unterminated")||m.contains("Expected"))
            return "الرد اللي رجع مش JSON (غالبًا صفحة حماية) — "+m; return m; }

    String readAsset(String name) throws IOException {
        try (InputStream is = getAssets().open(name)) {
        ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n;
        while ((n = is.read(buf)) > 0) b.write(buf, 0, n);
        return new String(b.toByteArray(), StandardCharsets.UTF_8); }
    }

    void startFg(String text) {
        NotificationManager m = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26, and creating the same channel again does not add a new
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) m.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "فحص الشحنات", NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION_ID, build(text, ""));
    }
    Notification build(String t, String s) {
        Notification.Builder b = (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return b.setContentTitle(t).setContentText(s).setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(false).setAutoCancel(true).build();
    }
    void done(String t, String s) {
        try {
            NotificationManager m = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The progress notification is removed first, then the result is posted under the same
            // id, and dismissing it clears it.
            stopForeground(true);
            m.notify(NOTIFICATION_ID, build(t, s));
            // "last" and "lastAt" are what MainActivity shows when it opens.
            getSharedPreferences("lornenix", MODE_PRIVATE).edit().putString("last", t+" — "+s).putLong("lastAt", System.currentTimeMillis()).apply();
            // The broadcast is limited to this package; MainActivity's receiver shows the title
            // and body.
            Intent b = new Intent("com.lornenix.track.RESULT"); b.setPackage(getPackageName());
            b.putExtra("title", t).putExtra("body", s); sendBroadcast(b);
            Sched.next(this);
        } catch (Exception ignored) {}
        stopSelf();
    }
    @Override public IBinder onBind(Intent i) { return null; }
    @Override public void onDestroy() { if (webView != null) { webView.destroy(); webView = null; } super.onDestroy(); }
}
