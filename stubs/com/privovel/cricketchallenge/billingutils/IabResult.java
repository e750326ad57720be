/* Stand-in for the in-app billing client's IabResult (Google Play billing is not reachable here). Not the real billing code. */
package com.privovel.cricketchallenge.billingutils;

/**
 * Outcome of a billing call: a billing response code and a message.
 */
public class IabResult {

    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_ERROR = 6;
    public static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    public static final int RESPONSE_ITEM_NOT_OWNED = 8;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // Kept as given, without the response description the real class appends.
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
