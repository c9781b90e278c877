/* JNI glue of PreviewActivity: a playbin that plays the media at the URI that nativeSetUri sets. */
#include "glue.h"

GLUE_EXPORTS(PreviewActivity)

JNIEXPORT void JNICALL Java_com_Zenritro_Roscopei2000_PreviewActivity_nativeInit(JNIEnv *env, jobject thiz)
{
    glue_init(env, thiz, gst_element_factory_make("playbin", NULL), "Unable to create playbin");
}

JNIEXPORT void JNICALL Java_com_Zenritro_Roscopei2000_PreviewActivity_nativeSetUri(JNIEnv *env, jobject thiz, jstring uri)
{
    CustomData *data = glue_lock(env, thiz);
    if (data) {
        const char *str = (*env)->GetStringUTFChars(env, uri, NULL);
        /* playbin takes a new URI only below PAUSED; the new media reports its own size */
        gst_element_set_state(data->pipeline, GST_STATE_READY);
        g_object_set(data->pipeline, "uri", str, NULL);
        (*env)->ReleaseStringUTFChars(env, uri, str);
        data->width = data->height = 0;
    }
    glue_unlock();
}

JNIEXPORT void JNICALL Java_com_Zenritro_Roscopei2000_PreviewActivity_nativeSetPosition(JNIEnv *env, jobject thiz, jint milliseconds)
{
    CustomData *data = glue_lock(env, thiz);
    if (data)
        gst_element_seek_simple(data->pipeline, GST_FORMAT_TIME, GST_SEEK_FLAG_FLUSH | GST_SEEK_FLAG_KEY_UNIT,
                                (gint64) milliseconds * GST_MSECOND);
    glue_unlock();
}
