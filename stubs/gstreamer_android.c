/*
 * Stand-in for libgstreamer_android.so of the GStreamer Android SDK, which can't be had here:
 * GStreamer.nativeInit initialises the machine's own GStreamer (Debian's), whose plugins are
 * found as usual, and throws an Exception with GStreamer's message when that fails.
 */
#include <jni.h>
#include <gst/gst.h>

JNIEXPORT void JNICALL Java_org_freedesktop_gstreamer_GStreamer_nativeInit(JNIEnv *env, jclass klass, jobject context)
{
    GError *error = NULL;
    if (!gst_init_check(NULL, NULL, &error)) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"),
                         error ? error->message : "GStreamer initialization failed");
        g_clear_error(&error);
    }
}
