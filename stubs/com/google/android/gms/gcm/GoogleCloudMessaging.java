/* Stand-in for Google Play services' GoogleCloudMessaging: hands out a local registration id, no network. Not the real SDK. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Registration gives one id per install, kept in its own preferences file.
 */
public class GoogleCloudMessaging {

    private static final String PREFS = "gcm.stub";
    private static final String KEY_REG_ID = "registration_id";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** Returns this install's registration id, made the first time it is asked for. */
    public String register(String... senderIds) throws IOException {
        // Sender ids are ignored and nothing is thrown; the real call registers with the GCM
        // server.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String regId = prefs.getString(KEY_REG_ID, null);
        if (regId == null) {
            regId = "stub-" + UUID.randomUUID().toString();
            prefs.edit().putString(KEY_REG_ID, regId).commit();
        }
        return regId;
    }

    /** The intent's "message_type" extra, or "gcm" (a plain message) when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}
