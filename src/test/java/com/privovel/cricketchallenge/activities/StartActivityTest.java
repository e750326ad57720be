/*
 * Exercises the start screen under Robolectric against the local database, the Settings and
 * GameData singletons and the score server. start() builds a new StartActivity each time, so
 * whatever the test inserted before it is what the screen reads when it is created. text(), rows()
 * and dialogMessages() read back views, list rows and the alert dialogs still showing. push()
 * sends a push message as an ordered broadcast and then runs GcmIntentService on any service
 * intent that broadcast started. The tests cover the greeting and score pager, name registration,
 * received and answered challenges, expiry and settlement of games and challenges, the rate button
 * and the level-up screen.
 */
package com.privovel.cricketchallenge.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.adapters.GameAdapter;
import com.privovel.cricketchallenge.data.Challenge;
import com.privovel.cricketchallenge.data.GameData;
import com.privovel.cricketchallenge.data.PushMessage;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.database.ScoreboardServer;
import com.privovel.cricketchallenge.database.Settings;
import com.privovel.cricketchallenge.gcm.GcmIntentService;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static com.privovel.cricketchallenge.activities.Players.game;
import static com.privovel.cricketchallenge.activities.Players.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start screen: greeting and score pager, registering a name, challenges pushed to it, the
 * expiry and settlement of games and challenges, the rate-app button and the level-up screen.
 */
public class StartActivityTest extends AppTestCase {

    private StartActivity start() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Searches the window's decor view, so any view id in the activity's layout can be read.
     */
    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * The id must name a TextView, or a subclass such as a Button, under root; otherwise the cast
     * fails.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Only alert dialogs still showing count, since dismissed ones stay in the shown list;
     * String.valueOf turns a null message into "null" rather than failing.
     */
    private static List<String> dialogMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
            }
        }
        return messages;
    }

    /** Each row of a games list as "name: description". */
    private static List<String> rows(StartActivity activity, int listId) {
        // Each row is built fresh from the adapter with no view to reuse, so rows are read whether
        // or not the list has laid them out; every row needs name and description views.
        ListView list = (ListView) activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.name) + ": " + text(row, R.id.description));
        }
        return rows;
    }

    private static void push(StartActivity activity, PushMessage.PushMessageType type, String from, String id) {
        shadowOf(activity.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
        // The intent has the receive action, the app's package as category and the message JSON in
        // the message extra.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(activity.getPackageName());
        // The message carries the type, the sender, the text "push" and the challenge id.
        intent.putExtra("message", new PushMessage(type, from, "push", id).toJson());
        activity.sendOrderedBroadcast(intent, null);
        idle();
        // as the host would: run the push service if the manifest receiver got the broadcast too
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        // With no service started there is nothing more to run.
        if (service != null) {
            Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
            idle();
        }
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Presses one of the dialog's buttons, BUTTON_POSITIVE or BUTTON_NEGATIVE, and waits before
     * the caller checks the result.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void startScreenGreetsAndShowsTheScorePager() {
        StartActivity fresh = start();
        // With no name set the screen greets "there", shows zero points and coins and the first
        // level name.
        assertEquals("there", text(fresh, R.id.hi));
        assertEquals("0 points", text(fresh, R.id.points));
        assertEquals("Not on the leaderboard yet", text(fresh, R.id.leaderboard_pos));
        assertEquals("0", text(fresh, R.id.coins));
        assertEquals("Twelfth Man", text(fresh, R.id.level));
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.play).getVisibility());

        // a registered player second on the all-time board
        ScoreboardServer.OnSendScoreListener ignore = new ScoreboardServer.OnSendScoreListener() {
            public void onSuccess(String message) {
            }

            public void onError(String message) {
            }
        };
        signIn("bob12");
        // Each score goes under the name set just before the call, so bob has 30 and alice 12,
        // which puts alice second.
        ScoreboardServer.sendScoreToServer(fresh, 30, ignore);
        signIn("alice1");
        ScoreboardServer.sendScoreToServer(fresh, 12, ignore);
        // A new activity is needed to show the new name and rank.
        StartActivity activity = start();
        assertEquals("alice1", text(activity, R.id.hi));
        assertEquals("2nd on the leaderboard", text(activity, R.id.leaderboard_pos));
        // With a name already set, play goes straight to the game start screen, unlike the
        // unregistered case below that first asks for a name.
        activity.findViewById(R.id.play).performClick();
        assertEquals(GameStartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void destroyingTheStartScreenStopsItsPagerTimer() throws InterruptedException {
        // A snapshot of live threads, so only threads started while setting up the activity are
        // counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" plus a number unless given a name.
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) timers.add(thread);
        }
        // Setting up the screen starts exactly one timer thread.
        assertEquals(1, timers.size());
        // Pausing, stopping and destroying the activity has to end that thread; join waits up to
        // five seconds for it.
        controller.pause().stop().destroy();
        timers.get(0).join(5000);
        assertFalse(timers.get(0).isAlive());
    }

    @Test
    public void playRegistersANameFirstAndRefusesABlankOne() {
        StartActivity activity = start();
        activity.findViewById(R.id.play).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.username);

        // Blank input is refused with a toast, and no name is stored and nothing is started.
        name.setText("   ");
        dialog.findViewById(R.id.ok).performClick();
        idle();
        assertEquals("Please enter a username", ShadowToast.getTextOfLatestToast());
        assertNull(Settings.getInstance().getUsername());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Surrounding spaces are trimmed: " alice1 " is saved as alice1 both in Settings and in
        // the settings shared preferences.
        name.setText(" alice1 ");
        dialog.findViewById(R.id.ok).performClick();
        idle();
        assertEquals("alice1", Settings.getInstance().getUsername());
        assertEquals("alice1", activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("username", null));
        assertFalse(dialog.isShowing());
        assertEquals(GameStartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void challengePushIsAcceptedOrRejected() {
        signIn("alice1");
        // bob and carol get devices so the accept and reject answers can be sent; dave, stored
        // further down, has none.
        addDevice("bob12");
        addDevice("carol");
        LocalData db = new LocalData(RuntimeEnvironment.getApplication());
        StartActivity activity = start();

        // received and accepted: a challenge game with bob starts and its summary opens
        push(activity, PushMessage.PushMessageType.CHALLENGE, "bob12", "c-bob");
        // The push is stored as a CHALLENGED challenge under its id, and a dialog asks for an
        // answer.
        assertEquals("bob12", db.getChallengeByGuid("c-bob").getUsername());
        assertEquals(1, db.getChallengesByStatus(Challenge.ChallengeStatus.CHALLENGED).size());
        AlertDialog dialog = latestDialog();
        assertEquals("bob12 has challenged you to a game. Do you accept?", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Accepting removes the challenge and opens the summary of a new PLAYING challenge game
        // against bob.
        assertNull(db.getChallengeByGuid("c-bob"));
        Intent summary = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameSummaryActivity.class.getName(), summary.getComponent().getClassName());
        QuizGame game = db.getGame(summary.getStringExtra("game_id"));
        assertEquals(QuizGame.GameType.CHALLENGE, game.getGameType());
        assertEquals(QuizGame.GameStatus.PLAYING, game.getGameStatus());
        assertEquals("bob12", game.getOtherUsername());

        // received and rejected: the challenge is dropped once the answer is sent
        push(activity, PushMessage.PushMessageType.CHALLENGE, "carol", "c-carol");
        // Rejecting drops carol's challenge from the database.
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(db.getChallengeByGuid("c-carol"));

        // stored while away, shown on the next start; a reject that cannot be sent keeps it
        db.insertChallenge(new Challenge("c-dave", "dave1", Challenge.ChallengeStatus.CHALLENGED));
        // The stored CHALLENGED row is offered when the screen starts; dave has no device, so the
        // reject fails with a toast and the row stays.
        start();
        assertEquals("dave1 has challenged you to a game. Do you accept?", shadowOf(latestDialog()).getMessage().toString());
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Could not send the challenge", ShadowToast.getTextOfLatestToast());
        assertNotNull(db.getChallengeByGuid("c-dave"));
    }

    @Test
    public void challengerHearsTheAnswer() {
        signIn("alice1");
        LocalData db = new LocalData(RuntimeEnvironment.getApplication());
        db.insertChallenge(new Challenge("c-erin", "erin1", Challenge.ChallengeStatus.CHALLENGER));
        db.insertChallenge(new Challenge("c-frank", "frank", Challenge.ChallengeStatus.CHALLENGER));
        StartActivity activity = start();
        // Sent challenges are listed under waiting games as "Challenge sent" until an answer comes
        // back.
        assertEquals("[erin1: Challenge sent, frank: Challenge sent]", rows(activity, R.id.waiting_games).toString());

        // ACCEPT keeps erin's row but marks it accepted; REJECT removes frank's challenge and
        // tells the player in a dialog.
        push(activity, PushMessage.PushMessageType.ACCEPT, "erin1", "c-erin");
        push(activity, PushMessage.PushMessageType.REJECT, "frank", "c-frank");
        assertEquals("frank rejected your challenge", shadowOf(latestDialog()).getMessage().toString());
        assertNull(db.getChallengeByGuid("c-frank"));
        assertEquals("[erin1: Challenge accepted]", rows(activity, R.id.waiting_games).toString());
    }

    @Test
    public void idleGamesExpireAndAreSettled() {
        signIn("alice1");
        LocalData db = new LocalData(RuntimeEnvironment.getApplication());
        // their turn for 24 hours: expired in my favour; my turn for 23 hours: still on
        db.insertUpdateGame(game("g-bob", "bob12", 2, 1, 0, 0, 24));
        db.insertUpdateGame(game("g-carol", "carol", 2, 0, 0, 0, 23));

        StartActivity activity = start();
        // Starting the screen settles bob's game: status EXPIRED, a dialog, 5 points, 2 coins and
        // the score sent to the leaderboard.
        assertEquals(QuizGame.GameStatus.EXPIRED, db.getGame("g-bob").getGameStatus());
        assertTrue(dialogMessages().contains("bob12 did not play in time. You earned 5 points."));
        assertEquals(5, GameData.getInstance().getPoints());
        assertEquals(2, GameData.getInstance().getCoins());
        assertEquals("Your score was sent to the leaderboard", ShadowToast.getTextOfLatestToast());
        // Carol's game, one hour short of 24, stays PLAYING and is listed as my turn; nothing is
        // waiting on an opponent.
        assertEquals(QuizGame.GameStatus.PLAYING, db.getGame("g-carol").getGameStatus());
        assertEquals("[carol: Your turn]", rows(activity, R.id.myturn_games).toString());
        assertEquals(0, rows(activity, R.id.waiting_games).size());
        // a row reused for the expired game shows its result and no time
        ListView list = (ListView) activity.findViewById(R.id.myturn_games);
        GameAdapter adapter = new GameAdapter(activity, Arrays.asList(db.getGame("g-carol"), db.getGame("g-bob")));
        // getView(0) makes the view for carol's game, and that view is passed in again to be
        // reused for the expired game at position 1.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        assertEquals("Timed out", text(row, R.id.description));
        assertEquals("", text(row, R.id.time));

        // settled once: the next start neither shows nor credits it again
        ShadowDialog.reset();
        start();
        // No dialog and still 5 points: the expired game is settled only once.
        assertEquals(0, dialogMessages().size());
        assertEquals(5, GameData.getInstance().getPoints());
    }

    @Test
    public void challengesExpireByTheirRules() {
        signIn("alice1");
        LocalData db = new LocalData(RuntimeEnvironment.getApplication());
        // dave's sent challenge is 2 days and 5 minutes old, erin's 59 minutes, frank's accepted
        // one 24 hours, and gina's received one 61 minutes.
        insertChallenge(db, "dave1", Challenge.ChallengeStatus.CHALLENGER, new DateTime().minusDays(2).minusMinutes(5));
        insertChallenge(db, "erin1", Challenge.ChallengeStatus.CHALLENGER, new DateTime().minusMinutes(59));
        insertChallenge(db, "frank", Challenge.ChallengeStatus.ACCEPTED, new DateTime().minusHours(24));
        insertChallenge(db, "gina1", Challenge.ChallengeStatus.CHALLENGED, new DateTime().minusMinutes(61));

        StartActivity activity = start();
        // dave's and frank's are shown as expired, erin's 59-minute one is still sent, and gina's
        // received one is not a waiting row.
        assertEquals("[dave1: Challenge expired, erin1: Challenge sent, frank: Challenge expired]",
                rows(activity, R.id.waiting_games).toString());
        ListView waiting = (ListView) activity.findViewById(R.id.waiting_games);
        // The time column of the expired sent challenge reads 48h.
        assertEquals("48h", text(waiting.getAdapter().getView(0, null, waiting), R.id.time));
        // the accepted challenge nobody played is settled like a game the opponent let expire
        assertEquals("[frank did not play in time. You earned 5 points.]", dialogMessages().toString());
        assertEquals(5, GameData.getInstance().getPoints());

        // After five seconds of main looper time the expired rows are gone from the list and from
        // the database, and no points are added twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("[erin1: Challenge sent]", rows(activity, R.id.waiting_games).toString());
        assertNull(db.getChallengeByUser("dave1"));
        assertNull(db.getChallengeByUser("frank"));
        // a challenge received over an hour ago is not offered again
        assertNotNull(db.getChallengeByUser("gina1"));
        assertEquals(5, GameData.getInstance().getPoints());
    }

    /**
     * The challenge id is "c-" plus the user, and the tests look challenges up by user.
     */
    private static void insertChallenge(LocalData db, String user, Challenge.ChallengeStatus status, DateTime date) {
        Challenge challenge = new Challenge("c-" + user, user, status);
        challenge.setChallengeDate(date);
        db.insertChallenge(challenge);
    }

    @Test
    public void rateAppButtonGivesItsCoinsOnce() {
        signIn("alice1");
        LocalData db = new LocalData(RuntimeEnvironment.getApplication());
        // A game of one over each with two right, updated two hours ago and stored as FINISHED
        // before the screen starts.
        QuizGame played = game("g-old", "bob12", 1, 1, 1, 2, 2);
        played.setGameStatus(QuizGame.GameStatus.FINISHED);
        db.insertUpdateGame(played);

        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();
        TextView button = (TextView) activity.findViewById(R.id.share);
        // the rate prompt is a coin toss on each visit; the share button is the other side
        for (int i = 0; i < 40 && !"Rate the app".equals(button.getText().toString()); i++) {
            assertEquals("Share", button.getText().toString());
            controller.pause().resume();
            idle();
        }
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Rate the app and earn 10 coins", text(activity, R.id.earn_coins));

        // The click opens the market page of the app with ACTION_VIEW, credits 10 coins, shows
        // them and records rated_app in the settings preferences.
        button.performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.privovel.cricketchallenge", market.getDataString());
        assertEquals(10, GameData.getInstance().getCoins());
        assertEquals("10", text(activity, R.id.coins));
        assertTrue(activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("rated_app", false));

        // Once rated_app is set, the next visit shows Share and hides the coin offer.
        controller.pause().resume();
        idle();
        assertEquals("Share", button.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.earn_coins).getVisibility());
    }

    @Test
    public void finishedGameReachingANewLevelOpensLevelUp() {
        signIn("alice1");
        for (int i = 0; i < 3; i++) GameData.getInstance().adjustPowerPlay(i, -1);
        // Starts from 15 points, so the 11 won below bring the player to 26 and a new level.
        GameData.getInstance().incPoints(15);
        LocalData db = new LocalData(RuntimeEnvironment.getApplication());
        // finished a day ago: settled by its result, not as timed out
        db.insertUpdateGame(game("g-won", "bob12", 1, 1, 1, 3, 25));

        StartActivity activity = start();
        // Both sides played their one over, so the game is settled as a win: 11 points and 5
        // coins, 15 + 11 = 26, and the level-up screen is started next.
        assertEquals("[You beat bob12! You earned 11 points and 5 coins.]", dialogMessages().toString());
        assertEquals(QuizGame.GameStatus.FINISHED, db.getGame("g-won").getGameStatus());
        assertEquals(26, GameData.getInstance().getPoints());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LevelUpActivity.class.getName(), next.getComponent().getClassName());

        // The level-up screen is built from the intent the start screen started; it shows the new
        // level, and ok finishes it.
        LevelUpActivity levelUp = Robolectric.buildActivity(LevelUpActivity.class, next).setup().get();
        assertEquals("Number 11", text(levelUp, R.id.level));
        levelUp.findViewById(R.id.ok).performClick();
        assertTrue(levelUp.isFinishing());
    }
}
