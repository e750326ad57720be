/*
 * Covers the game summary screen. Alice is set as the local player and games are stored in
 * LocalData before each screen opens. One case sends a finished over to the server. The push to
 * bob first fails, then succeeds after a retry once bob has a device, and the server copy is read
 * back. Another case checks that a finished game credits points and coins once, posts the score
 * and opens the level-up screen. The last checks that over rows reused by the list adapter show
 * their own balls, and that the over dialog survives a recreate.
 */
package com.privovel.cricketchallenge.game;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.activities.GameSummaryActivity;
import com.privovel.cricketchallenge.activities.LevelUpActivity;
import com.privovel.cricketchallenge.data.GameData;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.database.DataServer;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.database.ScoreboardServer;
import com.privovel.cricketchallenge.database.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: the game summary sends a finished over to the server and pushes the other player, and
 * settles a finished game once.
 */
public class GameSummaryActivityTest extends AppTestCase {

    /**
     * Local database shared by every case, created fresh in setUp.
     */
    private LocalData db;

    @Before
    public void setUp() {
        // Makes alice the player on this device, matching the "from" side of the games built here.
        Settings.getInstance().setUsername("alice");
        db = new LocalData(RuntimeEnvironment.getApplication());
    }

    @Test
    public void synchronisesAFinishedOverAndPushesTheOtherPlayer() {
        // One-element array so the anonymous listener can hand the created game back.
        final QuizGame[] created = new QuizGame[1];
        new DataServer(null).startNewGame("alice", "bob", 4, 3, new GameListener() {
            @Override
            public void onSuccess(QuizGame game) {
                created[0] = game;
            }
        });
        idle();
        QuizGame game = created[0];
        Games.addOver(game);
        // Alice answers 0, 2, 0, so two of three are right (0 is the right answer).
        Games.answer(game, 0, true, 0, 2, 0);
        db.insertUpdateGame(game);

        // bob has no device yet: the over reaches the server but the push fails
        GameSummaryActivity activity = start(game.getGameId()).get();
        // Lets the sync and the push run before the outcome is read.
        idle();
        Button play = (Button) activity.findViewById(R.id.play);
        assertEquals(activity.getString(R.string.sync_error), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.synchronise), play.getText().toString());
        // A failed push leaves the game marked unsynchronised, so it can be retried.
        assertFalse(db.getGame(game.getGameId()).isSynchronised());

        addDevice("bob");
        // The Play button, now labelled for synchronising, retries the sync.
        play.performClick();
        idle();
        // Once synced it is bob's turn, so the screen waits and hides Play.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waiting).getVisibility());
        assertEquals(View.GONE, play.getVisibility());
        QuizGame stored = db.getGame(game.getGameId());
        assertTrue(stored.isSynchronised());
        assertEquals(1, stored.getMyCurrentOver());
        // The score shown is alice's two right answers.
        assertEquals("2", ((TextView) activity.findViewById(R.id.my_score)).getText().toString());

        final QuizGame[] onServer = new QuizGame[1];
        new DataServer(null).getGameFromServer(game.getGameId(), new GameListener() {
            @Override
            public void onSuccess(QuizGame game) {
                onServer[0] = game;
            }
        });
        idle();
        // The server copy has alice's over counter at 1, her answer 2 for the second ball, and the
        // turn not with the side it is read from.
        assertEquals(1, onServer[0].getFromCurrentOver());
        assertEquals(2, onServer[0].getOver(0).getQuestions().get(1).getFromAnswerIndex());
        assertFalse(onServer[0].isMyTurn());
    }

    @Test
    public void endOfGameCreditsPointsAndCoinsOnceAndSendsTheScore() {
        GameData data = GameData.getInstance();
        // The player already has 15 points, and the loop uses one power play of each kind, for 3
        // used before the game.
        data.incPoints(15);
        for (int i = 0; i < 3; i++) {
            data.adjustPowerPlay(i, -1);
        }
        QuizGame game = Games.game("g-end", true, 1, 3);
        Games.addOver(game);
        // Alice gets all three right and bob gets only his first (0, 2, 4), so alice wins the
        // one-over game.
        Games.answer(game, 0, true, 0, 0, 0);
        Games.answer(game, 0, false, 0, 2, 4);
        // Both players move past the only over, which ends the game.
        Games.finishOver(game, true);
        Games.finishOver(game, false);
        db.insertUpdateGame(game);

        ActivityController<GameSummaryActivity> controller = start("g-end");
        GameSummaryActivity activity = controller.get();
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog reports the 9 points and 4 coins the win earned.
        assertEquals("You beat bob! You earned 9 points and 4 coins.",
                shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.rematch),
                ((Button) activity.findViewById(R.id.play)).getText().toString());
        assertEquals(activity.getString(R.string.success_send_score), ShadowToast.getTextOfLatestToast());
        assertEquals(QuizGame.GameStatus.FINISHED, db.getGame("g-end").getGameStatus());
        GameData saved = db.getGameData();
        // 15 earlier points plus 9 earned gives 24. With 3 power plays used this reaches
        // NUMBER_11, which opens LevelUpActivity.
        assertEquals(24, saved.getPoints());
        assertEquals(4, saved.getCoins());
        assertEquals(GameData.Achievement.NUMBER_11, saved.getAchievement());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LevelUpActivity.class.getName(), next.getComponent().getClassName());

        final int[] allTime = new int[1];
        // Reads the all-time board back to confirm that the game's 9 points were sent.
        ScoreboardServer.getRank(activity, "all_time", new ScoreboardServer.OnGetRankListener() {
            @Override
            public void onGotRank(String gameName, int rank, int points) {
                allTime[0] = points;
            }
        });
        idle();
        assertEquals(9, allTime[0]);

        // coming back to the finished game credits nothing again
        controller.pause().resume();
        idle();
        assertEquals(24, GameData.getInstance().getPoints());
        assertEquals(4, GameData.getInstance().getCoins());
    }

    @Test
    public void overRowsAndTheOverDialogShowTheirOwnOver() {
        // Over 0 is answered by both players and finished by both, and over 1 is added with no
        // answers.
        QuizGame game = Games.game("g-overs", true, 4, 3);
        Games.addOver(game);
        Games.answer(game, 0, true, 0, 2, 0);
        Games.answer(game, 0, false, 1, 0, 0);
        Games.finishOver(game, true);
        Games.finishOver(game, false);
        Games.addOver(game);
        db.insertUpdateGame(game);
        ActivityController<GameSummaryActivity> controller = start("g-overs");
        idle();

        // the row of the answered over, reused for the over nobody has played yet
        ListView list = (ListView) controller.get().findViewById(R.id.list);
        // Over 0's row is passed as the convertView for over 1. The reused row must clear its
        // balls, or over 1 would show over 0's answers.
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        for (String ball : new String[] {"my_ball_1", "other_ball_2"}) {
            // The ball views are looked up by their resource name.
            int id = controller.get().getResources().getIdentifier(ball, "id", controller.get().getPackageName());
            // Every ball must show the empty-ball drawable, since nobody has played over 1.
            assertEquals(R.drawable.ball_empty, shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId());
        }

        // the first over's questions, still there once the screen is recreated
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        // Rebuilds the activity, so the dialog fragment has to be restored with its content.
        controller.recreate();
        idle();
        DialogFragment dialog = (DialogFragment) controller.get().getFragmentManager().getFragments().get(0);
        ListView questions = (ListView) dialog.getView().findViewById(R.id.list);
        // Three rows, one for each question of over 0.
        assertEquals(3, questions.getAdapter().getCount());
    }

    private static ActivityController<GameSummaryActivity> start(String gameId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameSummaryActivity.class);
        intent.putExtra(GameSummaryActivity.EXTRA_GAME_ID, gameId);
        // setup runs create, start and resume, so the summary's work on opening has already begun.
        return Robolectric.buildActivity(GameSummaryActivity.class, intent).setup();
    }

    /**
     * Base listener that fails on a server error, so each use only supplies onSuccess.
     */
    private abstract static class GameListener implements DataServer.GetGameListener {
        @Override
        public void onError(String error) {
            throw new AssertionError(error);
        }
    }
}
