/*
 * Plays overs on the play screen with the main looper paused, so timed steps advance only when the
 * helper moves the clock. One case plays alice's over with all three power plays and checks the
 * stored answers and counts. Another plays bob's side against a stumped ball, whose answers appear
 * one at a time before the ball times out. The last leaves mid-ball and checks that no time-out
 * fires. Answer buttons are found by their tag (0 is the right answer) rather than by position,
 * since the screen places the answers itself.
 */
package com.privovel.cricketchallenge.game;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.activities.PlayActivity;
import com.privovel.cricketchallenge.data.GameData;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.data.QuizQuestion;
import com.privovel.cricketchallenge.database.LocalData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: playing an over: answers, a time-out and the three power plays.
 */
public class PlayActivityTest extends AppTestCase {

    /**
     * The four answer buttons. Each one's tag says which answer it shows.
     */
    private static final int[] ANSWERS = {R.id.answer_1, R.id.answer_2, R.id.answer_3, R.id.answer_4};

    @Test
    public void playsAnOverWithFiftyFiftyFreeHitAndStump() {
        LocalData db = new LocalData(RuntimeEnvironment.getApplication());
        QuizGame game = Games.game("g-play", true, 4, 3);
        Games.addOver(game);
        db.insertUpdateGame(game);
        PlayActivity activity = start(game).get();
        GameData data = GameData.getInstance();

        // ball 1: 50-50 takes away two wrong answers, then the right one is picked
        activity.findViewById(R.id.pp_remove).performClick();
        int disabled = 0;
        for (int id : ANSWERS) {
            Button button = (Button) activity.findViewById(id);
            if (!button.isEnabled()) {
                // Tags above 0 are wrong answers, so only wrong ones may be taken away.
                assertTrue((Integer) button.getTag() > 0);
                disabled++;
            }
        }
        assertEquals(2, disabled);
        // A power play can be used once per ball, so its button turns off.
        assertFalse(activity.findViewById(R.id.pp_remove).isEnabled());
        answer(activity, 0).performClick();
        nextBall(activity);

        // ball 2: free hit answers correctly
        assertEquals("Question 0.1?", ((TextView) activity.findViewById(R.id.question)).getText().toString());
        activity.findViewById(R.id.pp_free).performClick();
        // The free hit picks the right answer by itself.
        assertTrue(answer(activity, 0).isSelected());
        nextBall(activity);

        // ball 3: a wrong answer, then the stump is set on it for the opponent
        Button wrong = answer(activity, 2);
        wrong.performClick();
        // A wrong pick disables that button and highlights the right answer.
        assertFalse(wrong.isEnabled());
        assertTrue(answer(activity, 0).isSelected());
        // The stump becomes available after the wrong answer on this ball.
        assertTrue(activity.findViewById(R.id.pp_stump).isEnabled());
        activity.findViewById(R.id.pp_stump).performClick();
        // Tapping the question after the last ball ends the over and closes the screen.
        activity.findViewById(R.id.question).performClick();
        assertTrue(activity.isFinishing());

        List<QuizQuestion> stored = db.getGame("g-play").getOver(0).getQuestions();
        assertEquals(0, stored.get(0).getFromAnswerIndex());
        assertEquals(0, stored.get(1).getFromAnswerIndex());
        // The wrong third answer is kept as index 2, with the stump set on that ball.
        assertEquals(2, stored.get(2).getFromAnswerIndex());
        assertTrue(stored.get(2).isStump());
        assertTrue(db.getGame("g-play").isOverFinished(0));
        GameData saved = db.getGameData();
        for (int powerPlay = 0; powerPlay < 3; powerPlay++) {
            // One of each kind was held and one of each used, so every count is 0 in memory and in
            // storage, and 3 are recorded as used.
            assertEquals(0, data.getPowerPlayCount(powerPlay));
            assertEquals(0, saved.getPowerPlayCount(powerPlay));
        }
        assertEquals(3, saved.getPowerPlaysUsed());
    }

    @Test
    public void aStumpedBallShowsItsAnswersOneAtATimeAndTimesOut() {
        LocalData db = new LocalData(RuntimeEnvironment.getApplication());
        // Bob's view of the game: alice has answered 0, 0, 0, stumped her first ball and finished
        // over 0.
        QuizGame game = Games.game("g-stumped", false, 4, 3);
        Games.addOver(game);
        Games.answer(game, 0, true, 0, 0, 0);
        game.getOver(0).getQuestions().get(0).setStump(true);
        Games.finishOver(game, true);
        db.insertUpdateGame(game);

        PlayActivity activity = start(game).get();
        // Bob is told his ball is stumped.
        assertEquals(activity.getString(R.string.your_stumped), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.answer_1).getVisibility());
        // 2500 ms after start shows the first answer while the fourth is still hidden, so a
        // stumped ball's answers come in one by one.
        advance(2500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.answer_1).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.answer_4).getVisibility());

        // no answer within the 15 seconds: the right answer is shown and the ball counts as wrong
        advance(12000);
        assertTrue(answer(activity, 0).isSelected());
        assertEquals(4, db.getGame("g-stumped").getOver(0).getQuestions().get(0).getToAnswerIndex());
        // bob is behind alice, so he cannot stump a ball she has already played
        assertFalse(activity.findViewById(R.id.pp_stump).isEnabled());

        nextBall(activity);
        // The next ball is not stumped, so all answers are up once nextBall has waited.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.answer_4).getVisibility());
    }

    @Test
    public void leavingMidBallStopsTheCountdown() {
        QuizGame game = Games.game("g-left", true, 4, 3);
        Games.addOver(game);
        new LocalData(RuntimeEnvironment.getApplication()).insertUpdateGame(game);
        ActivityController<PlayActivity> controller = start(game);
        // Tears the screen down mid-ball, then runs past the time-out. No answer must be
        // highlighted, so the countdown did not fire after destroy.
        controller.pause().stop().destroy();
        advance(15000);
        assertFalse(answer(controller.get(), 0).isSelected());
    }

    private static ActivityController<PlayActivity> start(QuizGame game) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
        intent.putExtra(PlayActivity.EXTRA_GAME, game);
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        // Runs the first ball's 2000 ms of delayed tasks, so its answers are up before the caller
        // acts.
        advance(2000);
        return controller;
    }

    /** Taps the question to move on and waits until the next ball's answers are up. */
    private static void nextBall(PlayActivity activity) {
        activity.findViewById(R.id.question).performClick();
        // 3000 ms lets the next ball's delayed steps run.
        advance(3000);
    }

    private static void advance(long millis) {
        // Runs the paused main looper's tasks that fall due within the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The answer button with this tag: 0 is the right answer, 1 to 3 the wrong ones. */
    private static Button answer(PlayActivity activity, int tag) {
        for (int id : ANSWERS) {
            Button button = (Button) activity.findViewById(id);
            // Reads the tag as an Integer and compares it after unboxing. A button without a tag
            // would fail here.
            if ((Integer) button.getTag() == tag) return button;
        }
        throw new AssertionError("no answer tagged " + tag);
    }
}
