/*
 * Registers bob12 on the backend and signs in as alice1. It then takes FindPlayerActivity through
 * a failed and a successful search, toggles bob12's friendship from the row menu, and checks
 * LocalData after each toggle.
 */
package com.privovel.cricketchallenge.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.database.UserServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.privovel.cricketchallenge.activities.Players.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Finding a player by name and adding or removing them as a friend from the row menu.
 */
public class FindPlayerActivityTest extends AppTestCase {

    /**
     * Typing and clicking only queue the backend request; idle() runs the posted answer so the
     * list and the toast reflect the search before the assertions.
     */
    private static void search(FindPlayerActivity activity, String name) {
        ((EditText) activity.findViewById(R.id.find_user)).setText(name);
        activity.findViewById(R.id.search).performClick();
        idle();
    }

    @Test
    public void playerIsFoundAndAddedOrRemovedAsFriend() {
        // Both callbacks are empty because only bob12's existence on the server matters here.
        UserServer.createUser(RuntimeEnvironment.getApplication(), "bob12", new UserServer.CreateUserListener() {
            public void onSuccess(String username) {
            }

            public void onError(String username, UserServer.CreateError reason) {
            }
        });
        signIn("alice1");
        LocalData db = new LocalData(RuntimeEnvironment.getApplication());
        FindPlayerActivity activity = Robolectric.buildActivity(FindPlayerActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_user);

        search(activity, "nobody");
        assertEquals("No player with that name", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.getVisibility());

        // Spaces around the name are expected to be ignored by the search.
        search(activity, " bob12 ");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("bob12", StartActivityTest.text(list.getChildAt(0), R.id.username));

        // The same row-menu position is expected to read "Add friend" before and "Remove friend"
        // after, and to flip LocalData's friend state each time.
        assertEquals("Add friend", GameStartActivityTest.rowMenu(list, 1));
        assertTrue(db.isFriend("bob12"));
        assertEquals("Remove friend", GameStartActivityTest.rowMenu(list, 1));
        assertFalse(db.isFriend("bob12"));
    }
}
