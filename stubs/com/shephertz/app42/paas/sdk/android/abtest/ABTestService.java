/* Stand-in for the App42 SDK's ABTestService: A/B tests from the seed file, goals counted in this process. Not the real SDK. */
package com.shephertz.app42.paas.sdk.android.abtest;

import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers the A/B tests defined in the seed file's "abTests" part and counts the goals reached
 * per test and variant.
 */
public class ABTestService {
    private static final int ERROR_NO_TEST = 4000;

    private static final Map<String, ABTest> TESTS = new HashMap<>();
    private static final Map<String, Integer> GOALS = new HashMap<>();

    static {
        reset();
    }

    /**
     * Drops the goals and loads the tests of the seed file again.
     */
    public static synchronized void reset() {
        TESTS.clear();
        GOALS.clear();
        try {
            JSONArray tests = App42API.readSeed().getJSONArray("abTests");
            for (int i = 0; i < tests.length(); i++) {
                JSONObject json = tests.getJSONObject(i);
                ABTest test = new ABTest(json.getString("name"), json.getBoolean("active"));
                JSONArray variants = json.getJSONArray("variants");
                for (int j = 0; j < variants.length(); j++) {
                    JSONObject variant = variants.getJSONObject(j);
                    test.getVariantList().add(new ABTest.Variant(variant.getString("name"), variant.getJSONObject("profile").toString()));
                }
                TESTS.put(test.getName(), test);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad A/B test seed", e);
        }
    }

    public void execute(String testName, App42CallBack callBack) {
        ABTest test;
        synchronized (ABTestService.class) {
            test = TESTS.get(testName);
        }
        if (test == null) callBack.onException(new App42Exception("no A/B test " + testName, ERROR_NO_TEST));
        else callBack.onSuccess(test);
    }

    /**
     * Counts one goal for the variant; throws an App42Exception for an unknown test or variant.
     */
    public void goalAchieved(String testName, String variantName) {
        synchronized (ABTestService.class) {
            ABTest test = TESTS.get(testName);
            boolean known = false;
            if (test != null) {
                for (ABTest.Variant variant : test.getVariantList()) {
                    known |= variant.getName().equals(variantName);
                }
            }
            if (!known) throw new App42Exception("no variant " + variantName + " of A/B test " + testName, ERROR_NO_TEST);
            String key = testName + "/" + variantName;
            GOALS.put(key, GOALS.containsKey(key) ? GOALS.get(key) + 1 : 1);
        }
    }
}
