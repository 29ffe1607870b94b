/* Stand-in for the game's native library, libmain.so; the game itself is not rebuilt here. It
 * implements every external fun of MainActivity and SlotWebView: each reports its name and its
 * arguments (String.valueOf; of the install referrer's details, the referrer) through
 * android.util.Log under the tag "NativeGame". */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void append(char **buf, size_t *len, const char *s) {
    size_t n = strlen(s);
    *buf = realloc(*buf, *len + n + 1);
    memcpy(*buf + *len, s, n + 1);
    *len += n;
}

static void append_object(JNIEnv *env, char **buf, size_t *len, jobject arg) {
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID value_of = (*env)->GetStaticMethodID(env, string_class, "valueOf",
                                                   "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring s = (*env)->CallStaticObjectMethod(env, string_class, value_of, arg);
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    append(buf, len, chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* types has a letter an argument: O an object, Z a boolean, I an int. */
static void report(JNIEnv *env, const char *name, const char *types, ...) {
    char *buf = NULL, num[16];
    size_t len = 0;
    va_list args;
    va_start(args, types);
    append(&buf, &len, name);
    append(&buf, &len, "(");
    for (const char *t = types; *t; t++) {
        if (t != types) append(&buf, &len, ", ");
        if (*t == 'O') {
            append_object(env, &buf, &len, va_arg(args, jobject));
        } else if (*t == 'Z') {
            append(&buf, &len, va_arg(args, int) ? "true" : "false");
        } else {
            snprintf(num, sizeof num, "%d", va_arg(args, int));
            append(&buf, &len, num);
        }
    }
    va_end(args);
    append(&buf, &len, ")");
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "NativeGame"),
                                (*env)->NewStringUTF(env, buf));
    free(buf);
}

#define MAIN(name) JNIEXPORT void JNICALL Java_com_dalveria_reelvalley_MainActivity_##name
#define WEB(name) JNIEXPORT void JNICALL Java_com_dalveria_reelvalley_SlotWebView_##name

MAIN(onPurchaseFinished)(JNIEnv *env, jobject self, jstring json) { report(env, "onPurchaseFinished", "O", json); }
MAIN(onProductInfoAvailable)(JNIEnv *env, jobject self, jstring json) { report(env, "onProductInfoAvailable", "O", json); }
MAIN(onLoadAddMob)(JNIEnv *env, jobject self, jboolean ok) { report(env, "onLoadAddMob", "Z", (int)ok); }
MAIN(onShowAddMob)(JNIEnv *env, jobject self, jboolean ok) { report(env, "onShowAddMob", "Z", (int)ok); }
MAIN(onIapInitialized)(JNIEnv *env, jobject self, jint code) { report(env, "onIapInitialized", "I", (int)code); }
MAIN(onAppLinkDataFetched)(JNIEnv *env, jobject self, jstring uri) { report(env, "onAppLinkDataFetched", "O", uri); }
MAIN(onActivityDestroy)(JNIEnv *env, jclass cls) { report(env, "onActivityDestroy", ""); }
MAIN(onFacebookLoginSuccess)(JNIEnv *env, jclass cls, jstring data) { report(env, "onFacebookLoginSuccess", "O", data); }
MAIN(onPerformGraphRequestComplete)(JNIEnv *env, jclass cls, jobject remap, jobject response) {
    report(env, "onPerformGraphRequestComplete", "OO", remap, response);
}
MAIN(onPerformLoginCallback)(JNIEnv *env, jclass cls, jobject error, jobject response) {
    report(env, "onPerformLoginCallback", "OO", error, response);
}
MAIN(performShowGameDialogCallback)(JNIEnv *env, jclass cls, jobject remap, jobject error, jobject response) {
    report(env, "performShowGameDialogCallback", "OOO", remap, error, response);
}
MAIN(retrieveInstallReferrerCallback)(JNIEnv *env, jclass cls, jobject details) {
    /* The game reads the referrer string out of the details. */
    jobject referrer = NULL;
    if (details) {
        jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, details), "getInstallReferrer",
                                            "()Ljava/lang/String;");
        referrer = (*env)->CallObjectMethod(env, details, get);
    }
    report(env, "retrieveInstallReferrerCallback", "O", referrer);
}
WEB(onResourcePatched)(JNIEnv *env, jobject self, jstring patch) { report(env, "onResourcePatched", "O", patch); }
WEB(onPatchingStarted)(JNIEnv *env, jobject self, jstring url) { report(env, "onPatchingStarted", "O", url); }
WEB(onEvent)(JNIEnv *env, jobject self, jstring evt) { report(env, "onEvent", "O", evt); }
