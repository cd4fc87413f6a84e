/*
 * The native layer behind TMGVideoCtrl and CameraHelper: camera calls go back to
 * CameraHelper.GetInstance(), and each local frame goes to every registered ITMGVideoDataCallback.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject *g_callbacks = NULL;
static int g_callback_count = 0;

static jobject camera_helper(JNIEnv *env, jclass *cls)
{
    *cls = (*env)->FindClass(env, "com/lorriria/av/video/CameraHelper");
    jmethodID get_instance = (*env)->GetStaticMethodID(env, *cls, "GetInstance", "()Lcom/lorriria/av/video/CameraHelper;");
    return (*env)->CallStaticObjectMethod(env, *cls, get_instance);
}

JNIEXPORT jint JNICALL Java_com_lorriria_TMG_TMGVideoCtrl_nativeEnableCameraCapture(JNIEnv *env, jobject thiz, jboolean enable, jstring device_id)
{
    jclass cls;
    jobject helper = camera_helper(env, &cls);
    if (enable) {
        return (*env)->CallIntMethod(env, helper, (*env)->GetMethodID(env, cls, "StartCameraCapture", "(Ljava/lang/String;)I"), device_id);
    }
    return (*env)->CallIntMethod(env, helper, (*env)->GetMethodID(env, cls, "StopCameraCapture", "()I"));
}

JNIEXPORT jobject JNICALL Java_com_lorriria_TMG_TMGVideoCtrl_nativeGetCameraDeviceList(JNIEnv *env, jobject thiz)
{
    jclass cls;
    jobject helper = camera_helper(env, &cls);
    return (*env)->CallObjectMethod(env, helper, (*env)->GetMethodID(env, cls, "GetCameraDeviceList", "()Ljava/util/ArrayList;"));
}

JNIEXPORT jint JNICALL Java_com_lorriria_TMG_TMGVideoCtrl_nativeRegisterLocalVideoDataCallback(JNIEnv *env, jobject thiz, jobject callback)
{
    pthread_mutex_lock(&g_lock);
    g_callbacks = realloc(g_callbacks, (g_callback_count + 1) * sizeof(jobject));
    g_callbacks[g_callback_count++] = (*env)->NewGlobalRef(env, callback);
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_lorriria_TMG_TMGVideoCtrl_nativeUnRegisterLocalVideoDataCallback(JNIEnv *env, jobject thiz, jobject callback)
{
    pthread_mutex_lock(&g_lock);
    int kept = 0;
    for (int i = 0; i < g_callback_count; i++) {
        if ((*env)->IsSameObject(env, g_callbacks[i], callback)) {
            (*env)->DeleteGlobalRef(env, g_callbacks[i]);
        } else {
            g_callbacks[kept++] = g_callbacks[i];
        }
    }
    g_callback_count = kept;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

/* The callbacks are called outside the lock, so that one may register or unregister itself. */
JNIEXPORT jint JNICALL Java_com_lorriria_av_video_CameraHelper_nativeOnVideoDataCallback(JNIEnv *env, jobject thiz, jlong obj, jint src,
        jint height, jint width, jint format, jlong timestamp, jbyteArray data, jint orientation)
{
    pthread_mutex_lock(&g_lock);
    int count = g_callback_count;
    jobject *callbacks = malloc(count * sizeof(jobject));
    for (int i = 0; i < count; i++) {
        callbacks[i] = (*env)->NewLocalRef(env, g_callbacks[i]);
    }
    pthread_mutex_unlock(&g_lock);

    jsize length = (*env)->GetArrayLength(env, data);
    for (int i = 0; i < count; i++) {
        jmethodID on_data = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callbacks[i]), "OnVideoDataCallback", "(IIIIJ[BI)V");
        (*env)->CallVoidMethod(env, callbacks[i], on_data, src, orientation, width, height, timestamp, data, length);
        (*env)->DeleteLocalRef(env, callbacks[i]);
    }
    free(callbacks);
    return 0;
}
