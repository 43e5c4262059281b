/*
 * A Capacitor plugin named "AdhanPrefs" that exposes the "adhan_prefs" shared preferences to the
 * web layer. It covers boolean feature toggles, the full-screen intent permission check and its
 * settings page, and the guarded-time settings and log that AdhanActivity reads. Every method
 * resolves the call, including when its work throws or its arguments are missing.
 */
package net.altaria.mousa;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

@CapacitorPlugin(name = "AdhanPrefs")
public class AdhanPrefsPlugin extends Plugin {
    /**
     * get reports only these five keys, each defaulting to true when it has never been written.
     */
    private static final String[] KEYS = {"flip", "shake", "volume", "media", "fullscreen"};

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("adhan_prefs", Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void get(PluginCall call) {
        JSObject ret = new JSObject();
        for (String k : KEYS) ret.put(k, prefs().getBoolean(k, true));
        call.resolve(ret);
    }

    @PluginMethod
    public void set(PluginCall call) {
        // Any key string is accepted, not only those in KEYS. A missing key or value leaves the
        // preferences unchanged but still resolves.
        String key = call.getString("key");
        Boolean value = call.getBoolean("value");
        if (key != null && value != null) {
            prefs().edit().putBoolean(key, value).apply();
        }
        call.resolve();
    }

    @PluginMethod
    public void fullScreenStatus(PluginCall call) {
        // Starts as true, so below API 34, or if the check throws, the web layer is told
        // full-screen intents are allowed.
        boolean allowed = true;
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                NotificationManager nm = (NotificationManager) getContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
                allowed = nm != null && nm.canUseFullScreenIntent();
            }
            /* أقل من أندرويد 14: يُعتبر مسموحاً. */
        } catch (Exception ignored) {}
        JSObject ret = new JSObject();
        ret.put("allowed", allowed);
        call.resolve(ret);
    }

    @PluginMethod
    public void openFullScreenSettings(PluginCall call) {
        try {
            Intent i;
            // API 34+ opens the per-app full-screen intent page, and older versions fall back to
            // the app details page. NEW_TASK is needed to start an activity from a non-activity
            // context.
            if (Build.VERSION.SDK_INT >= 34) {
                i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getContext().getPackageName()));
            } else {
                i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()));
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception ignored) {}
        call.resolve();
    }

    /* ==== إعدادات «الوقت المحروس» (وضع صرف الصلاة) ==== */
    @PluginMethod
    public void guardGet(PluginCall call) {
        JSObject r = new JSObject();
        r.put("on", prefs().getBoolean("guard_on", false));
        r.put("mins", prefs().getInt("guard_min", 8));
        r.put("log", prefs().getString("guard_log", ""));
        JSONArray skips = new JSONArray();
        // Five booleans, indexed by prayer 0–4 like the guard_skip_ keys in AdhanActivity.
        for (int i=0;i<5;i++) skips.put(prefs().getBoolean("guard_skip_"+i, false));
        r.put("skips", skips);
        call.resolve(r);
    }

    @PluginMethod
    public void guardSet(PluginCall call) {
        Boolean on = call.getBoolean("on", false);
        Integer mins = call.getInt("mins", 8);
        // Clamps with the same range AdhanActivity uses, for example 45 becomes 30 and 1 becomes
        // 3, and the response returns the clamped value.
        int m = Math.max(3, Math.min(30, mins != null ? mins : 8));
        SharedPreferences.Editor e = prefs().edit()
            .putBoolean("guard_on", on != null && on)
            .putInt("guard_min", m);
        JSONArray skips = call.getArray("skips");
        if (skips != null) {
            // Reads at most five entries. A shorter array leaves the remaining skip flags as they
            // were, and an entry that cannot be read as a boolean is skipped.
            for (int i=0;i<5 && i<skips.length();i++) {
                try { e.putBoolean("guard_skip_"+i, skips.getBoolean(i)); } catch (Exception ignored) {}
            }
        }
        e.apply();
        JSObject r = new JSObject(); r.put("on", on != null && on); r.put("mins", m);
        call.resolve(r);
    }

    @PluginMethod
    public void guardClear(PluginCall call) {
        // An empty string is also what guardGet and AdhanActivity treat as an empty log.
        prefs().edit().putString("guard_log", "").apply();
        call.resolve();
    }
}
