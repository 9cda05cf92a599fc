/*
 * Stand-in for libEOSSDK, the native EOS sign-in SDK, which is not to be had here.
 * It exports the two JNI auth functions that the Java side declares; each call's data is
 * printed on System.out and kept in the system property "eossdk.auth", where Java can read it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void record(JNIEnv *env, jstring data) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    const char *text = (*env)->GetStringUTFChars(env, data, NULL);
    char *line = malloc(strlen(text) + 32);
    sprintf(line, "libEOSSDK auth: %s", text);
    (*env)->ReleaseStringUTFChars(env, data, text);
    /* Printed through System.out, which the test runner reads. */
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out),
            "println", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, line));
    free(line);

    jmethodID setProperty = (*env)->GetStaticMethodID(env, system, "setProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, system, setProperty, (*env)->NewStringUTF(env, "eossdk.auth"), data);
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSSDK_auth(JNIEnv *env, jclass cls, jstring data) {
    record(env, data);
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSAuthHandlerActivity_auth(JNIEnv *env, jobject self, jstring data) {
    record(env, data);
}
