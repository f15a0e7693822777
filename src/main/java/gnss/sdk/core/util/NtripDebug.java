package gnss.sdk.core.util;

import android.util.Log;

/**
 * The debug switch for NTRIP sessions and their log.
 */
public class NtripDebug {
    public static volatile boolean debugEnabled;

    /** Writes the message to Android's log while debugEnabled is set. */
    public static void log(String message) {
        if (debugEnabled) {
            Log.d("whand", message);
        }
    }
}
