/*
 * Runs a minimal foreground service whose only work is keeping the process alive behind a
 * low-priority notification that is hidden on the lock screen. Callers use the static start and
 * stop methods, and start does nothing when the "keepAlive" preference is false (it defaults to
 * true). Every start re-arms a 25-minute timer, after which the service stops itself. The
 * notification's stop action writes false to that preference, so later start calls are ignored
 * until true is written back.
 */
package net.altaria.mousa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * خدمة مقدّمة (Foreground) خفيفة عند «تبقي التطبيق جاهزاً» — تُبقي العملية حيّة
 * مع إشعار بسيط، ولا تفعل شيئاً غيره. تتوقف عند قصد المستخدم (prefs)
 * ولا تُعاد تلقائياً بعد القصر.
 */
public class AdhanKeepAliveService extends Service {
    public static final String PREFS = "adhan_prefs";
    public static final String KEY = "keepAlive";
    private static final String CH_ID = "adhan_keepalive_v1";
    private static final int NOTIF_ID = 8810;
    /**
     * 25 × 60 × 1000 = 1,500,000 ms.
     */
    private static final long MAX_MS = 25 * 60 * 1000L;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static boolean isEnabled(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true);
    }

    /**
     * On API 26+ a service started this way must call startForeground soon after; onStartCommand
     * does this on every start that is not a stop.
     */
    public static void start(Context c) {
        try {
            if (!isEnabled(c)) return;
            Intent i = new Intent(c, AdhanKeepAliveService.class);
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
        } catch (Exception ignored) {}
    }

    public static void stop(Context c) {
        try { c.stopService(new Intent(c, AdhanKeepAliveService.class)); } catch (Exception ignored) {}
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The "stop" action comes from the notification button that buildNotification wires to
        // stopPI.
        if (intent != null && "stop".equals(intent.getAction())) {
            /* قصد المستخدم: عطّل الإبقاء حتى لا يُعاد تلقائياً */
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY, false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Repeated starts reuse NOTIF_ID, so the notification is replaced rather than duplicated.
        startForeground(NOTIF_ID, buildNotification());
        /* حدّ زمني حتى لا تعيش إلى الأبد — يُجدَّد عند كل تشغيل */
        handler.removeCallbacks(stopper);
        handler.postDelayed(stopper, MAX_MS);
        return START_NOT_STICKY;   /* لا تُعاد بعد القصر */
    }

    private final Runnable stopper = new Runnable() { @Override public void run() { stopSelf(); } };

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Creates the channel on API 26+ before building, since the builder there needs CH_ID to
     * exist. Request codes 8811 and 8812 keep the open and stop PendingIntents apart, and
     * FLAG_IMMUTABLE is required for PendingIntents on API 31+.
     */
    private Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm != null) {
            NotificationChannel ch = new NotificationChannel(CH_ID, "خدمة الأذان", NotificationManager.IMPORTANCE_MIN);
            ch.setDescription("تبقي التطبيق جاهزًا لضمان الأذان في وقته");
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setShowBadge(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 8811, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopI = new Intent(this, AdhanKeepAliveService.class); stopI.setAction("stop");
        PendingIntent stopPI = PendingIntent.getService(this, 8812, stopI,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
            ? new Notification.Builder(this, CH_ID) : new Notification.Builder(this);
        b.setContentTitle("الأذان جاهز 🕌")
         .setContentText("الخدمة تعمل لضمان الأذان في وقته")
         .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
         .setContentIntent(contentIntent)
         .setOngoing(true)
         .setShowWhen(false)
         .setPriority(Notification.PRIORITY_MIN)
         .setVisibility(Notification.VISIBILITY_SECRET)
         .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "إيقاف", stopPI).build());
        return b.build();
    }

    /**
     * Passing true also removes the ongoing notification when the service ends.
     */
    @Override public void onDestroy() {
        handler.removeCallbacks(stopper);
        try { stopForeground(true); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
