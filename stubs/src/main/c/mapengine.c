/*
 * Stand-in for the native map engine (libmapengine), which is not to be had here. It renders
 * nothing: it hands out overlay ids, keeps a table of the overlays it was given, reads what it
 * would draw through the NativeOverlay bridge, and prints one line per call (on stderr). It sends no events by
 * itself; whoever plays the engine calls NativeOverlay's static onClick/onHold/onDrop/
 * onClickInfoWindow. stubs.map.MapEngineLog.take() returns the lines printed since its last call.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_OVERLAYS 1024
#define IMAGE_STATES 5

static jobject overlays[MAX_OVERLAYS];
static int next_id = 1;
static char *log_text;
static size_t log_len;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void emit(const char *fmt, ...)
{
    char line[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    pthread_mutex_lock(&lock);
    size_t n = strlen(line);
    log_text = realloc(log_text, log_len + n + 2);
    memcpy(log_text + log_len, line, n);
    log_text[log_len + n] = '\n';
    log_len += n + 1;
    log_text[log_len] = '\0';
    pthread_mutex_unlock(&lock);
    fprintf(stderr, "[map engine] %s\n", line);
}

static jobject call_object(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    va_list ap;
    va_start(ap, sig);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    jobject result = (*env)->CallObjectMethodV(env, obj, m, ap);
    va_end(ap);
    return result;
}

/* Copies a Java string into buf; null gives "". */
static const char *text(JNIEnv *env, jstring s, char *buf, size_t size)
{
    buf[0] = '\0';
    if (s != NULL) {
        const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", utf);
        (*env)->ReleaseStringUTFChars(env, s, utf);
    }
    return buf;
}

JNIEXPORT jint JNICALL
Java_net_daum_mf_map_n_api_internal_NativeOverayManager_addDynamicOverlay(JNIEnv *env, jobject self, jobject overlay)
{
    jclass cls = (*env)->GetObjectClass(env, overlay);
    jobject coord = call_object(env, overlay, "getCoord", "()Lnet/daum/mf/map/n/api/NativeMapCoord;");
    jclass coord_cls = (*env)->GetObjectClass(env, coord);
    double x = (*env)->GetDoubleField(env, coord, (*env)->GetFieldID(env, coord_cls, "x", "D"));
    double y = (*env)->GetDoubleField(env, coord, (*env)->GetFieldID(env, coord_cls, "y", "D"));
    char info[512], images[1024] = "", path[256];
    text(env, call_object(env, overlay, "getInfoWindowText", "()Ljava/lang/String;"), info, sizeof info);
    jboolean draggable = (*env)->CallBooleanMethod(env, overlay, (*env)->GetMethodID(env, cls, "isDraggable", "()Z"));
    jmethodID has = (*env)->GetMethodID(env, cls, "hasDrawable", "(I)Z");
    jmethodID anchor_x = (*env)->GetMethodID(env, cls, "getAnchorX", "(I)F");
    jmethodID anchor_y = (*env)->GetMethodID(env, cls, "getAnchorY", "(I)F");
    for (int i = 0; i < IMAGE_STATES; i++) {
        if (!(*env)->CallBooleanMethod(env, overlay, has, i)) {
            continue;
        }
        text(env, call_object(env, overlay, "getDrawablePath", "(I)Ljava/lang/String;", i), path, sizeof path);
        size_t used = strlen(images);
        snprintf(images + used, sizeof images - used, " image%d=%s@(%g,%g)", i, path,
                 (*env)->CallFloatMethod(env, overlay, anchor_x, i), (*env)->CallFloatMethod(env, overlay, anchor_y, i));
    }

    pthread_mutex_lock(&lock);
    int id = next_id < MAX_OVERLAYS ? next_id++ : 0;
    if (id != 0) {
        overlays[id] = (*env)->NewGlobalRef(env, overlay);
    }
    pthread_mutex_unlock(&lock);
    emit("add id=%d coord=(%g,%g) draggable=%d text=%s%s", id, x, y, draggable, info, images);
    return id;
}

JNIEXPORT void JNICALL
Java_net_daum_mf_map_n_api_internal_NativeOverayManager_removeView(JNIEnv *env, jobject self, jint id)
{
    jobject overlay = NULL;
    pthread_mutex_lock(&lock);
    if (id > 0 && id < MAX_OVERLAYS) {
        overlay = overlays[id];
        overlays[id] = NULL;
    }
    pthread_mutex_unlock(&lock);
    if (overlay != NULL) {
        (*env)->DeleteGlobalRef(env, overlay);
    }
    emit("remove id=%d%s", id, overlay != NULL ? "" : " unknown");
}

JNIEXPORT void JNICALL
Java_net_daum_mf_map_n_api_internal_NativeOverlay_setInfoWindowText(JNIEnv *env, jobject self, jstring s, jint id)
{
    char info[512];
    emit("setInfoWindowText id=%d text=%s", id, text(env, s, info, sizeof info));
}

JNIEXPORT void JNICALL
Java_net_daum_mf_map_n_api_internal_NativeOverlay_setDraggable(JNIEnv *env, jobject self, jboolean draggable, jint id)
{
    emit("setDraggable id=%d draggable=%d", id, draggable);
}

#define ANIMATION(name)                                                                            \
    JNIEXPORT void JNICALL Java_net_daum_mf_map_n_api_internal_NativeOverlay_##name(               \
        JNIEnv *env, jobject self, jint id, jboolean animate, jboolean reset)                     \
    {                                                                                              \
        emit(#name " id=%d animate=%d reset=%d", id, animate, reset);                             \
    }

ANIMATION(showWithAnimation)
ANIMATION(hideWithAnimation)
ANIMATION(showInfoWindowWithAnimation)
ANIMATION(hideInfoWindowWithAnimation)

JNIEXPORT jstring JNICALL Java_stubs_map_MapEngineLog_take(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jstring lines = (*env)->NewStringUTF(env, log_text != NULL ? log_text : "");
    log_len = 0;
    if (log_text != NULL) {
        log_text[0] = '\0';
    }
    pthread_mutex_unlock(&lock);
    return lines;
}
