/*
 * Sends game and challenge notifications between players through the App42 push service. Each
 * public method builds a PushMessage from a type, the sender's name, display text taken from
 * string resources (or, for chat, the caller's own text) and a game or challenge id. It then hands
 * the message to sendMessage with the recipient's username. sendMessage turns the message into
 * JSON, sends it asynchronously and reports the outcome to an optional OnMessageSentListener. The
 * public methods return before the outcome is known.
 */
package com.privovel.cricketchallenge.utilities;

import android.content.Context;
import android.util.Log;

import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.push.PushNotification;
import com.shephertz.app42.paas.sdk.android.push.PushNotificationService;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.data.PushMessage;
import com.privovel.cricketchallenge.data.QuizGame;

public class PushMessageUtils {
    /**
     * Called once per send: true when App42 reports success, false when it reports an exception.
     */
    public interface OnMessageSentListener {
        public void onMessageSent(boolean success);
    }

    private static final String TAG = PushMessageUtils.class.getSimpleName();

    /**
     * Goes to the game's other player; the text is filled with the sender's name and the message
     * carries the game id.
     */
    public static void sendOverFinishedMessage(Context context, final String fromUsername, final QuizGame game, final OnMessageSentListener listener) {
        final PushMessage pushMessage = new PushMessage(PushMessage.PushMessageType.OVER_COMPLETE, fromUsername, String.format(context.getString(R.string.push_over_finished), fromUsername), game.getGameId());
        sendMessage(game.getOtherUsername(), pushMessage, listener);
    }

    /**
     * Addressed to fromUsername itself rather than the opponent, under its own type, so the
     * sender's account is notified that its over is complete.
     */
    public static void sendFromMeOverFinishedMessage(Context context, final String fromUsername, final QuizGame game, final OnMessageSentListener listener) {
        final PushMessage pushMessage = new PushMessage(PushMessage.PushMessageType.OVER_COMPLETE_FROM_ME, fromUsername, String.format(context.getString(R.string.push_over_finished), fromUsername), game.getGameId());
        sendMessage(fromUsername, pushMessage, listener);
    }

    /**
     * The joined text takes no arguments; the game id lets the receiver find the game.
     */
    public static void sendUserJoinedGameMessage(Context context, final String fromUsername, final QuizGame game, final OnMessageSentListener listener) {
        final PushMessage pushMessage = new PushMessage(PushMessage.PushMessageType.JOINED, fromUsername, String.format(context.getString(R.string.push_user_joined)), game.getGameId());
        sendMessage(game.getOtherUsername(), pushMessage, listener);
    }

    public static void sendChallenge(Context context, final String fromUsername, final String toUsername, String challengeGuid, final OnMessageSentListener listener) {
        // The challenge text is filled with the sender's name and the app name; the id is the
        // challenge guid, not a game id.
        final PushMessage pushMessage = new PushMessage(PushMessage.PushMessageType.CHALLENGE, fromUsername, String.format(context.getString(R.string.challenge_push_message), fromUsername, context.getString(R.string.app_name)), challengeGuid);
        sendMessage(toUsername, pushMessage, listener);
    }

    /**
     * Accept and reject send back the same challenge guid, so the challenger can match the reply
     * to its challenge.
     */
    public static void sendAcceptChallenge(Context context, final String fromUsername, final String toUsername, String challengeGuid, final OnMessageSentListener listener) {
        final PushMessage pushMessage = new PushMessage(PushMessage.PushMessageType.ACCEPT, fromUsername, String.format(context.getString(R.string.challenge_accept_push_message), fromUsername), challengeGuid);
        sendMessage(toUsername, pushMessage, listener);
    }

    public static void sendRejectChallenge(Context context, final String fromUsername, final String toUsername, String challengeGuid, final OnMessageSentListener listener) {
        final PushMessage pushMessage = new PushMessage(PushMessage.PushMessageType.REJECT, fromUsername, String.format(context.getString(R.string.challenge_reject_push_message), fromUsername), challengeGuid);
        sendMessage(toUsername, pushMessage, listener);
    }

    public static void sendChat(Context context, final String fromUsername, final String toUsername, String message, final OnMessageSentListener listener) {
        // Chat sends the caller's text as it is, and has no game or challenge id, so the id is
        // null.
        final PushMessage pushMessage = new PushMessage(PushMessage.PushMessageType.CHAT_MESSAGE, fromUsername, message, null);
        sendMessage(toUsername, pushMessage, listener);
    }

    private static void sendMessage(final String toUsername, final PushMessage pushMessage, final OnMessageSentListener listener) {
        // A service is built on each call; nothing is cached between sends.
        final PushNotificationService pushService = App42API.buildPushNotificationService();
        pushService.sendPushMessageToUser(toUsername, pushMessage.toJson(), new App42CallBack() {
            @Override
            public void onSuccess(Object o) {
                // The result is cast to PushNotification only to log which user App42 reports as
                // the recipient.
                PushNotification pushNotification = (PushNotification) o;

                Log.d(TAG, "push message "+pushMessage.getType()+" sent to "+pushNotification.getUserName());
                // The listener is optional, so both outcomes check it for null before reporting.
                if (listener != null) {
                    listener.onMessageSent(true);
                }
            }

            @Override
            public void onException(Exception ex) {
                Log.e(TAG, "error sending message", ex);
                if (listener != null) {
                    listener.onMessageSent(false);
                }
            }
        });
    }

}
