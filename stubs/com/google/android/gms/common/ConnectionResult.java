/* Stand-in for Google Play services' ConnectionResult: only the success code. Not the real SDK. */
package com.google.android.gms.common;

/**
 * Result codes of a Play services check.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
