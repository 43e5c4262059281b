/*
 * Home-screen widget that shows the next upcoming prayer. refresh() reads the coordinates stored
 * in adhan_prefs and runs PrayerTimes.compute for today and tomorrow. epoch() turns each time into
 * epoch milliseconds, and the earliest one still in the future is stored with its Arabic name and
 * HH:MM in the widget_prayer preferences. build() only reads those stored strings, so updateAll()
 * can redraw every placed instance without recomputing.
 */
package net.altaria.mousa;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;

/**
 * Home-screen "next prayer" widget (launcher app widget). The displayed
 * {next name, next time} is computed natively from the saved location and
 * stored in SharedPreferences("widget_prayer").
 */
public class PrayerWidget extends AppWidgetProvider {

    public static final String PREFS = "widget_prayer";
    /**
     * Ordered to match the idx mapping in refresh(), not compute()'s array, which also contains
     * sunrise.
     */
    private static final String[] AR = {"الفجر","الظهر","العصر","المغرب","العشاء"};

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) { refresh(ctx); }

    @Override
    public void onEnabled(Context ctx) { refresh(ctx); }

    /** Re-render every placed instance from stored prefs. */
    static void updateAll(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, PrayerWidget.class));
            for (int id : ids) mgr.updateAppWidget(id, build(ctx));
        } catch (Exception e) { /* best-effort */ }
    }

    /** Compute the next prayer natively with PrayerTimes so the widget stays correct
     *  with the app closed. The chosen next-prayer is stored to {@link #PREFS}.
     *  No new value is stored if no location has been saved. */
    public static void refresh(Context ctx) {
        try {
            SharedPreferences adhan = ctx.getSharedPreferences("adhan_prefs", Context.MODE_PRIVATE);
            float lat = adhan.getFloat("lat", 0f), lon = adhan.getFloat("lon", 0f);
            // Zero for both coordinates is taken as no saved location; the widget is still redrawn
            // with whatever text is already stored.
            if (lat == 0f && lon == 0f) { updateAll(ctx); return; }   // never configured — keep current widget text
            long nowMs = System.currentTimeMillis();
            long bestT = Long.MAX_VALUE; String bestN = null;
            Calendar anchor = Calendar.getInstance();
            for (int d = 0; d < 2; d++) {                       // today, then tomorrow if all passed
                Calendar day = (Calendar) anchor.clone();
                day.add(Calendar.DAY_OF_YEAR, d);
                // The offset is taken separately for each day, so a DST change between today and
                // tomorrow is applied; 10,800,000 ms gives 3.0 hours.
                double tzHours = day.getTimeZone().getOffset(day.getTimeInMillis()) / 3600000.0;
                double[] v = PrayerTimes.compute(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                        day.get(Calendar.DAY_OF_MONTH), lat, lon, tzHours); // [fajr, sunrise, dhuhr, asr, maghrib, isha]
                // Index 1, sunrise, is skipped; position i here pairs with AR[i].
                int[] idx = {0, 2, 3, 4, 5};                    // Fajr, Dhuhr, Asr, Maghrib, Isha
                for (int i = 0; i < 5; i++) {
                    long t = epoch(day, v[idx[i]]);
                    // Only times strictly after now count, and today's times all come before
                    // tomorrow's, so today's remaining prayer wins whenever one exists; tomorrow's
                    // entries get a day suffix.
                    if (t > nowMs && t < bestT) { bestT = t; bestN = AR[i] + (d > 0 ? " (غداً)" : ""); }
                }
            }
            if (bestN != null) {
                // The text is taken from bestT in the default time zone, so it matches the
                // second-level rounding done in epoch().
                Calendar win = Calendar.getInstance(); win.setTimeInMillis(bestT);
                String hhmm = String.format(Locale.US, "%02d:%02d",
                        win.get(Calendar.HOUR_OF_DAY), win.get(Calendar.MINUTE));
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                   .putString("name", bestN).putString("time", hhmm).apply();
            }
            updateAll(ctx);
        } catch (Exception e) { /* best-effort */ }
    }

    /** Local wall-clock `day` + fractional hours → epoch ms. */
    private static long epoch(Calendar day, double frac) {
        // Wraps into [0,24), e.g. 25.25 becomes 1.25 on the same calendar day.
        double w = ((frac % 24) + 24) % 24;                    // fixHour — no 24:xx from float drift
        int h = (int) Math.floor(w);
        double rem = (w - h) * 60.0;
        int m = (int) Math.floor(rem);
        // Rounding the seconds can give 60; for example, rem 29.995 gives m = 29 and s = 60, which
        // is capped to 59 below instead of rolling into the next minute.
        int s = (int) Math.round((rem - m) * 60.0);
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, h); c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, Math.min(s, 59)); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static RemoteViews build(Context ctx) {
        // Shows a dash and an empty time until refresh() has stored a prayer.
        RemoteViews w = new RemoteViews(ctx.getPackageName(), R.layout.widget_prayer);
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        w.setTextViewText(R.id.w_name, p.getString("name", "—"));
        w.setTextViewText(R.id.w_time, p.getString("time", ""));
        try {
            // All three text views share one launch PendingIntent; if the package has no launch
            // intent, the views get no click action.
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pi = PendingIntent.getActivity(ctx, 0, launch,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                w.setOnClickPendingIntent(R.id.w_name, pi);
                w.setOnClickPendingIntent(R.id.w_time, pi);
                w.setOnClickPendingIntent(R.id.w_label, pi);
            }
        } catch (Exception e) { /* best-effort */ }
        return w;
    }
}
