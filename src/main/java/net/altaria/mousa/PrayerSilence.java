/*
 * Silences the ringer for a set number of minutes and later puts it back. start() checks the
 * opt-in flag and notification-policy access, saves the current ringer mode and an active flag in
 * shared preferences, switches to silent, then sets an exact wake-up alarm, or an inexact one
 * when exact alarms are not allowed. That alarm's broadcast
 * reaches SilenceRestoreReceiver, which calls restore() to reapply the saved mode, clear the flag
 * and cancel the alarm.
 */
package net.altaria.mousa;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

/**
 * Silence the phone during prayer windows. Works by switching the ringer to
 * SILENT and restoring the previous mode after N minutes via an alarm.
 *
 * Requires the user to grant Do-Not-Disturb / notification-policy access once.
 * If not granted, start() is a no-op.
 */
public class PrayerSilence {

    public static final String PREFS = "adhan_prefs";
    static final int REQ = 7301;

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Built the same way each time (same receiver, request code and flags), so scheduling replaces
     * any earlier restore alarm instead of adding one, and restore() can cancel it with a freshly
     * built copy.
     */
    static PendingIntent pi(Context c) {
        Intent i = new Intent(c, SilenceRestoreReceiver.class);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(c, REQ, i, flags);
    }

    /** Whether we can actually change the ringer (needs notification-policy access). */
    public static boolean canUse(Context c) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            return nm != null && nm.isNotificationPolicyAccessGranted();
        } catch (Exception t) { return false; }
    }

    /** Switch to silent (only if enabled + permitted), and schedule restore. */
    public static void start(Context c) {
        try {
            SharedPreferences sp = sp(c);
            if (!sp.getBoolean("silenceOn", false)) return;
            if (!canUse(c)) return;
            if (sp.getBoolean("silenceActive", false)) return; // already silenced
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // The previous mode and the active flag are saved before silencing; the flag then
            // makes a second start() return early instead of overwriting silencePrev with SILENT.
            sp.edit().putInt("silencePrev", am.getRingerMode())
                    .putBoolean("silenceActive", true).apply();
            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            // Stored values of 0 or below become 1 minute; an unset value gives 10.
            int minutes = Math.max(1, sp.getInt("silenceMin", 10));
            scheduleRestore(c, minutes);
        } catch (Exception t) { /* best-effort */ }
    }

    static void scheduleRestore(Context c, int minutes) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // Wall-clock deadline in ms, computed in long arithmetic; for example 10 minutes adds
            // 600,000 ms to now.
            long at = System.currentTimeMillis() + minutes * 60_000L;
            // Without the exact-alarm permission the exact call throws; an inexact alarm still
            // restores the ringer.
            try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi(c)); }
            catch (Exception e) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi(c)); }
        } catch (Exception t) { /* best-effort */ }
    }

    /** Restore the previous ringer mode (called when the silence window ends). */
    public static void restore(Context c) {
        try {
            SharedPreferences sp = sp(c);
            // Without the active flag there is nothing to undo, so a stray or repeated alarm
            // changes nothing.
            if (!sp.getBoolean("silenceActive", false)) return;
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            int prev = sp.getInt("silencePrev", AudioManager.RINGER_MODE_NORMAL);
            // A saved SILENT mode is restored as NORMAL
            if (am != null) am.setRingerMode(prev != AudioManager.RINGER_MODE_SILENT
                    ? prev : AudioManager.RINGER_MODE_NORMAL);
            sp.edit().putBoolean("silenceActive", false).apply();
            AlarmManager am2 = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am2 != null) am2.cancel(pi(c));
        } catch (Exception t) { /* best-effort */ }
    }
}
