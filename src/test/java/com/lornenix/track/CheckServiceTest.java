/*
 * Runs CheckService end to end under Robolectric against FirebaseStub. Each test signs in through
 * Net, starts the service from the intent that the check button sends, and plays the shipment page
 * inside the service's WebView. It then reads the outcome in three places: the posted
 * notification, the "last" preference and the screen's status text. One test covers a full report.
 * The other walks the failures in order: not signed in, no shipment document, and an error
 * reported by the page.
 */
package com.lornenix.track;

import static com.lornenix.track.MainActivityTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CheckServiceTest {
    static final String ROWS = "[{\"wb\":\"EA1\",\"status\":\"في الطريق\"}]";
    Application app = RuntimeEnvironment.getApplication();
    FirebaseStub stub;
    MainActivity screen;

    @Before public void start() throws Exception {
        // The account is keyed by the address that Net.norm makes of "user", so Net.signIn(app,
        // "user", "secret") finds it.
        stub = new FirebaseStub(); stub.accounts.put("user+track1@mail.example", "secret");
        System.setProperty("lornenix.host", stub.url());
        screen = Robolectric.setupActivity(MainActivity.class);
    }
    /**
     * Clearing the property stops later tests in the same JVM from being sent to a server that has
     * been stopped.
     */
    @After public void stop() { System.clearProperty("lornenix.host"); stub.stop(); }

    /** Starts the service from the intent that "فحص دلوقتي" sends. */
    CheckService check() {
        MainActivityTest.button(screen, "فحص دلوقتي").performClick();
        // getNextStartedService returns the intent that the click recorded. create() followed by
        // startCommand(0, 1) runs the service's lifecycle on that intent, with start id 1.
        return Robolectric.buildService(CheckService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }
    String note(String key) {
        // This gives null until a notification with that id has been posted, so await can poll on
        // it. A missing extra becomes the text "null".
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(CheckService.NOTIFICATION_ID);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(key));
    }
    void signedInWithRows() throws Exception {
        Net.signIn(app, "user", "secret");
        // A null mask replaces all fields. The document gets one field, v, whose stringValue holds
        // the ROWS JSON.
        stub.put("ship/shipments.v1", new JSONObject().put("v", new JSONObject().put("stringValue", ROWS)), null);
    }
    /** Plays the page: it finishes loading, takes the script, and answers the poll with result. */
    String page(CheckService s, String result) throws Exception {
        await(() -> s.webView != null);
        ShadowWebView w = shadowOf(s.webView);
        assertEquals("https://egyptpost.gov.eg/ar-eg/Home/EServices/Track-And-Trace", w.getLastLoadedUrl());
        // The shadow WebView loads nothing, so the test fires onPageFinished itself with the URL
        // the service asked for.
        w.getWebViewClient().onPageFinished(s.webView, w.getLastLoadedUrl());
        // Advancing the main looper's clock by 5 s runs any delayed posts, after which the script
        // is expected to have been evaluated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        String js = w.getLastEvaluatedJavascript();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The result is passed JSON-quoted, in the form that evaluateJavascript hands a string
        // value to its callback.
        w.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(result));
        return js;
    }

    @Test public void checkReportsThePagesResult() throws Exception {
        signedInWithRows();
        String js = page(check(), "{\"at\":\"10:00\",\"ok\":2,\"bad\":1,\"err\":\"\",\"first\":{\"wb\":\"EA1\",\"before\":\"في الطريق\",\"after\":\"اتسلمت\"}}");
        assertTrue(js.contains("rows = " + ROWS + ";"));
        // The script must carry one of the ID tokens the stub issued, in quotes.
        assertTrue(stub.idTokens.stream().anyMatch(t -> js.contains("\"" + t + "\"")));
        // The expected text is built from the result above: ok 2, bad 1, and first EA1 with its
        // before and after status.
        String body = "اتفحصت 2 شحنة — فشل 1 | أول شحنة EA1: قبل «في الطريق» بعد «اتسلمت»";
        assertEquals("تم الفحص الساعة 10:00", note(Notification.EXTRA_TITLE));
        assertEquals(body, note(Notification.EXTRA_TEXT));
        assertEquals("تم الفحص الساعة 10:00 — " + body, app.getSharedPreferences("lornenix", Context.MODE_PRIVATE).getString("last", null));
        // The screen updates through the main looper. It joins title and body with a newline,
        // while "last" joins them with " — ".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("تم الفحص الساعة 10:00\n" + body, screen.status.getText().toString());
    }

    @Test public void failedStepsSayWhy() throws Exception {
        // Nothing is stored under "rt" yet, so Net.token returns null.
        check();
        await(() -> "محتاج تسجيل دخول في الأبليكيشن".equals(note(Notification.EXTRA_TEXT)));
        assertEquals("مقدرتش أقرأ", note(Notification.EXTRA_TITLE));

        Net.signIn(app, "user", "secret"); // no shipment document yet: Firestore answers 404
        check();
        await(() -> "الموقع رجّع صفحة حماية".equals(note(Notification.EXTRA_TITLE)));
        // This is Net.diag's form: the code, then the stub's JSON error body with its whitespace
        // collapsed.
        assertTrue(note(Notification.EXTRA_TEXT), note(Notification.EXTRA_TEXT).matches("كود 404 · \\{\"error\".*not found.*"));

        signedInWithRows();
        // A non-empty err makes err the notification text, even though the page did answer.
        page(check(), "{\"at\":\"10:00\",\"ok\":0,\"bad\":1,\"err\":\"كود 500 للشحنة EA1\",\"first\":null}");
        assertEquals("مقدرتش أقرأ", note(Notification.EXTRA_TITLE));
        assertEquals("كود 500 للشحنة EA1", note(Notification.EXTRA_TEXT));
    }
}
