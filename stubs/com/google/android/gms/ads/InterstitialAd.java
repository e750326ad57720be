/* Stand-in for the Google Mobile Ads InterstitialAd: never loads an ad. Not the real SDK. */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full screen ad that is never loaded, so it is never shown.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
