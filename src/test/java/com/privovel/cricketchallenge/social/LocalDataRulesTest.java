/*
 * Each test stores rows through one LocalData on the Robolectric application and reads them back
 * to check a storage rule. chat sets both the Robolectric clock and the chat's date to the given
 * time before inserting, so each chat carries the time the test chose.
 */
package com.privovel.cricketchallenge.social;

import android.os.SystemClock;

import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.data.Category;
import com.privovel.cricketchallenge.data.Chat;
import com.privovel.cricketchallenge.data.Conversation;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.database.LocalData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static com.privovel.cricketchallenge.social.TestGames.game;
import static org.junit.Assert.assertEquals;

/**
 * LocalData's rules: a game update without an opponent keeps the stored opponent and status, an
 * over's categories come back as stored and go with the game, and each chat updates its
 * conversation's last message and count.
 */
public class LocalDataRulesTest extends AppTestCase {

    /**
     * JUnit creates a new test object for each method, so each test gets its own LocalData
     * instance.
     */
    private final LocalData db = new LocalData(RuntimeEnvironment.getApplication());

    @Test
    public void partialGameUpdateKeepsOpponentAndStatus() {
        // The first insert of g1 has no opponent and OPEN status, and this is where g1 gets the
        // row id checked below.
        QuizGame created = game("g1", null, QuizGame.GameStatus.OPEN, 0, 0);
        db.insertUpdateGame(created);
        // A full update fills in ann and moves the game to PLAYING.
        db.insertUpdateGame(game("g1", "ann", QuizGame.GameStatus.PLAYING, 0, 0));

        // My own copy, still without the opponent who joined meanwhile, after my first over.
        QuizGame mine = game("g1", null, QuizGame.GameStatus.OPEN, 3, 0);
        // incCurrentOver moves this copy from over 0 to over 1, which getFromCurrentOver must
        // return after the update.
        mine.incCurrentOver();
        db.insertUpdateGame(mine);

        QuizGame stored = db.getGame("g1");
        assertEquals("ann", stored.getToUsername());
        assertEquals(QuizGame.GameStatus.PLAYING, stored.getGameStatus());
        assertEquals(1, stored.getFromCurrentOver());
        assertEquals(3, stored.getMyScore());
        // The same row id shows the update went into the existing row rather than adding a second
        // g1.
        assertEquals(created.getDbRowId(), stored.getDbRowId());

        // A full update replaces the status.
        db.insertUpdateGame(game("g1", "ann", QuizGame.GameStatus.FINISHED, 3, 1));
        assertEquals(QuizGame.GameStatus.FINISHED, db.getGame("g1").getGameStatus());
    }

    @Test
    public void overCategoriesStoredAndDeletedWithTheGame() {
        db.insertCategories(Arrays.asList(new Category("laws"), new Category("records")));
        db.insertUpdateGame(game("g1", "ann", QuizGame.GameStatus.PLAYING, 0, 0));
        // "retired" is not among the inserted categories, and only two come back, in the order
        // given: records, then laws.
        db.saveGameOverCategories("g1", 0, "records", "retired", "laws");

        List<Category> over0 = db.getGameOverCategories("g1", 0);
        assertEquals(2, over0.size());
        assertEquals("records", over0.get(0).getCategory());
        assertEquals("laws", over0.get(1).getCategory());
        // Categories are kept per game and over, so another over of g1, or another game, returns
        // none.
        assertEquals(0, db.getGameOverCategories("g1", 1).size());
        assertEquals(0, db.getGameOverCategories("g2", 0).size());

        db.deleteGame("g1");
        // Deleting the game takes its over categories with it.
        assertEquals(0, db.getGameOverCategories("g1", 0).size());
    }

    @Test
    public void chatsUpdateTheirConversation() {
        chat("ann", "hi", false, 1000);
        chat("bob", "yo", true, 2000);
        // The times 1000, 2000 and 3000 make ann's "rematch?" the latest chat of all.
        chat("ann", "rematch?", true, 3000);

        List<Conversation> conversations = db.getConversations();
        assertEquals(2, conversations.size());
        // ann, whose last chat is at 3000, is expected ahead of bob, whose last is at 2000. ann's
        // count is 2 for her two chats.
        assertEquals("ann", conversations.get(0).getUsername());
        assertEquals("rematch?", conversations.get(0).getLastMessage());
        assertEquals(2, conversations.get(0).getCount());
        assertEquals(1, conversations.get(1).getCount());
        assertEquals("hi", db.getChats("ann").get(0).getMessage());

        db.deleteAllChats("ann");
        assertEquals(0, db.getChats("ann").size());
        // After deleteAllChats, one conversation is still listed. A new chat from ann at 4000 is
        // then expected first, with a count of 1 and "sorry" as its last message.
        assertEquals(1, db.getConversations().size());
        chat("ann", "sorry", false, 4000);
        assertEquals(1, db.getConversations().get(0).getCount());
        assertEquals("sorry", db.getConversations().get(0).getLastMessage());
    }

    private void chat(String user, String message, boolean outgoing, long time) {
        // The clock is moved to the chat's time as well as the chat's date, so each chat gets the
        // increasing time the test chose whichever of the two is used.
        SystemClock.setCurrentTimeMillis(time);
        Chat chat = new Chat();
        chat.setFromTo(user);
        chat.setMessage(message);
        chat.setOnDate(time);
        chat.setOutgoing(outgoing);
        db.insertChat(chat);
    }
}
