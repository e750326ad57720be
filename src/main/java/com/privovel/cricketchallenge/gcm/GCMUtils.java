package com.privovel.cricketchallenge.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;

import java.io.IOException;
import java.util.HashMap;

/**
 *
 * Class to handle all GCM functions
 *
 * Registers with the Google Cloud Messaging server to obtain a registration id to be sent to our server
 *
 * Also stores settings related to the registration id
 *
 */
public class GCMUtils {
    /**
     * Preference keys in the "gcm.preferences" file; renaming one makes stored values unreadable
     * and forces a fresh registration or resend.
     */
    private static final String TAG = GCMUtils.class.getSimpleName();
    private static final String PREF_REG_ID = "reg_id";
    private static final String PREF_APP_VERSION = "app_version";
    private static final String PREF_SENT_TO_SERVER = "sent_to_server";

    //Google Project ID
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Receives "success" or a string starting with "Error: " from registration, called on the main
     * thread from onPostExecute.
     */
    public interface OnGCMRegistered {
        void onRegistered(String result);
    }

    //perform registration in background - calls back to onRegistered when done
    public static void registerInBackground(final Context context, final OnGCMRegistered gcmRegisterListener) {
        // register() blocks on network I/O, so it runs off the main thread; execute() uses the
        // platform's default executor.
        new AsyncTask<Void, Void,String>() {
            @Override
            protected String doInBackground(Void... v) {
                String msg = "success";

                try
                {
                    // The application context is used so the task holds no reference to an
                    // activity that may be destroyed before it finishes.
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context.getApplicationContext());
                    String regId = gcm.register(SENDER_ID);
                    HashMap<String,String> params = new HashMap<String,String>();
                    params.put("regId",regId);
                    FlurryAgent.logEvent("GCM register b/g",params);

                    // The new id is stored along with the current version code, and the sent flag
                    // is cleared so the next check resends it to the server.
                    GCMUtils.setRegistrationId(context, regId);
                    GCMUtils.setSentToServer(context, false);
                } catch (IOException ex) {
                    // On failure nothing is stored, so getRegistrationId keeps returning the
                    // previous value or an empty string.
                    msg = "Error: " + ex.getMessage();
                }

                return msg;

            }

            @Override
            protected void onPostExecute(String result)
            {
                gcmRegisterListener.onRegistered(result);
            }
        }.execute(null,null,null);
    }

    public interface OnGCMSentToServer {
        void onSent(String result);
    }

    // Send the registration Id to the server so we can send push notifications to this device
    public static void sendRegistrationIdToServer(final Context context,final String username, final OnGCMSentToServer onSentListener)
    {
        //get registration id that is being used
        final String regId=GCMUtils.getRegistrationId(context);

        // An empty id means it was never stored or the app version changed, so the server call is
        // skipped.
        if (regId!=null && regId.length()!=0)
        {
            App42API.buildPushNotificationService().storeDeviceToken(username, regId, new App42CallBack()
            {
                @Override
                public void onSuccess(Object response)
                {
                    // Only success or error 1700 sets the flag; any other failure leaves it false
                    // so a later attempt can retry.
                    GCMUtils.setSentToServer(context, true);
                    if (onSentListener!=null) onSentListener.onSent("success");
                }

                @Override
                public void onException(Exception ex) {
                    if (ex instanceof App42Exception) {
                        App42Exception app42Exception = (App42Exception) ex;

                        // App error code 1700 is recorded as sent, but the listener still receives
                        // an error string.
                        if (app42Exception.getAppErrorCode() ==  1700) {
                            // error 1700 still counts as sent to the server
                            GCMUtils.setSentToServer(context, true);
                        }

                        if (onSentListener!=null) onSentListener.onSent("Error "+app42Exception.getAppErrorCode());
                    } else if (onSentListener!=null) onSentListener.onSent("Error unknown");
                }
            });
        } else {
            Log.e(TAG, "null regid trying to send gcm regid to server");
            if (onSentListener!=null) onSentListener.onSent("null regId");
        }
    }

    /**
     * Gets the current registration id for application on GCM service, if there is one.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PREF_REG_ID, "");
        // The empty check runs first, so a missing id never triggers a version lookup.
        if (registrationId.isEmpty()) {
            registrationId = "";
        } else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = prefs.getInt(PREF_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            // Any change of versionCode, upward or downward, invalidates the stored id, and the
            // caller must register again.
            if (registeredVersion != currentVersion) {
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's preferences.
     */
    public static void setRegistrationId(Context context, String regId) {
        final int appVersion = getAppVersion(context);
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_REG_ID, regId);
        editor.putInt(PREF_APP_VERSION, appVersion);
        // commit() writes synchronously and blocks, so these setters belong off the main thread
        // where possible.
        editor.commit();
    }

    /**
     * Checks if we have sent the registration id to the server
     */
    public static boolean isSentToServer(Context context)
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        return prefs.getBoolean(PREF_SENT_TO_SERVER, false);
    }

    /**
     * Records whether we have sent the registration id to the server
     */
    public static void setSentToServer(Context context, boolean sent)
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_SENT_TO_SERVER, sent);
        editor.commit();
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private static SharedPreferences getGCMPreferences(Context context) {
        // All GCM settings share this private file, separate from the rest of the app's
        // preferences.
        return context.getSharedPreferences("gcm.preferences", Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // This value is stored with the id and compared in getRegistrationId; both sides must
            // read the same field.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
