package net.altaria.mousa;

/**
 * Thin JNI wrapper around the native whisper library.
 */
public class WhisperJNI {
    static {
        System.loadLibrary("whisperjni");
    }

    /** Load a model from a file path. Returns a native context handle (0 on failure). */
    public static native long load(String modelPath);

    /** Transcribe 16 kHz, mono, 16-bit PCM samples. Returns the transcribed text. */
    public static native String transcribe(long ctx, short[] pcm16, int nThreads, String prompt);

    /** Free the native context. */
    public static native void free(long ctx);
}
