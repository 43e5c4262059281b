/*
 * Receives the alarm set by PrayerSilence and only calls restore(), which reads all its state from
 * shared preferences; exceptions are swallowed.
 */
package net.altaria.mousa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Fires when the silence window ends so the ringer is restored. State
 *  persists in SharedPreferences, so this is process-death safe. */
public class SilenceRestoreReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent i) {
        try { PrayerSilence.restore(ctx); } catch (Exception ignored) {}
    }
}
