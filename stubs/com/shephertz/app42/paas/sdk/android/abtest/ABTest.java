/* Stand-in for the App42 SDK's ABTest: an A/B test of the stand-in backend with its variants. Not the real SDK. */
package com.shephertz.app42.paas.sdk.android.abtest;

import java.util.ArrayList;

/**
 * A named A/B test, whether it runs, and its variants.
 */
public class ABTest {
    private final String name;
    private final boolean active;
    private final ArrayList<Variant> variantList = new ArrayList<>();

    ABTest(String name, boolean active) {
        this.name = name;
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public ArrayList<Variant> getVariantList() {
        return variantList;
    }

    /**
     * One variant: its name and its profile, a JSON text.
     */
    public static class Variant {
        private final String name;
        private final String profileJSON;

        Variant(String name, String profileJSON) {
            this.name = name;
            this.profileJSON = profileJSON;
        }

        public String getName() {
            return name;
        }

        public String getProfileJSON() {
            return profileJSON;
        }
    }
}
