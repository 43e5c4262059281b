/*
 * Plays the adhan through a single static MediaPlayer that all callers share. play always releases
 * any previous player first, so at most one clip sounds at a time, and success or the exception is
 * written through AdhanScheduler.log.
 */
package net.altaria.mousa;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

public class AdhanPlayer {
    private static MediaPlayer mp;

    public static void play(Context c, int prayer) {
        try {
            stop();
            AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
            // Prayer index 0 selects the fajr clip; every other index selects the other clip.
            int res = (prayer == 0) ? R.raw.adhan_fajr : R.raw.adhan_makkah;

            mp = new MediaPlayer();
            mp.setAudioAttributes(aa);

            AssetFileDescriptor fd = c.getResources().openRawResourceFd(res);
            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The descriptor can be closed right after setDataSource, and prepare then loads the
            // clip synchronously on the calling thread.
            fd.close();

            mp.prepare();
            // On completion the player is stopped, released and the static field cleared, so a
            // later play starts fresh.
            mp.setOnCompletionListener(p -> stop());
            mp.start();
            AdhanScheduler.log(c, "بديل: يعمل الآن");
        } catch (Exception ex) {
            AdhanScheduler.log(c, "بديل فشل: " + ex.getClass().getSimpleName() + " " + ex.getMessage());
        }
    }

    /** True while a clip is sounding. */
    static boolean isPlaying() {
        try { return mp != null && mp.isPlaying(); } catch (Exception e) { return false; }
    }

    /** Runs done when the clip now playing ends. */
    static void onEnd(Runnable done) {
        if (mp != null) mp.setOnCompletionListener(p -> { stop(); done.run(); });
    }

    public static void stop() {
        try {
            if (mp != null) { try { mp.stop(); } catch (Exception ignored) {} mp.release(); }
        } catch (Exception ignored) {}
        mp = null;
    }
}
