/*
 * Prepares process-wide state at start-up in this order: stored settings, the shared GameData, the
 * App42 backend and the image loader. It then hooks the LocalData database events so that each
 * inserted challenge and each inserted or updated game gets its expiry alarm scheduled through
 * AlarmExpiryBroadcastReceiver.
 */
package com.privovel.cricketchallenge;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.privovel.cricketchallenge.data.Challenge;
import com.privovel.cricketchallenge.data.GameData;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.database.Settings;
import com.privovel.cricketchallenge.utilities.AlarmExpiryBroadcastReceiver;
import com.shephertz.app42.paas.sdk.android.App42API;

/**
 * Loads the saved settings and game data and sets up the backend, the image loader and the
 * expiry reminders before any screen, service or receiver runs.
 */
public class CricketChallengeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Settings.loadSettings(this);
        GameData.getInstance().initialise(this);
        App42API.initialize(this, "YOUR_APP42_API_KEY", "YOUR_APP42_SECRET_KEY");
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // The listener is set through a static method, so this one registration serves every
        // LocalData instance the screens create. The application object is the context passed for
        // the alarms.
        LocalData.setDatabaseEventListener(new LocalData.OnDatabaseEventListener() {
            @Override
            public void onChallengeInserted(Challenge challenge) {
                AlarmExpiryBroadcastReceiver.setChallengeAlarm(CricketChallengeApplication.this, challenge);
            }

            @Override
            public void onGameInsertedUpdated(QuizGame game) {
                AlarmExpiryBroadcastReceiver.setGameAlarm(CricketChallengeApplication.this, game);
            }
        });
    }
}
