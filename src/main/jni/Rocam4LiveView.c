/* JNI glue of Rocam4LiveViewActivity: runs the pipeline description that nativeInit is given. */
#include "glue.h"

GLUE_EXPORTS(Rocam4LiveViewActivity)

JNIEXPORT void JNICALL Java_com_Zenritro_Roscopei2000_Rocam4LiveViewActivity_nativeInit(JNIEnv *env, jobject thiz, jstring description)
{
    const char *desc = (*env)->GetStringUTFChars(env, description, NULL);
    GError *error = NULL;
    GstElement *pipeline = gst_parse_launch(desc, &error);
    (*env)->ReleaseStringUTFChars(env, description, desc);
    if (error != NULL && pipeline != NULL) {
        gst_object_unref(pipeline);
        pipeline = NULL;
    }
    glue_init(env, thiz, pipeline, error ? error->message : "Unable to build pipeline");
    g_clear_error(&error);
}
