/*
 * Sends verbose and warning messages to android.util.Log, always under the tag NGLite.
 */
package org.raltano.nglite.util;

import android.util.Log;

/**
 * Writes the library's messages to Android's log under one tag.
 */
public class Logger {

    public static final String TAG = "NGLite";

    public void v(String message) {
        Log.v(TAG, message);
    }

    public void w(String message) {
        Log.w(TAG, message);
    }
}
