/*
 * Tests the Whisper plugin through the web-layer helper: downloading the model with prepare, the
 * size check in isReady, the permission and model checks in start, and the recording loop. A local
 * HttpServer serves a model body of a chosen length, and modelOfSize writes a file of a given
 * length at the model path. microphone grants the permission, writes a model over the size limit
 * and replaces the AudioRecord source with a sine tone that notes each recorder and reader thread
 * it sees and whether a recorder was released during a read. transcribe and the last test check
 * those notes after stop.
 */
package net.altaria.mousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.media.AudioRecord;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The Whisper plugin through the bridge, on the engine stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class WhisperTest {
    final Web web = new Web();
    /**
     * Tests write to this path directly to make the model present or absent.
     */
    final File model = new File(web.app.getFilesDir(), "whisper-ar/ggml-base-ar-quran-q8_0.bin");
    HttpServer server;

    @After public void close() { if (server != null) server.stop(0); }

    /** Serves a model of the given size on this machine, claiming claimed bytes. */
    String serve(long size, long claimed) throws Exception {
        // Port 0 picks a free port; the port actually bound goes into the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/model.bin", x -> {
            x.sendResponseHeaders(200, claimed);
            byte[] chunk = new byte[1 << 20];
            try (OutputStream out = x.getResponseBody()) {
                // Writes 1 MiB chunks, the last one trimmed: 40,500,000 bytes is 38 full chunks
                // and a final 654,112 bytes.
                for (long left = size; left > 0; left -= chunk.length) out.write(chunk, 0, (int) Math.min(chunk.length, left));
            } catch (Exception ignored) {}
        });
        server.start();
        return "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/model.bin\"}";
    }

    void modelOfSize(long bytes) throws Exception {
        model.getParentFile().mkdirs();
        // setLength gives the file its length without writing content, so only the size matters
        // here.
        try (RandomAccessFile f = new RandomAccessFile(model, "rw")) { f.setLength(bytes); }
    }

    /**
     * Reads result without await, which works only if isReady answers during the call itself.
     */
    boolean ready() throws Exception { return web.call("Whisper", "isReady", "{}").result.getBoolean("ready"); }

    @Test public void prepareDownloadsTheModelWithProgressEvents() throws Exception {
        assertFalse(ready());
        Web.Answer a = web.call("Whisper", "prepare", serve(40_500_000L, 40_500_000L)).await();
        assertEquals(null, a.error);
        // The halfway event: 20,250,000 of 40,500,000 bytes is 50%, and 19 matches that count in
        // units of 1,048,576 bytes rounded down (19.31).
        assertTrue(web.events.stream().anyMatch(e -> e[2].equals("{\"state\":\"download\",\"pct\":50,\"mb\":19}")));
        // The ready event may arrive after the answer, hence the wait.
        assertTrue(web.awaitEvent("model", "{\"state\":\"ready\"}", 1000));
        assertTrue(ready());
    }

    @Test public void prepareRejectsAShortDownloadOrABadUrlAndIsReadyWantsTheFullSize() throws Exception {
        Web.Answer shortOne = web.call("Whisper", "prepare", serve(1_000_000L, 1_000_000L)).await();
        // The server sent all 1,000,000 bytes it announced, yet the file is too small to be
        // accepted.
        assertEquals("prepare failed: download incomplete", shortOne.error);
        assertTrue(web.awaitEvent("model", "\"state\":\"error\"", 1000));
        server.stop(0);
        // 40,000,000 bytes also fails while 40,500,000 succeeded, so the accepted size lies
        // between them.
        assertEquals("prepare failed: download incomplete", web.call("Whisper", "prepare", serve(40_000_000L, 40_000_000L)).await().error);
        server.stop(0);
        // Nothing is expected to listen on port 1, so a failed connection must also reject with
        // the prepare failed prefix.
        assertTrue(web.call("Whisper", "prepare", "{\"url\":\"http://127.0.0.1:1/none\"}").await().error.startsWith("prepare failed"));
        modelOfSize(40_000_000L);
        assertFalse(ready());
        // isReady needs more than 40,000,000 bytes: exactly that many is not enough, and one more
        // byte is.
        modelOfSize(40_000_001L);
        assertTrue(ready());
    }

    @Test public void startNeedsTheMicAndTheModel() throws Exception {
        // Not awaited yet: the call stays open until answerMic answers the dialog.
        Web.Answer denied = web.call("Whisper", "start", "{}");
        web.answerMic(false);
        assertEquals("mic permission denied", denied.await().error);
        Web.Answer missing = web.call("Whisper", "start", "{}");
        web.answerMic(true);
        assertEquals("MODEL_MISSING", missing.await().error);
        assertTrue(web.awaitEvent("state", "MODEL_MISSING", 1000));
    }

    /**
     * Filled from the recording threads, hence concurrent sets and a volatile flag.
     */
    final Set<AudioRecord> recorders = ConcurrentHashMap.newKeySet();
    final Set<Thread> readers = ConcurrentHashMap.newKeySet();
    volatile boolean releasedUnderARead;

    /** Gives the mic and the model; the mic, once started, hears a tone of the given amplitude in 100 ms reads. */
    void microphone(int amplitude) throws Exception {
        org.robolectric.Shadows.shadowOf(web.app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        modelOfSize(40_000_001L);
        // A one-element array, so the lambda can advance the sample index across reads.
        int[] t = {0};
        ShadowAudioRecord.setSourceProvider(rec -> {
            recorders.add(rec);   // at startRecording and at each read
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
                    readers.add(Thread.currentThread());
                    // Sample n is amplitude times sin(0.2 n); amplitude 0 gives all zeros, which
                    // is the silent case.
                    for (int i = 0; i < n; i++) buf[off + i] = (short) (amplitude * Math.sin(t[0]++ * 0.2));
                    try { Thread.sleep(100); } catch (InterruptedException e) { return 0; }
                    // Checked after the sleep, so a released recorder here means it was released
                    // while this read was still running.
                    if (rec.getState() == AudioRecord.STATE_UNINITIALIZED) releasedUnderARead = true;
                    return n;
                }
            };
        });
    }

    boolean allReleased() throws Exception {
        // Passes once every recorder seen is released, within 1 s; with no recorders seen it
        // passes at once.
        return Web.await(() -> recorders.stream().allMatch(r -> r.getState() == AudioRecord.STATE_UNINITIALIZED), 1000);
    }

    /** Records a tone of the given amplitude, then stops; gives the text events sent. */
    long transcribe(int amplitude) throws Exception {
        microphone(amplitude);
        web.call("Whisper", "setPrompt", "{\"text\":\"الفاتحة\"}");
        assertEquals(null, web.call("Whisper", "start", "{\"hopMs\":300,\"windowMs\":1500}").await().error);
        assertTrue(web.call("Whisper", "isReady", "{}").result.getBoolean("running"));
        // The result is ignored, so in the silent case this simply waits out the 3 s.
        web.awaitEvent("text", "", 3000);
        web.call("Whisper", "stop", "{}");
        assertTrue(web.awaitEvent("state", "stopped", 1000));
        // Gives a read still in flight 300 ms to finish and set the flag.
        assertFalse("released under a read", Web.await(() -> releasedUnderARead, 300));
        assertTrue("released", allReleased());
        return web.events.stream().filter(e -> e[1].equals("text")).count();
    }

    @Test public void startTranscribesTheTrailingWindowUntilStopped() throws Exception {
        assertTrue(transcribe(8000) > 0);
        String[] text = web.events.stream().filter(e -> e[1].equals("text")).findFirst().get();
        // Expects the prompt, then a duration with one decimal in seconds, such as (1.5s), and
        // final false.
        assertTrue(text[2], text[2].matches("\\{\"text\":\"الفاتحة \\(\\d\\.\\ds\\)\",\"final\":false\\}"));
    }

    @Test public void aSilentWindowGivesNoText() throws Exception {
        assertEquals(0, transcribe(0));
    }

    @Test public void aSecondStartAddsNoRecordingAndAStopWhileTheModelLoadsHolds() throws Exception {
        microphone(8000);
        Web.Answer first = web.call("Whisper", "start", "{}"), second = web.call("Whisper", "start", "{}");
        first.await(); second.await();
        Thread.sleep(300);
        // Two starts in a row must lead to a single reader thread.
        assertEquals("one recording", 1, readers.size());
        web.call("Whisper", "stop", "{}");
        Thread.sleep(200);
        // Cleared so that any read seen from here on comes after the third start.
        readers.clear();

        Web.Answer third = web.call("Whisper", "start", "{}");
        // Sent before the third start has answered; the checks below require that it still leaves
        // nothing running and no reads.
        web.call("Whisper", "stop", "{}");
        third.await();
        Thread.sleep(300);
        assertFalse("stopped", web.call("Whisper", "isReady", "{}").result.getBoolean("running"));
        assertTrue("no read after the stop", readers.isEmpty());
        assertTrue("released", allReleased());
    }
}
