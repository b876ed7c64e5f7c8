/*
 * Drives MainActivity against FirebaseStub: the state the screen opens with, sign-in, and the
 * password-reset request. It also holds the await, button and toast helpers that CheckServiceTest
 * reuses. Each test starts the stub with one account and points Net at it through lornenix.host.
 */
package com.lornenix.track;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    FirebaseStub stub;
    SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("lornenix", Context.MODE_PRIVATE);

    @Before public void start() throws Exception {
        stub = new FirebaseStub(); stub.accounts.put("user+track1@mail.example", "secret");
        System.setProperty("lornenix.host", stub.url());
    }
    @After public void stop() { System.clearProperty("lornenix.host"); stub.stop(); }

    /** Runs the main looper until ok holds, while the app's worker threads talk to the stand-in. */
    static void await(BooleanSupplier ok) throws InterruptedException {
        // This allows at most 200 rounds of 50 ms, about 10 s. Each round runs the work queued on
        // the main looper, then sleeps so that worker threads get real time with the stub's HTTP
        // server.
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        // If time runs out, this fails the test with no message.
        assertTrue(ok.getAsBoolean());
    }
    static Button button(MainActivity a, String text) {
        // Only the direct children of the content view's first child are searched, so a button
        // nested deeper is not found.
        ViewGroup l = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < l.getChildCount(); i++) { View v = l.getChildAt(i); if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v; }
        throw new AssertionError("no button " + text);
    }
    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    @Test public void opensWithTheStoredState() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(a.email); assertNotNull(a.pw);
        assertEquals("كل ساعة", a.spinner.getSelectedItem());
        assertEquals("الفحص الأوتوماتيك: مقفول (اضغط للتشغيل)", a.toggle.getText().toString());
        assertEquals("لسه ما اشتغلش", a.status.getText().toString());

        // commit writes at once, before the next activity reads the values. A stored "rt" should
        // give a screen without the email field, and "every" 5 should select the five-hour label.
        prefs.edit().putString("rt", "x").putBoolean("on", true).putInt("every", 5).commit();
        a = Robolectric.setupActivity(MainActivity.class);
        assertNull(a.email);
        assertEquals("كل 5 ساعات", a.spinner.getSelectedItem());
        assertEquals("الفحص الأوتوماتيك: شغال (اضغط للإيقاف)", a.toggle.getText().toString());
    }

    @Test public void signsInAsTheHintPromises() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // Net.norm turns "user" into the stub's account, so only the password is wrong. The stub
        // answers 400 INVALID_PASSWORD, and Net.ok throws that message.
        a.email.setText("user"); a.pw.setText("wrong");
        button(a, "تسجيل الدخول").performClick();
        await(() -> toast() != null);
        assertEquals("فشل الدخول: INVALID_PASSWORD", toast());
        // Net.signIn throws before it writes "rt", so a failed sign-in leaves no token behind.
        assertNull(prefs.getString("rt", null));

        a.pw.setText("secret");
        button(a, "تسجيل الدخول").performClick();
        await(() -> "تم الدخول".equals(toast()));
        assertTrue(stub.refreshTokens.containsKey(prefs.getString("rt", null)));
        // Once sign-in succeeds, the controller holds a new activity instance, and that instance
        // is in the signed-in state.
        assertNotSame(a, c.get());
        assertNull(c.get().email);
        // Exactly one receiver for the RESULT action must remain after the activity is replaced.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().filter(w -> w.intentFilter.hasAction("com.lornenix.track.RESULT")).count());
    }

    @Test public void forgotPasswordMailsTheNormalisedAddress() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // A blank address is refused on the main thread with no request, so the toast can be read
        // at once.
        a.email.setText("  ");
        button(a, "نسيت كلمة السر").performClick();
        assertEquals("اكتب الإيميل الأول", toast());

        a.email.setText("user");
        button(a, "نسيت كلمة السر").performClick();
        await(() -> toast().startsWith("رابط إعادة تعيين"));
        // Net.resetPassword sends its argument unchanged. The stub recording the normalised
        // address therefore means the screen passes norm's result.
        assertEquals("[user+track1@mail.example]", stub.mailed.toString());
    }
}
