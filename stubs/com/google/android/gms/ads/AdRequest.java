/* Stand-in for the Google Mobile Ads AdRequest: holds nothing, no ads are served. Not the real SDK. */
package com.google.android.gms.ads;

/**
 * An ad request; the stand-in ad views ignore it.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
