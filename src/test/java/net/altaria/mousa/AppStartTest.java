/*
 * Uses the Web helper to check that the four plugins registered in MainActivity answer calls.
 * AdhanPrefs.get reports five toggles as true by default, each other plugin answers one query, and
 * an unknown method comes back as an error.
 */
package net.altaria.mousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test public void launcherStartsMainActivityAndTheWebLayerReachesEachPlugin() throws Exception {
        Web web = new Web();
        Web.Answer prefs = web.call("AdhanPrefs", "get", "{}");
        assertNull(prefs.error);
        for (String k : new String[]{"flip", "shake", "volume", "media", "fullscreen"})
            assertTrue(k, prefs.result.getBoolean(k));
        assertTrue(web.call("Tarteel", "available", "{}").result.has("available"));
        assertEquals(0, web.call("TasbihFloat", "getCount", "{}").result.getInt("count"));
        assertTrue(web.call("Whisper", "isReady", "{}").result.has("ready"));
        // This is the bridge's error text for a method the plugin lacks.
        assertEquals("method not implemented: nope", web.call("AdhanPrefs", "nope", "{}").error);
    }
}
