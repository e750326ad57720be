/* Stand-in for the App42 SDK's App42Exception: the failure of a stand-in service call. Not the real SDK. */
package com.shephertz.app42.paas.sdk.android;

/**
 * A refused or failed backend call, with the backend's error code.
 */
public class App42Exception extends RuntimeException {
    private final int appErrorCode;

    public App42Exception(String message, int appErrorCode) {
        super(message);
        this.appErrorCode = appErrorCode;
    }

    public int getAppErrorCode() {
        return appErrorCode;
    }
}
