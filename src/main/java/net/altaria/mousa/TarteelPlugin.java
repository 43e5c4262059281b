/*
 * Capacitor plugin that gives the web layer Android speech recognition and shortcuts to voice
 * settings. start() makes sure microphone permission is granted, then on the UI thread replaces
 * any previous SpeechRecognizer, builds a free-form recognition intent and starts listening. The
 * call resolves as soon as listening starts; results arrive later as speech events (partial and
 * final), and state changes and errors arrive as speechState events. The sr and listening fields
 * hold the single active session, which stopInternal(), errors and final results clear.
 */
package net.altaria.mousa;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

/**
 * The mic alias is the name used by getPermissionState and requestPermissionForAlias below.
 */
@CapacitorPlugin(name = "Tarteel", permissions = {
    @Permission(alias = "mic", strings = { Manifest.permission.RECORD_AUDIO })
})
public class TarteelPlugin extends Plugin {

    private SpeechRecognizer sr = null;
    // Read by available() to report whether a session is running; set to true only after
    // startListening returns.
    private boolean listening = false;

    @PluginMethod
    public void start(PluginCall call) {
        if (getPermissionState("mic") != PermissionState.GRANTED) {
            // The same call is handed to micCallback, which re-enters start() once the user
            // answers.
            requestPermissionForAlias("mic", call, "micCallback");
            return;
        }
        final String lang = call.getString("lang", "ar-SA");
        final boolean offline = call.getBoolean("offline", true);     // prefer on-device recognition

        // SpeechRecognizer must be created and used from the main thread, so the whole setup runs
        // there and resolves or rejects the call from that thread.
        getActivity().runOnUiThread(() -> {
            try {
                stopInternal();
                // Checked before a recognizer is created; apart from the stop above, rejecting
                // with no_recognizer leaves the state unchanged.
                if (!SpeechRecognizer.isRecognitionAvailable(getContext())) { call.reject("no_recognizer"); return; }
                sr = SpeechRecognizer.createSpeechRecognizer(getContext());
                sr.setRecognitionListener(new RecognitionListener() {
                    @Override public void onReadyForSpeech(Bundle p) { emit("state", "ready", ""); }
                    @Override public void onBeginningOfSpeech() { emit("state", "speech", ""); }
                    @Override public void onRmsChanged(float v) {}
                    @Override public void onBufferReceived(byte[] b) {}
                    @Override public void onEndOfSpeech() { emit("state", "processing", ""); }
                    // Errors mark the session as not listening, but sr stays in place until the
                    // next start() or stop().
                    @Override public void onError(int e) { listening = false; emit("error", errorCode(e), ""); }
                    @Override public void onResults(Bundle b) {
                        listening = false;
                        ArrayList<String> res = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        // A final result with no candidates still emits an event, with empty text,
                        // so the web side always learns that recognition ended.
                        String top = (res != null && !res.isEmpty()) ? res.get(0) : "";
                        JSObject o = new JSObject();
                        o.put("final", true); o.put("text", top);
                        notifyListeners("speech", o);
                    }
                    @Override public void onPartialResults(Bundle b) {
                        ArrayList<String> res = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        // A partial is sent only when there is a candidate, and only the top
                        // candidate is sent.
                        if (res != null && !res.isEmpty()) {
                            JSObject o = new JSObject();
                            o.put("final", false); o.put("text", res.get(0));
                            notifyListeners("speech", o);
                        }
                    }
                    @Override public void onEvent(int t, Bundle p) {}
                });
                // Free-form dictation with partial results and the silence lengths below
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
                intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, offline);
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
                // All silence lengths come from one option; the default 5000 gives 5000 ms for
                // complete silence and 2500 ms for possibly complete, and minimum input is fixed
                // at 1200 ms, all stored as long.
                int silence = call.getInt("silence", 5000);
                intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", (long)silence);
                intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", (long)(silence/2));
                intent.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 1200L);
                // Context biasing (API 33+): bias recognition toward the given strings
                try {
                    if (Build.VERSION.SDK_INT >= 33) {
                        com.getcapacitor.JSArray bias = call.getArray("bias");
                        if (bias != null) {
                            ArrayList<String> ws = new ArrayList<>();
                            // Each entry is turned into a string with String.valueOf and empty
                            // strings are dropped; if nothing remains, no biasing extra is sent.
                            for (Object o : bias.toList()) { String s = String.valueOf(o); if (!s.isEmpty()) ws.add(s); }
                            if (!ws.isEmpty()) intent.putStringArrayListExtra("android.speech.extra.BIASING_STRINGS", ws);
                        }
                    }
                } catch (Exception ex) { /* ignore bias */ }
                // listening is set and the call resolved only after startListening returns; a
                // throw anywhere in the setup rejects with start_failed plus the message.
                sr.startListening(intent);
                listening = true;
                call.resolve();
            } catch (Exception e) { call.reject("start_failed:" + e.getMessage()); }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Always resolves, even when stopping fails or nothing was running.
        getActivity().runOnUiThread(() -> { try { stopInternal(); } catch (Exception ignored) {} call.resolve(); });
    }

    @PluginMethod
    public void available(PluginCall call) {
        JSObject r = new JSObject();
        // A failing availability check reports false instead of rejecting.
        try { r.put("available", SpeechRecognizer.isRecognitionAvailable(getContext())); } catch (Exception e) { r.put("available", false); }
        r.put("listening", listening);
        call.resolve(r);
    }

    @PluginMethod
    public void openVoiceSettings(PluginCall call) {
        // Opens voice-input settings, falling back to Google voice-search settings, then to system settings.
        try {
            // startActivity throws when no activity handles the action, which moves on to the next
            // candidate.
            Intent i = new Intent(android.provider.Settings.ACTION_VOICE_INPUT_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
            return;
        } catch (Exception ignored) {}
        String[] acts = {
            "com.google.android.googlequicksearchbox.VOICE_SEARCH_SETTINGS",
            "com.google.android.apps.gsa.settings.VOICE_SEARCH_SETTINGS",
            "com.google.android.googlequicksearchbox.action.VOICE_SEARCH_SETTINGS"
        };
        for (String a : acts) {
            try { Intent i = new Intent(a); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); getContext().startActivity(i); call.resolve(); return; } catch (Exception ignored) {}
        }
        // The call resolves even if this last fallback fails too, so callers cannot tell whether
        // any screen opened.
        try { Intent i = new Intent(android.provider.Settings.ACTION_SETTINGS); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); getContext().startActivity(i); } catch (Exception ignored) {}
        call.resolve();
    }

    private void stopInternal() {
        // The stop, cancel and destroy sequence is wrapped so that a failing recognizer still ends
        // with sr null and listening false.
        try { if (sr != null) { sr.stopListening(); sr.cancel(); sr.destroy(); } } catch (Exception ignored) {}
        sr = null;
        listening = false;
    }

    // All lifecycle notifications share one event name; type tells state apart from error, and the
    // callers here always pass an empty extra.
    private void emit(String type, String value, String extra) {
        JSObject o = new JSObject();
        o.put("type", type); o.put("value", value); o.put("extra", extra);
        notifyListeners("speechState", o);
    }

    // Maps recognizer error constants to fixed strings for the web side; any unlisted code becomes
    // unknown_ plus its number, such as unknown_42.
    private String errorCode(int e) {
        switch (e) {
            case SpeechRecognizer.ERROR_AUDIO: return "audio";
            case SpeechRecognizer.ERROR_CLIENT: return "client";
            case SpeechRecognizer.ERROR_NETWORK: return "network";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "network_timeout";
            case SpeechRecognizer.ERROR_NO_MATCH: return "no_match";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "busy";
            case SpeechRecognizer.ERROR_SERVER: return "server";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "speech_timeout";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "permissions";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED: return "lang_not_supported";
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: return "lang_unavailable";
            default: return "unknown_" + e;
        }
    }

    @PermissionCallback
    private void micCallback(PluginCall call) {
        // Re-entering start() repeats the permission check, which now passes, and goes on to the
        // UI-thread setup.
        if (getPermissionState("mic") == PermissionState.GRANTED) start(call);
        else call.reject("mic_denied");
    }

    @PluginMethod
    public void openGoogleApp(PluginCall call) {
        // Try voice-input settings first, then language settings
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_VOICE_INPUT_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
            return;
        } catch (Exception ignored) {}
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_LOCALE_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
            return;
        } catch (Exception ignored) {}
        // Unlike openVoiceSettings, this rejects with cannot_open when neither settings screen can
        // be started.
        call.reject("cannot_open");
    }
}
