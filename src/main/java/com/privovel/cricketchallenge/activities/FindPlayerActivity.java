/*
 * Looks up one player on the server by the exact username typed and shows the match as a one-row
 * list, from which the user can challenge, add or remove as friend, or message them. performSearch
 * hides the previous result, shows a progress dialog, and on success builds the row with the
 * friend flag from local data before a second request fills in avatar and achievement. Friend
 * changes are written straight to LocalData and to the shown user object; a sent challenge is
 * stored locally and closes the screen.
 */
package com.privovel.cricketchallenge.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.adapters.FriendAdapter;
import com.privovel.cricketchallenge.adapters.MenuItemAdapter;
import com.privovel.cricketchallenge.data.Challenge;
import com.privovel.cricketchallenge.data.MenuItem;
import com.privovel.cricketchallenge.data.QuizUser;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.database.Settings;
import com.privovel.cricketchallenge.database.UserServer;
import com.privovel.cricketchallenge.utilities.Dialogs;
import com.privovel.cricketchallenge.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

public class FindPlayerActivity extends BaseActivity implements FriendAdapter.OnFriendClickedListener {

    private static final String TAG = FindPlayerActivity.class.getSimpleName();

    /**
     * Local store used for the friend flag, friend changes and sent challenges.
     */
    private LocalData db;

    private ListView listUser;

    /**
     * Created once and reused for every search; shown before each request and dismissed in both of
     * its callbacks.
     */
    private ProgressDialog progressDialog;

    private PopupWindow popupMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findplayer);

        db = new LocalData(this);

        listUser = (ListView) findViewById(R.id.list_user);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.searching));

        popupMenu = setupMenu();

        // Shows the soft keyboard when the screen opens so a name can be typed at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        ((EditText) findViewById(R.id.find_user)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action starts a search; returning false for other
                // actions leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    handled = true;
                }
                return handled;
            }
        });

        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });
    }

    private void performSearch() {
        EditText edit = (EditText) findViewById(R.id.find_user);
        // Surrounding whitespace is trimmed, so an entry of only spaces counts as empty.
        String username = edit.getText().toString().trim();

        // The old result is hidden before the input is checked, so an empty or own-name search
        // just clears the list without a request.
        listUser.setVisibility(View.GONE);

        // Empty input and the player's own username are refused without any message.
        if (username.length() > 0 && !username.equals(Settings.getInstance().getUsername())) {

            progressDialog.show();

            UserServer.getUserFromServer(FindPlayerActivity.this, username,
                    new UserServer.GetUserListener() {
                        @Override
                        public void onSuccess(QuizUser user) {

                            progressDialog.dismiss();
                            listUser.setVisibility(View.VISIBLE);

                            // The server returns a single user, so the list always holds exactly
                            // one entry; its friend flag comes from local data, not from the
                            // server.
                            final List<QuizUser> users = new ArrayList<QuizUser>();
                            user.setFriend(db.isFriend(user.getUsername()));
                            users.add(user);

                            final FriendAdapter adapter = new FriendAdapter(FindPlayerActivity.this, users, FindPlayerActivity.this);
                            listUser.setAdapter(adapter);

                            // The second request only adds avatar URL and achievement to the row
                            // already on screen; if it fails, the row keeps its current values.
                            UserServer.getAvatarFromServer(FindPlayerActivity.this, user.getUsername(),
                                new UserServer.GetAvatarListener() {
                                    @Override
                                    public void onSuccess(QuizUser user) {
                                        // Index 0 is the only user in the list.
                                        users.get(0).setUrl(user.getUrl());
                                        users.get(0).setAchievement(user.getAchievement());
                                        adapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onError(String error) {}
                                }
                            );
                        }

                        @Override
                        public void onError(String error) {
                            progressDialog.dismiss();
                            // Every error from the search is reported the same way, as no result.
                            Utils.showToast(FindPlayerActivity.this, getString(R.string.no_result_toast),
                                    Gravity.CENTER_VERTICAL);
                        }
                    });
        }
    }

    /**
     * A non-null challenge is saved locally and closes this screen; a null one means sending
     * failed and the user stays here.
     */
    private void challengePlayer(String opponent) {

        Dialogs.challengeDialog(this, opponent, new Dialogs.ChallengeListener() {
            @Override
            public void onChallengeSent(Challenge challenge) {
                if (challenge != null) {
                    Utils.showToastOnUi(FindPlayerActivity.this, getString(R.string.challenge_sent), Gravity.CENTER_VERTICAL);
                    db.insertChallenge(challenge);
                    FindPlayerActivity.this.finish();
                } else {
                    Utils.showToastOnUi(FindPlayerActivity.this, getString(R.string.challenge_send_error),
                            Gravity.CENTER_VERTICAL);
                }
            }
        }).show();
    }

    /**
     * Builds a focusable popup, 100 passed through Utils.convertToPx for its width and wrapping
     * its content in height, that lists the challenge, remove-friend and message labels over a
     * transparent background.
     */
    private PopupWindow setupMenu() {
        List<MenuItem> menuItems = new ArrayList<MenuItem>();
        menuItems.add(new MenuItem(getString(R.string.challenge_dialog_title)));
        menuItems.add(new MenuItem(getString(R.string.friend_button_remove)));
        menuItems.add(new MenuItem(getString(R.string.message_button)));
        PopupWindow popup = new PopupWindow(this);
        ListView list = new ListView(this);
        list.setAdapter(new MenuItemAdapter(this, menuItems));
        popup.setFocusable(true);
        popup.setWidth(Utils.convertToPx(this, 100));
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setContentView(list);
        return popup;
    }

    @Override
    public void onChallengeClicked(QuizUser user) {

        challengePlayer(user.getUsername());
    }

    /**
     * Toggles the friendship both in the database and on the shown user object; no adapter refresh
     * is called here.
     */
    @Override
    public void onFriendClicked(QuizUser user) {
        if (user.isFriend()) {
            db.removeFriend(user.getUsername());
            user.setFriend(false);
        }
        else {
            db.insertFriend(user.getUsername());
            user.setFriend(true);
        }
    }

    @Override
    public void onMessageClicked(QuizUser user) {
        // Opens the chat with this user, using the same "username" extra and slide animation as
        // the conversation list.
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("username", user.getUsername());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }
}
