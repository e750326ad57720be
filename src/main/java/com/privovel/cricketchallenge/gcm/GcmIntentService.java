/*
 * Turns each incoming push delivery into local state changes and, optionally, a system
 * notification. A PushMessage is built from the intent; GCM error and deleted-message types are
 * only logged. Ordinary messages from a non-blocked sender are dispatched by type. Over-complete
 * messages fetch the full game from the server and either hand it to the static over-complete
 * listeners or post a notification; a failed fetch schedules a retry through
 * AlarmRetryBroadcastReceiver. After dispatch the intent is passed to
 * GcmBroadcastReceiver.completeWakefulIntent so the receiver's wake lock is released.
 */
package com.privovel.cricketchallenge.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.activities.ChatActivity;
import com.privovel.cricketchallenge.activities.StartActivity;
import com.privovel.cricketchallenge.data.Challenge;
import com.privovel.cricketchallenge.data.PushMessage;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.database.DataServer;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.database.Settings;
import com.privovel.cricketchallenge.utilities.AlarmRetryBroadcastReceiver;
import com.privovel.cricketchallenge.utilities.PushMessageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * An Intent service to handle receiving GCM events include receiving over completes, chat messages etc.
 *
 */
public class GcmIntentService extends IntentService {
    private static final String TAG = GcmIntentService.class.getSimpleName();
    /**
     * IntentService uses this name for its worker thread; onHandleIntent runs on that thread, one
     * intent at a time.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PushMessage pushMessage = PushMessage.build(intent,GoogleCloudMessaging.getInstance(this));

        Log.i(TAG, "received push message (" + pushMessage.getGcmMessageType() + ", " + pushMessage.getType() + ") from " + pushMessage.getFromUsername());

        // Comparing from the string constant means a null message type falls through every branch
        // without throwing and still reaches the wake lock release.
        if ("send_error".equals(pushMessage.getGcmMessageType())) {
            Log.d(TAG, "send error: " + pushMessage.getDisplay());
        } else if ("deleted_messages".equals(pushMessage.getGcmMessageType())) {
            Log.d(TAG, "message deleted: " + pushMessage.getDisplay());
        } else if ("gcm".equals(pushMessage.getGcmMessageType()))
        {
            // received standard gcm message

            if (pushMessage.getFromUsername()!=null) {

                // One LocalData is shared by the direct branches and the server callbacks below,
                // which is why it is final.
                final LocalData db = new LocalData(this);
                final boolean blocked=db.isBlocked(pushMessage.getFromUsername());

                // A blocked sender's message is dropped entirely: no database change and no
                // notification.
                if (blocked)
                {
                    // display no notification
                    Log.d(TAG, "messages blocked from this user");

                } else if (pushMessage.getType()==PushMessage.PushMessageType.OVER_COMPLETE || pushMessage.getType()==PushMessage.PushMessageType.OVER_COMPLETE_FROM_ME) {
                    DataServer ds=new DataServer(null);
                    // The game is fetched from the server rather than read from the push payload;
                    // only the game id from the message is used.
                    ds.getGameFromServer(pushMessage.getGameId(), new DataServer.GetGameListener() {
                        @Override
                        public void onSuccess(QuizGame game)
                        {
                            // update local data with this game
                            QuizGame gameOld=  db.getGame(game.getGameId());
                            // The server copy replaces the stored one, so the stored iAmFrom value
                            // is carried over to keep this device's side of the game.
                            if (gameOld !=null) {
                                game.setIAmFrom(gameOld.iAmFrom());
                            }else
                            {
                                // With no stored game, any pending challenge from this sender is
                                // deleted, since the game now exists locally.
                                Challenge challenge = db.getChallengeByUser(pushMessage.getFromUsername());
                                if (challenge!=null)
                                {
                                    db.deleteChallenge(challenge.getChallengeGuid());
                                }
                            }

                            // The update time is stamped before saving so the stored row reflects
                            // this refresh.
                            game.setLastUpdateTimeUTC();
                            db.insertUpdateGame(game);
                            // Registered listeners take precedence over a notification. When there
                            // are none, only OVER_COMPLETE notifies, so OVER_COMPLETE_FROM_ME
                            // updates the data silently.
                            if (overCompleteListeners!=null && overCompleteListeners.size() > 0) {
                                for (OnOverCompleteListener listener : overCompleteListeners) {
                                    listener.onOverComplete(game);
                                }
                            }else  if (pushMessage.getType()==PushMessage.PushMessageType.OVER_COMPLETE) {
                                // no listeners, so notify the user
                                displayNotification(pushMessage.getDisplay(),null);
                            }
                        }

                        // an error occured in receiving the game
                        @Override
                        public void onError(String error) {
                            Log.d(TAG, "error getting updated game from server: " + error);
                            FlurryAgent.logEvent("Get over data error");
                            // On failure, a stored game is reused if present. Otherwise a minimal
                            // game is built with just the id, CHALLENGE type and PLAYING status so
                            // the retry has a game to carry.
                            QuizGame game=  db.getGame(pushMessage.getGameId());

                            if (game==null)
                            {
                                game=new QuizGame();
                                game.setGameId(pushMessage.getGameId());
                                game.setGameType(QuizGame.GameType.CHALLENGE);
                                game.setGameStatus(QuizGame.GameStatus.PLAYING);
                            }

                            // The retry for a failed fetch passes 2, 1, while the join path below
                            // passes 1, 1.
                            AlarmRetryBroadcastReceiver.retryPushMessage(GcmIntentService.this, game,2, 1);

                        }
                    });
                } else if (pushMessage.getType()== PushMessage.PushMessageType.JOINED)
                {
                   // JOINED acts only on a game already stored locally; an unknown game id is
                   // ignored.
                   QuizGame game = db.getGame(pushMessage.getGameId());
                    if (game!=null) {
                        // The joining sender becomes the opponent and the game moves to PLAYING
                        // before it is saved.
                        game.setToUsername(pushMessage.getFromUsername());
                        game.setGameStatus(QuizGame.GameStatus.PLAYING);
                        db.insertUpdateGame(game);

                        // If at least one of our overs was already played before the opponent
                        // joined, that over is sent to them now. A failed send schedules a retry
                        // instead of being lost.
                        if (game.getMyCurrentOver() > 0) {
                            PushMessageUtils.sendOverFinishedMessage(GcmIntentService.this, Settings.getInstance().getUsername(), game, new PushMessageUtils.OnMessageSentListener() {
                                @Override
                                public void onMessageSent(boolean success) {
                                    if (!success) {
                                        AlarmRetryBroadcastReceiver.retryPushMessage(GcmIntentService.this, game, 1, 1);
                                    }
                                }
                            });
                        }
                    }



                } else if (pushMessage.getType()== PushMessage.PushMessageType.CHALLENGE)
                {
                    // The game id doubles as the challenge key; ACCEPT and REJECT below look the
                    // challenge up by that same id.
                    Challenge challenge = new Challenge(pushMessage.getGameId(),pushMessage.getFromUsername(), Challenge.ChallengeStatus.CHALLENGED);
                    db.insertChallenge(challenge);
                    displayNotification(pushMessage.getDisplay(),null);
                } else if (pushMessage.getType()== PushMessage.PushMessageType.ACCEPT)
                {
                    db.setChallengeAccepted(pushMessage.getGameId());
                    displayNotification(pushMessage.getDisplay(), null);
                } else if (pushMessage.getType()== PushMessage.PushMessageType.REJECT) {
                    db.deleteChallenge(pushMessage.getGameId());
                    displayNotification(pushMessage.getDisplay(), null);
                } else if (pushMessage.getType()== PushMessage.PushMessageType.CHAT_MESSAGE) {
                    // The chat text is saved before the notification is built, so the chat screen
                    // can show it when opened.
                    db.insertChat(pushMessage.getFromUsername(), pushMessage.getDisplay(), false);

                    //The stack builder object will contain an artificial back stack for the
                    //started Activity.
                    //This ensures that navigating backward from the Activity leads out of
                    //your application to the Home screen.
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    // The back stack is built from ChatActivity's declared parents, so pressing
                    // back from the opened chat follows that hierarchy.
                    stackBuilder.addParentStack(ChatActivity.class);
                    //Adds the Intent that starts the Activity to the top of the stack
                    Intent chatIntent = new Intent(this, ChatActivity.class);
                    chatIntent .putExtra("username",pushMessage.getFromUsername());
                    stackBuilder.addNextIntent(chatIntent );

                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so a
                    // newer chat's username extra replaces the older one. Tapping an older
                    // notification opens the latest sender's chat.
                    PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
                    displayNotification(String.format(this.getString(R.string.chat_notification),pushMessage.getFromUsername(),pushMessage.getDisplay()),pendingIntent);

                }


            } // from a valid user
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    public interface OnOverCompleteListener {
        void onOverComplete(QuizGame game);
    }
    /**
     * Static, so it is shared by every service instance and by callers outside the service. It
     * stays null until the first add.
     */
    private static List<OnOverCompleteListener> overCompleteListeners;
    public static void addOverCompleteListener(OnOverCompleteListener listener)
    {
        if (overCompleteListeners ==null)
        {
            overCompleteListeners =new ArrayList<OnOverCompleteListener>();
        }
        // Duplicates are not checked; a listener added twice is called twice per game.
        overCompleteListeners.add(listener);
    }
    public static void removeOverCompleteListener(OnOverCompleteListener listener)
    {
        if (overCompleteListeners !=null)
        {
            // Only the first matching entry is removed, so a listener added twice needs two
            // removals.
            int index = overCompleteListeners.indexOf(listener);
            if (index>-1) {
                overCompleteListeners.remove(index);
            }
        }
    }



    // Display a system notification

    private void displayNotification(String message, PendingIntent pendingIntent)
    {
        // With alerts disabled, nothing is shown, although the caller's database changes have
        // already been made.
        if (Settings.getInstance().isAlertNotifications()) { // if alerts enabled

            // Callers other than chat pass null, and their notifications open StartActivity.
            if (pendingIntent ==null) {
                Intent intent = new Intent(this, StartActivity.class);
                pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            }


            // Build the notification
            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.notify_wickets)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_bold))
                    .setContentTitle(this.getString(R.string.app_name))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setContentText(message);

            if (Settings.getInstance().isAlertSounds()) {
                // A sound is set only when sounds are enabled; otherwise the builder is left
                // without a sound.
                Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.nosound);
                builder.setSound(sound);
            }

            Notification notification = builder.getNotification();

            if (Settings.getInstance().isAlertVibrate()) {
                // Vibration is OR-ed into the defaults bitmask, which keeps any defaults already
                // set.
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }

            NotificationManager mNotificationManager=
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 means each new notification replaces the previous one rather than
            // stacking.
            mNotificationManager.notify(0, notification);
        }
    }
}
