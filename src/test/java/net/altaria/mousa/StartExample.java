package net.altaria.mousa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start: opens the app as the launcher does and, as the web layer, calls each plugin once. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test public void start() throws Exception {
        Web web = new Web();
        System.out.println("Started " + web.app.getClass().getSimpleName());
        String[][] calls = {{"AdhanPrefs", "get"}, {"Tarteel", "available"}, {"TasbihFloat", "getCount"}, {"Whisper", "isReady"}};
        for (String[] c : calls) {
            Web.Answer a = web.call(c[0], c[1], "{}").await();
            System.out.println(c[0] + "." + c[1] + " -> " + (a.error != null ? "rejected: " + a.error : a.result));
        }
    }
}
