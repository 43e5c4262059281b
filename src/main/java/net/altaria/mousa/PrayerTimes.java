/*
 * Computes sunrise and the five daily prayer times from a date, coordinates and UTC offset using
 * solar geometry. compute() turns the date into a longitude-shifted Julian date. Every time then
 * comes from sunPosition(): midDay() gives solar noon from the equation of time, sunAngleTime()
 * adds or subtracts the hour angle at which the sun reaches a given depression, and asrTime()
 * turns the shadow factor into such an angle. Results are fractional hours that may fall outside
 * 0–24; hhmm() wraps them for display.
 */
package net.altaria.mousa;

import java.util.Locale;

/**
 * Standalone prayer-times calculator:
 *   Fajr angle 18.0°, Isha angle 18.0°, Asr shadow factor 1, no latitude adjustment.
 * Times are returned in HOURS (local civil, DST included), e.g. 7.25 = 07:15.
 */
public class PrayerTimes {

    // ----- configuration -----
    private static final double FAJR_ANGLE  = 18.0;   // sun angle for Fajr
    private static final double ISHA_ANGLE  = 18.0;   // sun angle for Isha
    private static final double SUN_ANGLE   = 0.833;  // standard angle radius of the sun at sunrise/sunset
    private static final double MAGHRIB_ADD = 1.0/12.0; // Maghrib = sunset + 5 minutes
    /**
     * Degree-to-radian factor; the helpers below take and return degrees so every formula can be
     * written in degrees.
     */
    private static final double DEG = Math.PI/180.0;

    private static double sin(double d){ return Math.sin(d*DEG); }
    private static double cos(double d){ return Math.cos(d*DEG); }
    private static double tan(double d){ return Math.tan(d*DEG); }
    private static double arcsin(double x){ return Math.asin(x)/DEG; }
    private static double arccos(double x){ return Math.acos(x)/DEG; }
    private static double arctan2(double y,double x){ return Math.atan2(y,x)/DEG; }
    private static double arccot(double x){ return Math.atan(1.0/x)/DEG; }

    /**
     * Floor-based wrap into [0,360) and [0,24) that also handles negatives: -30 becomes 330, and
     * 25.5 hours becomes 1.5.
     */
    private static double fixAngle(double a){ a = a - 360.0*Math.floor(a/360.0); return a<0?a+360.0:a; }
    private static double fixHour(double h){ h = h - 24.0*Math.floor(h/24.0); return h<0?h+24.0:h; }

    /** Julian date (UT) for a calendar date (year, month 1-12, day), at 00:00 UT. */
    static double julian(int year, int month, int day){
        // January and February count as months 13 and 14 of the previous year, and B applies the
        // Gregorian century correction (for 2000, A = 20 and B = 2 - 20 + 5 = -13).
        if(month<=2){ year -= 1; month += 12; }
        double A = Math.floor(year/100.0);
        double B = 2 - A + Math.floor(A/4.0);
        return Math.floor(365.25*(year+4716)) + Math.floor(30.6001*(month+1)) + day + B - 1524.5;
    }

    /** Sun declination + equation of time (hours) for a given Julian date. Returns {decl(deg), eqt(hours)}. */
    private static double[] sunPosition(double jd){
        double d = jd - 2451545.0;
        double g = fixAngle(357.529 + 0.98560028*d);
        double q = fixAngle(280.459 + 0.98564736*d);
        double L = fixAngle(q + 1.915*sin(g) + 0.020*sin(2*g));
        double e = 23.439 - 0.00000036*d;
        double RA = arctan2(cos(e)*sin(L), cos(L))/15.0;
        RA = fixHour(RA);
        double decl = arcsin(sin(e)*sin(L));
        // Difference between mean and true solar position in hours, wrapped into [-12,12): a raw
        // 23.9 becomes fixHour(35.9) - 12 = -0.1.
        double eqt = fixHour(fixHour(q/15.0 - RA) + 12.0) - 12.0;
        return new double[]{decl, eqt};
    }

    /** Solar noon (hours) for a given Julian date. */
    private static double midDay(double jd){
        double[] p = sunPosition(jd);
        return fixHour(12.0 - p[1]);
    }
    /** Given a target sun angle below the horizon (deg), returns the time (hours) before or after noon when it is reached. */
    private static double sunAngleTime(double angle, double jd, double lat, boolean beforeNoon){
        double[] p = sunPosition(jd);
        double decl = p[0];
        double noon = midDay(jd);
        double x = (-sin(angle) - sin(decl)*sin(lat)) / (cos(decl)*cos(lat));
        // Clamping keeps arccos from returning NaN when the sun never reaches the angle at this
        // latitude; x = 1 gives t = 0, which puts the time at noon, and x = -1 gives 12 hours.
        if(x>1) x=1; if(x<-1) x=-1;
        double t = arccos(x)/15.0;
        return noon + (beforeNoon? -t : t);
    }
    /** Asr by shadow factor (1 = Shafi'i, 2 = Hanafi). */
    private static double asrTime(double shadow, double jd, double lat){
        double[] p = sunPosition(jd);
        double decl = p[0];
        // The negative angle makes -sin(angle) in sunAngleTime a positive altitude; with lat equal
        // to decl and shadow 1, arccot(1) gives 45 degrees above the horizon.
        double angle = -arccot(shadow + tan(Math.abs(lat - decl)));
        return sunAngleTime(angle, jd, lat, false);
    }

    /** Returns {fajr, sunrise, dhuhr, asr, maghrib, isha} in LOCAL hours. Coords in decimal degrees, lng east+; tzHours = UTC offset incl. DST. */
    public static double[] compute(int year, int month, int day, double lat, double lng, double tzHours){
        // Subtracting lng/360 days moves 00:00 UT toward local mean midnight; for lng 35.85 that
        // is about 0.0996 days, and tzOffset becomes 3 - 2.39 = 0.61 hours.
        double jd = julian(year, month, day) - lng/360.0;            // shifted by longitude
        // hours from UT-anchored jd -> local: local = UT + tz
        double tzOffset = tzHours - lng/15.0;                        // adjustment applied to all outputs
        double fajr    = sunAngleTime(FAJR_ANGLE, jd, lat, true)  + tzOffset;
        double sunrise = sunAngleTime(SUN_ANGLE, jd, lat, true)   + tzOffset;
        double dhuhr   = midDay(jd)                               + tzOffset;
        double asr     = asrTime(1.0, jd, lat)                    + tzOffset;
        double maghrib = sunAngleTime(SUN_ANGLE, jd, lat, false)  + tzOffset + MAGHRIB_ADD;
        double isha    = sunAngleTime(ISHA_ANGLE, jd, lat, false) + tzOffset;
        return new double[]{fajr, sunrise, dhuhr, asr, maghrib, isha};
    }

    /** Format fractional hours as HH:MM (24h). */
    public static String hhmm(double h){
        // Rounding to minutes can reach 1440; for example, 23.995 h gives 1439.7 and then 1440,
        // which the check below turns into 00:00.
        int total = (int)Math.round(fixHour(h)*60.0);
        int hh = total/60, mm = total%60;
        if(hh>=24) hh -= 24;
        return String.format(Locale.US, "%02d:%02d", hh, mm);
    }

    // ----- standalone test (run via PrayerTimes.main) -----
    public static void main(String[] args){
        double[] t = compute(2026, 11, 7, 32.5556, 35.85, 3.0);
        String[] names = {"Fajr","Sunrise","Dhuhr","Asr","Maghrib","Isha"};
        for(int i=0;i<names.length;i++) System.out.println(names[i]+" = "+hhmm(t[i]));
    }
}
