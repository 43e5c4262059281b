package net.altaria.mousa;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's start: the web layer's host, with the native plugins it calls. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AdhanPrefsPlugin.class);
        registerPlugin(TarteelPlugin.class);
        registerPlugin(TasbihFloatPlugin.class);
        registerPlugin(WhisperPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
