package com.privovel.cricketchallenge.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.UUID;

/**
 * The user's settings, one instance for the app, kept in SharedPreferences. loadSettings fills
 * it at start; saveSettings writes it back.
 */
public class Settings {

    private static final String TAG = Settings.class.getSimpleName();

    private static final String PREFS_NAME = "settings";

    /**
     * Created lazily by getInstance; that method is synchronized so two threads cannot each make
     * one.
     */
    private static Settings instance;

    private String username;
    private String guid;
    private String profilePicture;
    private boolean ratedApp;
    /**
     * These defaults must match the ones loadSettings passes, or a fresh install and a loaded one
     * differ.
     */
    private int leaderboardPictures = 1;
    private boolean alertNotifications = true;
    private boolean alertSounds = true;
    private boolean alertVibrate = true;

    private Settings() {
    }

    public static synchronized Settings getInstance() {
        if (instance == null)
            instance = new Settings();
        return instance;
    }

    /**
     * Reads what saveSettings stored into the single instance; missing values keep their defaults.
     */
    public static void loadSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Settings s = getInstance();
        // Overwrites every field, including anything set on the instance before loading.
        s.username = prefs.getString("username", null);
        s.guid = prefs.getString("guid", null);
        s.profilePicture = prefs.getString("profile_picture", null);
        s.ratedApp = prefs.getBoolean("rated_app", false);
        s.leaderboardPictures = prefs.getInt("leaderboard_pictures", 1);
        s.alertNotifications = prefs.getBoolean("alert_notifications", true);
        s.alertSounds = prefs.getBoolean("alert_sounds", true);
        s.alertVibrate = prefs.getBoolean("alert_vibrate", true);
    }

    public void saveSettings(Context context) {
        // commit writes before returning, so the values are on disk once this call ends.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("username", username)
                .putString("guid", guid)
                .putString("profile_picture", profilePicture)
                .putBoolean("rated_app", ratedApp)
                .putInt("leaderboard_pictures", leaderboardPictures)
                .putBoolean("alert_notifications", alertNotifications)
                .putBoolean("alert_sounds", alertSounds)
                .putBoolean("alert_vibrate", alertVibrate)
                .commit();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The id used for the registration email; made on first use.
     */
    public String getGuid() {
        // A guid made here lives only in memory until saveSettings. A restart before that gives a
        // new one.
        if (guid == null)
            setGuid();
        return guid;
    }

    /**
     * Makes a new random id, e.g. when the server already has the old one's email.
     */
    public void setGuid() {
        // Replaces any earlier id; it is kept only after saveSettings.
        guid = UUID.randomUUID().toString();
    }

    /**
     * The profile picture decoded from its base64 JPEG, or null when there is none.
     */
    public Bitmap getProfilePicture() {
        if (profilePicture == null)
            return null;
        // Base64.decode throws IllegalArgumentException on bad input. decodeByteArray returns null
        // if the bytes are not an image.
        byte[] bytes = Base64.decode(profilePicture, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public void setProfilePicture(String base64Jpeg) {
        this.profilePicture = base64Jpeg;
    }

    public boolean hasRatedApp() {
        return ratedApp;
    }

    public void setHasRatedApp(boolean ratedApp) {
        this.ratedApp = ratedApp;
    }

    /**
     * When leaderboard avatars load: 0 never, 1 on wifi (the default), 2 always.
     */
    public int getLeaderboardPictures() {
        // Not range-checked; whatever was set or stored is returned.
        return leaderboardPictures;
    }

    public void setLeaderboardPictures(int leaderboardPictures) {
        this.leaderboardPictures = leaderboardPictures;
    }

    public boolean isAlertNotifications() {
        return alertNotifications;
    }

    public void setAlertNotifications(boolean alertNotifications) {
        this.alertNotifications = alertNotifications;
    }

    public boolean isAlertSounds() {
        return alertSounds;
    }

    public void setAlertSounds(boolean alertSounds) {
        this.alertSounds = alertSounds;
    }

    public boolean isAlertVibrate() {
        return alertVibrate;
    }

    public void setAlertVibrate(boolean alertVibrate) {
        this.alertVibrate = alertVibrate;
    }
}
