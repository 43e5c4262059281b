/*
 * Tests the adhan alarm chain end to end. AdhanScheduler.save sets alarms, which the tests read
 * from the shadow AlarmManager and sort by kind using boolean extras. They then fire the
 * PendingIntents and run the AdhanService start that the receiver queued. Media playback is faked:
 * each clip that is opened is recorded in played and reported as two seconds long, so a test can
 * check which raw clip was chosen and watch the service stop when it ends. Expected trigger times
 * come from PrayerTimes.compute for a fixed place, so they match the scheduler to the minute.
 */
package net.altaria.mousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The alarms AdhanScheduler sets, delivered to AdhanReceiver, and AdhanService. */
@RunWith(RobolectricTestRunner.class)
public class AdhanAlarmsTest {
    /**
     * These fixed coordinates are shared with due and with the widget test in DeviceJobsTest, so
     * the computed times agree with what the scheduler was given.
     */
    static final double LAT = 32.5556, LON = 35.85;
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager am = app.getSystemService(AlarmManager.class);
    final List<DataSource> played = new ArrayList<>();

    @Before public void device() {
        // Allowing exact alarms here means the assertions see exact trigger times.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Each raw resource gets a name built from its start offset, so clips packed into one file
        // stay distinct and can be compared.
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip@" + offset);
        // Each clip is recorded and reported as 2000 ms long with no preparation delay, which is
        // why idling three seconds later ends playback.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(2000, 0); });
    }

    /**
     * AdhanPlayer state is static, so stopping it after each test keeps a playing clip out of the
     * next test's isPlaying checks.
     */
    @After public void quiet() { AdhanPlayer.stop(); }

    List<ScheduledAlarm> alarms() { return shadowOf(am).getScheduledAlarms(); }

    static Intent intent(ScheduledAlarm a) { return shadowOf(a.operation).getSavedIntent(); }

    /** The adhan alarms of one kind: main, backup, warm, pre or test. */
    List<ScheduledAlarm> alarms(String kind) {
        List<ScheduledAlarm> out = new ArrayList<>();
        for (ScheduledAlarm a : alarms()) {
            Intent i = intent(a);
            // Widget ticks share the AlarmManager, so only alarms with the adhan action are
            // classified.
            if (!AdhanScheduler.ACTION.equals(i.getAction())) continue;
            String k = "main";
            // An alarm with none of the four flags counts as main; if several flags were set, the
            // last one listed wins.
            for (String extra : new String[]{"backup", "warm", "pre", "test"}) if (i.getBooleanExtra(extra, false)) k = extra;
            if (k.equals(kind)) out.add(a);
        }
        return out;
    }

    /**
     * send only posts the broadcast, and idling the main looper delivers it to AdhanReceiver
     * before started services are read.
     */
    void fire(ScheduledAlarm a) throws Exception { a.operation.send(); shadowOf(Looper.getMainLooper()).idle(); }

    /** The epoch millis of prayer slot on day d at the test place, shifted by offset minutes. */
    static long due(int d, int slot, int offset) {
        // Taking the zone offset on day d itself applies any daylight-saving change between today
        // and that day.
        Calendar day = Calendar.getInstance(); day.add(Calendar.DAY_OF_YEAR, d);
        // The offset is in hours, the form PrayerTimes.compute takes; for example, 10800000 ms
        // gives 3.0.
        double tz = day.getTimeZone().getOffset(day.getTimeInMillis()) / 3600000.0;
        double[] t = PrayerTimes.compute(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), LAT, LON, tz);
        // t[slot] is in hours. For example, 12.5 gives 750 minutes, and an offset of -2 makes 748,
        // which is 12:28 on day d.
        int min = (int) Math.round(t[slot] * 60) + offset;
        day.set(Calendar.HOUR_OF_DAY, min / 60); day.set(Calendar.MINUTE, min % 60);
        // Seconds and millis are zeroed because the equality checks compare against whole-minute
        // trigger times.
        day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    DataSource clip(int raw) {
        // Opening the resource the way the player does makes this DataSource equal to the one
        // recorded when that clip played.
        android.content.res.AssetFileDescriptor fd = app.getResources().openRawResourceFd(raw);
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    /** Saves settings for one prayer; a prayer that happens to be due about now is caught up, and that start is dropped. */
    void save(int pre, String prayer) {
        // If a chosen prayer is due right now, save starts AdhanService at once. The loop drains
        // every queued start, so later checks see only the starts caused by fired alarms.
        AdhanScheduler.save(app, LAT, LON, true, pre, prayer, "");
        while (shadowOf(app).getNextStartedService() != null) { }
    }

    /** The prayer of the next AdhanService start, or -1. */
    int startedPrayer() {
        Intent i = shadowOf(app).getNextStartedService();
        // An intent that lacks the extra also gives -1.
        return i == null ? -1 : i.getIntExtra("prayer", -1);
    }

    AdhanService runService(Intent started) {
        // Runs create and one start command synchronously, which is where the service goes to the
        // foreground and starts the clip.
        return Robolectric.buildService(AdhanService.class, started).create().startCommand(0, 1).get();
    }

    @Test public void saveSetsMainBackupWarmAndPreAlarmsForTheChosenPrayersWithOffsets() {
        // Sets a 10-minute reminder, chooses Fajr and Asr, and shifts Asr 3 minutes later and Fajr
        // 2 minutes earlier.
        AdhanScheduler.save(app, LAT, LON, true, 10, "Fajr,Asr", "Asr:3,Fajr:-2");
        List<ScheduledAlarm> main = alarms("main");
        assertFalse(main.isEmpty());
        for (ScheduledAlarm a : alarms()) {
            if (!AdhanScheduler.ACTION.equals(intent(a).getAction())) continue;
            int p = intent(a).getIntExtra("prayer", -1);
            assertTrue("only Fajr and Asr", p == 0 || p == 2);
        }
        // These are the times two days ahead, where one main and one backup alarm are expected for
        // each prayer. The times array puts Asr at 3, while the prayer extra calls it 2.
        long asr = due(2, 3, 3), fajr = due(2, 0, -2);
        int at = 0, backup = 0, warm = 0, pre = 0;
        for (ScheduledAlarm a : alarms()) {
            long t = a.triggerAtTime;
            // Main and backup share one trigger time, and only the backup carries AlarmClockInfo.
            if (t == asr || t == fajr) { at++; if (intent(a).getBooleanExtra("backup", false)) { backup++; assertNotNull(a.getAlarmClockInfo()); } }
            // Warm fires 5 minutes and pre fires 10 minutes before Asr, that is 300000 and 600000
            // ms. Only Asr is matched, so one of each is expected.
            if (t == asr - 300_000L && intent(a).getBooleanExtra("warm", false)) warm++;
            if (t == asr - 600_000L && intent(a).getBooleanExtra("pre", false)) pre++;
        }
        assertEquals("main and backup for each", 4, at);
        assertEquals(2, backup);
        assertEquals(1, warm);
        assertEquals(1, pre);
        // Exactly one widget tick alarm is set alongside the adhan alarms.
        assertEquals(shadowOf(am).getScheduledAlarms().stream().filter(a -> AdhanScheduler.ACTION_WIDGET.equals(intent(a).getAction())).count(), 1);

        long next = AdhanScheduler.nextAlarmMillis(app);
        // nextAlarmMillis must equal the earliest main alarm, not a backup, warm or pre time.
        assertEquals(main.stream().mapToLong(a -> a.triggerAtTime).min().getAsLong(), next);

        AdhanScheduler.cancelAll(app);
        assertTrue(alarms("main").isEmpty());
        assertTrue(alarms("pre").isEmpty());
        assertTrue(alarms("warm").isEmpty());
        assertTrue(alarms("backup").isEmpty());
    }

    @Test public void nothingIsScheduledWhenDisabledOrWithoutLocation() {
        AdhanScheduler.save(app, LAT, LON, false, 10, null, null);
        assertTrue(alarms("main").isEmpty());
        assertEquals(0, AdhanScheduler.nextAlarmMillis(app));
        // Coordinates of zero count as no location, so nothing is scheduled even though the adhan
        // is enabled.
        AdhanScheduler.save(app, 0, 0, true, 10, null, null);
        assertTrue(alarms("main").isEmpty());
        // Writing lat and lon straight into the store is enough for scheduleAll to set alarms.
        AdhanScheduler.sp(app).edit().putFloat("lat", (float) LAT).putFloat("lon", (float) LON).apply();
        AdhanScheduler.scheduleAll(app);
        assertFalse(alarms("main").isEmpty());
    }

    @Test public void mainAlarmPlaysTheFajrClipThroughAdhanServiceUntilTheClipEnds() throws Exception {
        // With pre set to 0, no reminder alarm is made for Fajr.
        save(0, "Fajr");
        ScheduledAlarm fajr = alarms("main").get(0);
        fire(fajr);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AdhanService.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("prayer", -1));
        AdhanService s = runService(started);
        assertTrue(AdhanService.isPlaying());
        assertEquals(clip(R.raw.adhan_fajr), played.get(0));
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(AdhanActivity.class.getName(), shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(0, shadowOf(n.fullScreenIntent).getSavedIntent().getIntExtra("prayer", -1));
        // Firing a main alarm sets the next main alarm.
        assertFalse("re-armed", alarms("main").isEmpty());

        // Three seconds passes the faked two-second clip, so the end callback stops the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(AdhanService.isPlaying());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void otherPrayersPlayTheOtherClipAndRepeatsAreDropped() throws Exception {
        AdhanScheduler.testIn(app, 5);
        ScheduledAlarm test = alarms("test").get(0);
        // The tolerance of 1000 ms covers the time between the call and the read.
        assertEquals(System.currentTimeMillis() + 5000, test.triggerAtTime, 1000);
        assertEquals(MainActivity.class.getName(), shadowOf(test.getAlarmClockInfo().getShowIntent()).getSavedIntent().getComponent().getClassName());
        fire(test);
        runService(shadowOf(app).getNextStartedService());
        assertEquals(clip(R.raw.adhan_makkah), played.get(0));

        // A second fire while the clip sounds starts nothing.
        fire(test);   // the same alarm again while the clip sounds
        assertNull(shadowOf(app).getNextStartedService());
        AdhanPlayer.stop();
        fire(test);   // within five minutes of the last
        assertNull(shadowOf(app).getNextStartedService());
        // Setting lastFire just over five minutes back reopens the window; one millisecond later
        // and it would still be blocked.
        AdhanScheduler.sp(app).edit().putLong("lastFire", System.currentTimeMillis() - 5 * 60_000L - 1).apply();
        fire(test);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test public void receiverPlaysDirectlyWhenTheServiceCannotStart() {
        Context refusing = new ContextWrapper(app) {
            // Refusing the foreground start forces the receiver to play the clip itself.
            @Override public ComponentName startForegroundService(Intent service) { throw new IllegalStateException("not allowed"); }
        };
        new AdhanReceiver().onReceive(refusing, new Intent(AdhanScheduler.ACTION).putExtra("prayer", 0));
        assertTrue(AdhanPlayer.isPlaying());
        assertEquals(clip(R.raw.adhan_fajr), played.get(0));
    }

    @Test public void adhanStopEndsTheAudioAndTheService() {
        Intent start = new Intent(app, AdhanService.class).putExtra("prayer", 3);
        runService(start);
        assertTrue(AdhanService.isPlaying());
        // A second start command carrying ADHAN_STOP stops playback and calls stopSelf.
        AdhanService s = runService(new Intent(app, AdhanService.class).setAction("net.altaria.mousa.ADHAN_STOP"));
        assertFalse(AdhanService.isPlaying());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void serviceShowsNoFullScreenScreenWhenTheToggleIsOffAndSilencesTheRinger() {
        AdhanScheduler.sp(app).edit().putBoolean("fullscreen", false).putBoolean("silenceOn", true).apply();
        // Silencing the ringer needs notification policy access as well as silenceOn.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        AdhanService s = runService(new Intent(app, AdhanService.class).putExtra("prayer", 1));
        assertNull(shadowOf(s).getLastForegroundNotification().fullScreenIntent);
        assertEquals(AudioManager.RINGER_MODE_SILENT, app.getSystemService(AudioManager.class).getRingerMode());
    }

    @Test public void preAlarmPostsOneReminderPerPrayerAndDayAndWarmsUp() throws Exception {
        save(10, "Dhuhr");
        ScheduledAlarm pre = alarms("pre").get(0);
        fire(pre);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).size());
        // The single reminder is posted under id 9511 and opens MainActivity, and the pre alarm
        // also starts the keep-alive service.
        Notification n = shadowOf(nm).getNotification(9511);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(AdhanKeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        nm.cancelAll();
        // Firing again for the same prayer on the same day posts nothing, even after the first
        // reminder was cleared.
        fire(pre);
        assertEquals(0, shadowOf(nm).size());

        // floorDiv gives whole minutes since today's Dhuhr, even when that is negative. Adding 5
        // as Dhuhr's offset moves its adhan to about five minutes from now, inside the 10-minute
        // lead. For example, 37.4 minutes after Dhuhr gives an offset of 42, so the adhan is 4.6
        // minutes away and today's reminder time has already passed.
        long late = Math.floorDiv(System.currentTimeMillis() - due(0, 2, 0), 60_000L) + 5;   // Dhuhr in about five minutes
        AdhanScheduler.save(app, LAT, LON, true, 10, "Dhuhr", "Dhuhr:" + late);
        assertTrue("no reminder for a time already past", alarms("pre").stream().allMatch(a -> a.triggerAtTime > System.currentTimeMillis()));
    }

    @Test public void warmAlarmStartsKeepAliveOnlyWhileItIsOn() throws Exception {
        // Isha is chosen with no reminder, but it still gets a warm alarm.
        save(0, "Isha");
        ScheduledAlarm warm = alarms("warm").get(0);
        fire(warm);
        assertEquals(AdhanKeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With keepAlive false, a warm alarm no longer starts the service.
        app.getSharedPreferences("adhan_prefs", Context.MODE_PRIVATE).edit().putBoolean("keepAlive", false).apply();
        fire(warm);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void catchUpPlaysAPrayerMissedWithinThreeMinutesOnce() {
        Calendar now = Calendar.getInstance();
        // Current time in minutes of the day; for example, 17:42 gives 1062.
        int nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        double[] t = PrayerTimes.compute(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                LAT, LON, now.getTimeZone().getOffset(now.getTimeInMillis()) / 3600000.0);
        int fajrMin = (int) Math.round(t[0] * 60), maghribMin = (int) Math.round(t[4] * 60);
        // An offset of now minus Maghrib puts Maghrib in this minute, but Maghrib is not chosen,
        // so there is no catch-up start.
        AdhanScheduler.save(app, LAT, LON, true, 0, "Fajr", "Maghrib:" + (nowMin - maghribMin));
        assertEquals("Maghrib, due this minute, is not chosen", -1, startedPrayer());
        // The same offset makes Fajr due this minute, and since Fajr is chosen, save starts prayer
        // 0.
        AdhanScheduler.save(app, LAT, LON, true, 0, "Fajr", "Fajr:" + (nowMin - fajrMin));   // save catches up
        assertEquals(0, startedPrayer());
        // A second catch-up does not start Fajr again.
        AdhanScheduler.catchUp(app);
        assertTrue(startedPrayer() != 0);

        // Clearing lastPlayed lifts the once-only rule, but Fajr is now four minutes behind,
        // outside the three-minute window.
        AdhanScheduler.sp(app).edit().putString("lastPlayed", "").putString("offsets", "Fajr:" + (nowMin - fajrMin - 4)).apply();
        AdhanScheduler.catchUp(app);
        assertTrue("four minutes late is past the window", startedPrayer() != 0);
    }
}
