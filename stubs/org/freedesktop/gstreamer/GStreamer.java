/*
 * Stand-in for the GStreamer Android SDK's org.freedesktop.gstreamer.GStreamer, which can't be had
 * here: init initialises GStreamer through the native call of stubs/gstreamer_android.c.
 */
package org.freedesktop.gstreamer;

import android.content.Context;

public class GStreamer {
    private static native void nativeInit(Context context) throws Exception;

    public static void init(Context context) throws Exception {
        nativeInit(context);
    }
}
