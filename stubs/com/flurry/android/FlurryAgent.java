/* Stand-in for the Flurry analytics FlurryAgent: events go to the log only. Not the real SDK. */
package com.flurry.android;

import android.util.Log;

import java.util.Map;

/**
 * Writes each analytics event, with its parameters, to the log.
 */
public class FlurryAgent {

    private static final String TAG = FlurryAgent.class.getSimpleName();

    public static void logEvent(String eventId) {
        Log.i(TAG, eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, eventId + " " + parameters);
    }
}
