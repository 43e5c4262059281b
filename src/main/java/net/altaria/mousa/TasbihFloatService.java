/*
 * Runs a foreground service that puts a draggable counter chip in a system overlay window and
 * keeps the count in SharedPreferences. onStartCommand either stops the service (action "stop") or
 * posts the ongoing notification and builds the chip once, and onDestroy removes the chip. A touch
 * listener on the chip moves it on drag and, on a press that does not move, either adds one to the
 * stored count with a short vibration or, if the press lasts over 700 ms, stops the service. The
 * static INSTANCE lets other code ask a running service, through refresh, to redraw its text on
 * the main thread after the preferences change.
 */
package net.altaria.mousa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The floating tasbih bubble. A foreground service draws a small, draggable
 * counter chip directly on the window layer, so it stays visible over other
 * apps. Each tap increments the counter.
 *
 * A long-press on the chip stops the service and removes the bubble.
 */
public class TasbihFloatService extends Service {

    /**
     * Public because the plugin reads and resets the "count" key in this same file.
     */
    public static final String PREFS = "float_tasbih";
    private static final String CH_ID = "tasbih_float";
    private static final int NOTE_ID = 8822;

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while a service instance is
     * alive, and refresh depends on that.
     */
    private static TasbihFloatService INSTANCE;
    /**
     * Bound to the main looper, so view updates requested from other threads run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private WindowManager wm;
    private LinearLayout bubble;
    private TextView tvCount, tvDhikr;
    private WindowManager.LayoutParams lp;

    /** Refresh the visible text from prefs (called after the count changes). */
    public static boolean refresh() {
        // Reads the field once into a local, so the null check and the post use the same instance
        // even if onDestroy clears the field in between.
        TasbihFloatService s = INSTANCE;
        if (s == null) return false;
        // True only means an update was posted. updateText itself does nothing until drawBubble
        // has built the views.
        s.handler.post(s::updateText);
        return true;
    }

    @Override public void onCreate() { super.onCreate(); INSTANCE = this; }

    /**
     * START_NOT_STICKY after a stop keeps the system from recreating the service. START_STICKY
     * lets the system restart it with a null intent, and the null check sends that case on to
     * redraw.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "stop".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        startForegroundNotice();
        // The null check keeps a repeated show from adding a second chip, but each start still
        // posts the notification again.
        if (bubble == null) drawBubble();
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // removeView is wrapped because the view may already be detached. Clearing INSTANCE makes
        // later refresh calls return false.
        try { if (bubble != null && wm != null) wm.removeView(bubble); } catch (Exception ignored) {}
        bubble = null; INSTANCE = null;
        super.onDestroy();
    }

    // ---------- counter ----------
    private int count() { return getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("count", 0); }
    private void save(int c) {
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("count", c).apply();
    }
    /**
     * Read, add one, then write through preferences: with a stored 41, the tap saves 42 and
     * updateText reads back 42, because apply updates memory at once. The 12 ms vibration is best
     * effort, and any failure there is ignored so counting still works.
     */
    private void bump() {
        save(count() + 1);
        updateText();
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(12, VibrationEffect.DEFAULT_AMPLITUDE));
                else v.vibrate(12);
            }
        } catch (Exception ignored) {}
    }
    /**
     * Uses the "dhikr" preference when it is set and the built-in default string when it is not.
     */
    private String dhikr() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("dhikr",
                "\u0633\u064f\u0628\u0652\u062d\u064e\u0627\u0646\u064e \u0627\u0644\u0644\u064e\u0651\u0647\u0650");
    }
    /**
     * tvCount is null until drawBubble runs, so calls made before the chip exists do nothing.
     */
    private void updateText() {
        if (tvCount != null) {
            tvCount.setText(String.valueOf(count()));
            if (tvDhikr != null) tvDhikr.setText(dhikr());
        }
    }

    // ---------- bubble ----------
    @SuppressWarnings("ClickableViewAccessibility")
    private void drawBubble() {
        // Without the overlay permission addView would fail, so the service ends itself instead.
        if (!Settings.canDrawOverlays(this)) { stopSelf(); return; }
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Converts dp to pixels: at a density of 3.0 the 128×62 dp window is 384×186 px and the
        // corner radius is 66 px.
        float dp = getResources().getDisplayMetrics().density;

        bubble = new LinearLayout(this);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(22 * dp);
        // The colour is in #AARRGGBB form, and alpha E6 (230 of 255) leaves the background
        // slightly translucent.
        bg.setColor(Color.parseColor("#E60E1630"));
        bg.setStroke((int) (1.6f * dp), Color.parseColor("#E8C873"));
        bubble.setBackground(bg);
        bubble.setPadding((int) (12 * dp), (int) (7 * dp), (int) (12 * dp), (int) (7 * dp));
        bubble.setElevation(12f);

        tvDhikr = new TextView(this);
        tvDhikr.setText(dhikr());
        tvDhikr.setTextColor(Color.parseColor("#F6DE9F"));
        tvDhikr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        tvDhikr.setGravity(Gravity.CENTER);
        tvDhikr.setMaxWidth((int) (190 * dp));

        tvCount = new TextView(this);
        tvCount.setText(String.valueOf(count()));
        tvCount.setTextColor(Color.WHITE);
        tvCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f);
        tvCount.setTypeface(Typeface.DEFAULT_BOLD);
        tvCount.setGravity(Gravity.CENTER);

        bubble.addView(tvDhikr);
        bubble.addView(tvCount);

        // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays, and older versions
        // use TYPE_PHONE.
        int type = (Build.VERSION.SDK_INT >= 26)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and FLAG_NOT_TOUCH_MODAL
        // lets touches outside the chip reach other windows. TRANSLUCENT keeps the background's
        // alpha.
        lp = new WindowManager.LayoutParams(
                (int) (128 * dp), (int) (62 * dp), type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        // These are raw pixels from the top-left corner, set by TOP|START gravity, not dp.
        lp.x = 16; lp.y = 320;

        // Drag to move, tap to count, long-press to stop.
        final long[] downT = {0};
        // One-element arrays are used because the lambda can capture only effectively final
        // locals, yet it must change these values between events.
        final int[] startX = {0}, startY = {0};
        final float[] downX = {0}, downY = {0};
        final boolean[] moved = {false};
        final long[] lastMove = {0};

        bubble.setOnTouchListener((v, ev) -> {
            switch (ev.getAction()) {
                // Records where the finger and the window were at the press, so each move is
                // measured from that single origin.
                case MotionEvent.ACTION_DOWN:
                    downX[0] = ev.getRawX(); downY[0] = ev.getRawY();
                    startX[0] = lp.x; startY[0] = lp.y;
                    downT[0] = System.currentTimeMillis();
                    moved[0] = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getRawX() - downX[0], dy = ev.getRawY() - downY[0];
                    // Once the finger moves more than 8 px on either axis, the gesture counts as a
                    // drag, and the lift will neither count nor stop.
                    if (Math.abs(dx) > 8 || Math.abs(dy) > 8) moved[0] = true;
                    long now = System.currentTimeMillis();
                    // The window moves at most once every 60 ms. With events at 0, 30 and 70 ms,
                    // it moves at 0 and at 70 only.
                    if (now - lastMove[0] < 60) return true;   // throttle reposition
                    lastMove[0] = now;
                    // The position is the start plus the total offset from the press, not a sum of
                    // steps, so a skipped event loses no distance.
                    lp.x = startX[0] + (int) dx;
                    lp.y = startY[0] + (int) dy;
                    try { wm.updateViewLayout(bubble, lp); } catch (Exception ignored) {}
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!moved[0]) {
                        // The hold time is measured only at the lift: 800 ms held stops the
                        // service, and 300 ms adds one to the count.
                        if (System.currentTimeMillis() - downT[0] > 700) stopSelf();
                        else bump();
                    } else {
                        // The last move may have been throttled, so the lift sets the final place.
                        lp.x = startX[0] + (int) (ev.getRawX() - downX[0]);
                        lp.y = startY[0] + (int) (ev.getRawY() - downY[0]);
                        try { wm.updateViewLayout(bubble, lp); } catch (Exception ignored) {}
                    }
                    return true;
            }
            // Other actions, such as a cancel, go unhandled.
            return false;
        });

        try {
            // A chip that already has a parent is repositioned rather than added twice. If adding
            // fails, the service stops instead of running with no visible chip.
            if (bubble.getParent() == null && !bubble.isAttachedToWindow()) {
                wm.addView(bubble, lp);
            } else {
                wm.updateViewLayout(bubble, lp);
            }
        } catch (Exception e) { stopSelf(); }
    }

    // ---------- foreground ----------
    @SuppressWarnings("deprecation")
    private void startForegroundNotice() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Notification channels exist from API 26, and the notification below must name one
            // there.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel ch = new NotificationChannel(CH_ID,
                        "المسبحة العائمة", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                if (nm != null) nm.createNotificationChannel(ch);
            }
            Intent stop = new Intent(this, TasbihFloatService.class);
            stop.setAction("stop");
            PendingIntent pi;
            // The action button sends the service the same "stop" intent that hide uses.
            // FLAG_IMMUTABLE is applied only from API 26.
            if (Build.VERSION.SDK_INT >= 26)
                pi = PendingIntent.getService(this, 7, stop,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else
                pi = PendingIntent.getService(this, 7, stop, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                    ? new Notification.Builder(this, CH_ID) : new Notification.Builder(this);
            b.setContentTitle("المسبحة العائمة تعمل")
                    .setContentText("نقرة للتسبيح · ضغطة طويلة على البطاقة للإغلاق")
                    .setSmallIcon(android.R.drawable.ic_menu_compass)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "إيقاف المسبحة", pi)
                    .setOngoing(true);
            // Satisfies the startForeground that startForegroundService requires. Any failure in
            // building the notice is swallowed.
            startForeground(NOTE_ID, b.build());
        } catch (Exception ignored) {}
    }
}
