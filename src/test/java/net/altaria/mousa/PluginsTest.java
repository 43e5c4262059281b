/*
 * Drives the AdhanPrefs, Tarteel and TasbihFloat plugins through the Web helper. Each call returns
 * an Answer with result, error and done; the helper also records plugin events and answers the
 * microphone prompt. AdhanPrefs is checked in the "adhan_prefs" store. Tarteel runs against a
 * shadow speech recognizer registered as a recognition service. TasbihFloat is checked by building
 * its service and touching the overlay view it adds to the window manager. Activity starts are
 * read off the application's queue.
 */
package net.altaria.mousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The AdhanPrefs, Tarteel and TasbihFloat plugins, called through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("adhan_prefs", Context.MODE_PRIVATE);
    final Web web = new Web();

    /**
     * This throws on null if no activity was started, so each use also asserts that a start
     * happened.
     */
    String startedAction() { return shadowOf(app).getNextStartedActivity().getAction(); }

    @Test public void adhanPrefsSetsTogglesAndGuardSettings() throws Exception {
        web.call("AdhanPrefs", "set", "{\"key\":\"media\",\"value\":false}");
        web.call("AdhanPrefs", "set", "{\"key\":\"silenceOn\",\"value\":true}");
        // A set with no value removes the key.
        web.call("AdhanPrefs", "set", "{\"key\":\"flip\"}");
        assertFalse(web.call("AdhanPrefs", "get", "{}").result.getBoolean("media"));
        assertTrue(prefs.getBoolean("silenceOn", false));
        assertFalse(prefs.contains("flip"));
        assertTrue(web.call("AdhanPrefs", "fullScreenStatus", "{}").result.has("allowed"));
        web.call("AdhanPrefs", "openFullScreenSettings", "{}");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, startedAction());

        // guardSet clamps minutes to the range 3 to 30 and returns the stored value, so 45 gives
        // 30 and 1 gives 3.
        assertEquals(30, web.call("AdhanPrefs", "guardSet", "{\"on\":true,\"mins\":45,\"skips\":[false,true]}").result.getInt("mins"));
        assertEquals(3, web.call("AdhanPrefs", "guardSet", "{\"on\":true,\"mins\":1}").result.getInt("mins"));
        prefs.edit().putString("guard_log", "2026-12-01T12:30:Dhuhr").apply();
        Web.Answer g = web.call("AdhanPrefs", "guardGet", "{}");
        assertTrue(g.result.getBoolean("on"));
        assertEquals(3, g.result.getInt("mins"));
        // skips is padded with false to five prayers, and a guardSet call with no skips keeps the
        // earlier list.
        assertEquals("[false,true,false,false,false]", g.result.getJSONArray("skips").toString());
        assertEquals("2026-12-01T12:30:Dhuhr", g.result.getString("log"));
        web.call("AdhanPrefs", "guardClear", "{}");
        assertEquals("", web.call("AdhanPrefs", "guardGet", "{}").result.getString("log"));
    }

    @Test public void tarteelAsksForTheMicAndNeedsARecognizer() throws Exception {
        Web.Answer denied = web.call("Tarteel", "start", "{}");
        // Without RECORD_AUDIO the call stays open until the permission prompt is answered.
        assertFalse(denied.done);
        web.answerMic(false);
        assertEquals("mic_denied", denied.error);
        Web.Answer none = web.call("Tarteel", "start", "{}");
        web.answerMic(true);
        // With the mic granted but no recognition service installed, start fails.
        assertEquals("no_recognizer", none.error);
        assertFalse(web.call("Tarteel", "available", "{}").result.getBoolean("available"));
    }

    @Test public void tarteelSendsSpeechAndStateEvents() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ComponentName svc = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        // A service that answers RecognitionService.SERVICE_INTERFACE makes a recognizer count as
        // installed.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(svc);
        shadowOf(app.getPackageManager()).addIntentFilterForService(svc, new IntentFilter(RecognitionService.SERVICE_INTERFACE));

        Web.Answer start = web.call("Tarteel", "start", "{\"lang\":\"ar-EG\",\"bias\":[\"الحمد\",\"\"]}");
        assertNull(start.error);
        assertTrue(start.done);
        SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent asked = shadowOf(sr).getLastRecognizerIntent();
        assertEquals("ar-EG", asked.getStringExtra("android.speech.extra.LANGUAGE"));
        // The blank bias entry is dropped.
        assertEquals(Arrays.asList("الحمد"), asked.getStringArrayListExtra("android.speech.extra.BIASING_STRINGS"));
        assertTrue(web.call("Tarteel", "available", "{}").result.getBoolean("listening"));

        shadowOf(sr).triggerOnReadyForSpeech(new Bundle());
        Bundle partial = new Bundle();
        partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("بسم")));
        shadowOf(sr).triggerOnPartialResults(partial);
        Bundle done = new Bundle();
        done.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("بسم الله", "باسم")));
        shadowOf(sr).triggerOnResults(done);
        shadowOf(sr).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        List<String> seen = new ArrayList<>();
        for (String[] e : web.events) seen.add(e[1] + " " + e[2]);
        // Each callback becomes one event, in order. Final results keep only the first candidate,
        // and the error code becomes a lowercase name.
        assertEquals(Arrays.asList(
                "speechState {\"type\":\"state\",\"value\":\"ready\",\"extra\":\"\"}",
                "speech {\"final\":false,\"text\":\"بسم\"}",
                "speech {\"final\":true,\"text\":\"بسم الله\"}",
                "speechState {\"type\":\"error\",\"value\":\"no_match\",\"extra\":\"\"}"), seen);
        // An error ends listening.
        assertFalse(web.call("Tarteel", "available", "{}").result.getBoolean("listening"));
        assertTrue(web.call("Tarteel", "stop", "{}").done);
        assertTrue(shadowOf(sr).isDestroyed());
    }

    @Test public void tarteelOpensSettingsScreensAndRejectsWhenNoneCanStart() {
        web.call("Tarteel", "openVoiceSettings", "{}");
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, startedAction());
        assertNull(web.call("Tarteel", "openGoogleApp", "{}").error);
        // With nothing else set up, openGoogleApp ends on the voice input settings screen without
        // an error.
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, startedAction());
        // Once checkActivities is on, intents with no resolving activity fail to start, so the
        // call rejects with cannot_open.
        shadowOf(app).checkActivities(true);
        assertEquals("cannot_open", web.call("Tarteel", "openGoogleApp", "{}").error);
    }

    static View overlay(ShadowWindowManagerImpl wm) {
        // The bubble is found by its overlay window type, and the lookup gives null after it is
        // removed.
        for (View v : wm.getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return v;
        return null;
    }

    static void touch(View v, int action, float x, long downAt) {
        // y and meta state are zero, and every event of one gesture shares the same down time.
        MotionEvent e = MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, x, 0, 0);
        v.dispatchTouchEvent(e);
    }

    @Test public void tasbihBubbleCountsMovesAndCloses() throws Exception {
        assertFalse(web.call("TasbihFloat", "canDraw", "{}").result.getBoolean("value"));
        // Without overlay permission, show is rejected.
        assertTrue(web.call("TasbihFloat", "show", "{}").error.contains("إذن"));
        web.call("TasbihFloat", "requestPermission", "{}");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, startedAction());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(web.call("TasbihFloat", "canDraw", "{}").result.getBoolean("value"));

        web.call("TasbihFloat", "show", "{}");
        ServiceController<TasbihFloatService> c = Robolectric.buildService(TasbihFloatService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowWindowManagerImpl wm = Shadow.extract(c.get().getSystemService(Context.WINDOW_SERVICE));
        View bubble = overlay(wm);
        // Child 1 of the bubble is the count text.
        TextView count = (TextView) ((ViewGroup) bubble).getChildAt(1);
        long t = SystemClock.uptimeMillis();
        touch(bubble, MotionEvent.ACTION_DOWN, 0, t);
        // A down and up without movement counts as a tap.
        touch(bubble, MotionEvent.ACTION_UP, 0, t);
        assertEquals("1", count.getText().toString());
        assertEquals(1, web.call("TasbihFloat", "getCount", "{}").result.getInt("count"));

        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) bubble.getLayoutParams();
        int x = lp.x;
        touch(bubble, MotionEvent.ACTION_DOWN, 0, t);
        touch(bubble, MotionEvent.ACTION_MOVE, 100, t);
        touch(bubble, MotionEvent.ACTION_UP, 100, t);
        // A 100 px move shifts the window x by the same amount.
        assertEquals(x + 100, ((WindowManager.LayoutParams) bubble.getLayoutParams()).x);
        assertEquals("a drag does not count", "1", count.getText().toString());

        web.call("TasbihFloat", "resetCount", "{}");
        // The reset reaches the bubble through posted work, so the looper is idled first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", count.getText().toString());

        touch(bubble, MotionEvent.ACTION_DOWN, 0, t);
        // A press held for 750 ms of wall time closes the bubble.
        Thread.sleep(750);
        touch(bubble, MotionEvent.ACTION_UP, 0, t);
        assertTrue("long press closes", shadowOf(c.get()).isStoppedBySelf());
        // Destroying the service removes its overlay.
        c.destroy();
        assertNull(overlay(wm));
    }

    @Test public void tasbihHideAndTheNotificationStopCloseTheBubble() {
        ShadowSettings.setCanDrawOverlays(true);
        // Even when started with no intent, the service goes to the foreground with a stop action.
        TasbihFloatService s = Robolectric.buildService(TasbihFloatService.class).create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        TasbihFloatService stopped = Robolectric.buildService(TasbihFloatService.class, stop).create().startCommand(0, 2).get();
        assertTrue(shadowOf(stopped).isStoppedBySelf());
        web.call("TasbihFloat", "hide", "{}");
        // hide starts the service with an intent equal to the notification's stop intent.
        assertTrue(shadowOf(app).getNextStartedService().filterEquals(stop));
    }
}
