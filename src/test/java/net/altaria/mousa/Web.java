/*
 * Drives the app from the web layer's side in Robolectric tests: the constructor launches
 * MainActivity with the package's launch intent and installs a listener that records each plugin
 * event as plugin, event name and data text. call passes JSON to a plugin method and returns an
 * Answer that is filled when the plugin resolves or rejects. await and awaitEvent poll while
 * running the main looper, so work posted to the main thread still runs while a test waits.
 * answerMic completes the permission dialog the activity started.
 */
package net.altaria.mousa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The web layer in tests: launches MainActivity as the launcher does, calls plugins, keeps events. */
class Web {
    final MainActivity app;
    /**
     * Copy-on-write, so a test can stream over the list while events are still being added.
     */
    final List<String[]> events = new CopyOnWriteArrayList<>();

    Web() {
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        // setup() takes the activity through create, start and resume, so the plugins registered
        // in onCreate exist before any call.
        app = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        app.setWebListener((plugin, event, data) -> events.add(new String[]{plugin, event, data.toString()}));
    }

    Answer call(String plugin, String method, String json) {
        Answer a = new Answer();
        app.callPlugin(plugin, method, json, a);
        return a;
    }

    /** Answers the permission dialog that the activity opened, as the user would. */
    void answerMic(boolean grant) {
        String[] mic = {android.Manifest.permission.RECORD_AUDIO};
        if (grant) shadowOf(app.getApplication()).grantPermissions(mic);
        // Takes the permission request the activity started for a result; if none was started this
        // fails, so answerMic must follow a call that asks for the mic.
        Intent dialog = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(dialog, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, mic)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    /** Waits (running the main looper) until cond holds, for at most ms. */
    static boolean await(java.util.function.BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs work posted to the main thread, and the 10 ms sleep leaves time for
            // background threads.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Checks once more after the loop, so a condition met right at the deadline still counts.
        return cond.getAsBoolean();
    }

    boolean awaitEvent(String event, String contains, long ms) throws InterruptedException {
        return await(() -> events.stream().anyMatch(e -> e[1].equals(event) && e[2].contains(contains)), ms);
    }

    static class Answer implements PluginCall.Answer {
        volatile JSObject result;
        volatile String error;
        volatile boolean done;

        @Override public void answer(JSObject r, String e) { result = r; error = e; done = true; }

        /**
         * Gives up after 15 s and returns anyway, leaving done false and result and error null.
         */
        Answer await() throws InterruptedException { Web.await(() -> done, 15000); return this; }
    }
}
