/*
 * Tests DataServer matchmaking on one shared instance. random() and stored() call startRandomGame
 * and getGameFromServer with a Result listener and return the game it captured, and Result fails
 * the test on any error. The test builds a queue of open random games and has other players join
 * them oldest first. It then checks that a late update from the creator keeps the joiner and the
 * PLAYING status, and that startNewGame makes a playing challenge game.
 */
package com.privovel.cricketchallenge.database;

import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.data.QuizGame;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Matchmaking: a random game joins the oldest open one of another player, never one's own; a
 * challenge game starts playing; a creator's stale update does not undo a join.
 */
public class DataServerTest extends AppTestCase {

    /**
     * One server for the whole test; each call is followed by idle() before its result is read.
     */
    private final DataServer server = new DataServer(null);

    /**
     * Keeps the last game passed to onSuccess; it stays null if no callback ran.
     */
    private static class Result implements DataServer.GetGameListener {
        QuizGame game;

        public void onSuccess(QuizGame game) {
            this.game = game;
        }

        public void onError(String error) {
            // Any server error fails the test at once with its message.
            throw new AssertionError(error);
        }
    }

    private QuizGame random(String username) {
        Result result = new Result();
        server.startRandomGame(username, 4, 3, result);
        idle();
        return result.game;
    }

    private QuizGame stored(String gameId) {
        Result result = new Result();
        server.getGameFromServer(gameId, result);
        idle();
        return result.game;
    }

    @Test
    public void randomGamesPairOldestFirstAndChallengesStartPlaying() {
        QuizGame oldest = random("alice1");
        assertEquals(QuizGame.GameStatus.OPEN, oldest.getGameStatus());
        assertEquals(QuizGame.GameType.RANDOM, oldest.getGameType());
        assertTrue(oldest.iAmFrom());
        assertNull(oldest.getOtherUsername());

        // A second random game from alice does not join her own open one; it opens a new game.
        QuizGame newer = random("alice1");
        assertNotEquals(oldest.getGameId(), newer.getGameId());
        assertEquals(QuizGame.GameStatus.OPEN, newer.getGameStatus());

        // bob joins alice's older game: same id, PLAYING, bob is not the creator and sees alice as
        // the other player. carol then takes the newer game, and dave, with none left, gets a new
        // open game.
        QuizGame joined = random("bob12");
        assertEquals(oldest.getGameId(), joined.getGameId());
        assertEquals(QuizGame.GameStatus.PLAYING, joined.getGameStatus());
        assertFalse(joined.iAmFrom());
        assertEquals("alice1", joined.getOtherUsername());
        assertEquals(newer.getGameId(), random("carol").getGameId());
        assertEquals(QuizGame.GameStatus.OPEN, random("dave1").getGameStatus());

        // alice's own copy, sent after bob joined, keeps bob and the playing status
        Settings.getInstance().setUsername("alice1");
        oldest.incCurrentOver();
        server.updateGameOnServer(oldest, new Result());
        idle();
        QuizGame onServer = stored(oldest.getGameId());
        assertEquals("bob12", onServer.getOtherUsername());
        assertEquals(QuizGame.GameStatus.PLAYING, onServer.getGameStatus());
        // The over she moved on is kept: getMyCurrentOver reads 1.
        assertEquals(1, onServer.getMyCurrentOver());

        Result challenge = new Result();
        // A challenge game is created straight away with bob as the opponent and is PLAYING from
        // the start.
        server.startNewGame("alice1", "bob12", 4, 3, challenge);
        idle();
        assertEquals(QuizGame.GameType.CHALLENGE, challenge.game.getGameType());
        assertEquals(QuizGame.GameStatus.PLAYING, challenge.game.getGameStatus());
        assertTrue(challenge.game.iAmFrom());
        assertEquals("bob12", stored(challenge.game.getGameId()).getOtherUsername());
    }
}
