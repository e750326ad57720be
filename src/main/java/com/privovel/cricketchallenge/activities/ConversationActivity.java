/*
 * Lists locally stored chat threads, opens a thread's chat on tap, and lets the user delete a
 * thread or block its partner after confirming in a dialog. fillList builds the list from
 * LocalData, then a background thread asks the server for each partner's avatar and patches the
 * matching Conversation in place before refreshing the adapter. Deleting rebuilds the whole list;
 * blocking only records the username and leaves the list as it is.
 */
package com.privovel.cricketchallenge.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.adapters.ConversationAdapter;
import com.privovel.cricketchallenge.data.Conversation;
import com.privovel.cricketchallenge.data.QuizUser;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.database.UserServer;
import com.privovel.cricketchallenge.utilities.Dialogs;

import java.util.List;

public class ConversationActivity extends BaseActivity implements ConversationAdapter.OnConversationClickListener {

    private static final String TAG = ConversationActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        ((ListView) findViewById(R.id.list_conversations)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter's item at the tapped position is the Conversation; only its username
                // is passed on to ChatActivity.
                Conversation conv = (Conversation) parent.getAdapter().getItem(position);

                Intent intent = new Intent(ConversationActivity.this, ChatActivity.class);
                intent.putExtra("username", conv.getUsername());
                startActivity(intent);

                // Slide in from the right when opening, matched by the reverse slide set in
                // onBackPressed.
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }
        });
        fillList();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Builds a new list and adapter each time, so it can run again after a deletion to rebuild
     * from the current local data.
     */
    private void fillList() {
        final List<Conversation> conversations = new LocalData(this).getConversations();

        // The empty-state message shows only when there are no conversations.
        findViewById(R.id.no_messages).setVisibility(conversations.size() > 0 ? View.GONE : View.VISIBLE);

        ListView list = (ListView) findViewById(R.id.list_conversations);
        final ConversationAdapter adapter = new ConversationAdapter(this, conversations, this);
        list.setAdapter(adapter);

        // The list is already on screen without avatars; this thread then sends one avatar request
        // per conversation.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Conversation conv : conversations) {
                    UserServer.getAvatarFromServer(ConversationActivity.this, conv.getUsername(), new UserServer.GetAvatarListener() {
                        @Override
                        public void onSuccess(QuizUser user) {
                            // Finds the row through indexOf with a new Conversation holding the
                            // returned username, so a match needs Conversation equality to hold
                            // for the same username; -1 means no row matches and nothing changes.
                            int pos = conversations.indexOf(new Conversation(user.getUsername()));
                            if (pos > -1) {
                                conversations.get(pos).setUrl(user.getUrl());
                                adapter.notifyDataSetChanged();
                            }
                        }

                        // Failures are ignored, and that row keeps no avatar URL.
                        @Override
                        public void onError(String error) {

                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onDeleteClicked(final Conversation conv) {
        Dialogs.okCancelDialog(this, getString(R.string.chat_delete_thread), getString(R.string.chat_delete_message), new Dialogs.DialogListener() {
            @Override
            public void onOkClicked() {
                // Removes every stored chat with that user, then rebuilds the list so the thread
                // disappears.
                new LocalData(ConversationActivity.this).deleteAllChats(conv.getUsername());
                fillList();
            }
        }).show();
    }

    @Override
    public void onBlockClicked(final Conversation conv) {
        Dialogs.okCancelDialog(this, getString(R.string.chat_block), getString(R.string.chat_block_message), new Dialogs.DialogListener() {
            @Override
            public void onOkClicked() {
                // Only records the block; the conversation stays in the current list.
                new LocalData(ConversationActivity.this).insertBlocked(conv.getUsername());
            }
        }).show();
    }
}
