/*
 * Loads the stored chats with the user named in the intent into a list that the adapter shares,
 * then scrolls to the newest. Sending trims the text, disables the send button and hands the
 * message to PushMessageUtils. Its callback hops to the UI thread and re-enables the button. On
 * success it builds an outgoing Chat, stores it in LocalData, appends it to the shared list and
 * clears the input. On failure the text stays for another try.
 */
package com.privovel.cricketchallenge.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.data.Chat;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.database.Settings;
import com.privovel.cricketchallenge.utilities.PushMessageUtils;
import com.privovel.cricketchallenge.utilities.Utils;

import java.util.List;

/**
 * The chat with one user (extra "username"), oldest message first. A message is stored and shown
 * only once its push has been sent.
 */
public class ChatActivity extends BaseActivity {
    private static final String TAG = ChatActivity.class.getSimpleName();

    private String username;
    private LocalData db;
    /**
     * The same list object is given to ChatAdapter, so adding to it and calling
     * notifyDataSetChanged shows a new message.
     */
    private List<Chat> chats;
    private ChatAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        username = getIntent().getStringExtra("username");
        db = new LocalData(this);
        chats = db.getChats(username);

        ((TextView) findViewById(R.id.username)).setText(username);
        adapter = new ChatAdapter(this, chats);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        // Selects the last row so the newest message is in view on opening.
        list.setSelection(chats.size() - 1);

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; the slide animation must be set right after it to replace
        // the default exit transition.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    private void sendMessage() {
        final EditText text = (EditText) findViewById(R.id.edit_message);
        final String message = text.getText().toString().trim();
        // An empty or whitespace-only message is ignored without feedback.
        if (message.length() == 0) {
            return;
        }
        final View send = findViewById(R.id.send);
        // Disabled while the push is in flight so a second tap cannot send the same message twice;
        // it is re-enabled in both outcomes.
        send.setEnabled(false);

        // The listener runs on App42's thread.
        PushMessageUtils.sendChat(this, Settings.getInstance().getUsername(), username, message, new PushMessageUtils.OnMessageSentListener() {
            @Override
            public void onMessageSent(final boolean success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        send.setEnabled(true);
                        if (success) {
                            Chat chat = new Chat();
                            chat.setFromTo(username);
                            chat.setMessage(message);
                            // The time stored is when the send was confirmed, not when the button
                            // was pressed.
                            chat.setOnDate(System.currentTimeMillis());
                            chat.setOutgoing(true);
                            chat.setDbId(db.insertChat(chat));
                            chats.add(chat);
                            adapter.notifyDataSetChanged();
                            // The input is cleared only after success, so a failed message can be
                            // resent as typed.
                            text.setText("");
                        }
                        else {
                            Utils.showToast(ChatActivity.this, getString(R.string.chat_send_error));
                        }
                    }
                });
            }
        });
    }

    /**
     * My messages sit on the right on their own colour, theirs on the left.
     */
    private static class ChatAdapter extends ArrayAdapter<Chat> {
        private ChatAdapter(Context context, List<Chat> chats) {
            super(context, R.layout.listitem_chat, R.id.message, chats);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The super call inflates or reuses listitem_chat and fills R.id.message from the
            // item's toString; that text is then overwritten with the message itself. The cast
            // needs the layout's root to be a LinearLayout.
            LinearLayout row = (LinearLayout) super.getView(position, convertView, parent);
            Chat chat = getItem(position);
            TextView message = (TextView) row.findViewById(R.id.message);
            message.setText(chat.getMessage());
            message.setBackgroundResource(chat.isOutgoing() ? R.drawable.chat_mine : R.drawable.chat_theirs);
            // Gravity on the row moves the bubble right for outgoing messages and left for
            // incoming ones.
            row.setGravity(chat.isOutgoing() ? Gravity.RIGHT : Gravity.LEFT);
            return row;
        }
    }
}
