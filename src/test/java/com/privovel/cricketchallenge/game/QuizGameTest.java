/*
 * Checks QuizGame's rules on games built with Games. Turns are set from the two players' over
 * counters, and scores are seen from either side, with the other's unplayed over hidden. The file
 * also covers the points and coins earned after a normal or an expired game, and when an over
 * counts as finished. A scored game must survive a JSON round trip and a Parcel round trip with
 * its overs, category, answers and stump intact.
 */
package com.privovel.cricketchallenge.game;

import android.os.Parcel;

import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.data.QuizOver;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * QuizGame's rules: turns, scores with the other's unplayed over hidden, points and coins, a
 * finished over, and the game's round trips to the server JSON and through a Parcel.
 */
public class QuizGameTest extends AppTestCase {

    @Test
    public void turnsGoToThePlayerBehindAndAlternateWhenLevel() {
        // Each row is {alice's over, bob's over, 1 if it is alice's turn}. The one behind plays
        // next, and when level the turn alternates: 0/0 alice, 1/1 bob, 2/2 alice.
        int[][] fromToFromsTurn = {{0, 0, 1}, {1, 0, 0}, {1, 1, 0}, {2, 1, 0}, {2, 2, 1}, {1, 2, 1}};
        for (int[] c : fromToFromsTurn) {
            String at = c[0] + "/" + c[1];
            // The "from/to" label names the failing row in the assertion message.
            assertEquals(at, c[2] == 1, at(c[0], c[1], true).isMyTurn());
            assertEquals(at, c[2] == 0, at(c[0], c[1], false).isMyTurn());
        }
    }

    @Test
    public void scoresPointsAndCoins() {
        // alice ("from") has played two overs, bob one; over 1 is still to come for bob
        QuizGame bobs = scored(false);
        // Bob sees 1 for himself. Alice shows 5 when her over 1 is counted, and 2 when it is
        // hidden because bob has not played it yet.
        assertEquals(1, bobs.getMyScore());
        assertEquals(5, bobs.getOtherScore(false));
        assertEquals(2, bobs.getOtherScore(true));
        // From bob's side the same game is worth -8 points and no coins, and from alice's side 13
        // points and 6 coins.
        assertEquals(-8, bobs.getPointsEarned());
        assertEquals(0, bobs.getCoinsEarned());
        QuizGame alices = scored(true);
        assertEquals(13, alices.getPointsEarned());
        assertEquals(6, alices.getCoinsEarned());

        QuizGame draw = Games.game("g", true, 1, 3);
        Games.addOver(draw);
        // One right answer each (0, 1, 1 against 1, 0, 1) is a draw worth 0 points.
        Games.answer(draw, 0, true, 0, 1, 1);
        Games.answer(draw, 0, false, 1, 0, 1);
        assertEquals(0, draw.getPointsEarned());

        // an expired game: -5 for whoever had the turn, +5 for the other, 0 against a random nobody
        bobs.setGameStatus(QuizGame.GameStatus.EXPIRED);
        alices.setGameStatus(QuizGame.GameStatus.EXPIRED);
        assertEquals(-5, bobs.getPointsEarned());
        assertEquals(0, bobs.getCoinsEarned());
        assertEquals(5, alices.getPointsEarned());
        assertEquals(2, alices.getCoinsEarned());
        // With no opponent name, even the expired game earns 0.
        alices.setToUsername(null);
        assertEquals(0, alices.getPointsEarned());
    }

    @Test
    public void anOverIsFinishedWhenEveryBallOfTheCurrentOverIsAnswered() {
        QuizGame game = Games.game("g", true, 2, 3);
        Games.addOver(game);
        // Only two of the three balls are answered, so the over is not yet finished.
        Games.answer(game, 0, true, 0, 4);
        assertFalse(game.isOverFinished(0));
        // Answers the third ball (over 0, ball 2), which completes the over.
        game.questionAnswered(0, 2, 1);
        assertTrue(game.isOverFinished(0));
        // Moving alice on to over 1 makes over 0 no longer count as finished, so only the current
        // over is checked.
        game.incCurrentOver();
        assertFalse(game.isOverFinished(0));
    }

    @Test
    public void roundTripsKeepTheOversCategoryAndAnswers() {
        QuizGame game = scored(false);
        // A stump on over 1's last ball must survive both round trips.
        game.getOver(1).getQuestions().get(2).setStump(true);

        String json = game.toJson(true);
        // The JSON for the server leaves out iAmFrom, since that depends on the device reading the
        // game.
        assertFalse(json.contains("iAmFrom"));
        // The game id is given separately, and fromJson sets it on the result.
        QuizGame fromServer = QuizGame.fromJson("g-2", json);
        assertEquals("g-2", fromServer.getGameId());
        assertSameGame(fromServer);

        Parcel parcel = Parcel.obtain();
        game.writeToParcel(parcel, 0);
        // Rewinds the parcel so it is read from the start.
        parcel.setDataPosition(0);
        QuizGame fromParcel = QuizGame.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // iAmFrom is kept through the parcel, so bob's view stays bob's.
        assertFalse(fromParcel.iAmFrom());
        assertSameGame(fromParcel);
    }

    private static void assertSameGame(QuizGame actual) {
        assertEquals(2, actual.getFromCurrentOver());
        assertEquals(1, actual.getToCurrentOver());
        for (int i = 0; i < 2; i++) {
            QuizOver over = actual.getOver(i);
            assertEquals("laws", over.getCategory().getCategory());
            assertEquals("Laws & Terms", over.getCategory().getDisplayName());
            // Display numbers start at 1, while over indexes start at 0.
            assertEquals(i + 1, over.getDisplayNr());
        }
        assertEquals(1, actual.getOver(0).getQuestions().get(2).getFromAnswerIndex());
        // Bob has not played over 1, so his answers there stay -1.
        assertEquals(-1, actual.getOver(1).getQuestions().get(0).getToAnswerIndex());
        assertTrue(actual.getOver(1).getQuestions().get(2).isStump());
    }

    /** alice 5 (over 0: 0,0,1; over 1: 0,0,0) against bob 1 (over 0: 0,1,1), alice on over 2, bob on 1. */
    private static QuizGame scored(boolean iAmFrom) {
        QuizGame game = Games.game("g", iAmFrom, 4, 3);
        Games.addOver(game);
        Games.addOver(game);
        Games.answer(game, 0, true, 0, 0, 1);
        Games.answer(game, 1, true, 0, 0, 0);
        Games.answer(game, 0, false, 0, 1, 1);
        // Two finished overs for alice put her on over 2, and one for bob puts him on over 1.
        Games.finishOver(game, true);
        Games.finishOver(game, true);
        Games.finishOver(game, false);
        return game;
    }

    private static QuizGame at(int fromOver, int toOver, boolean iAmFrom) {
        QuizGame game = Games.game("g", iAmFrom, 4, 3);
        // Only the over counters move and no overs are added, so the turn depends on the counters
        // alone.
        for (int i = 0; i < fromOver; i++) Games.finishOver(game, true);
        for (int i = 0; i < toOver; i++) Games.finishOver(game, false);
        return game;
    }
}
