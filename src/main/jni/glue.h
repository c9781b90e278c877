/*
 * JNI glue shared by the activities that show a GStreamer pipeline: the pipeline runs in a GLib
 * main loop on its own thread, and its state, errors, position and media size are reported back
 * through the activity's setMessage, onGStreamerInitialized, setCurrentPosition and
 * onMediaSizeChanged. The activity keeps the CustomData pointer in its native_custom_data field.
 */
#ifndef GLUE_H
#define GLUE_H

#include <jni.h>
#include <gst/gst.h>

typedef struct {
    jobject app;            /* global reference to the activity */
    GstElement *pipeline;
    GMainContext *context;
    GMainLoop *main_loop;
    GThread *thread;
    gint width, height;     /* media size last reported */
} CustomData;

jboolean glue_class_init(JNIEnv *env, jclass klass);
void glue_init(JNIEnv *env, jobject thiz, GstElement *pipeline, const gchar *error);
void glue_finalize(JNIEnv *env, jobject thiz);
CustomData *glue_lock(JNIEnv *env, jobject thiz);
void glue_unlock(void);
void glue_set_state(JNIEnv *env, jobject thiz, GstState state);
void glue_surface_init(JNIEnv *env, jobject thiz, jobject surface);
void glue_surface_finalize(JNIEnv *env, jobject thiz);

/* The exports that both activities declare alike, for the class CLS of com.Zenritro.Roscopei2000 */
#define GLUE_EXPORTS(CLS) \
JNIEXPORT jboolean JNICALL Java_com_Zenritro_Roscopei2000_##CLS##_nativeClassInit(JNIEnv *env, jclass klass) \
    { return glue_class_init(env, klass); } \
JNIEXPORT void JNICALL Java_com_Zenritro_Roscopei2000_##CLS##_nativeFinalize(JNIEnv *env, jobject thiz) \
    { glue_finalize(env, thiz); } \
JNIEXPORT void JNICALL Java_com_Zenritro_Roscopei2000_##CLS##_nativePlay(JNIEnv *env, jobject thiz) \
    { glue_set_state(env, thiz, GST_STATE_PLAYING); } \
JNIEXPORT void JNICALL Java_com_Zenritro_Roscopei2000_##CLS##_nativePause(JNIEnv *env, jobject thiz) \
    { glue_set_state(env, thiz, GST_STATE_PAUSED); } \
JNIEXPORT void JNICALL Java_com_Zenritro_Roscopei2000_##CLS##_nativeSurfaceInit(JNIEnv *env, jobject thiz, jobject surface) \
    { glue_surface_init(env, thiz, surface); } \
JNIEXPORT void JNICALL Java_com_Zenritro_Roscopei2000_##CLS##_nativeSurfaceFinalize(JNIEnv *env, jobject thiz) \
    { glue_surface_finalize(env, thiz); }

#endif
