/*
 * Drives the question submission screen under Robolectric. It puts two categories into local data,
 * picks the second one in the spinner and fills the form, then checks that a refused submit and an
 * accepted submit each show the right toast. The submitted helper reads the server's
 * submitted_questions collection back. The counts of 0 and then 1 assume that collection holds
 * nothing from earlier tests.
 */
package com.privovel.cricketchallenge.social;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.activities.SubmitQuestionActivity;
import com.privovel.cricketchallenge.data.Category;
import com.privovel.cricketchallenge.database.LocalData;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.storage.Storage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 13: a question with every field filled is stored on the server under the chosen category;
 * one with a field missing is refused.
 */
public class SubmitQuestionTest extends AppTestCase {

    @Test
    public void questionSentWithItsCategory() throws Exception {
        Category laws = new Category("laws");
        laws.setDisplayName("Laws & Terms");
        Category records = new Category("records");
        records.setDisplayName("Records");
        // Inserted before the activity is built so that its spinner can list them; the check below
        // expects the display names, with "Records" at index 1.
        new LocalData(RuntimeEnvironment.getApplication()).insertCategories(Arrays.asList(laws, records));

        Activity activity = Robolectric.buildActivity(SubmitQuestionActivity.class).setup().get();
        Spinner spinner = (Spinner) activity.findViewById(R.id.category);
        assertEquals("Records", spinner.getAdapter().getItem(1));
        // Index 1 is the "records" category, so the stored document must carry that id, not the
        // display name.
        spinner.setSelection(1);
        // Fields and values pair up by index; wrong_answer_3 is left empty so the first submit is
        // refused.
        int[] fields = {R.id.question, R.id.correct_answer, R.id.wrong_answer_1, R.id.wrong_answer_2};
        String[] values = {"Who?", "Bradman", "Hobbs", "Grace"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(values[i]);
        }

        activity.findViewById(R.id.submit).performClick();
        idle();
        assertEquals("Please fill in every field and choose a category", ShadowToast.getTextOfLatestToast());
        // A refused submit must store nothing on the server.
        assertEquals(0, submitted().size());

        ((EditText) activity.findViewById(R.id.wrong_answer_3)).setText("Lara");
        // With the fourth answer filled, every field is set and the same click is accepted.
        activity.findViewById(R.id.submit).performClick();
        idle();
        assertEquals("Thank you! Your question has been sent.", ShadowToast.getTextOfLatestToast());
        // A successful send closes the screen.
        assertTrue(activity.isFinishing());
        List<Storage.JSONDocument> docs = submitted();
        assertEquals(1, docs.size());
        JSONObject doc = new JSONObject(docs.get(0).getJsonDoc());
        assertEquals("records", doc.getString("category"));
        assertEquals("Who?", doc.getString("question"));
        assertEquals("Bradman", doc.getString("correctAnswer"));
    }

    /**
     * Collects the documents that findAllDocuments hands to its callback; only those delivered
     * before the call returns end up in the list.
     */
    private static List<Storage.JSONDocument> submitted() {
        final List<Storage.JSONDocument> docs = new ArrayList<>();
        App42API.buildStorageService().findAllDocuments("cricketchallenge", "submitted_questions", new App42CallBack() {
            public void onSuccess(Object response) {
                docs.addAll(((Storage) response).getJsonDocList());
            }

            // A failed lookup is ignored, so it reads as an empty collection.
            public void onException(Exception ex) {
            }
        });
        return docs;
    }
}
