/*
 * Writes fixed one-word markers to the Android log under a single tag: done and step at debug
 * level, error at error level.
 */
package unnamed;

import android.util.Log;

public final class DebugLog {
    private static final String TAG = "HttpDispatcher";

    public static void logDone() {
        Log.d(TAG, "done");
    }

    public static void logStep() {
        Log.d(TAG, "step");
    }

    public static void logError() {
        Log.e(TAG, "error");
    }
}
