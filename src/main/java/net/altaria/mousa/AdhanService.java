/*
 * Foreground service that sounds the adhan. AdhanReceiver and AdhanScheduler.catchUp start it with
 * the "prayer" extra; it goes to the foreground at once, plays the clip through AdhanPlayer, shows
 * AdhanActivity through a full-screen notification while the "fullscreen" toggle is on (default
 * true) and silences the ringer through PrayerSilence. The ADHAN_STOP action, or the end of the
 * clip, stops the audio, leaves the foreground and stops the service.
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
import android.os.IBinder;

public class AdhanService extends Service {
    public static final String ACTION_STOP = "net.altaria.mousa.ADHAN_STOP";
    private static final String CH_ID = "adhan_play_v1";
    private static final int NOTIF_ID = 8800;

    /** True exactly while the adhan clip sounds. */
    public static boolean isPlaying() { return AdhanPlayer.isPlaying(); }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            AdhanScheduler.log(this, "إيقاف الأذان");
            finishAdhan();
            return START_NOT_STICKY;
        }
        int prayer = intent != null ? intent.getIntExtra("prayer", 0) : 0;
        // Started with startForegroundService, so the foreground comes before anything else.
        startForeground(NOTIF_ID, buildNotification(prayer));
        AdhanPlayer.play(this, prayer);
        if (!AdhanPlayer.isPlaying()) { finishAdhan(); return START_NOT_STICKY; }
        AdhanPlayer.onEnd(this::finishAdhan);
        PrayerSilence.start(this);
        AdhanScheduler.log(this, "خدمة الأذان: " + AdhanScheduler.NAMES[prayer]);
        return START_NOT_STICKY;
    }

    private void finishAdhan() {
        AdhanPlayer.stop();
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignored) {}
        stopSelf();
    }

    @Override public void onDestroy() {
        AdhanPlayer.stop();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private Notification buildNotification(int prayer) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm != null) {
            NotificationChannel ch = new NotificationChannel(CH_ID, "الأذان", NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
        Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
            ? new Notification.Builder(this, CH_ID) : new Notification.Builder(this);
        b.setContentTitle("🕌 أذان " + AdhanScheduler.AR[prayer])
         .setContentText("حي على الصلاة")
         .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
         .setCategory(Notification.CATEGORY_ALARM)
         .setVisibility(Notification.VISIBILITY_PUBLIC);
        if (getSharedPreferences(AdhanScheduler.PREFS, MODE_PRIVATE).getBoolean("fullscreen", true)) {
            Intent screen = new Intent(this, AdhanActivity.class).putExtra("prayer", prayer)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(this, 8700 + prayer, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.setFullScreenIntent(pi, true).setContentIntent(pi);
        }
        return b.build();
    }
}
