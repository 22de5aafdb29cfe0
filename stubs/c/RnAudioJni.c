/*
 * Stand-in for the native audio engine libRnAudioJni (not in this repository). It has exactly
 * RnAudioJni's six native methods: it measures the mono audio it is given, fills the poll frame
 * (sample rate, samples, peak and RMS since the last poll), and answers each JSON command through
 * RnAudioJni's callbacks, which it looks up on thiz on the calling Java thread.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FRAME_LEN 4

static int fs;
static long long pollSamples;
static float pollPeak;
static double pollSumOfSquares;
static long long totalSamples;

static jmethodID callback(JNIEnv *env, jobject thiz, const char *name, const char *signature) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID id = (*env)->GetMethodID(env, cls, name, signature);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

JNIEXPORT void JNICALL Java_com_cyrevik_RnAudioJni_init(JNIEnv *env, jclass cls) {
    fs = 0;
    pollSamples = 0;
    pollPeak = 0;
    pollSumOfSquares = 0;
    totalSamples = 0;
}

JNIEXPORT void JNICALL Java_com_cyrevik_RnAudioJni_nativeAudioInformInputSampleRate(
        JNIEnv *env, jobject thiz, jint inputFs) {
    fs = inputFs;
}

JNIEXPORT void JNICALL Java_com_cyrevik_RnAudioJni_nativeAudioMonoSampsFlt(
        JNIEnv *env, jobject thiz, jfloatArray samples, jint len) {
    jfloat *s = (*env)->GetFloatArrayElements(env, samples, NULL);
    for (jint i = 0; i < len; i++) {
        if (fabsf(s[i]) > pollPeak) {
            pollPeak = fabsf(s[i]);
        }
        pollSumOfSquares += (double) s[i] * s[i];
    }
    (*env)->ReleaseFloatArrayElements(env, samples, s, JNI_ABORT);
    pollSamples += len;
    totalSamples += len;
}

JNIEXPORT jint JNICALL Java_com_cyrevik_RnAudioJni_nativeWrapperPoll(
        JNIEnv *env, jobject thiz, jfloatArray arr) {
    if (arr != NULL && (*env)->GetArrayLength(env, arr) >= FRAME_LEN) {
        jfloat frame[FRAME_LEN] = {(jfloat) fs, (jfloat) pollSamples, pollPeak,
                pollSamples > 0 ? (jfloat) sqrt(pollSumOfSquares / pollSamples) : 0};
        (*env)->SetFloatArrayRegion(env, arr, 0, FRAME_LEN, frame);
        pollSamples = 0;
        pollPeak = 0;
        pollSumOfSquares = 0;
    }
    return FRAME_LEN;
}

JNIEXPORT void JNICALL Java_com_cyrevik_RnAudioJni_nativeJsonCommand(
        JNIEnv *env, jobject thiz, jstring json) {
    (*env)->CallVoidMethod(env, thiz, callback(env, thiz, "jniTrace", "(Ljava/lang/String;)V"), json);
    const char *command = (*env)->GetStringUTFChars(env, json, NULL);
    if (strstr(command, "start") != NULL) {
        (*env)->CallVoidMethod(env, thiz, callback(env, thiz, "jniStartAudioSrc", "(I)V"), 0);
    }
    if (strstr(command, "stop") != NULL) {
        (*env)->CallVoidMethod(env, thiz, callback(env, thiz, "jniStopAudioSrc", "(I)V"), 0);
    }
    const char *delay = strstr(command, "\"delay\":");
    jint delayMillis = delay != NULL ? (jint) strtol(delay + strlen("\"delay\":"), NULL, 10) : 0;
    size_t size = strlen(command) + 64;
    char *reply = malloc(size);
    snprintf(reply, size, "{\"reply\":%s,\"fs\":%d,\"samples\":%lld}", command, fs, totalSamples);
    (*env)->ReleaseStringUTFChars(env, json, command);
    jstring item = (*env)->NewStringUTF(env, reply);
    free(reply);
    jobject runner = (*env)->CallObjectMethod(env, thiz, callback(env, thiz, "jniRunOnUiThread",
            "(Ljava/lang/Object;I)Ljava/lang/Object;"), item, delayMillis);
    (*env)->DeleteLocalRef(env, runner);
    (*env)->DeleteLocalRef(env, item);
}

JNIEXPORT void JNICALL Java_com_cyrevik_RnAudioJni_nativeExecuteRunnable(
        JNIEnv *env, jobject thiz, jobject item) {
    (*env)->CallVoidMethod(env, thiz, callback(env, thiz, "jniJsonResponse", "(Ljava/lang/String;)V"), item);
}
