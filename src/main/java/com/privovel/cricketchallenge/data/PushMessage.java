/*
 * Carries a push notification's type, sender username, display text and game id as JSON. Only
 * @Expose fields are written or read, so gcmMessageType never travels in the JSON; build fills it
 * from the GCM intent on receipt. build parses the intent's "message" extra and falls back to an
 * empty message when there are no extras.
 */
package com.privovel.cricketchallenge.data;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

public class PushMessage {
    private static final String TAG = PushMessage.class.getSimpleName();

    public enum PushMessageType {
        JOINED,
        OVER_COMPLETE,
        CHALLENGE,
        ACCEPT,
        REJECT,
        CHAT_MESSAGE,
        OVER_COMPLETE_FROM_ME
    }

    /**
     * Set only by build from GoogleCloudMessaging.getMessageType and not serialised.
     */
    private String gcmMessageType;

    @Expose
    private PushMessageType type;
    @Expose
    private String fromUsername;
    @Expose
    private String display;
    @Expose
    private String gameId;

    public PushMessage() {
    }

    public PushMessage(PushMessageType type, String fromUsername, String display, String gameId) {
        this.type = type;
        this.fromUsername = fromUsername;
        this.display = display;
        this.gameId = gameId;
    }

    /**
     * If extras exist but hold no "message" key, getString returns null, and fromJson turns that
     * into an empty message.
     */
    public static PushMessage build(Intent intent, GoogleCloudMessaging gcm) {
        PushMessage pushMessage;
        Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            final String json = extras.getString("message");
            pushMessage = PushMessage.fromJson(json);
        } else {
            pushMessage = new PushMessage();
        }
        pushMessage.gcmMessageType = gcm.getMessageType(intent);
        return pushMessage;
    }

    public String getGcmMessageType() {
        return gcmMessageType;
    }

    public PushMessageType getType() {
        return type;
    }

    public String getFromUsername() {
        return fromUsername;
    }

    public String getDisplay() {
        return display;
    }

    public String getGameId() {
        return gameId;
    }


    /**
     * The output holds only the four exposed fields.
     */
    public String toJson() {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.toJson(this, PushMessage.class);
    }

    /**
     * Unparseable JSON is logged and, like a missing payload, yields an empty message rather
     * than an exception.
     */
    public static PushMessage fromJson(String jsonStr) {
        PushMessage pushMessage;
        try {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            pushMessage = gson.fromJson(jsonStr, PushMessage.class);
        } catch (Exception e) {
            Log.e(TAG, "error with push message", e);
            pushMessage = new PushMessage();
        }
        // Gson gives null for a missing payload, such as GCM's deleted_messages notice.
        if (pushMessage == null) {
            pushMessage = new PushMessage();
        }
        return pushMessage;
    }
}
