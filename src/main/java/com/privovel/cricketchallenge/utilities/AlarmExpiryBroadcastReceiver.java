/*
 * Schedules and handles expiry reminders for challenges and games. setChallengeAlarm and
 * setGameAlarm put the item's guid into a broadcast intent and register it with AlarmManager
 * through setAlarm. When the alarm fires, onReceive tells the two kinds apart by action, reloads
 * the item from LocalData and calls notify only if the item still needs the user's attention. No
 * state is kept between calls, so a reminder reflects the stored state when it fires, not when it
 * was set.
 */
package com.privovel.cricketchallenge.utilities;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.activities.StartActivity;
import com.privovel.cricketchallenge.data.Challenge;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.database.LocalData;

public class AlarmExpiryBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = AlarmExpiryBroadcastReceiver.class.getSimpleName();


    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.d(TAG, "broadcast received: " + action);

        // Challenge reminders fire only for challenges that are neither rejected nor accepted. A
        // missing guid, or a challenge no longer found in local storage, also suppresses the
        // notification.
        if ("com.privovel.cricketchallenge.challengebroadcast".equals(action)) {

            String guid = intent.getStringExtra("challenge_guid");
            boolean showNotification = false;
            if (guid != null) {

                Challenge challenge = new LocalData(context).getChallengeByGuid(guid);
                if (challenge != null && challenge.getStatus() != Challenge.ChallengeStatus.REJECTED &&
                        challenge.getStatus() != Challenge.ChallengeStatus.ACCEPTED) {

                    showNotification = true;
                }
            }

            Log.d(TAG, "challenge=" + guid + ", show notification=" + showNotification);
            if (showNotification) {
                // Every challenge reminder uses id 1, so a newer challenge notification replaces
                // an older one still on screen.
                notify(context, 1, context.getString(R.string.challenge_expiring));
            }
        }

        else if ("com.privovel.cricketchallenge.gamebroadcast".equals(action)) {

            String gameGuid = intent.getStringExtra("game_guid");
            boolean showNotification = false;
            QuizGame game = null;
            if (gameGuid != null) {

                game = new LocalData(context).getGame(gameGuid);
                // A game reminder needs all three conditions: it is still the user's turn, the
                // game has not finished and it is not already marked expired.
                if (game != null && game.isMyTurn() && !game.isGameFinished() &&
                        game.getGameStatus() != QuizGame.GameStatus.EXPIRED) {

                    showNotification = true;
                }
            }

            Log.d(TAG, "game=" + gameGuid + ", show notification=" + showNotification);
            if (showNotification) {

                // game is non-null here because showNotification is only set after the null check
                // above.
                String user = game.getOtherUsername();
                if (user == null) {
                    user = context.getString(R.string.random);
                }
                // The game's row id is the notification id, so each game gets its own notification
                // and a repeat reminder for the same game replaces its earlier one.
                notify(context, (int) game.getDbRowId(),
                        String.format(context.getString(R.string.game_expiring), user));
            }
        }
    }


    /**
     * requestId is both the PendingIntent request code and the notification id. With
     * FLAG_UPDATE_CURRENT, a second call with the same id reuses the PendingIntent and replaces
     * the shown notification. Tapping the notification opens StartActivity, and auto-cancel
     * removes it after the tap.
     */
    private void notify(Context context, int requestId, String message) {

        Intent startIntent = new Intent(context, StartActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestId,
                startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri alarmUri = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                R.raw.pull);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.notify_wickets)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.icon_bold))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(alarmUri)
                .setContentText(message).getNotification();

        // OR-ing keeps any existing defaults and adds vibration alongside the custom sound set
        // above.
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(requestId, notification);
    }

    /**
     * Reminds the user ten minutes before the challenge's 60 minutes run out.
     */
    public static void setChallengeAlarm(Context context, Challenge challenge) {
        Intent intent = new Intent("com.privovel.cricketchallenge.challengebroadcast");
        intent.putExtra("challenge_guid", challenge.getChallengeGuid());
        // The guid's hashCode is the request code, so scheduling the same challenge again replaces
        // its pending alarm. For example, a challenge dated 12:00 fires at 12:50.
        setAlarm(context, challenge.getChallengeGuid().hashCode(), intent,
                challenge.getChallengeDate().getMillis() + 50 * 60 * 1000L);
    }

    /**
     * Reminds the user one hour before the game's 24 hours run out; keyed by row id, so an update
     * replaces the earlier alarm.
     */
    public static void setGameAlarm(Context context, QuizGame game) {
        Intent intent = new Intent("com.privovel.cricketchallenge.gamebroadcast");
        intent.putExtra("game_guid", game.getGameId());
        // For example, a game last updated at 08:00 gets its reminder at 07:00 the next day.
        setAlarm(context, (int) game.getDbRowId(), intent,
                game.getLastUpdateTimeUTC() + 23 * 60 * 60 * 1000L);
    }

    /**
     * RTC_WAKEUP takes wall-clock milliseconds and wakes the device. PendingIntents are matched by
     * action as well as request code, so a challenge alarm and a game alarm with equal codes stay
     * separate.
     */
    private static void setAlarm(Context context, int requestCode, Intent intent, long time) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        Log.d(TAG, "alarm set: " + intent.getAction() + " at " + time);
    }
}
