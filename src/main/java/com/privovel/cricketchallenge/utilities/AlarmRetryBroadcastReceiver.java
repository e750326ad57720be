/*
 * Retries a push message about a game, with a growing delay, until it is sent. retryPushMessage
 * packs the game, a message type and a sequence number into a broadcast and arms an elapsed-time
 * alarm keyed by the game's row id. onReceive sends the message of that type, then cancels the
 * alarm on success or schedules the next attempt with the sequence doubled. The sequence serves as
 * both the delay in minutes and the stop counter: started at 1, the attempts run 1, 2, 4, 8, 16
 * and 32 minutes apart, and the broadcast carrying 32 sends nothing.
 */
package com.privovel.cricketchallenge.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.database.Settings;

import org.joda.time.Duration;

public class AlarmRetryBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = AlarmRetryBroadcastReceiver.class.getSimpleName();


    @Override
    public void onReceive(final Context context, Intent intent) {

        // The game extra must be present, since the log below dereferences it. A missing sequence
        // reads as 1 and a missing type as 0.
        final QuizGame game = intent.getParcelableExtra("game");
        final int sequence = intent.getIntExtra("sequence", 1);
        final int type = intent.getIntExtra("type", 0);

        Log.d(TAG, "broadcast received type=" + type + ", game=" +
                game.getDbRowId() + ", sequence=" + sequence + " (" +
                intent.getAction() + ")");

        // give up once the retry delay has grown too long
        if (sequence > 16) {
            // Example: a send at sequence 16 that fails schedules sequence 32 after 32 minutes.
            // That broadcast lands here and stops without sending.
            cancelRetryAlarm(context, game);
        }

        // retry failed message
        else if (type == 0) {

            // Type 0 resends the user-joined message. A type other than 0, 1 or 2 matches no
            // branch, so nothing is sent or scheduled.
            PushMessageUtils.sendUserJoinedGameMessage(context,
                    Settings.getInstance().getUsername(), game, new PushMessageUtils.OnMessageSentListener() {

                @Override
                public void onMessageSent(boolean success) {
                    if (success) {
                        cancelRetryAlarm(context, game);
                    } else {
                        // The new alarm replaces this one because it uses the same game row id as
                        // its request code.
                        retryPushMessage(context, game, type, sequence * 2);
                    }
                }
            });
        }

        else if (type == 1) {

            // Type 1 resends the over-finished message, with the same handling of success and
            // failure.
            PushMessageUtils.sendOverFinishedMessage(context,
                    Settings.getInstance().getUsername(), game, new PushMessageUtils.OnMessageSentListener() {

                @Override
                public void onMessageSent(boolean success) {
                    if (success) {
                        cancelRetryAlarm(context, game);
                    } else {
                        retryPushMessage(context, game, type, sequence * 2);
                    }
                }
            });

        }

        else if (type == 2) {

            // Type 2 resends the from-me over-finished message the same way.
            PushMessageUtils.sendFromMeOverFinishedMessage(context,
                    Settings.getInstance().getUsername(), game, new PushMessageUtils.OnMessageSentListener() {

                @Override
                public void onMessageSent(boolean success) {
                    if (success) {
                        cancelRetryAlarm(context, game);
                    } else {
                        retryPushMessage(context, game, type, sequence * 2);
                    }
                }
            });
        }
    }


    /**
     * Using FLAG_UPDATE_CURRENT with the row id as request code keeps at most one pending retry
     * per game, and later extras overwrite earlier ones. ELAPSED_REALTIME_WAKEUP counts from boot,
     * so wall-clock changes do not shift the retry.
     */
    public static void retryPushMessage(Context context, QuizGame game, int type, int sequence) {

        Intent intent = new Intent("com.privovel.cricketchallenge.retrybroadcast");
        intent.putExtra("sequence", sequence);
        intent.putExtra("game", game);
        intent.putExtra("type", type);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)game.getDbRowId(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // sequence is in minutes; for example, sequence 4 gives 240000 ms.
        long delayMillis = sequence * 60 * 1000;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMillis, pendingIntent);

        // The Duration is built only to log the delay in whole minutes.
        Duration duration = new Duration(SystemClock.elapsedRealtime(),
                SystemClock.elapsedRealtime() + delayMillis);
        Log.d(TAG, "alarm set for " + duration.getStandardMinutes() + " mins");
    }


    /**
     * PendingIntent matching ignores extras, so this bare intent, with the same action and row id,
     * finds the alarm that retryPushMessage armed.
     */
    private void cancelRetryAlarm(Context context, QuizGame game) {

        Intent intent = new Intent("com.privovel.cricketchallenge.retrybroadcast");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)game.getDbRowId(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        Log.d(TAG, "alarm cancelled for game " + game.getDbRowId());
    }
}
