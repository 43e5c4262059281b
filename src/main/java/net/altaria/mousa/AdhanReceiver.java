/*
 * Handles every alarm broadcast for prayer times and chooses one path per intent. A widget tick
 * refreshes the widget and re-arms itself. A warm-up intent starts the keep-alive service. A pre
 * intent posts a single reminder ten minutes ahead. Any other intent plays the adhan through a
 * foreground service and falls back to AdhanPlayer if the start fails. Repeats are blocked by
 * AdhanService.isPlaying() and by a five-minute window stored in "adhan_prefs". After playing, all
 * alarms are rescheduled.
 */
package net.altaria.mousa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

public class AdhanReceiver extends BroadcastReceiver {

    // وقت آخر انطلاق للأذان داخل هذه العملية
    private static long lastFireAt = 0L;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every exception is caught at the bottom and logged, so a failure never escapes
        // onReceive.
        try {
            if ("net.altaria.mousa.WIDGET_TICK".equals(intent.getAction())) {
                PrayerWidget.refresh(context);
                AdhanScheduler.scheduleWidgetTick(context);
                AdhanScheduler.catchUp(context); // شبكة أمان إضافية
                return;
            }

            SharedPreferences pr = context.getSharedPreferences("adhan_prefs", Context.MODE_PRIVATE);
            // A missing extra gives prayer 0. Only the warm-up log clamps the value; elsewhere an
            // index outside NAMES or AR throws and ends in the outer catch.
            int prayer = intent.getIntExtra("prayer", 0);
            boolean isPre = intent.getBooleanExtra("pre", false);

            // (1) تسخين: يرفّع مستوى العملية قبل الأذان
            if (intent.getBooleanExtra("warm", false)) {
                try { AdhanKeepAliveService.start(context); } catch (Exception ignored) {}
                // The clamp keeps the index within 0..4. For example, a prayer of 7 logs NAMES[4].
                AdhanScheduler.log(context, "تسخين (٥ د): " + AdhanScheduler.NAMES[Math.max(0, Math.min(4, prayer))]);
                return;
            }

            // (2) تنبيه قبل الأذان بـ١٠ دقائق
            if (isPre) {
                // The key joins the day with the prayer. A second delivery for the same prayer on
                // the same day builds an identical key and returns at the next line.
                String preKey = AdhanScheduler.dayKey(Calendar.getInstance()) + "-pre-" + prayer;
                if (preKey.equals(pr.getString("lastPre", ""))) return;
                // The key is stored before the notification is posted, so a repeat delivered
                // during this call is already dropped.
                pr.edit().putString("lastPre", preKey).apply();
                AdhanScheduler.log(context, "تنبيه مسبق: " + AdhanScheduler.NAMES[prayer]);
                // رفّع مستوى العملية قبل الأذان
                try { AdhanKeepAliveService.start(context); } catch (Exception ignored) {}
                AdhanScheduler.log(context, "تسخين قبل الأذان: " + AdhanScheduler.NAMES[prayer]);
                notifyPre(context, prayer);
                PrayerWidget.refresh(context);
                return;
            }

            // (3) الأذان نفسه، مع درع تكرار
            if (AdhanService.isPlaying()) {
                AdhanScheduler.log(context, "أذان شغّال بالفعل — تجاهل");
                try { AdhanScheduler.cancelPrayerAlarms(context, prayer); } catch (Exception ignored) {}
                return;
            }
            long now = System.currentTimeMillis();
            // The window covers all prayers and is saved in preferences, so it survives a restart
            // of the process. For example, if lastFire is 12:00:00, a backup alarm at 12:03 is
            // ignored and one at 12:05:01 plays.
            if (now - pr.getLong("lastFire", 0L) < 5 * 60_000L) {
                AdhanScheduler.log(context, "تكرار متجاهَل: " + AdhanScheduler.NAMES[prayer]);
                return;
            }
            lastFireAt = now;
            // تُلغى منبّهات هذه الصلاة (ومنها الاحتياطي) لمنع أي تكرار لاحق لها
            try { AdhanScheduler.cancelPrayerAlarms(context, prayer); } catch (Exception ignored) {}
            pr.edit().putLong("lastFire", now)
                    .putString("lastPlayed",
                            AdhanScheduler.dayKey(Calendar.getInstance()) + "-" + prayer).apply();
            AdhanScheduler.log(context, "منبّه أذان: " + AdhanScheduler.NAMES[prayer]
                    + (intent.getBooleanExtra("backup", false) ? " (احتياطي)" : ""));

            boolean svcOk = false;
            try {
                Intent si = new Intent(context, AdhanService.class);
                si.putExtra("prayer", prayer);
                // From API 26, a service started from the background must use
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(si);
                } else {
                    context.startService(si);
                }
                // This flag shows only that the start call did not throw, not that the audio
                // actually began.
                svcOk = true;
                AdhanScheduler.log(context, "تشغيل الخدمة: ok");
            } catch (Exception e) {
                AdhanScheduler.log(context, "فشل الخدمة: " + e.getClass().getSimpleName()
                        + " " + e.getMessage());
            }
            // (4) البديل المباشر إذا فشلت الخدمة، ثم إعادة الجدولة
            if (!svcOk) {
                AdhanPlayer.play(context, prayer);
                AdhanScheduler.log(context, "تشغيل بديل مباشر");
            }
            // Rescheduling runs on both the service path and the fallback path.
            AdhanScheduler.scheduleAll(context);
            PrayerWidget.refresh(context);

        } catch (Exception e) {
            AdhanScheduler.log(context, "خطأ مستقبل: " + e);
        }
    }

    private void notifyPre(Context context, int prayer) {
        try {
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // The channel id ties this builder to the channel created below. On API 26 and later,
            // calling createNotificationChannel again with the same id does not create a
            // duplicate.
            final String CH = "adhan_pre_v1";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(
                        CH, "تنبيه قبل الأذان", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("تنبيه قبل الأذان بعشر دقائق");
                ch.enableVibration(true);
                nm.createNotificationChannel(ch);
            }
            Intent open = new Intent(context, MainActivity.class);
            // Request code 9500 + prayer gives each prayer its own PendingIntent. FLAG_IMMUTABLE
            // is required on API 31 and later.
            PendingIntent pi = PendingIntent.getActivity(context, 9500 + prayer, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(context, CH)
                    : new Notification.Builder(context);
            b.setContentTitle("🕌 اقترب أذان " + AdhanScheduler.AR[prayer])
                    .setContentText("باقي ١٠ دقائق — استعد للصلاة 🤍")
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
            // يختفي تلقائيًا بعد ٢٠ دقيقة
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 20 × 60,000 = 1,200,000 ms, so the reminder clears about ten minutes after
                    // the adhan time.
                    b.setTimeoutAfter(20 * 60_000L);
                }
            } catch (Exception ignored) {}
            // يبقى تنبيه مسبق واحد فقط
            for (int i = 0; i < 5; i++) {
                if (i != prayer) {
                    try { nm.cancel(9510 + i); } catch (Exception ignored) {}
                }
            }
            nm.notify(9510 + prayer, b.build());
        } catch (Exception ignored) {}
    }
}
