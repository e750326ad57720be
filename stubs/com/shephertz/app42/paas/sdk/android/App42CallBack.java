/* Stand-in for the App42 SDK's App42CallBack: how the stand-in services answer. Not the real SDK. */
package com.shephertz.app42.paas.sdk.android;

/**
 * The answer to a service call: the result object on success, an App42Exception on failure.
 */
public interface App42CallBack {
    void onSuccess(Object response);

    void onException(Exception ex);
}
