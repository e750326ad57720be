/*
 * One test stores four games with different statuses, opens HistoryActivity, and checks the
 * totals, the rows and the screen a row opens. The history fills in after posted background work,
 * so the test polls the win percentage view, sleeping and idling until it has text, before reading
 * anything else. game and played come from TestGames.
 */
package com.privovel.cricketchallenge.social;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.activities.GameSummaryActivity;
import com.privovel.cricketchallenge.activities.HistoryActivity;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.database.LocalData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static com.privovel.cricketchallenge.social.TestGames.text;
import static com.privovel.cricketchallenge.social.TestGames.game;
import static com.privovel.cricketchallenge.social.TestGames.played;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: the history lists the finished and expired games, newest first, with their result and
 * score, the number played and the percentage won; a row opens the game's summary.
 */
public class HistoryTest extends AppTestCase {

    @Test
    public void listsFinishedGamesWithTotals() throws Exception {
        LocalData db = new LocalData(RuntimeEnvironment.getApplication());
        db.insertUpdateGame(played(game("g1", "ann", QuizGame.GameStatus.FINISHED, 4, 2)));
        // g2 is still PLAYING, so it must stay out of both the list and the totals.
        db.insertUpdateGame(played(game("g2", "bob", QuizGame.GameStatus.PLAYING, 3, 3)));
        db.insertUpdateGame(played(game("g3", "cat", QuizGame.GameStatus.FINISHED, 1, 5)));
        // g4 has no opponent and EXPIRED status; its row is expected to show "Random" and "Timed
        // out".
        db.insertUpdateGame(game("g4", null, QuizGame.GameStatus.EXPIRED, 0, 0));

        Activity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Up to 500 rounds of 10 ms give loading about five seconds. The loop stops as soon as
        // win_percent has text.
        for (int i = 0; i < 500 && text(activity.getWindow().getDecorView(), R.id.win_percent).isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }

        View root = activity.getWindow().getDecorView();
        // Three games count as played: the two finished ones and the expired one. One win out of
        // three shows as 33%.
        assertEquals("Games played: 3", text(root, R.id.total));
        assertEquals("Won: 33%", text(root, R.id.win_percent));
        ListView list = (ListView) root.findViewById(R.id.list);
        // The expected order is the reverse of insertion: g4, then g3, then g1.
        String[][] rows = {
                {"Random", "Timed out", "0 - 0 (0pts)"},
                {"cat", "Lost", "1 - 5 (-8pts)"},
                {"ann", "Won", "4 - 2 (9pts)"}};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i][0], text(row, R.id.name));
            assertEquals(rows[i][1], text(row, R.id.description));
            assertEquals(rows[i][2], text(row, R.id.points));
        }

        // Position 2 is the last row, ann's game, so the summary must be opened for g1.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameSummaryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("g1", started.getStringExtra(GameSummaryActivity.EXTRA_GAME_ID));
    }
}
