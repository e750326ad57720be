/*
 * Fills a spinner with the display names of the local categories in the same order as the
 * categories list, so a spinner position indexes that list. Submitting reads and trims the five
 * text fields, checks them, builds a QuizQuestion and sends it with the chosen category through
 * DataServer. Success closes the screen with the back animation; failure re-enables the button.
 */
package com.privovel.cricketchallenge.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.data.Category;
import com.privovel.cricketchallenge.data.QuizQuestion;
import com.privovel.cricketchallenge.database.DataServer;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the player send a question of their own: the question, its correct answer, three wrong
 * answers and a category. Every field is required.
 */
public class SubmitQuestionActivity extends BaseActivity {
    private static final String TAG = SubmitQuestionActivity.class.getSimpleName();

    /**
     * Kept so the spinner's selected position can be mapped back to a Category on submit.
     */
    private List<Category> categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submitquestion);

        categories = new LocalData(this).getAllCategories();
        List<String> names = new ArrayList<>();
        for (Category category : categories) {
            names.add(category.getDisplayName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) findViewById(R.id.category)).setAdapter(adapter);

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    private String text(int id) {
        // Trimmed, so a field of spaces counts as empty.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void submit() {
        // This order fixes the QuizQuestion constructor arguments: the question, the correct
        // answer, then the three wrong ones.
        String[] fields = { text(R.id.question), text(R.id.correct_answer), text(R.id.wrong_answer_1),
                text(R.id.wrong_answer_2), text(R.id.wrong_answer_3) };
        int position = ((Spinner) findViewById(R.id.category)).getSelectedItemPosition();
        // position is -1 when the spinner has no selection, as when there are no local categories;
        // any empty field also stops the send.
        if (position < 0 || Arrays.asList(fields).contains("")) {
            Utils.showToast(this, getString(R.string.submit_question_required));
            return;
        }

        final View submit = findViewById(R.id.submit);
        // Disabled until the server answers, so one tap sends one question.
        submit.setEnabled(false);
        QuizQuestion question = new QuizQuestion(fields[0], fields[1], fields[2], fields[3], fields[4]);
        new DataServer(this).submitQuestion(categories.get(position), question, new DataServer.SubmitQuestionListener() {
            @Override
            public void onSuccess() {
                Utils.showToast(SubmitQuestionActivity.this, getString(R.string.submit_question_sent));
                finish();
                // The same slide as the back button, set right after finish.
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }

            @Override
            public void onError(String error) {
                submit.setEnabled(true);
                Utils.showToast(SubmitQuestionActivity.this, getString(R.string.submit_question_error));
            }
        });
    }
}
