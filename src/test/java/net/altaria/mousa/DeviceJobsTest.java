/*
 * Tests jobs beyond the adhan itself: PrayerWidget's text and its tick alarm, PrayerSilence with
 * its timed restore through SilenceRestoreReceiver, and the AdhanKeepAliveService lifetime. Alarms
 * are read and fired through the shadow AlarmManager, and the main looper is idled so that
 * broadcasts and posted work run before the checks. One test swaps in a shadow that refuses exact
 * alarms.
 */
package net.altaria.mousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.Calendar;

/** The widget and its tick, silence during prayer, the keep-alive service. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager am = app.getSystemService(AlarmManager.class);
    final AudioManager audio = app.getSystemService(AudioManager.class);

    /**
     * Exact alarms are allowed by default; the exact-alarm test overrides this with a throwing
     * shadow.
     */
    @Before public void device() { ShadowAlarmManager.setCanScheduleExactAlarms(true); }

    static String className(Intent i) { return i.getComponent().getClassName(); }

    /** AlarmManager as Android 12 and later have it when the user took away the exact-alarm permission. */
    @Implements(AlarmManager.class)
    public static class ExactAlarmsDenied extends ShadowAlarmManager {
        /**
         * With this shadow in place, the restore test still expects a working alarm of some kind.
         */
        @Implementation @Override protected void setExactAndAllowWhileIdle(int type, long at, PendingIntent op) {
            throw new SecurityException("exact alarms not allowed");
        }
    }

    @Test public void widgetShowsTheNextPrayerAndTheTickKeepsItFresh() throws Exception {
        // A null prayer choice keeps the default, so a next adhan exists for the widget to show.
        AdhanScheduler.save(app, AdhanAlarmsTest.LAT, AdhanAlarmsTest.LON, true, 10, null, null);
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PrayerWidget.class, R.layout.widget_prayer);
        View w = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        String time = ((TextView) w.findViewById(R.id.w_time)).getText().toString();
        Calendar shown = Calendar.getInstance();
        // w_time is read as HH:mm, with hours in characters 0 and 1 and minutes from index 3.
        shown.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
        shown.set(Calendar.MINUTE, Integer.parseInt(time.substring(3)));
        shown.set(Calendar.SECOND, 0); shown.set(Calendar.MILLISECOND, 0);
        long off = AdhanScheduler.nextAlarmMillis(app) - shown.getTimeInMillis();
        // The shown time may fall on a later day, so the remainder drops whole days. For example,
        // an adhan tomorrow at 05:03:30 against 05:03 today gives 86430000 ms, remainder 30000,
        // within the 60-second allowance.
        assertTrue("the next adhan's time, to the minute: " + time, off % 86_400_000L >= 0 && off % 86_400_000L <= 60_000L);
        assertTrue(((TextView) w.findViewById(R.id.w_name)).getText().length() > 0);
        w.findViewById(R.id.w_name).performClick();
        assertEquals(MainActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));

        // With the widget store cleared, the tick must rebuild the same text on its own.
        app.getSharedPreferences(PrayerWidget.PREFS, 0).edit().clear().apply();
        ScheduledAlarm tick = null;
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            if (AdhanScheduler.ACTION_WIDGET.equals(shadowOf(a.operation).getSavedIntent().getAction())) tick = a;
        shadowOf(am).fireAlarm(tick);
        shadowOf(Looper.getMainLooper()).idle();
        w = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals(time, ((TextView) w.findViewById(R.id.w_time)).getText().toString());
        // The tick sets its next alarm.
        assertNotNull("re-armed", shadowOf(am).peekNextScheduledAlarm());
    }

    @Test public void silenceNeedsTheToggleAndPolicyAccessAndRestoreBringsNormalBackForASavedSilent() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // silenceOn is off by default, so this start leaves the ringer alone.
        PrayerSilence.start(app);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        app.getSharedPreferences(PrayerSilence.PREFS, 0).edit().putBoolean("silenceOn", true).apply();
        PrayerSilence.start(app);
        assertEquals("no policy access", AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        // Starting from vibrate shows that the previous mode is saved, not assumed to be normal.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        PrayerSilence.start(app);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        ScheduledAlarm restore = shadowOf(am).getNextScheduledAlarm();
        // The restore is due ten minutes on, with two seconds allowed.
        assertEquals(System.currentTimeMillis() + 10 * 60_000L, restore.triggerAtTime, 2000);
        assertEquals(SilenceRestoreReceiver.class.getName(), className(shadowOf(restore.operation).getSavedIntent()));
        restore.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        PrayerSilence.start(app);
        // A saved previous mode of silent is restored as normal, so the ringer does not stay
        // silent after prayer.
        app.getSharedPreferences(PrayerSilence.PREFS, 0).edit().putInt("silencePrev", AudioManager.RINGER_MODE_SILENT).apply();
        new SilenceRestoreReceiver().onReceive(app, new Intent());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test @Config(shadows = ExactAlarmsDenied.class)
    public void silenceIsStillRestoredWithoutExactAlarms() throws Exception {
        app.getSharedPreferences(PrayerSilence.PREFS, 0).edit().putBoolean("silenceOn", true).apply();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        PrayerSilence.start(app);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        ScheduledAlarm restore = shadowOf(am).getNextScheduledAlarm();
        assertNotNull("a restore alarm", restore);
        restore.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test public void keepAliveRunsTwentyFiveMinutesAndItsStopActionTurnsItOff() {
        AdhanKeepAliveService.start(app);
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<AdhanKeepAliveService> c = Robolectric.buildService(AdhanKeepAliveService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(), className(shadowOf(n.contentIntent).getSavedIntent()));
        // Still running at 24 minutes and stopped at 26, so the limit falls between them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(24));
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());

        // Starting the service with the notification's first action stops it and turns keep-alive
        // off in its store.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        AdhanKeepAliveService s = Robolectric.buildService(AdhanKeepAliveService.class, stop).create().startCommand(0, 2).get();
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(AdhanKeepAliveService.isEnabled(app));
        AdhanKeepAliveService.start(app);
        // Once keep-alive is disabled, start queues nothing.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
