/*
 * Shows a full-screen prayer-call screen that can appear over the lock screen and turn the display
 * on. The screen is rebuilt from scratch by render for every incoming intent. The "prayer" extra,
 * clamped to 0–4, picks the displayed name. Flags in the "adhan_prefs" shared preferences choose
 * between a plain mode, which has a single stop button, and a guarded mode. Guarded mode adds a
 * countdown driven by a main-thread handler, a repeating vibration capped at one minute, and
 * buttons that stop the audio service, append to a prayer log, or close the screen. Vibration
 * stops on pause, and both vibration and the countdown are removed on destroy.
 */
package net.altaria.mousa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * شاشة أذان كاملة فوق القفل. عند وجود «وقت الصلاة المحروس» (guard_on + skip false)
 * تعرض عدّاداً + زرّ «إيقاف الأذان» + زرّ «لقد صليت ✓» يسجّل الصلاة
 * في سجلّ الوقت المحروس، وزرّ طوارئ يغلق الشاشة.
 */
public class AdhanActivity extends Activity {
    /**
     * Computed once when the class loads, so a locale change while the process stays alive does
     * not switch the language.
     */
    private static final boolean EN = Locale.getDefault().getLanguage().startsWith("en");
    /**
     * Returns the English text only when the default language code starts with "en"; every other
     * locale gets the Arabic text.
     */
    private static String t(String ar, String en) { return EN ? en : ar; }
    /**
     * handler and ticker stay null until a guarded render runs; they are kept in fields so a later
     * render or onDestroy can remove the pending countdown callback.
     */
    private Handler handler = null;
    private Runnable ticker = null;
    private Vibrator buzz = null;
    /**
     * This handler is separate from the countdown handler, so removing the cutoff task never
     * cancels a countdown tick, and the reverse also holds.
     */
    private final Handler buzzStop = new Handler(Looper.getMainLooper());
    private final Runnable buzzStopTask = new Runnable() { @Override public void run() { stopBuzz(); } };

    /**
     * On API 31+ it takes the default vibrator from VibratorManager, and on older versions it uses
     * the legacy service. Any exception yields null, which startBuzz treats as "no vibration".
     */
    private Vibrator getVib() {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                VibratorManager vm = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                return vm != null ? vm.getDefaultVibrator() : null;
            }
            return (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Exception e) { return null; }
    }

    /** ذبذبة متكرّرة عند وصول لحظة الأذان —
     *  تنطلق تلقائياً، وتُسكت عند الإيقاف أو بعد دقيقة كحدّ أقصى. */
    private void startBuzz() {
        try {
            buzz = getVib();
            if (buzz == null || !buzz.hasVibrator()) return;
            // The pattern {0, 600, 500} starts at once, vibrates 600 ms, then pauses 500 ms. A
            // repeat index of 0 loops the whole pattern, giving a 1.1 s cycle until it is
            // cancelled.
            long[] pat = new long[]{0, 600, 500};
            if (Build.VERSION.SDK_INT >= 26) buzz.vibrate(VibrationEffect.createWaveform(pat, 0));
            else buzz.vibrate(pat, 0);
            // Removing before posting means a second startBuzz, for example from a new intent,
            // restarts the 60,000 ms cutoff instead of queueing two cutoffs.
            buzzStop.removeCallbacks(buzzStopTask);
            buzzStop.postDelayed(buzzStopTask, 60000);
        } catch (Exception ignored) {}
    }
    /**
     * Each step has its own try, so a failing cancel still lets the cutoff callback be removed.
     * When buzz is null, only the removal runs.
     */
    private void stopBuzz() {
        try { if (buzz != null) buzz.cancel(); } catch (Exception ignored) {}
        try { buzzStop.removeCallbacks(buzzStopTask); } catch (Exception ignored) {}
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // API 27+ uses the activity methods, and older versions set the equivalent window flags.
        // The keep-screen-on flag is added in both cases so the display stays lit during the
        // countdown.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        render(getIntent());
    }

    /**
     * setIntent makes later getIntent calls return the newest intent, and render replaces the
     * whole content view for the new prayer.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); render(i); }

    @Override protected void onDestroy() {
        stopBuzz();
        try { if (handler != null && ticker != null) handler.removeCallbacks(ticker); } catch (Exception ignored) {}
        super.onDestroy();
    }

    /**
     * Only vibration is stopped here; a running countdown keeps rescheduling itself until
     * onDestroy or the next render removes it.
     */
    @Override protected void onPause() {
        stopBuzz();
        super.onPause();
    }

    private SharedPreferences prefs() { return getSharedPreferences("adhan_prefs", MODE_PRIVATE); }

    private static GradientDrawable pill(String color, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(Color.parseColor(color));
        g.setCornerRadius(radiusDp);
        return g;
    }

    private void render(Intent intent) {
        // For example, an extra of 7 becomes 4, and -1 or a missing extra becomes 0. The result
        // indexes NAMES, AR and the guard_skip_ keys.
        final int prayer = Math.max(0, Math.min(4, intent != null ? intent.getIntExtra("prayer", 0) : 0));
        // The old ticker must be removed before new views are built, or it would keep writing into
        // a TextView that is no longer shown.
        try { if (handler != null && ticker != null) handler.removeCallbacks(ticker); } catch (Exception ignored) {}

        final SharedPreferences p = prefs();
        // Guarded mode needs the global switch on and no skip for this prayer. For example, with
        // guard_on true and guard_skip_2 true, prayer 2 gets the plain screen.
        boolean guardOn = p.getBoolean("guard_on", false) && !p.getBoolean("guard_skip_" + prayer, false);
        // Clamped to 3–30 minutes with a default of 8, the same range that
        // AdhanPrefsPlugin.guardSet stores.
        final int guardMin = Math.max(3, Math.min(30, p.getInt("guard_min", 8)));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.parseColor("#07130d"));
        root.setPadding(60, 60, 60, 60);

        TextView title = new TextView(this);
        title.setText("🕌");
        title.setTextSize(72);
        title.setGravity(Gravity.CENTER);

        TextView head = new TextView(this);
        head.setText(t("أذان " , "Adhan ") + (EN ? AdhanScheduler.NAMES[prayer] : AdhanScheduler.AR[prayer]));
        head.setTextSize(34); head.setTextColor(Color.parseColor("#f6de9f"));
        head.setGravity(Gravity.CENTER); head.setPadding(0, 24, 0, 8);

        TextView sub = new TextView(this);
        sub.setText(t("حي على الصلاة · حي على الفلاح","Come to prayer · Come to success"));
        sub.setTextSize(18); sub.setTextColor(Color.parseColor("#cfe0d7"));
        sub.setGravity(Gravity.CENTER); sub.setPadding(0,0,0,40);

        final Button stop = new Button(this);
        stop.setText(t("إيقاف الأذان", "Stop adhan"));
        stop.setTextSize(22); stop.setTextColor(Color.parseColor("#171006"));
        stop.setBackground(pill("#f6de9f", 60));
        stop.setPadding(80, 28, 80, 28);

        root.addView(title); root.addView(head); root.addView(sub);

        // In plain mode, stop sends the ADHAN_STOP action to AdhanService and closes the screen;
        // no vibration or countdown is started on this path.
        if (!guardOn) {
            stop.setOnClickListener(v -> { Intent s=new Intent(this, AdhanService.class); s.setAction("net.altaria.mousa.ADHAN_STOP"); startService(s); finish(); });
            root.addView(stop);
            setContentView(root);
            return;
        }

        /* ── وضع الوقت المحروس ── */
        TextView count = new TextView(this);
        count.setTextSize(46); count.setTextColor(Color.parseColor("#f6de9f"));
        count.setGravity(Gravity.CENTER); count.setPadding(0,10,0,6);

        TextView note = new TextView(this);
        note.setText(t("خصص وقتك للصلاة — لا تفتح التطبيقات الآن","Focus on your prayer — avoid other apps now"));
        note.setTextSize(16); note.setTextColor(Color.parseColor("#9fc0ae"));
        note.setGravity(Gravity.CENTER); note.setPadding(0,0,0,34);

        final Button done = new Button(this);
        done.setText(t("لقد صليت ✓","I prayed ✓"));
        done.setTextSize(22); done.setTextColor(Color.parseColor("#171006"));
        done.setBackground(pill("#f6de9f", 60));
        done.setPadding(80, 26, 80, 26);
        done.setEnabled(true); done.setAlpha(1f);   /* متاح منذ اللحظة */

        Button emergency = new Button(this);
        emergency.setText(t("طوارئ — ٥ دقائق","Emergency — 5 min"));
        emergency.setTextSize(16); emergency.setTextColor(Color.parseColor("#cfe0d7"));
        emergency.setBackground(pill("#17301f", 60));
        emergency.setPadding(50, 18, 50, 18);
        LinearLayout.LayoutParams eg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        eg.topMargin = 18; emergency.setLayoutParams(eg);

        root.addView(count);
        root.addView(note);
        root.addView(done);
        root.addView(emergency);
        root.addView(stop);   /* إيقاف الأذان في الأسفل حتماً */
        setContentView(root);

        startBuzz();   /* ذبذبة تنطفئ عند الإيقاف أو بعد دقيقة */

        // end is fixed once per render: with guardMin 8 it is now + 480,000 ms. Each tick measures
        // against the wall clock, so late ticks do not accumulate drift.
        final long end = System.currentTimeMillis() + guardMin * 60_000L;
        handler = new Handler(Looper.getMainLooper());
        // Runs every 500 ms so the seconds display changes at least once per second. At zero or
        // below it shows the final text and stops rescheduling.
        ticker = new Runnable() { @Override public void run() {
            long left = end - System.currentTimeMillis();
            if (left <= 0) { count.setText(t("حان وقت الصلاة 🤲","It's prayer time 🤲")); done.setEnabled(true); done.setAlpha(1f); return; }
            // For example, 125,400 ms left gives s = 125, which displays "02:05". Locale.US keeps
            // the digits ASCII, and minutes never exceed 30 because guardMin is at most 30.
            long s = left/1000; count.setText(String.format(Locale.US, "%02d:%02d", s/60, s%60));
            handler.postDelayed(this, 500);
        }};
        handler.post(ticker);

        // In guarded mode, stop only asks AdhanService to halt the audio and then hides itself.
        // The countdown stays, and vibration continues until done, emergency, pause or the
        // one-minute cutoff.
        stop.setOnClickListener(v -> {
            try { Intent s=new Intent(this, AdhanService.class); s.setAction("net.altaria.mousa.ADHAN_STOP"); startService(s); } catch(Exception ignored){}
            stop.setVisibility(View.GONE);   /* يُخفى بعد الإيقاف */
            note.setText(t("خصص وقتك للصلاة — لا تفتح التطبيقات الآن","Focus on your prayer — avoid other apps now"));
        });
        // Appends "yyyy-MM-ddTHH:mm:NAME" to guard_log, separated by "|", where
        // AdhanPrefsPlugin.guardGet reads it. The logged name always comes from the English NAMES
        // array, whatever the display language.
        done.setOnClickListener(v -> {
            stopBuzz();
            try {
                String stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(new Date());
                String log = prefs().getString("guard_log", "");
                String entry = stamp + ":" + AdhanScheduler.NAMES[prayer];
                String updated = log.isEmpty() ? entry : (log + "|" + entry);
                // Keeps the last 4000 characters, so a 4010-character log loses its first 10. The
                // cut can split the oldest entry.
                if (updated.length() > 4000) updated = updated.substring(updated.length() - 4000);
                prefs().edit().putString("guard_log", updated).apply();
            } catch (Exception ignored) {}
            finish();
        });
        // Closes the screen without stopping the audio or writing to the log; onDestroy then
        // removes the countdown callback.
        emergency.setOnClickListener(v -> { stopBuzz(); finish(); });
    }
}
