/*
 * Schedules prayer alarms for the next seven days from a stored location, per-prayer offsets and a
 * lead time, all delivered as broadcasts to AdhanReceiver. save writes the settings to the shared
 * preference store, then clears old alarms, reschedules, arms a widget refresh and plays any
 * prayer missed in the last three minutes; every other method re-reads those same preferences.
 * Each day's times come from PrayerTimes.compute, are shifted by the offsets and turned into
 * wall-clock millis by epoch. Each alarm kind uses its own request-code base plus day*10 plus
 * prayer index, so cancelAll can rebuild and cancel exactly the PendingIntents setAlarm created.
 */
package net.altaria.mousa;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AdhanScheduler {
    /**
     * Preference file shared by every method; the keys used are lat, lon, enabled, pre, prayers,
     * offsets, log and lastPlayed.
     */
    public static final String PREFS = "adhan_prefs";
    public static final String ACTION = "net.altaria.mousa.ADHAN_TICK";
    /**
     * DAYS is the scheduling horizon. Request codes are base + day*10 + prayer, with day 0..6 and
     * prayer 0..4, so main alarms use 4200..4264, pre 5200..5264 and warm 6200..6264; with the
     * 4900 backup base, these ranges never overlap.
     */
    private static final int DAYS = 7, REQ_PRE = 5200, REQ_MAIN = 4200, REQ_WARM = 6200;
    /**
     * A position in NAMES is the prayer number carried in the "prayer" extra, and the names are
     * matched as text inside the prayers and offsets settings; AR lists display names in the same
     * order.
     */
    public static final String[] NAMES = {"Fajr","Dhuhr","Asr","Maghrib","Isha"};
    public static final String[] AR = {"الفجر","الظهر","العصر","المغرب","العشاء"};

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Location is stored as float, so precision drops to about seven significant digits. A
     * negative lead time is clamped to 0, which turns pre alarms off, and a null or empty prayer
     * list becomes all five.
     */
    public static void save(Context c, double lat, double lon,
                            boolean enabled, int defPreMin,
                            String prayers, String offsetsStr) {
        sp(c).edit()
            .putFloat("lat", (float) lat)
            .putFloat("lon", (float) lon)
            .putBoolean("enabled", enabled)
            .putInt("pre", Math.max(0, defPreMin))
            .putString("prayers", prayers == null || prayers.isEmpty()
                    ? "Fajr,Dhuhr,Asr,Maghrib,Isha" : prayers)
            .putString("offsets", offsetsStr == null ? "" : offsetsStr)
            .apply();
        // The settings are applied first, so the following calls, which all re-read preferences,
        // see the new values; keepPlaying spares an alarm whose time fell within the last ten
        // minutes.
        cancelAll(c, true); scheduleAll(c); scheduleWidgetTick(c); catchUp(c);
    }

    // دقائق إزاحة لصلاة معيّنة (مخزّنة كـ "Fajr:3,Dhuhr:0")
    static int offsetFor(Context c, int prayer) {
        try {
            String s = sp(c).getString("offsets", "");
            if (s == null || s.isEmpty()) return 0;
            for (String part : s.split(",")) {
                String[] kv = part.split(":");
                if (kv.length == 2 && NAMES[prayer].equals(kv[0].trim()))
                    return Integer.parseInt(kv[1].trim());
            }
        } catch (Exception ignored) {}
        return 0;
    }


    /**
     * Builds up to 7 days × 5 prayers of alarms and skips any whose time has already passed. It
     * returns quietly when scheduling is disabled, when the location is still 0,0 (treated as
     * never set) or on any exception, leaving only what cancelAll spared.
     */
    public static void scheduleAll(Context c) {
        try {
            // لا نحذف تنبيهات اليوم قيد المرور!
            cancelAll(c, true);
            SharedPreferences p = sp(c);
            if (!p.getBoolean("enabled", true)) return;
            float lat = p.getFloat("lat", 0), lon = p.getFloat("lon", 0);
            if (lat == 0 && lon == 0) return;
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            int defPre = p.getInt("pre", 10);
            String prayersPref = p.getString("prayers", "Fajr,Dhuhr,Asr,Maghrib,Isha");
            // Offsets are parsed once here rather than per alarm; unknown names and bad numbers
            // are skipped, and a repeated name overwrites the earlier value, so "Asr:2,Asr:5"
            // gives Asr 5 minutes.
            int[] offMin = new int[5];
            String offStr = p.getString("offsets", "");
            if (offStr != null && !offStr.isEmpty())
                for (String part : offStr.split(",")) {
                    String[] kv = part.split(":");
                    if (kv.length == 2) { int idx = -1;
                        for (int k = 0; k < NAMES.length; k++) if (NAMES[k].equals(kv[0].trim())) idx = k;
                        if (idx >= 0) try { offMin[idx] = Integer.parseInt(kv[1].trim()); } catch (Exception ig) {}
                    }
                }
            AdhanScheduler.log(c, "جدولة: " + prayersPref + " / pre=" + p.getInt("pre", 10));
            long now = System.currentTimeMillis();
            Calendar base = Calendar.getInstance();
            // Maps prayer i to its slot in the array from PrayerTimes.compute; slot 1 is never
            // used for an alarm.
            int[] idx = {0, 2, 3, 4, 5}; // الفجر/الظهر/العصر/المغرب/العشاء

            for (int d = 0; d < DAYS; d++) {
                // The clone keeps the current clock time, so day d is today plus d days at the
                // same time of day.
                Calendar day = (Calendar) base.clone();
                day.add(Calendar.DAY_OF_YEAR, d);

                // حساب فرق التوقيت لكل يوم على حدة
                double tzHours = day.getTimeZone().getOffset(day.getTimeInMillis()) / 3600000.0;

                double[] t = PrayerTimes.compute(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), lat, lon, tzHours);

                for (int i = 0; i < 5; i++) {
                    // A plain text test, so "Fajr,Asr" enables Fajr and Asr only.
                    if (prayersPref != null && !prayersPref.contains(NAMES[i])) continue;
                    // Offset minutes become fractional hours, so 3 minutes adds 0.05 h before
                    // epoch rounds to the minute.
                    long trigger = epoch(day, t[idx[i]] + offMin[i] / 60.0);
                    if (trigger <= now) continue;
                    // The pre alarm is the trigger minus the lead minutes; a lead of 10 gives
                    // trigger - 600000 ms, and it is set only while that time is still ahead.
                    if (defPre > 0 && trigger - defPre * 60_000L > now)
                        setAlarm(c, am, trigger - defPre * 60_000L, i, true, d);
                    setAlarm(c, am, trigger, i, false, d);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Wraps the hour into [0,24) and rounds to the nearest minute on the same calendar date as
     * day: -0.5 gives 23.5 h, which is 1410 min, or 23:30; 23.999 rounds to 1440 min, which the %
     * 24 turns into 00:00 of that same date.
     */
    private static long epoch(Calendar day, double hour) {
        // تحويل آمن للساعات السالبة أو التي تتجاوز 24
        int totalMin = (int) Math.round((((hour % 24) + 24) % 24) * 60);
        int h = (totalMin / 60) % 24;
        int mi = totalMin % 60;
        Calendar cc = (Calendar) day.clone();
        cc.set(Calendar.HOUR_OF_DAY, h);
        cc.set(Calendar.MINUTE, mi);
        cc.set(Calendar.SECOND, 0);
        cc.set(Calendar.MILLISECOND, 0);
        return cc.getTimeInMillis();
    }

    /**
     * Extras take no part in PendingIntent matching, so the request code alone keeps main and pre
     * intents apart. FLAG_UPDATE_CURRENT refreshes the extras of an existing match, while
     * FLAG_NO_CREATE, used by cancelAll, returns null when there is no match.
     */
    private static PendingIntent prayerIntent(Context c, int prayer, boolean pre, int day, int flags) {
        Intent i = new Intent(c, AdhanReceiver.class);
        i.setAction(ACTION);
        i.putExtra("prayer", prayer);
        i.putExtra("pre", pre);
        
        // رقم طلب مميز لكل يوم وصلاة حتى لا يستبدل أحدها الآخر
        int baseReq = pre ? REQ_PRE : REQ_MAIN;
        // For example, the pre alarm for Asr (2) on day 3 gets 5200 + 30 + 2 = 5232.
        int uniqueReq = baseReq + (day * 10) + prayer;
        return PendingIntent.getBroadcast(c, uniqueReq, i, flags);
    }

    /**
     * A pre alarm gets one exact alarm and falls back to an inexact set if the exact call throws.
     * A main alarm gets three independent alarms with separate request codes: the exact one, an
     * alarm clock that carries backup=true, and a warm broadcast five minutes earlier. Each is
     * wrapped on its own, so one failure does not stop the others.
     */
    private static void setAlarm(Context c, AlarmManager am, long when, int prayer, boolean pre, int day) {
        if (pre) {
            // تنبيه الإضافة يبقى دقيقاً كالمعتاد
            PendingIntent pi = prayerIntent(c, prayer, true, day, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi); }
            catch (Exception e) { try { am.set(AlarmManager.RTC_WAKEUP, when, pi); } catch (Exception ig) {} }
            return;
        }

        // --- شبكة أمان ثلاثية للأذان ---
        // 1) دقيق عادي
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when,
                    prayerIntent(c, prayer, false, day, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) { AdhanScheduler.log(c, "setExact فشل: " + e.getClass().getSimpleName()); }
        // 2) شبكة أمان ثانية — رقم مختلف عن الأولى حتى لا يستبدل إحداها الأخرى
        try {
            Intent b = new Intent(c, AdhanReceiver.class);
            b.setAction(ACTION); b.putExtra("prayer", prayer); b.putExtra("pre", false); b.putExtra("backup", true);
            // The backup uses base 4900 with the same day*10 + prayer layout; the MainActivity
            // intent (9000 + ...) is what the system shows for this alarm clock entry.
            PendingIntent bpi = PendingIntent.getBroadcast(c, 4900 + (day * 10) + prayer, b, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent show = PendingIntent.getActivity(c, 9000 + (day * 10) + prayer, new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Alarm-clock alarms are shown to the user as the upcoming alarm and are delivered in
            // idle modes; together with the exact alarm, the receiver gets two broadcasts for the
            // same instant.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(when, show), bpi);
        } catch (Exception e) { AdhanScheduler.log(c, "AlarmClock فشل: " + e.getClass().getSimpleName()); }
        // 3) منبّه مسبق صامت قبل الأذان بخمس دقائق
        try {
            long warm = when - 300_000L;
            // The warm alarm is set only while its time is still ahead, so a prayer three minutes
            // away gets the main and backup alarms but no warm alarm.
            if (warm > System.currentTimeMillis()) {
                Intent w = new Intent(c, AdhanReceiver.class);
                w.setAction(ACTION); w.putExtra("prayer", prayer); w.putExtra("warm", true);
                PendingIntent wpi = PendingIntent.getBroadcast(c, REQ_WARM + (day * 10) + prayer, w, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, warm, wpi);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Without keepPlaying, every alarm in the horizon is cancelled.
     */
    public static void cancelAll(Context c) { cancelAll(c, false); }

    // keepPlaying: لا يُلغى تنبيه حلّ وقته خلال آخر 10 دقائق
    public static void cancelAll(Context c, boolean keepPlaying) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;

            long nowMillis = System.currentTimeMillis();

            for (int d = 0; d < DAYS; d++) {
                for (int i = 0; i < 5; i++) {
                    // --- فحص التشغيل الحقيقي: الوقت الحالي بين وقت الصلاة وبعد 10 دقائق ---
                    long mainTriggerTime = scheduledTime(c, d, i, false);
                    long preTriggerTime = scheduledTime(c, d, i, true);

                    // If the main time is 12:00 and it is now 12:07, 420000 < 600000, so the alarm
                    // is kept; at exactly 12:10 it is cancelled.
                    boolean isPreRinging = keepPlaying && preTriggerTime > 0 && preTriggerTime <= nowMillis && (nowMillis - preTriggerTime) < 10 * 60 * 1000;
                    boolean isMainRinging = keepPlaying && mainTriggerTime > 0 && mainTriggerTime <= nowMillis && (nowMillis - mainTriggerTime) < 10 * 60 * 1000;

                    // إلغاء التنبيه الرئيسي
                    if (!isMainRinging) {
                        PendingIntent main = prayerIntent(c, i, false, d, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
                        if (main != null) { am.cancel(main); main.cancel(); }
                    }
                    if (!isPreRinging) {
                        PendingIntent pre = prayerIntent(c, i, true, d, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
                        if (pre != null) { am.cancel(pre); pre.cancel(); }
                    }

                    // إلغاء منبّه التسخين الصامت
                    try {
                        Intent warmIntent = new Intent(c, AdhanReceiver.class);
                        warmIntent.setAction(ACTION);
                        warmIntent.putExtra("prayer", i);
                        warmIntent.putExtra("warm", true);
                        // Matches the request code setAlarm builds.
                        int warmReq = REQ_WARM + (d * 10) + i;
                        PendingIntent warmPi = PendingIntent.getBroadcast(c, warmReq, warmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
                        if (warmPi != null) { am.cancel(warmPi); warmPi.cancel(); }
                    } catch (Exception ignored) {}

                    // إلغاء شبكة الأمان الثانية
                    if (!isMainRinging) {
                        try {
                            Intent b = new Intent(c, AdhanReceiver.class);
                            b.setAction(ACTION); b.putExtra("prayer", i); b.putExtra("pre", false); b.putExtra("backup", true);
                            PendingIntent bpi = PendingIntent.getBroadcast(c, 4900 + (d * 10) + i, b, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
                            if (bpi != null) { am.cancel(bpi); bpi.cancel(); }
                        } catch (Exception ignored) {}
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    // أقرب وقت أذان قادم (حتى 3 أيام) مع الإزاحة
    public static long nextAlarmMillis(Context c) {
        try {
            SharedPreferences p = sp(c);
            if (!p.getBoolean("enabled", true)) return 0;
            float lat = p.getFloat("lat", 0), lon = p.getFloat("lon", 0);
            if (lat == 0 && lon == 0) return 0;
            String prayers = p.getString("prayers", "Fajr,Dhuhr,Asr,Maghrib,Isha");
            long now = System.currentTimeMillis(); long best = Long.MAX_VALUE;
            Calendar base = Calendar.getInstance();
            int[] idx = {0,2,3,4,5};
            for (int d = 0; d < 3; d++) {
                Calendar day = (Calendar) base.clone(); day.add(Calendar.DAY_OF_YEAR, d);
                double tzHours = day.getTimeZone().getOffset(day.getTimeInMillis()) / 3600000.0;
                double[] t = PrayerTimes.compute(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), lat, lon, tzHours);
                for (int i = 0; i < 5; i++) {
                    if (prayers != null && !prayers.contains(NAMES[i])) continue;
                    long tr = epoch(day, t[idx[i]] + offsetFor(c, i) / 60.0);
                    if (tr > now && tr < best) best = tr;
                }
            }
            return best == Long.MAX_VALUE ? 0 : best;
        } catch (Exception e) { return 0; }
    }

    // تجربة: أذان بعد عدد من الثواني
    public static void testIn(Context c, int seconds) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(c, AdhanReceiver.class);
            i.setAction(ACTION); i.putExtra("prayer", 1); i.putExtra("pre", false); i.putExtra("test", true);
            PendingIntent pi = PendingIntent.getBroadcast(c, 9999, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent show = PendingIntent.getActivity(c, 9998, new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + seconds * 1000L, show), pi);
        } catch (Exception ignored) {}
    }

    // سجل آخر العمليات (يُحفظ في الإعدادات للتشخيص)
    public static void log(Context c, String msg) {
        try {
            SharedPreferences p = sp(c);
            String prev = p.getString("log", "");
            String line = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.US).format(new Date()) + " · " + msg + "\n";
            String merged = line + prev;
            if (merged.length() > 1500) merged = merged.substring(0, 1500);
            p.edit().putString("log", merged).apply();
        } catch (Exception ignored) {}
    }

    // تحديث الويدجت بعد ~15 دقيقة
    public static void scheduleWidgetTick(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(c, AdhanReceiver.class);
            i.setAction(ACTION_WIDGET);
            PendingIntent pi = PendingIntent.getBroadcast(c, 7777, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15 * 60_000L, pi);
        } catch (Exception ignored) {}
    }

    public static final String ACTION_WIDGET = "net.altaria.mousa.WIDGET_TICK";

    // وقت صلاة مجدول (pre=true → وقت تنبيه الإضافة)
    static long scheduledTime(Context c, int day, int prayer, boolean pre) {
        try {
            SharedPreferences p = sp(c);
            float lat = p.getFloat("lat", 0), lon = p.getFloat("lon", 0);
            if (lat == 0 && lon == 0) return 0;
            Calendar dayc = Calendar.getInstance(); dayc.add(Calendar.DAY_OF_YEAR, day);
            double tzHours = dayc.getTimeZone().getOffset(dayc.getTimeInMillis()) / 3600000.0;
            double[] t = PrayerTimes.compute(dayc.get(Calendar.YEAR), dayc.get(Calendar.MONTH)+1, dayc.get(Calendar.DAY_OF_MONTH), lat, lon, tzHours);
            int[] idx = {0,2,3,4,5};
            long trigger = epoch(dayc, t[idx[prayer]] + offsetFor(c, prayer)/60.0);
            return pre ? trigger - p.getInt("pre", 10) * 60_000L : trigger;
        } catch (Exception e) { return 0; }
    }

    /**
     * The year has four digits and the 1-based month and the day have two each; Locale.US keeps
     * the digits ASCII under any device locale, so keys stay comparable.
     */
    static String dayKey(Calendar c) {
        return String.format(Locale.US, "%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Looks only at today and skips prayers not in the selected list, as scheduleAll does. lastPlayed
     * holds one day-and-prayer key, written before AdhanService starts so a repeated call does not
     * play the same prayer twice; only the first prayer found in the window is handled.
     */
    public static void catchUp(Context c) {
        try {
            SharedPreferences p = sp(c);
            if (!p.getBoolean("enabled", true)) return;
            float lat = p.getFloat("lat", 0), lon = p.getFloat("lon", 0);
            if (lat == 0 && lon == 0) return;
            long now = System.currentTimeMillis();
            Calendar day = Calendar.getInstance();
            double tz = day.getTimeZone().getOffset(day.getTimeInMillis()) / 3600000.0;
            double[] t = PrayerTimes.compute(day.get(Calendar.YEAR), day.get(Calendar.MONTH)+1, day.get(Calendar.DAY_OF_MONTH), lat, lon, tz);
            String prayers = p.getString("prayers", "Fajr,Dhuhr,Asr,Maghrib,Isha");
            int[] idx = {0,2,3,4,5};
            for (int i = 0; i < 5; i++) {
                if (prayers != null && !prayers.contains(NAMES[i])) continue;
                long due = epoch(day, t[idx[i]] + offsetFor(c, i)/60.0);
                long late = now - due;
                // The window includes both ends, 0..180000 ms: a prayer due exactly 180000 ms ago
                // still plays, while 180001 ms ago does not.
                if (late >= 0 && late <= 3 * 60_000L) { // فات قبل أقل من 3 دقائق
                    // هل شغّله المنبّه أو التشغيل الفوري لهذه الصلاة اليوم؟
                    String key = dayKey(day) + "-" + i;
                    if (key.equals(p.getString("lastPlayed", ""))) continue;
                    p.edit().putString("lastPlayed", key).apply();
                    Intent svc = new Intent(c, AdhanService.class);
                    svc.putExtra("prayer", i);
                    // From API 26 the service must be started with startForegroundService and must
                    // then call startForeground promptly.
                    if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(svc);
                    else c.startService(svc);
                    log(c, "استدراك أذان: " + NAMES[i] + " (بعد " + late/1000 + "ث)");
                    return;
                }
            }
        } catch (Exception ignored) {}
    }


    /**
     * Targets day 0 only, with main code 4200+prayer and backup code 4900+prayer; pre and warm
     * alarms and later days stay armed. FLAG_UPDATE_CURRENT creates the PendingIntent if it is
     * absent, so the cancel calls never get null.
     */
    public static void cancelPrayerAlarms(Context c, int prayerIndex) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;

            // إلغاء التنبيه الرئيسي
            PendingIntent main = prayerIntent(c, prayerIndex, false, 0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(main);
            main.cancel();

            // إلغاء شبكة الأمان الثانية
            Intent b = new Intent(c, AdhanReceiver.class);
            b.setAction(ACTION);
            b.putExtra("prayer", prayerIndex);
            b.putExtra("pre", false);
            b.putExtra("backup", true);
            PendingIntent bpi = PendingIntent.getBroadcast(c, 4900 + prayerIndex, b, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(bpi);
            bpi.cancel();

            log(c, "إلغاء منبّه مكرر: " + NAMES[prayerIndex]);
        } catch (Exception ignored) {}
    }
}
