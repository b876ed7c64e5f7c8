/*
 * Checks the alarm that Sched keeps, through Robolectric's ShadowAlarmManager. The alarm is driven
 * by MainActivity's on/off toggle and interval picker, and by the boot broadcast. Only intents and
 * alarms are inspected, so no stub server is needed.
 */
package com.lornenix.track;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class SchedTest {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.getSharedPreferences("lornenix", Context.MODE_PRIVATE);
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test public void toggleAndPickerDriveTheAlarm() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.toggle.performClick();
        assertTrue(prefs.getBoolean("on", false));
        // Turning the check on also starts CheckService at once, besides scheduling it.
        assertEquals(CheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("الفحص الأوتوماتيك: شغال (اضغط للإيقاف)", a.toggle.getText().toString());

        // Item 3 of the picker is expected to store 5 hours. idle lets the selection listener run.
        a.spinner.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, prefs.getInt("every", 0));
        // Sched.intent always builds the same PendingIntent, so setting the alarm again replaces
        // the earlier one instead of adding a second.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm s = alarms.peekNextScheduledAlarm();
        // The trigger is now + 5 × 3,600,000 = 18,000,000 ms, allowing a minute for elapsed test
        // time.
        assertEquals(5 * 3600_000L, s.getTriggerAtMs() - System.currentTimeMillis(), 60_000);
        assertEquals(CheckService.class.getName(), shadowOf(s.operation).getSavedIntent().getComponent().getClassName());

        a.toggle.performClick();
        assertFalse(prefs.getBoolean("on", true));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test public void bootSchedulesOnlyWhileOn() {
        // "on" is still false here, so Sched.next returns before setting anything.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());

        prefs.edit().putBoolean("on", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarms.peekNextScheduledAlarm());
    }
}
