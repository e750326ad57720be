/* Stand-in for the App42 SDK's App42API: builds the stand-in services, which keep their data in this process. Not the real SDK. */
package com.shephertz.app42.paas.sdk.android;

import android.content.Context;

import com.shephertz.app42.paas.sdk.android.abtest.ABTestService;
import com.shephertz.app42.paas.sdk.android.avatar.AvatarService;
import com.shephertz.app42.paas.sdk.android.game.ScoreBoardService;
import com.shephertz.app42.paas.sdk.android.push.PushNotificationService;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;
import com.shephertz.app42.paas.sdk.android.user.UserService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Entry point of the backend. The services share static in-memory data, seeded from the
 * classpath resource app42_seed.json, and call back synchronously on the caller's thread.
 */
public class App42API {

    public static void initialize(Context context, String apiKey, String secretKey) {
        // the in-process backend needs no keys
    }

    /**
     * Drops all data and loads the seed again.
     */
    public static void reset() {
        UserService.reset();
        AvatarService.reset();
        ScoreBoardService.reset();
        StorageService.reset();
        PushNotificationService.reset();
        ABTestService.reset();
    }

    /**
     * The seed data file, for the services that start from it.
     */
    public static JSONObject readSeed() {
        InputStream in = App42API.class.getClassLoader().getResourceAsStream("app42_seed.json");
        try {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (JSONException e) {
            throw new IllegalStateException("bad app42_seed.json", e);
        }
    }

    public static UserService buildUserService() {
        return new UserService();
    }

    public static AvatarService buildAvatarService() {
        return new AvatarService();
    }

    public static ScoreBoardService buildScoreBoardService() {
        return new ScoreBoardService();
    }

    public static StorageService buildStorageService() {
        return new StorageService();
    }

    public static PushNotificationService buildPushNotificationService() {
        return new PushNotificationService();
    }

    public static ABTestService buildABTestService() {
        return new ABTestService();
    }
}
