/*
 * Looks up the three categories saved for this game and over. If none are saved, it shuffles a
 * copy of all local categories, keeps up to three and saves their names. Picking a row locks the
 * list and asks DataServer for the game's number of questions in that category. On success the
 * over is added, the game is saved locally and PlayActivity starts; on failure the list is
 * unlocked.
 */
package com.privovel.cricketchallenge.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.data.Category;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.data.QuizQuestion;
import com.privovel.cricketchallenge.database.DataServer;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Offers three categories for the player's new over. The three are drawn once per over and kept
 * in LocalData, so reopening the screen shows the same ones. The chosen category's questions
 * become the over, and the game goes on to PlayActivity.
 */
public class ChooseCategoryActivity extends BaseActivity {
    private static final String TAG = ChooseCategoryActivity.class.getSimpleName();

    private LocalData db;
    private QuizGame game;
    private List<Category> categories;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choosecategory);

        db = new LocalData(this);
        game = getIntent().getExtras().getParcelable("game");

        // The new over is the one at index getMyCurrentOver().
        int overNr = game.getMyCurrentOver();
        categories = db.getGameOverCategories(game.getGameId(), overNr);
        if (categories.isEmpty()) {
            // Copied so the shuffle reorders a list owned by this screen, not the one
            // getAllCategories returned.
            categories = new ArrayList<>(db.getAllCategories());
            Collections.shuffle(categories);
            // With fewer than three categories all are kept. For example, two categories give a
            // list of two, and nameAt(2) then passes null for the third slot.
            categories = categories.subList(0, Math.min(3, categories.size()));
            // Nothing is saved for an empty draw, so the next opening draws again.
            if (!categories.isEmpty()) {
                db.saveGameOverCategories(game.getGameId(), overNr, nameAt(0), nameAt(1), nameAt(2));
            }
        }

        List<String> names = new ArrayList<>();
        for (Category category : categories) {
            names.add(category.getDisplayName());
        }
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row i matches categories.get(i) because names was built from categories in the
                // same order.
                chooseCategory(categories.get(i));
            }
        });
    }

    private String nameAt(int index) {
        // Null for a slot past the end of the drawn list.
        return index < categories.size() ? categories.get(index).getCategory() : null;
    }

    private void chooseCategory(final Category category) {
        // The list is disabled and the progress view shown so a second tap cannot start another
        // fetch while one is running.
        list.setEnabled(false);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);

        new DataServer(this).getQuestions(category, game.getNrQuestions(), new DataServer.GetQuestionsListener() {
            @Override
            public void onSuccess(List<QuizQuestion> questions) {
                game.addOver(category, questions);
                // The over is written to LocalData before PlayActivity opens, so the drawn
                // questions are stored before play begins.
                db.insertUpdateGame(game);

                Intent intent = new Intent(ChooseCategoryActivity.this, PlayActivity.class);
                intent.putExtra(PlayActivity.EXTRA_GAME, game);
                startActivity(intent);
                // Finishing removes this screen, so going back from PlayActivity does not return
                // to the category choice.
                finish();
            }

            @Override
            public void onError(String error) {
                findViewById(R.id.progress).setVisibility(View.GONE);
                list.setEnabled(true);
                Utils.showToast(ChooseCategoryActivity.this, getString(R.string.choose_category_error));
            }
        });
    }
}
