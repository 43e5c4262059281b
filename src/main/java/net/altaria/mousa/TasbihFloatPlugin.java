/*
 * Exposes controls for a floating counter bubble to the web layer through Capacitor: checking and
 * requesting the overlay permission, starting and stopping TasbihFloatService, and reading or
 * zeroing the stored count. The plugin and the service share state only through the
 * SharedPreferences file named by TasbihFloatService.PREFS, under the key "count", which the
 * service increments on each tap. show starts the service only after the overlay permission is
 * granted. hide sends the service an intent with action "stop" instead of stopping it directly.
 */
package net.altaria.mousa;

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

/**
 * Floating tasbih overlay — a small counter bubble drawn above all apps.
 */
@CapacitorPlugin(name = "TasbihFloat")
public class TasbihFloatPlugin extends Plugin {

    /**
     * Resolves {value: boolean} from Settings.canDrawOverlays, so the web side can decide whether
     * to call requestPermission before show.
     */
    @PluginMethod
    public void canDraw(PluginCall call) {
        JSObject o = new JSObject();
        o.put("value", Settings.canDrawOverlays(getContext()));
        call.resolve(o);
    }

    /** Open the system "display over other apps" screen for this app. */
    @PluginMethod
    public void requestPermission(PluginCall call) {
        try {
            Context ctx = getContext();
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + ctx.getPackageName()));
            // The flag lets startActivity run from a context that may not be an Activity.
            // Resolving true only means the settings screen was launched, not that the permission
            // was granted.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            JSObject o = new JSObject();
            o.put("value", true);
            call.resolve(o);
        } catch (Exception e) {
            call.reject("تعذّر فتح شاشة الإذن: " + e.getMessage());
        }
    }

    @PluginMethod
    public void show(PluginCall call) {
        try {
            Context ctx = getContext();
            // The check is made here because drawBubble would otherwise quietly stop the service,
            // and the caller would get no reason for it.
            if (!Settings.canDrawOverlays(ctx)) {
                call.reject("التطبيق يحتاج إذن «الظهور فوق التطبيقات الأخرى».");
                return;
            }
            Intent svc = new Intent(ctx, TasbihFloatService.class);
            // From API 26 on, a service started this way must call startForeground soon after,
            // which the service does in startForegroundNotice on every non-stop start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(svc);
            } else {
                ctx.startService(svc);
            }
            JSObject o = new JSObject();
            o.put("value", true);
            call.resolve(o);
        } catch (Exception e) {
            call.reject("تعذّر تشغيل المسبحة العائمة: " + e.getMessage());
        }
    }

    @PluginMethod
    public void hide(PluginCall call) {
        try {
            Context ctx = getContext();
            Intent svc = new Intent(ctx, TasbihFloatService.class);
            // The "stop" action makes onStartCommand call stopSelf without drawing anything. If
            // the service is not running, this start creates it only for it to stop at once.
            svc.setAction("stop");
            ctx.startService(svc);
            JSObject o = new JSObject();
            o.put("value", true);
            call.resolve(o);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void getCount(PluginCall call) {
        SharedPreferences sp = getContext().getSharedPreferences(TasbihFloatService.PREFS, Context.MODE_PRIVATE);
        JSObject o = new JSObject();
        // Resolves 0 when no count has been stored yet.
        o.put("count", sp.getInt("count", 0));
        call.resolve(o);
    }

    @PluginMethod
    public void resetCount(PluginCall call) {
        SharedPreferences sp = getContext().getSharedPreferences(TasbihFloatService.PREFS, Context.MODE_PRIVATE);
        // apply writes to disk later, but the in-memory preferences change at once, so the
        // updateText that refresh posts reads 0.
        sp.edit().putInt("count", 0).apply();
        // Refresh the visible bubble (if it's showing) so the 0 appears immediately.
        TasbihFloatService.refresh();
        // The result of refresh is not used, so the call resolves true whether or not a bubble was
        // showing.
        JSObject o = new JSObject();
        o.put("value", true);
        call.resolve(o);
    }
}
