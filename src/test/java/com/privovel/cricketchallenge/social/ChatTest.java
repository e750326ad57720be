/*
 * Both chat screens are driven under Robolectric against LocalData. The first test stores chats
 * directly, starts ConversationActivity, and checks the single row and the intent its click
 * starts. The second types into ChatActivity and sends, first before and then after the other user
 * has a registered device, so whether the push reaches the device decides whether anything is
 * stored. idle, from AppTestCase, follows each action so that posted work finishes before the
 * assertions.
 */
package com.privovel.cricketchallenge.social;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.activities.ChatActivity;
import com.privovel.cricketchallenge.activities.ConversationActivity;
import com.privovel.cricketchallenge.data.Chat;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.database.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.privovel.cricketchallenge.social.TestGames.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: the conversations screen lists the stored conversations and opens the chat; a chat
 * message is stored as outgoing only when its push reaches the other user's device.
 */
public class ChatTest extends AppTestCase {

    @Test
    public void conversationsListedAndOpenTheChat() {
        LocalData db = new LocalData(RuntimeEnvironment.getApplication());
        // Two chats with the same user, one incoming and one outgoing, must fold into a single
        // conversation row.
        db.insertChat("ann", "hello", false);
        db.insertChat("ann", "rematch?", true);

        Activity activity = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        // The conversations load through posted work, so the views are read only after idling.
        idle();

        assertEquals(View.GONE, activity.findViewById(R.id.no_messages).getVisibility());
        ListView list = (ListView) activity.findViewById(R.id.list_conversations);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row shows the name followed by the conversation's chat count, 2 for the two stored
        // chats. The message line shows the later chat, "rematch?".
        assertEquals("ann   (2)", text(row, R.id.username));
        assertEquals("rematch?", text(row, R.id.message));

        // The click must start ChatActivity with the other user's name in the "username" extra,
        // which is how the chat screen knows whom it is talking to.
        list.performItemClick(row, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ann", started.getStringExtra("username"));
    }

    @Test
    public void chatIsStoredOnlyWhenThePushIsSent() {
        // The sender's name comes from Settings, so it is set before the screen sends anything.
        Settings.getInstance().setUsername("me");
        Activity activity = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("username", "ann")).setup().get();
        EditText edit = (EditText) activity.findViewById(R.id.edit_message);
        ListView list = (ListView) activity.findViewById(R.id.list);
        LocalData db = new LocalData(activity);

        // ann has no device: the message is not sent, not stored, and stays in the box.
        edit.setText("good game");
        // Sending happens through posted work, so idle runs before the outcome is checked.
        activity.findViewById(R.id.send).performClick();
        idle();
        assertEquals("Your message could not be sent. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.getChats("ann").size());
        // Keeping the text after a failure lets the same click below resend it without retyping.
        assertEquals("good game", edit.getText().toString());

        // With a device registered for ann, the same push now has somewhere to go.
        addDevice("ann");
        activity.findViewById(R.id.send).performClick();
        idle();
        List<Chat> chats = db.getChats("ann");
        assertEquals(1, chats.size());
        assertEquals("good game", chats.get(0).getMessage());
        // Only now is the chat stored, flagged as outgoing, shown as the first list row, and the
        // box cleared.
        assertTrue(chats.get(0).isOutgoing());
        assertEquals("good game", text(list.getAdapter().getView(0, null, list), R.id.message));
        assertEquals("", edit.getText().toString());
    }
}
