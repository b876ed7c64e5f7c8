/*
 * Builds the whole screen in code: a login form, an interval picker, an automatic-check toggle, a
 * check-now button and a status line. All state sits in the "lornenix" SharedPreferences shared with
 * CheckService: "every" holds the interval in hours, "on" the toggle, and "last" the latest result
 * text. Checks run by starting CheckService, which reschedules itself through Sched. Results
 * arrive live through the com.lornenix.track.RESULT broadcast.
 */
package com.lornenix.track;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
    SharedPreferences prefs;
    TextView status;
    Button toggle;
    Spinner spinner;
    EditText email, pw;
    BroadcastReceiver r;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences("lornenix", MODE_PRIVATE);
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL);
        int pad = (int)(16*getResources().getDisplayMetrics().density); l.setPadding(pad,pad,pad,pad);

        TextView h = new TextView(this); h.setText("فحص الشحنات الأوتوماتيك"); h.setTextSize(20); l.addView(h);

        // فورم تسجيل الدخول بيظهر بس لو مفيش rt محفوظ على الجهاز.
        if (prefs.getString("rt", null) == null) {
            email = new EditText(this); email.setHint("إيميل الدخول"); email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            email.setText("user+track1@mail.example");
            pw = new EditText(this); pw.setHint("كلمة السر"); pw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
            TextView acct = new TextView(this); acct.setText("الحساب: user+track1@mail.example\n(أو اكتب user ويتحوّل لوحده)"); acct.setTextSize(13);
            Button go = new Button(this); go.setText("تسجيل الدخول");
            Button fp = new Button(this); fp.setText("نسيت كلمة السر");
            l.addView(email); l.addView(acct); l.addView(pw); l.addView(go); l.addView(fp);
            fp.setOnClickListener(v -> {
                // The address goes through Net.norm, and an empty result stops here before any
                // thread starts.
                String em = Net.norm(email.getText().toString());
                if (em.length()==0) { Toast.makeText(this,"اكتب الإيميل الأول",Toast.LENGTH_LONG).show(); return; }
                Toast.makeText(this,"بيبعت رابط إعادة التعيين...",Toast.LENGTH_SHORT).show();
                // Network calls run off the main thread; each toast is posted back with
                // runOnUiThread.
                new Thread(() -> {
                    try { Net.resetPassword(em); runOnUiThread(() -> Toast.makeText(this,"رابط إعادة تعيين كلمة السر راح على الإيميل: "+em+" — افتح الإيميل واضغط الرابط.",Toast.LENGTH_LONG).show()); }
                    catch (Exception e) { runOnUiThread(() -> Toast.makeText(this,"مقدرتش أبعت الرابط: "+e.getMessage(),Toast.LENGTH_LONG).show()); }
                }).start();
            });
            go.setOnClickListener(v -> new Thread(() -> {
                // Sign-in passes the trimmed text, not Net.norm's result. On success, recreate
                // runs onCreate again, which hides the form once an rt value is stored.
                try { Net.signIn(this, email.getText().toString().trim(), pw.getText().toString()); runOnUiThread(() -> { Toast.makeText(this,"تم الدخول",Toast.LENGTH_SHORT).show(); recreate(); }); }
                catch (Exception e) { runOnUiThread(() -> Toast.makeText(this,"فشل الدخول: "+e.getMessage(),Toast.LENGTH_LONG).show()); }
            }).start());
        }

        spinner = new Spinner(this);
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
            new String[]{"كل ساعة","كل ساعتين","كل 3 ساعات","كل 5 ساعات","كل 10 ساعات"});
        spinner.setAdapter(ad);
        // Positions line up with the labels, so position 3 means 5 hours. A stored value that
        // isn't in the list leaves the spinner at its first entry.
        int[] vals = {1,2,3,5,10};
        int cur = prefs.getInt("every", 1);
        for (int i=0;i<5;i++) if (vals[i]==cur) spinner.setSelection(i);
        l.addView(spinner);

        toggle = new Button(this); l.addView(toggle);
        Button now = new Button(this);
        now.setText("فحص دلوقتي");
        now.setTextSize(20);
        now.setPadding(pad, pad*2, pad, pad*2);
        l.addView(now);
        now.setOnClickListener(v -> {
            // status is assigned a few lines below, and clicks can't arrive until onCreate has
            // finished, so it is set by then.
            status.setText("بيتفحص... استنى شوية");
            startService(new Intent(this, CheckService.class));
        });
        status = new TextView(this); status.setTextSize(15); status.setTextIsSelectable(true); status.setPadding(0,pad,0,0); l.addView(status);
        setContentView(l);
        // refresh needs toggle and status to exist, so it runs only after both are built.
        refresh();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Saves the hours for the chosen position, and reschedules only while automatic
                // checking is on, so a new interval takes effect at once.
                prefs.edit().putInt("every", vals[pos]).apply();
                if (prefs.getBoolean("on", false)) Sched.next(MainActivity.this);
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });

        toggle.setOnClickListener(v -> {
            // Switching on runs a check right away, and that check's done call schedules the next
            // one; switching off cancels the pending schedule.
            boolean on = !prefs.getBoolean("on", false);
            prefs.edit().putBoolean("on", on).apply();
            if (on) startService(new Intent(this, CheckService.class));
            else Sched.cancel(this);
            refresh();
        });

        if (prefs.getBoolean("on", false)) Sched.next(this); // رجّع الجدولة لو كانت شغالة

        // Shows a finished check's title and body while this screen is open, replacing the saved
        // text from refresh.
        r = new BroadcastReceiver(){
            @Override public void onReceive(Context c, Intent i){
                status.setText(i.getStringExtra("title")+"\n"+i.getStringExtra("body"));
            }
        };
        IntentFilter f = new IntentFilter("com.lornenix.track.RESULT");
        // From API 33 the receiver is registered as not exported, so only broadcasts from inside
        // the app reach it; CheckService addresses its broadcast to this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(r, f, RECEIVER_NOT_EXPORTED);
        else registerReceiver(r, f);
    }

    // Drops the receiver that onCreate registered, so a recreated or finished screen doesn't leak.
    @Override protected void onDestroy() { unregisterReceiver(r); super.onDestroy(); }

    /**
     * Reads the state that CheckService.done writes, and shows a default text when no check has
     * run yet.
     */
    void refresh() {
        boolean on = prefs.getBoolean("on", false);
        toggle.setText(on ? "الفحص الأوتوماتيك: شغال (اضغط للإيقاف)" : "الفحص الأوتوماتيك: مقفول (اضغط للتشغيل)");
        String last = prefs.getString("last", "لسه ما اشتغلش");
        status.setText(last);
    }
}
