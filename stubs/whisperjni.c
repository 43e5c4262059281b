/*
 * Stand-in for the native whisper engine behind WhisperJNI: no whisper engine or Arabic model can
 * be had here. load opens the model file and gives a handle (0 when it does not open); transcribe
 * recognises no speech: its text is made from its inputs, the prompt and the voiced length of the
 * window, and is empty for a silent window; free releases the handle.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define VOICE_LEVEL 1000   /* a sample above this magnitude counts as voiced */

JNIEXPORT jlong JNICALL Java_net_altaria_mousa_WhisperJNI_load(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *model = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    return (jlong) (intptr_t) model;
}

JNIEXPORT jstring JNICALL Java_net_altaria_mousa_WhisperJNI_transcribe(JNIEnv *env, jclass cls, jlong ctx,
        jshortArray pcm16, jint nThreads, jstring prompt) {
    if (ctx == 0) return NULL;
    jsize n = (*env)->GetArrayLength(env, pcm16);
    jshort *s = (*env)->GetShortArrayElements(env, pcm16, NULL);
    long voiced = 0;
    for (jsize i = 0; i < n; i++) if (s[i] > VOICE_LEVEL || s[i] < -VOICE_LEVEL) voiced++;
    (*env)->ReleaseShortArrayElements(env, pcm16, s, JNI_ABORT);
    if (voiced == 0) return (*env)->NewStringUTF(env, "");
    const char *p = prompt ? (*env)->GetStringUTFChars(env, prompt, NULL) : NULL;
    char text[1024];
    snprintf(text, sizeof text, "%s (%.1fs)", p ? p : "", voiced / 16000.0);
    if (p) (*env)->ReleaseStringUTFChars(env, prompt, p);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL Java_net_altaria_mousa_WhisperJNI_free(JNIEnv *env, jclass cls, jlong ctx) {
    if (ctx != 0) fclose((FILE *) (intptr_t) ctx);
}
