package net.altaria.mousa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PrayerTimesTest {
    /** Irbid, 7 Nov 2026, UTC+3: solar noon 12:20; the hour angles worked by hand give the rest. */
    @Test public void computeGivesTheDaysSixTimes() {
        double[] t = PrayerTimes.compute(2026, 11, 7, 32.5556, 35.85, 3.0);
        String[] want = {"05:35", "06:59", "12:20", "15:20", "17:47", "19:06"};
        for (int i = 0; i < 6; i++) assertEquals(want[i], PrayerTimes.hhmm(t[i]));
    }

    @Test public void hhmmWrapsPastMidnightAndBelowZero() {
        assertEquals("00:00", PrayerTimes.hhmm(23.999));
        assertEquals("23:30", PrayerTimes.hhmm(-0.5));
        assertEquals("01:30", PrayerTimes.hhmm(25.5));
    }
}
