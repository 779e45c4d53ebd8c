/*
 * Writes errors and debug lines to logcat under one tag.
 */
package app.core.util;

import android.util.Log;

/**
 * The app's one logger: errors with their stack trace, and debug lines.
 */
public final class ErrorLogger {
    private static final String TAG = "RecipeFeed";

    private ErrorLogger() {
    }

    public static void log(Exception ex) {
        // String.valueOf turns a null message into the text "null", so Log never receives a null
        // message.
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
