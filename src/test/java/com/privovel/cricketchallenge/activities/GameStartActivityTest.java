/*
 * Drives the new game screen under Robolectric with the signed-in name set through Players.signIn.
 * open() builds a fresh activity, and rowMenu() opens the row menu of the first list row, picks
 * one entry from the popup and returns its label. One test checks that the random button stores an
 * open random game for the player and opens its summary, and that a second press shows the running
 * game in a dialog instead. The other checks that challenging a friend with no device shows an
 * error toast and stores nothing, and that once a device is added the challenge is stored and the
 * screen finishes.
 */
package com.privovel.cricketchallenge.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.data.Challenge;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.database.LocalData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.privovel.cricketchallenge.activities.Players.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The new game screen: a random game, and a challenge sent from a friend's row menu.
 */
public class GameStartActivityTest extends AppTestCase {

    /**
     * Builds a new activity on each call, so a second open() sees what the first one stored in the
     * local database.
     */
    private GameStartActivity open() {
        GameStartActivity activity = Robolectric.buildActivity(GameStartActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Picks an entry of the row menu of the first player in the list; returns its label. */
    static String rowMenu(ListView list, int entry) {
        list.getChildAt(0).findViewById(R.id.menu).performClick();
        // The latest popup window is the one the menu click just showed, so this has to run
        // straight after the click; its content is read as a ListView.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The entry view comes from the adapter, so the same view is both clicked and used for the
        // returned label.
        TextView item = (TextView) menu.getAdapter().getView(entry, null, menu);
        // Position and id are both passed as entry.
        menu.performItemClick(item, entry, entry);
        idle();
        return item.getText().toString();
    }

    @Test
    public void randomGameIsOpenedOrTheRunningOneOffered() {
        signIn("alice1");
        GameStartActivity activity = open();
        activity.findViewById(R.id.random).performClick();
        idle();

        // The click both started the summary and finished this screen; the stored game is then
        // looked up by the game_id extra.
        Intent summary = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameSummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        QuizGame game = new LocalData(activity).getGame(summary.getStringExtra("game_id"));
        assertEquals(QuizGame.GameType.RANDOM, game.getGameType());
        assertEquals(QuizGame.GameStatus.OPEN, game.getGameStatus());
        assertEquals("alice1", game.getFromUsername());
        // An open random game has no second player yet.
        assertNull(game.getOtherUsername());

        // with that game running, a second random game is refused and the running one offered
        GameStartActivity again = open();
        again.findViewById(R.id.random).performClick();
        idle();
        // The second press starts nothing; the refusal is a dialog titled "Game in progress".
        assertNull(shadowOf(again).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Game in progress", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the running game: the started intent carries the first game's
        // id.
        assertEquals(game.getGameId(), shadowOf(again).getNextStartedActivity().getStringExtra("game_id"));
    }

    @Test
    public void friendIsChallengedFromTheRowMenu() {
        signIn("alice1");
        LocalData db = new LocalData(RuntimeEnvironment.getApplication());
        db.insertFriend("bob12");

        // bob has no device yet: the challenge cannot be sent and nothing is stored
        GameStartActivity activity = open();
        ListView friends = (ListView) activity.findViewById(R.id.friends);
        // The friend row shows bob12 in its username view, read with StartActivityTest.text.
        assertEquals("bob12", StartActivityTest.text(friends.getChildAt(0), R.id.username));
        assertEquals("Challenge", rowMenu(friends, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Challenge bob12 to a game?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Could not send the challenge", ShadowToast.getTextOfLatestToast());
        // The failed send leaves no challenge stored and the screen open.
        assertNull(db.getChallengeByUser("bob12"));
        assertFalse(activity.isFinishing());

        // addDevice from the base test case gives bob a device; the same menu entry now sends.
        addDevice("bob12");
        rowMenu(friends, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Challenge sent", ShadowToast.getTextOfLatestToast());
        // A sent challenge is kept with CHALLENGER status, and the screen closes after it.
        assertEquals(Challenge.ChallengeStatus.CHALLENGER, db.getChallengeByUser("bob12").getStatus());
        assertTrue(activity.isFinishing());
    }
}
