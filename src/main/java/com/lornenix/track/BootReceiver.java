/*
 * Whatever broadcast reaches this receiver, it asks Sched.next to schedule the next shipment check
 * again.
 */
package com.lornenix.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        Sched.next(c); // رجّع الجدولة بعد إعادة التشغيل
    }
}
