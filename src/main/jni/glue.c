/* The pipeline thread, its main loop and the calls back into the activity (see glue.h). */
#include "glue.h"
#include <stdint.h>
#ifdef __ANDROID__
#include <android/native_window_jni.h>
#include <gst/video/videooverlay.h>
#endif

static JavaVM *java_vm;
static jfieldID custom_data_field_id;
static jmethodID set_message_method_id;
static jmethodID on_gstreamer_initialized_method_id;
static jmethodID set_current_position_method_id;
static jmethodID on_media_size_changed_method_id;

/* Ids are cached here: a FindClass on the pipeline thread would search the wrong class loader. */
jboolean glue_class_init(JNIEnv *env, jclass klass)
{
    (*env)->GetJavaVM(env, &java_vm);
    custom_data_field_id = (*env)->GetFieldID(env, klass, "native_custom_data", "J");
    set_message_method_id = (*env)->GetMethodID(env, klass, "setMessage", "(Ljava/lang/String;)V");
    on_gstreamer_initialized_method_id = (*env)->GetMethodID(env, klass, "onGStreamerInitialized", "()V");
    set_current_position_method_id = (*env)->GetMethodID(env, klass, "setCurrentPosition", "(II)V");
    on_media_size_changed_method_id = (*env)->GetMethodID(env, klass, "onMediaSizeChanged", "(II)V");
    return custom_data_field_id && set_message_method_id && on_gstreamer_initialized_method_id
           && set_current_position_method_id && on_media_size_changed_method_id;
}

static GMutex data_lock;

/* The activity's CustomData, held until glue_unlock: nativeFinalize can't free it meanwhile */
CustomData *glue_lock(JNIEnv *env, jobject thiz)
{
    g_mutex_lock(&data_lock);
    return (CustomData *) (intptr_t) (*env)->GetLongField(env, thiz, custom_data_field_id);
}

void glue_unlock(void)
{
    g_mutex_unlock(&data_lock);
}

static JNIEnv *get_env(void)
{
    JNIEnv *env = NULL;
    if ((*java_vm)->GetEnv(java_vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        (*java_vm)->AttachCurrentThread(java_vm, (void **) &env, NULL);
    return env;
}

static void call_void(JNIEnv *env, jobject app, jmethodID method, ...)
{
    va_list args;
    va_start(args, method);
    (*env)->CallVoidMethodV(env, app, method, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void set_message(JNIEnv *env, jobject app, const gchar *message)
{
    jstring jmessage = (*env)->NewStringUTF(env, message);
    call_void(env, app, set_message_method_id, jmessage);
    (*env)->DeleteLocalRef(env, jmessage);
}

/* The size of the raw video that reaches a sink of the pipeline, if any has arrived yet */
static gboolean find_video_size(GstElement *pipeline, gint *width, gint *height)
{
    GstIterator *it = gst_bin_iterate_recurse(GST_BIN(pipeline));
    GValue item = G_VALUE_INIT;
    gboolean found = FALSE;
    while (!found && gst_iterator_next(it, &item) == GST_ITERATOR_OK) {
        GstElement *element = g_value_get_object(&item);
        GstPad *pad = GST_OBJECT_FLAG_IS_SET(element, GST_ELEMENT_FLAG_SINK)
                      ? gst_element_get_static_pad(element, "sink") : NULL;
        GstCaps *caps = pad ? gst_pad_get_current_caps(pad) : NULL;
        if (caps) {
            GstStructure *s = gst_caps_get_structure(caps, 0);
            found = gst_structure_has_name(s, "video/x-raw") && gst_structure_get_int(s, "width", width)
                    && gst_structure_get_int(s, "height", height);
            gst_caps_unref(caps);
        }
        if (pad)
            gst_object_unref(pad);
        g_value_reset(&item);
    }
    g_value_unset(&item);
    gst_iterator_free(it);
    return found;
}

static void check_media_size(CustomData *data)
{
    gint width, height;
    if (find_video_size(data->pipeline, &width, &height) && (width != data->width || height != data->height)) {
        data->width = width;
        data->height = height;
        call_void(get_env(), data->app, on_media_size_changed_method_id, width, height);
    }
}

static gboolean on_timer(gpointer user_data)
{
    CustomData *data = user_data;
    GstState state;
    gint64 position, duration = 0;
    check_media_size(data);
    gst_element_get_state(data->pipeline, &state, NULL, 0);
    if (state == GST_STATE_PLAYING && gst_element_query_position(data->pipeline, GST_FORMAT_TIME, &position)) {
        if (!gst_element_query_duration(data->pipeline, GST_FORMAT_TIME, &duration))
            duration = 0;
        call_void(get_env(), data->app, set_current_position_method_id,
                  (jint) (position / GST_MSECOND), (jint) (duration / GST_MSECOND));
    }
    return G_SOURCE_CONTINUE;
}

static gboolean on_bus_message(GstBus *bus, GstMessage *msg, gpointer user_data)
{
    CustomData *data = user_data;
    gchar *text = NULL;
    switch (GST_MESSAGE_TYPE(msg)) {
    case GST_MESSAGE_ERROR: {
        GError *err;
        gst_message_parse_error(msg, &err, NULL);
        text = g_strdup_printf("Error received from element %s: %s", GST_OBJECT_NAME(msg->src), err->message);
        g_error_free(err);
        break;
    }
    case GST_MESSAGE_EOS:
        text = g_strdup("End of stream");
        break;
    case GST_MESSAGE_STATE_CHANGED:
        if (GST_MESSAGE_SRC(msg) == GST_OBJECT(data->pipeline)) {
            GstState old_state, new_state;
            gst_message_parse_state_changed(msg, &old_state, &new_state, NULL);
            text = g_strdup_printf("State changed to %s", gst_element_state_get_name(new_state));
        }
        break;
    case GST_MESSAGE_ASYNC_DONE:
        check_media_size(data);
        break;
    default:
        break;
    }
    if (text) {
        set_message(get_env(), data->app, text);
        g_free(text);
    }
    return G_SOURCE_CONTINUE;
}

static gboolean on_loop_started(gpointer user_data)
{
    CustomData *data = user_data;
    call_void(get_env(), data->app, on_gstreamer_initialized_method_id);
    return G_SOURCE_REMOVE;
}

static void attach_source(CustomData *data, GSource *source, GSourceFunc func)
{
    g_source_set_callback(source, func, data, NULL);
    g_source_attach(source, data->context);
    g_source_unref(source);
}

static gpointer app_function(gpointer user_data)
{
    CustomData *data = user_data;
    g_main_context_push_thread_default(data->context);
    gst_element_set_state(data->pipeline, GST_STATE_READY);
    g_main_loop_run(data->main_loop);
    gst_element_set_state(data->pipeline, GST_STATE_NULL);
    g_main_context_pop_thread_default(data->context);
    (*java_vm)->DetachCurrentThread(java_vm);
    return NULL;
}

/* Takes the pipeline (NULL when it couldn't be built: error is then reported) and starts its thread */
void glue_init(JNIEnv *env, jobject thiz, GstElement *pipeline, const gchar *error)
{
    if (!pipeline) {
        set_message(env, thiz, error);
        return;
    }
    CustomData *data = g_new0(CustomData, 1);
    data->app = (*env)->NewGlobalRef(env, thiz);
    data->pipeline = pipeline;
    /* The loop exists before the thread starts, so nativeFinalize can always quit it */
    data->context = g_main_context_new();
    data->main_loop = g_main_loop_new(data->context, FALSE);
    GstBus *bus = gst_element_get_bus(pipeline);
    attach_source(data, gst_bus_create_watch(bus), (GSourceFunc) on_bus_message);
    gst_object_unref(bus);
    attach_source(data, g_timeout_source_new(250), on_timer);
    attach_source(data, g_idle_source_new(), on_loop_started);
    (*env)->SetLongField(env, thiz, custom_data_field_id, (jlong) (intptr_t) data);
    data->thread = g_thread_new("gstreamer", app_function, data);
}

static gboolean quit_loop(gpointer user_data)
{
    g_main_loop_quit(((CustomData *) user_data)->main_loop);
    return G_SOURCE_REMOVE;
}

void glue_finalize(JNIEnv *env, jobject thiz)
{
    CustomData *data = glue_lock(env, thiz);
    (*env)->SetLongField(env, thiz, custom_data_field_id, 0);
    glue_unlock();
    if (!data)
        return;
    attach_source(data, g_idle_source_new(), quit_loop);
    g_thread_join(data->thread);
    gst_object_unref(data->pipeline);
    g_main_loop_unref(data->main_loop);
    g_main_context_unref(data->context);
    (*env)->DeleteGlobalRef(env, data->app);
    g_free(data);
}

void glue_set_state(JNIEnv *env, jobject thiz, GstState state)
{
    CustomData *data = glue_lock(env, thiz);
    if (data)
        gst_element_set_state(data->pipeline, state);
    glue_unlock();
}

/* A phone hands its window to the video sink; this host has no native window (surface is null) */
void glue_surface_init(JNIEnv *env, jobject thiz, jobject surface)
{
#ifdef __ANDROID__
    CustomData *data = glue_lock(env, thiz);
    if (data && surface) {
        ANativeWindow *window = ANativeWindow_fromSurface(env, surface);
        GstElement *sink = gst_bin_get_by_interface(GST_BIN(data->pipeline), GST_TYPE_VIDEO_OVERLAY);
        if (sink) {
            gst_video_overlay_set_window_handle(GST_VIDEO_OVERLAY(sink), (guintptr) window);
            gst_object_unref(sink);
        }
    }
    glue_unlock();
#endif
}

void glue_surface_finalize(JNIEnv *env, jobject thiz)
{
#ifdef __ANDROID__
    CustomData *data = glue_lock(env, thiz);
    GstElement *sink = data ? gst_bin_get_by_interface(GST_BIN(data->pipeline), GST_TYPE_VIDEO_OVERLAY) : NULL;
    if (sink) {
        gst_video_overlay_set_window_handle(GST_VIDEO_OVERLAY(sink), (guintptr) NULL);
        gst_object_unref(sink);
    }
    glue_unlock();
#endif
}
