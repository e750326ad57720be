package com.privovel.cricketchallenge;

import android.os.Looper;

import com.privovel.cricketchallenge.database.LocalData;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's Robolectric tests. Robolectric gives each test a new application and data
 * folder, but static state lives on: LocalData's shared database helper and the backend
 * stand-in are cleared after each test, so the next one starts as a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @After
    public void clearProcessState() throws Exception {
        // Found by name, so renaming dbHelper in LocalData makes this throw NoSuchFieldException.
        Field helper = LocalData.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        // The field is static, hence the null target.
        helper.set(null, null);
        // Drops the users, scores and devices one test made, so the next test does not see them.
        App42API.reset();
    }

    /** A backend callback for calls whose answer a test does not need. */
    protected static final App42CallBack IGNORE = new App42CallBack() {
        public void onSuccess(Object response) {
        }

        public void onException(Exception ex) {
        }
    };

    /** Gives the user a device token, so push messages to them succeed. */
    protected static void addDevice(String username) {
        // The token is derived from the name, e.g. "token-bob12".
        App42API.buildPushNotificationService().storeDeviceToken(username, "token-" + username, IGNORE);
    }

    /** Runs what is queued on the main thread, as the backend's callbacks are. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
