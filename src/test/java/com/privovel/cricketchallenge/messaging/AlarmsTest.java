package com.privovel.cricketchallenge.messaging;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.data.Challenge;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.database.Settings;
import com.privovel.cricketchallenge.utilities.AlarmExpiryBroadcastReceiver;
import com.privovel.cricketchallenge.utilities.AlarmRetryBroadcastReceiver;
import com.privovel.cricketchallenge.social.TestGames;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

import static com.privovel.cricketchallenge.messaging.PushHandlingTest.notifications;
import static com.privovel.cricketchallenge.social.TestGames.game;
import static com.privovel.cricketchallenge.social.TestGames.played;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 17: a failed push is retried on an alarm with a doubling wait until it goes or the wait
 * grows too long; storing a challenge or a game sets its expiry alarm, whose reminder is shown
 * only while the challenge or game still needs the user.
 */
public class AlarmsTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalData db = new LocalData(app);

    @Test
    public void failedPushRetriedUntilSent() {
        Settings.getInstance().setUsername("me");
        QuizGame game = game("g1", "ann", QuizGame.GameStatus.PLAYING, 2, 0);
        db.insertUpdateGame(game);

        // The last argument is the wait in minutes: 4 puts the alarm at now + 240,000 ms on the
        // elapsed clock, so it is unaffected by changes to the wall clock.
        AlarmRetryBroadcastReceiver.retryPushMessage(app, game, 1, 4);
        ScheduledAlarm retry = alarms("retry").get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, retry.type);
        // The test clock does not move between scheduling and this check, so the sum matches
        // exactly.
        assertEquals(SystemClock.elapsedRealtime() + 4 * 60 * 1000, retry.triggerAtTime);

        // ann has no device yet: the resend fails and waits twice as long.
        Intent fired = fire(retry, new AlarmRetryBroadcastReceiver());
        // The failed resend doubles the wait from 4 to 8 minutes, which is 480,000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 8 * 60 * 1000, alarms("retry").get(0).triggerAtTime);
        // Past the limit, the 16-minute wait, it gives up.
        new AlarmRetryBroadcastReceiver().onReceive(app, fired.putExtra("sequence", 32));
        // Giving up leaves no retry alarm at all, not even the one set by the failed resend.
        assertEquals(0, alarms("retry").size());

        // Once ann has a device the resend goes and no retry is left.
        AlarmRetryBroadcastReceiver.retryPushMessage(app, game, 1, 1);
        // The device is added after scheduling but before firing, so this resend succeeds.
        addDevice("ann");
        fire(alarms("retry").get(0), new AlarmRetryBroadcastReceiver());
        assertEquals(0, alarms("retry").size());
    }

    @Test
    public void expiryAlarmsRemindOnlyWhileNeeded() {
        Challenge challenge = new Challenge("guid-1", "ann", Challenge.ChallengeStatus.CHALLENGED);
        db.insertChallenge(challenge);
        QuizGame game = game("g1", "ann", QuizGame.GameStatus.PLAYING, 0, 0);
        db.insertUpdateGame(game);

        // Storing the challenge and the game is enough to schedule their alarms; the test
        // schedules nothing itself.
        ScheduledAlarm challengeAlarm = alarms("challenge").get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, challengeAlarm.type);
        // Expiry is a wall-clock time, so it is an RTC alarm: 50 minutes after the challenge date,
        // and 23 hours after the game's last update.
        assertEquals(challenge.getChallengeDate().getMillis() + 50 * 60 * 1000L, challengeAlarm.triggerAtTime);
        assertEquals(game.getLastUpdateTimeUTC() + 23 * 60 * 60 * 1000L, alarms("game").get(0).triggerAtTime);

        fire(challengeAlarm, new AlarmExpiryBroadcastReceiver());
        assertEquals("Your challenge is about to expire", shadowOf(notifications().get(0)).getContentText().toString());
        fire(alarms("game").get(0), new AlarmExpiryBroadcastReceiver());
        assertEquals("Your game against ann is about to time out. Play your over!",
                shadowOf(notifications().get(0)).getContentText().toString());

        // Accepted, and the game played to its end: the alarms stay quiet.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // From here on nothing may notify, because the notifications above have just been cleared.
        db.setChallengeAccepted("guid-1");
        db.insertUpdateGame(played(game("g1", "ann", QuizGame.GameStatus.FINISHED, 0, 0)));
        // Updating the game keeps a single expiry alarm rather than adding a second.
        assertEquals(1, alarms("game").size());
        // The old alarm fires again, so the reminder depends on the stored state, not on the
        // intent it carries.
        fire(challengeAlarm, new AlarmExpiryBroadcastReceiver());
        fire(alarms("game").get(0), new AlarmExpiryBroadcastReceiver());
        assertEquals(0, notifications().size());
    }

    /**
     * Delivers the alarm's saved intent straight to a new receiver. It returns the intent so a
     * caller can change its extras and deliver it again.
     */
    private Intent fire(ScheduledAlarm alarm, BroadcastReceiver receiver) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        receiver.onReceive(app, intent);
        return intent;
    }

    /** The scheduled alarms of com.privovel.cricketchallenge.NAMEbroadcast. */
    private List<ScheduledAlarm> alarms(String name) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (("com.privovel.cricketchallenge." + name + "broadcast").equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found.add(alarm);
            }
        }
        return found;
    }
}
