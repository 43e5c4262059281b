/*
 * Records microphone audio and transcribes it on the device with a native Whisper model, first
 * downloading the model file if needed. prepare fetches the model into a ".part" file, checks its
 * size and renames it into place, reporting progress through "model" events, and isReady reports
 * whether a large enough file exists. After the mic permission is granted, start runs a capture
 * thread that loads the native context, keeps the latest windowMs of samples in a buffer and
 * queues a copy every hopMs. A second thread drains that queue through WhisperJNI.transcribe and
 * emits non-final "text" events. stop clears the shared running flag and the recorder field, which
 * the capture loop checks, and emits a "state" event.
 */
package net.altaria.mousa;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * On-device Arabic transcription, powered by a native Whisper model.
 *
 * Architecture ("rolling window"):
 *  - AudioRecord captures 16 kHz mono PCM16.
 *  - Every {hopMs} ms, the trailing {windowMs} of audio is queued and
 *    transcribed on a worker thread, emitted as "text" events with final=false.
 */
@CapacitorPlugin(
        name = "Whisper",
        permissions = {
                @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "mic")
        }
)
public class WhisperPlugin extends Plugin {

    private static final String TAG = "WhisperPlugin";
    // The model file is stored under this name in the app's files/whisper-ar directory.
    private static final String MODEL_NAME = "ggml-base-ar-quran-q8_0.bin";
    // The sample counts below are at this rate, so 16000 samples is one second.
    private static final int SAMPLE_RATE = 16000;

    // Native context (0 when not loaded).
    private long ctx = 0;

    // Recording state.
    private AudioRecord recorder = null;
    private Thread worker = null;
    // Shared by start, stop and both background threads. compareAndSet in startInternal lets only
    // one session claim it at a time.
    private final AtomicBoolean running = new AtomicBoolean(false);

    // Initial prompt passed to Whisper; set via setPrompt().
    private volatile String prompt = "";

    // Snapshots of the trailing window, handed to the worker thread.
    private final BlockingQueue<short[]> queue = new LinkedBlockingQueue<>(2);

    private File modelDir() { return new File(getContext().getFilesDir(), "whisper-ar"); }
    private File modelFile() { return new File(modelDir(), MODEL_NAME); }
    // A file of 40,000,000 bytes or less counts as missing, so a cut-off download is never
    // reported as ready.
    private boolean valid() {
        return modelFile().exists() && modelFile().length() > 40_000_000L;
    }

    @PluginMethod
    public void isReady(PluginCall call) {
        JSObject res = new JSObject();
        res.put("ready", valid());
        res.put("running", running.get());
        call.resolve(res);
    }

    /**
     * Download model if not present. Streams progress events:
     * notifyListeners("model", {state:"download", pct:0..100, mb:number})
     */
    @PluginMethod
    public void prepare(PluginCall call) {
        // With the empty default, new URL throws inside the thread, which produces an error event
        // and a rejection, unless a valid model is already present.
        String url = call.getString("url", "");
        if (valid()) { call.resolve(); return; }
        // The download blocks, so it runs on its own thread, and the call is resolved or rejected
        // from there.
        new Thread(() -> {
            try {
                if (!modelDir().exists() && !modelDir().mkdirs()) throw new Exception("mkdir failed");
                // Writing to a .part file and renaming only after the size check means modelFile
                // never names a half-written file.
                File tmp = new File(modelDir(), MODEL_NAME + ".part");
                download(url, tmp);
                if (tmp.length() <= 40_000_000L) throw new Exception("download incomplete");
                File dst = modelFile();
                if (dst.exists()) dst.delete();
                if (!tmp.renameTo(dst)) throw new Exception("rename failed");
                JSObject done = new JSObject();
                done.put("state", "ready");
                notifyListeners("model", done);
                call.resolve();
            } catch (Exception e) {
                Log.e(TAG, "prepare failed", e);
                JSObject err = new JSObject();
                err.put("state", "error");
                err.put("message", String.valueOf(e.getMessage()));
                notifyListeners("model", err);
                call.reject("prepare failed: " + e.getMessage());
            }
        }).start();
    }

    private void download(String urlStr, File dst) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(20_000);
        conn.setReadTimeout(30_000);
        conn.connect();
        // This is -1 when the server sends no length, and then no progress events are sent.
        long total = conn.getContentLengthLong();
        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[256 * 1024];
            int n;
            long read = 0, lastPct = -1;
            // The loop ends when read returns -1 at the end of the stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                read += n;
                if (total > 0) {
                    // An event goes out only when the whole-number percent changes. For a 60 MB
                    // total, each 256 KB buffer adds about 0.4 %, so roughly every second or third
                    // buffer sends one.
                    long pct = (read * 100) / total;
                    if (pct != lastPct) {
                        lastPct = pct;
                        JSObject p = new JSObject();
                        p.put("state", "download");
                        p.put("pct", (int) pct);
                        p.put("mb", (int) (read / (1024 * 1024)));
                        notifyListeners("model", p);
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    @PluginMethod
    public void setPrompt(PluginCall call) {
        // volatile, so the worker thread uses the new prompt on its next inference without a
        // restart.
        this.prompt = call.getString("text", "");
        call.resolve();
    }

    /**
     * Start the rolling transcriber.
     * opts: { hopMs: number, windowMs: number, threads: number }
     *  - hopMs (default 1200): how often we re-transcribe the tail window.
     *  - windowMs (default 4500): length of audio fed per inference.
     *  - threads (default 4): threads used per inference.
     */
    @PluginMethod
    public void start(PluginCall call) {
        // Without the grant, Capacitor asks the user and then calls micPerm with this same call.
        if (getPermissionState("mic") != PermissionState.GRANTED) {
            requestPermissionForAlias("mic", call, "micPerm");
            return;
        }
        startInternal(call);
    }

    @PermissionCallback
    private void micPerm(PluginCall call) {
        if (getPermissionState("mic") == PermissionState.GRANTED) startInternal(call);
        else call.reject("mic permission denied");
    }

    private void startInternal(PluginCall call) {
        // The values are used as given, with no range checks. The defaults are 1200 ms, 4500 ms
        // and 4 threads.
        int hopMs = call.getInt("hopMs", 1200);
        int windowMs = call.getInt("windowMs", 4500);
        int threads = call.getInt("threads", 4);

        // Claimed before the model loads, so a second start finds it running and a stop then is kept.
        if (!running.compareAndSet(false, true)) { call.resolve(); return; }

        // Make sure the model is present.
        new Thread(() -> {
            // rec is this session's own recorder, while the field may be cleared by stop or
            // replaced by a later start.
            AudioRecord rec = null;
            try {
                if (!valid()) throw new Exception("MODEL_MISSING");
                // The native context is loaded once and kept in the field for later sessions.
                if (ctx == 0) ctx = WhisperJNI.load(modelFile().getAbsolutePath());
                if (ctx == 0) throw new Exception("MODEL_INVALID");

                int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // 12800 bytes of 16-bit mono at 16 kHz is 6400 samples, or 400 ms. Four times the
                // system minimum is used when that is larger.
                int bufSize = Math.max(minBuf * 4, 12800); // ~400ms min
                rec = recorder = new AudioRecord(
                        MediaRecorder.AudioSource.VOICE_RECOGNITION,
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufSize);
                rec.startRecording();

                // Worker: pull snapshot, transcribe, emit.
                new Thread(() -> {
                    // After stop, the worker keeps draining any snapshots already queued before it
                    // exits. The 300 ms poll timeout lets it recheck running.
                    while (running.get() || !queue.isEmpty()) {
                        short[] snap;
                        try {
                            snap = queue.poll(300, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException ie) { return; }
                        if (snap == null) continue;
                        try {
                            // The thread count and prompt are read for each inference, and empty
                            // or whitespace-only results send no event.
                            String text = WhisperJNI.transcribe(ctx, snap, threads, prompt);
                            if (text != null && text.trim().length() > 0) {
                                JSObject res = new JSObject();
                                res.put("text", text.trim());
                                res.put("final", false);
                                notifyListeners("text", res);
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, "transcribe failed", t);
                        }
                    }
                }).start();

                // The call resolves once recording has begun. Later failures still go out as a
                // "state" event, and the reject below is skipped if the call has been released.
                call.resolve();

                // With the default 4500 ms, windowSamples = 16000 × 4500 / 1000 = 72000.
                int windowSamples = (SAMPLE_RATE * windowMs) / 1000;
                short[] ring = new short[windowSamples];
                int ringFill = 0;
                // Each read asks for 1600 samples, which is 100 ms.
                short[] read = new short[SAMPLE_RATE / 10]; // 100 ms chunks
                long lastTick = System.currentTimeMillis();

                // stop clears the field, so this loop ends even if a new start sets running again.
                while (running.get() && recorder == rec) {
                    int n = rec.read(read, 0, read.length);
                    if (n <= 0) continue;
                    // ring holds the newest ringFill samples in order, oldest at index 0. When one
                    // read is at least a full window long, only its tail is kept.
                    if (n >= windowSamples) {
                        System.arraycopy(read, n - windowSamples, ring, 0, windowSamples);
                        ringFill = windowSamples;
                    } else if (ringFill + n <= windowSamples) {
                        // Appends while the window still has room.
                        System.arraycopy(read, 0, ring, ringFill, n);
                        ringFill += n;
                    } else {
                        // Slides the window. With ringFill 72000 and n 1600, shift is 1600 and
                        // keep is 70400: the oldest 1600 samples drop and the new ones go at the
                        // end.
                        int shift = (ringFill + n) - windowSamples;
                        int keep = ringFill - shift;
                        System.arraycopy(ring, shift, ring, 0, keep);
                        System.arraycopy(read, 0, ring, keep, n);
                        ringFill = windowSamples;
                    }

                    long now = System.currentTimeMillis();
                    // A snapshot is taken only once at least one second of audio is buffered and
                    // hopMs has passed. It is a copy, so capture can keep overwriting ring.
                    if (now - lastTick >= hopMs && ringFill >= SAMPLE_RATE) {
                        short[] snap = new short[ringFill];
                        System.arraycopy(ring, 0, snap, 0, ringFill);
                        // The queue holds two snapshots. When it is full, the oldest is dropped so
                        // the newest audio is still transcribed.
                        if (!queue.offer(snap)) {
                            // Queue full — drop oldest so latest is transcribed.
                            queue.poll();
                            queue.offer(snap);
                        }
                        lastTick = now;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "start failed", e);
                // Clearing the flag lets a later start claim a new session.
                running.set(false);
                JSObject err = new JSObject();
                err.put("type", "error");
                err.put("message", String.valueOf(e.getMessage()));
                notifyListeners("state", err);
                if (!call.isReleased()) call.reject(String.valueOf(e.getMessage()));
            } finally {
                // Released here, by the thread that reads it, whether recording ended or failed.
                if (rec != null) rec.release();
                // The field is cleared only if it still holds this session's recorder, so a newer
                // session's recorder is left in place.
                if (recorder == rec) recorder = null;
            }
        }).start();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Clearing the field below also ends the capture loop, whose recorder == rec check then
        // fails. The recorder itself is released by the capture thread's finally block.
        running.set(false);
        try {
            if (recorder != null) {
                recorder.stop();
            }
        } catch (Exception ignored) {}
        recorder = null;
        JSObject res = new JSObject();
        res.put("type", "stopped");
        // The "stopped" event is sent whether or not a session was running.
        notifyListeners("state", res);
        call.resolve();
    }
}
