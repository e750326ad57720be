/* Stand-in for the App42 SDK's PushNotification: a push message or device token of the stand-in backend. Not the real SDK. */
package com.shephertz.app42.paas.sdk.android.push;

/**
 * What a push call answers: the user, and the message sent or the device token stored.
 */
public class PushNotification {
    private final String userName;
    private final String message;
    private final String deviceToken;

    PushNotification(String userName, String message, String deviceToken) {
        this.userName = userName;
        this.message = message;
        this.deviceToken = deviceToken;
    }

    public String getUserName() {
        return userName;
    }

    public String getMessage() {
        return message;
    }

    public String getDeviceToken() {
        return deviceToken;
    }
}
