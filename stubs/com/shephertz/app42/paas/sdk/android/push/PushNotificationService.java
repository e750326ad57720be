/* Stand-in for the App42 SDK's PushNotificationService: keeps device tokens and sent messages in this process; delivers nothing. Not the real SDK. */
package com.shephertz.app42.paas.sdk.android.push;

import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each user's device token; a message to a user is kept as sent when they have one.
 */
public class PushNotificationService {
    private static final int ERROR_NO_DEVICE = 1701;

    private static final Map<String, String> TOKENS = new HashMap<>();
    private static final List<PushNotification> SENT = new ArrayList<>();

    public static synchronized void reset() {
        TOKENS.clear();
        SENT.clear();
    }

    public void storeDeviceToken(String userName, String deviceToken, App42CallBack callBack) {
        synchronized (PushNotificationService.class) {
            TOKENS.put(userName, deviceToken);
        }
        callBack.onSuccess(new PushNotification(userName, null, deviceToken));
    }

    public void sendPushMessageToUser(String userName, String message, App42CallBack callBack) {
        PushNotification sent = null;
        synchronized (PushNotificationService.class) {
            String token = TOKENS.get(userName);
            if (token != null) {
                sent = new PushNotification(userName, message, token);
                SENT.add(sent);
            }
        }
        if (sent == null) callBack.onException(new App42Exception("no device registered for " + userName, ERROR_NO_DEVICE));
        else callBack.onSuccess(sent);
    }
}
