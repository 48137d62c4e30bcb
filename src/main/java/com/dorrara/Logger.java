/*
 * Writes debug lines under one fixed tag, only while the app's logging switch is on.
 */
package com.dorrara;

import android.util.Log;

public class Logger {
    private static final String TAG = "DorraRa";

    public static void d(String message) {
        if (DorraRaApp.IS_LOGGING_ENABLED) {
            Log.d(TAG, message);
        }
    }
}
