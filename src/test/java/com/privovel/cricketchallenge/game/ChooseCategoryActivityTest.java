/*
 * Checks the path from the game summary's Play button to a new over. Categories come from the data
 * server into the local database, and a four-over, three-question game is stored for alice. The
 * summary's Play tap is caught as an intent and started by hand as the category screen. The three
 * names it offers must stay the same when it is reopened. Picking one must fetch that category's
 * unanswered questions, open the play screen and save the choice with the stored game.
 */
package com.privovel.cricketchallenge.game;

import android.content.Intent;
import android.widget.ListView;

import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.activities.ChooseCategoryActivity;
import com.privovel.cricketchallenge.activities.GameSummaryActivity;
import com.privovel.cricketchallenge.activities.PlayActivity;
import com.privovel.cricketchallenge.data.Category;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.data.QuizQuestion;
import com.privovel.cricketchallenge.database.DataServer;
import com.privovel.cricketchallenge.database.LocalData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7: Play on the game summary opens a new over, which offers three categories; the choice fetches its questions and opens the over.
 */
public class ChooseCategoryActivityTest extends AppTestCase {

    @Test
    public void choosingACategoryFetchesQuestionsAndOpensTheOver() {
        // The categories are put into the local database first, because the summary and category
        // screens read the game and its choices from there.
        final LocalData db = new LocalData(RuntimeEnvironment.getApplication());
        // A server that reports an error fails the run at once through the AssertionError, instead
        // of leaving the database empty.
        new DataServer(null).getAllCategories(new DataServer.GetCategoriesListener() {
            @Override
            public void onSuccess(List<Category> categories) {
                db.insertCategories(categories);
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        });
        // Lets the category callback run, so the categories are stored before the game is built.
        idle();
        // Game "g-cat" is seen by alice, with 4 overs of 3 questions and no overs added yet, so
        // Play has to start over 0.
        QuizGame game = Games.game("g-cat", true, 4, 3);
        db.insertUpdateGame(game);

        Intent summary = new Intent(RuntimeEnvironment.getApplication(), GameSummaryActivity.class);
        summary.putExtra(GameSummaryActivity.EXTRA_GAME_ID, "g-cat");
        GameSummaryActivity summaryActivity = Robolectric.buildActivity(GameSummaryActivity.class, summary).setup().get();
        summaryActivity.findViewById(R.id.play).performClick();
        // Robolectric only records the started intent, so the category screen is launched from it
        // by hand below.
        Intent choose = shadowOf(summaryActivity).getNextStartedActivity();
        assertEquals(ChooseCategoryActivity.class.getName(), choose.getComponent().getClassName());

        ChooseCategoryActivity activity = start(choose);
        List<String> offered = shown(activity);
        // Putting the names in a set checks that all three offered categories are distinct.
        assertEquals(3, new HashSet<>(offered).size());
        // the three drawn for this over are kept: the screen opened again offers the same ones
        assertEquals(offered, shown(start(choose)));

        ListView list = (ListView) activity.findViewById(R.id.list);
        // Picks position 1, the second name offered, which is compared with the over's category
        // below.
        shadowOf(list).performItemClick(1);
        idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        // The category screen closes itself once the over is open.
        assertTrue(activity.isFinishing());
        QuizGame played = next.getParcelableExtra(PlayActivity.EXTRA_GAME);
        Category chosen = played.getOver(0).getCategory();
        assertEquals(offered.get(1), chosen.getDisplayName());
        // One question per ball, matching the 3 questions per over the game was made with.
        assertEquals(3, played.getOver(0).getQuestions().size());
        for (QuizQuestion question : played.getOver(0).getQuestions()) {
            // -1 on both sides means neither player has answered the fetched question yet.
            assertEquals(-1, question.getFromAnswerIndex());
            assertEquals(-1, question.getToAnswerIndex());
        }
        // The category is also written to the stored game, not only carried in the intent.
        assertEquals(chosen, db.getGame("g-cat").getOver(0).getCategory());
    }

    private static ChooseCategoryActivity start(Intent intent) {
        return Robolectric.buildActivity(ChooseCategoryActivity.class, intent).setup().get();
    }

    /**
     * Reads the offered names in adapter order, so two calls can be compared position by position.
     */
    private static List<String> shown(ChooseCategoryActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }
}
