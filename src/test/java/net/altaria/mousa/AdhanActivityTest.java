/*
 * Tests the adhan screen under Robolectric. Each test writes the guard settings into the
 * "adhan_prefs" store, opens AdhanActivity for one prayer index, then reads and clicks the
 * screen's children by position. A plain screen has four children and a guarded one has eight.
 * Results are checked through the ADHAN_STOP start queued on the application, the finishing flag
 * and the guard log string.
 */
package net.altaria.mousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The adhan screen in its plain and guarded modes. */
@RunWith(RobolectricTestRunner.class)
public class AdhanActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("adhan_prefs", Context.MODE_PRIVATE);

    AdhanActivity open(int prayer) {
        // setup runs create, start and resume, so the screen is laid out before the test reads it.
        return Robolectric.buildActivity(AdhanActivity.class, new Intent(app, AdhanActivity.class).putExtra("prayer", prayer)).setup().get();
    }

    /**
     * The child positions used below, title at 1 and countdown at 3, rest on the activity setting
     * one ViewGroup as its content.
     */
    static ViewGroup root(AdhanActivity a) { return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    static String text(ViewGroup root, int i) { return ((TextView) root.getChildAt(i)).getText().toString(); }

    void assertStopSent() {
        // If nothing was started this throws on null, so the helper also proves that a stop was
        // sent.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(AdhanService.class.getName(), stop.getComponent().getClassName());
        assertEquals("net.altaria.mousa.ADHAN_STOP", stop.getAction());
    }

    @Test public void plainScreenStopsTheAdhanAndCloses() {
        AdhanActivity a = open(2);
        ViewGroup root = root(a);
        assertEquals(4, root.getChildCount());
        assertEquals("Adhan Asr", text(root, 1));
        root.getChildAt(3).performClick();
        assertStopSent();
        assertTrue(a.isFinishing());
    }

    @Test public void guardedScreenCountsDownBuzzesAndLogsThePrayer() {
        // 45 minutes is above the accepted range, and the countdown shows that it was clamped to
        // 30.
        prefs.edit().putBoolean("guard_on", true).putInt("guard_min", 45).apply();
        AdhanActivity a = open(4);
        ViewGroup root = root(a);
        assertEquals(8, root.getChildCount());
        // The clock may tick between setup and reading, so either 30:00 or a second or so under it
        // passes.
        assertTrue("clamped to 30 minutes", text(root, 3).startsWith("29:5") || text(root, 3).equals("30:00"));
        Vibrator v = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(v).isVibrating());

        View stop = root.getChildAt(7);
        stop.performClick();
        assertStopSent();
        // In guarded mode stopping the sound only hides the stop button, and the screen stays
        // open.
        assertEquals(View.GONE, stop.getVisibility());
        assertFalse(a.isFinishing());

        prefs.edit().putString("guard_log", "2026-01-01T05:00:Fajr").apply();
        root.getChildAt(5).performClick();   // I prayed
        // The new entry follows a bar and holds the current time to the minute plus the name for
        // index 4.
        assertTrue(prefs.getString("guard_log", "").matches("2026-01-01T05:00:Fajr\\|\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:Isha"));
        assertFalse(shadowOf(v).isVibrating());
        assertTrue(a.isFinishing());
    }

    @Test public void emergencyClosesWithoutLoggingAndASkippedPrayerGetsThePlainScreen() {
        // guard_skip_0 exempts prayer 0, so it gets the four-child plain screen even with the
        // guard on.
        prefs.edit().putBoolean("guard_on", true).putInt("guard_min", 1).putBoolean("guard_skip_0", true).apply();
        assertEquals(4, root(open(0)).getChildCount());
        AdhanActivity a = open(1);
        ViewGroup root = root(a);
        assertTrue("clamped to 3 minutes", text(root, 3).matches("0[23]:\\d\\d"));
        // Child 6 is the emergency exit, which closes the screen without appending to the log.
        root.getChildAt(6).performClick();
        assertTrue(a.isFinishing());
        assertEquals("", prefs.getString("guard_log", ""));
    }
}
