/*
 * The automatic check's schedule: one exact alarm that starts CheckService "every" hours from now
 * (1 when unset), set only while "on" is true in the "lornenix" preferences.
 */
package com.lornenix.track;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class Sched {
    static void next(Context c) {
        SharedPreferences p = c.getSharedPreferences("lornenix", Context.MODE_PRIVATE);
        if (!p.getBoolean("on", false)) return; // الفحص الأوتوماتيك مقفول
        long at = System.currentTimeMillis() + p.getInt("every", 1) * AlarmManager.INTERVAL_HOUR;
        alarms(c).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent(c));
    }

    static void cancel(Context c) { alarms(c).cancel(intent(c)); }

    static AlarmManager alarms(Context c) { return (AlarmManager) c.getSystemService(Context.ALARM_SERVICE); }

    // نفس الـ PendingIntent كل مرة، فالمنبّه الجديد بيحل مكان القديم
    static PendingIntent intent(Context c) {
        Intent i = new Intent(c, CheckService.class);
        int f = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.getForegroundService(c, 0, i, f) : PendingIntent.getService(c, 0, i, f);
    }
}
