/*
 * Start screen for a game: from here the user can start a random game, open the player search, or
 * act on saved friends, and the device's GCM registration id is sent on to the server. onCreate
 * wires the two buttons and builds the DataServer and popup menu. onResume rebuilds the friends
 * list from local storage and checks the GCM upload each time the screen comes back. A random game
 * is only requested when no synchronised random game is already stored. A game that comes back is
 * saved locally and opened in GameSummaryActivity, and then this activity finishes.
 */
package com.privovel.cricketchallenge.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.flurry.android.FlurryAgent;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.adapters.FriendAdapter;
import com.privovel.cricketchallenge.adapters.MenuItemAdapter;
import com.privovel.cricketchallenge.data.Challenge;
import com.privovel.cricketchallenge.data.MenuItem;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.data.QuizUser;
import com.privovel.cricketchallenge.database.DataServer;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.database.Settings;
import com.privovel.cricketchallenge.database.UserServer;
import com.privovel.cricketchallenge.gcm.GCMUtils;
import com.privovel.cricketchallenge.utilities.AlarmRetryBroadcastReceiver;
import com.privovel.cricketchallenge.utilities.Dialogs;
import com.privovel.cricketchallenge.utilities.PushMessageUtils;
import com.privovel.cricketchallenge.utilities.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GameStartActivity extends BaseActivity {
    private static final String TAG = GameStartActivity.class.getSimpleName();
    private DataServer dataServer;

    /**
     * Runs after background registration returns an id: it logs the event to analytics, then calls
     * sendGCMRegIdToServer again, which this time finds a stored id and uploads it.
     */
    private GCMUtils.OnGCMRegistered gcmRegisterListener = new GCMUtils.OnGCMRegistered() {

        public void onRegistered(String msg) {
            Log.i(TAG, "GCM registered: " + msg);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("message", msg);
            params.put("activity", TAG);
            FlurryAgent.logEvent("GCM Register", params);

            sendGCMRegIdToServer();
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gamestart);

        findViewById(R.id.random).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startRandomGame();
            }
        });

        findViewById(R.id.find).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(GameStartActivity.this, FindPlayerActivity.class));
            }
        });

        // Used only by startRandomGame; the button that triggers it can only be pressed after
        // onCreate, so this field is set by then.
        dataServer = new DataServer(this);
        popupMenu = setupMenu();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Running both on every resume means friend changes made on other screens show up on
        // return, and every avatar request is made again each time.
        fillFriendsList();
        sendGCMRegIdToServer();
    }


    /**
     * Shows local friends at once, then starts one avatar request per friend; each reply updates
     * the matching entry in place and refreshes the adapter, so rows fill in as replies arrive and
     * in any order.
     */
    private void fillFriendsList() {
        final ListView list = (ListView) findViewById(R.id.friends);

        final List<QuizUser> friends = new LocalData(this).getFriendsAsUsers();

        final FriendAdapter adapter = new FriendAdapter(this, friends,
            new FriendAdapter.OnFriendClickedListener() {

                @Override
                public void onChallengeClicked(QuizUser friend) {
                    challengeFriend(friend.getUsername());
                }


                @Override
                public void onFriendClicked(QuizUser friend) {
                    // Tapping the friend row deletes the friend from local storage and rebuilds
                    // the whole list, which also repeats the avatar requests for every remaining
                    // friend.
                    new LocalData(GameStartActivity.this).removeFriend(friend.getUsername());
                    fillFriendsList();
                }


                @Override
                public void onMessageClicked(QuizUser friend) {
                    Intent chatIntent = new Intent(GameStartActivity.this, ChatActivity.class);
                    chatIntent.putExtra("username", friend.getUsername());

                    startActivity(chatIntent);
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                }
            });

        // runOnUiThread runs the Runnable at once when called on the UI thread, as it is from
        // onResume, and otherwise posts it there.
        try {
            runOnUiThread(new Runnable() {

                public void run() {
                    list.setAdapter(adapter);
                }
            });
        }
        catch (Exception e) {
            Log.e(TAG, "set adapter", e);
        }

        for (final QuizUser friend : friends) {
            UserServer.getAvatarFromServer(this, friend.getUsername(),
                new UserServer.GetAvatarListener() {

                    @Override
                    public void onSuccess(QuizUser serverFriend) {
                        // indexOf uses equals, so a fresh QuizUser built from the username finds
                        // the local entry only if QuizUser equality matches on username. For
                        // example, a reply for "sam" copies its url and achievement into sam's
                        // entry. A reply for a user no longer in the list gives -1 and is dropped.
                        int index = friends.indexOf(new QuizUser(serverFriend.getUsername()));
                        if (index > -1) {
                            QuizUser localFriend = friends.get(index);
                            localFriend.setUrl(serverFriend.getUrl());
                            localFriend.setAchievement(serverFriend.getAchievement());
                            adapter.notifyDataSetChanged();
                        }
                    }


                    @Override
                    public void onError(String error) {

                    }
                });
        }

    }


    /**
     * Handles three cases. If the id is already marked sent, it only logs. If there is no id (null
     * or empty), it starts background registration, and gcmRegisterListener calls back into this
     * method. Otherwise it uploads the id with the current username and logs the result to
     * analytics.
     */
    private void sendGCMRegIdToServer() {
        if (!GCMUtils.isSentToServer(getApplicationContext())) {
            String regId = GCMUtils.getRegistrationId(getApplicationContext());
            if (regId == null || regId.length() == 0) {
                GCMUtils.registerInBackground(getApplicationContext(), gcmRegisterListener);
                return;
            }

            GCMUtils.sendRegistrationIdToServer(getApplicationContext(),
                Settings.getInstance().getUsername(), new GCMUtils.OnGCMSentToServer() {

                    @Override
                    public void onSent(String message) {
                        Log.i(TAG, "GCM sent to server: " + message);

                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("message", message);
                        params.put("activity", TAG);
                        params.put("user", Settings.getInstance().getUsername());
                        FlurryAgent.logEvent("Send gcm to server", params);
                    }

                });
        }
        else {
            Log.i(TAG, "GCM already sent to server");
        }
    }


    /**
     * Does nothing when checkExistingGames returns false, because that method has already shown a
     * dialog. The fixed values 4 and 3 are passed to DataServer as they are.
     */
    private void startRandomGame() {
        if (checkExistingGames()) {
            final ProgressDialog progressDialog = Dialogs.progressDialog(this,
                this.getString(R.string.starting_game_message));
            progressDialog.show();

            dataServer.startRandomGame(Settings.getInstance().getUsername(), 4, 3,
                new DataServer.GetGameListener() {

                    @Override
                    public void onSuccess(final QuizGame game) {
                        // Dismissed before any finish() below, so the dialog is gone before the
                        // activity closes.
                        dismissProgressDialog(progressDialog);

                        final LocalData localData = new LocalData(GameStartActivity.this);
                        // GameSummaryActivity receives only the game id through the intent, so the
                        // game is stored locally first.
                        localData.insertUpdateGame(game);

                        final Intent gameIntent = new Intent(GameStartActivity.this,
                            GameSummaryActivity.class);
                        gameIntent.putExtra("game_id", game.getGameId());

                        // There are three paths. If iAmFrom is true, the game opens at once. If
                        // the other player's current over is 0, a push tells them this user
                        // joined, and the game opens only when that push succeeds. If the push
                        // fails, a retry is scheduled with arguments 0 and 1 and the screen stays
                        // open with its dialog already dismissed. Any other game opens directly.
                        if (game.iAmFrom()) {
                            startActivity(gameIntent);
                            finish();
                        }
                        else if (game.getOtherCurrentOver() == 0) {
                            PushMessageUtils.sendUserJoinedGameMessage(GameStartActivity.this,
                                Settings.getInstance().getUsername(), game,
                                new PushMessageUtils.OnMessageSentListener() {
                                    @Override
                                    public void onMessageSent(boolean success) {
                                        if (success) {
                                            startActivity(gameIntent);
                                            finish();
                                        } else {
                                            AlarmRetryBroadcastReceiver.retryPushMessage(GameStartActivity.this, game, 0, 1);
                                        }
                                    }
                                });
                        }
                        else {
                            startActivity(gameIntent);
                            finish();
                        }
                    }


                    @Override
                    public void onError(String error) {
                        dismissProgressDialog(progressDialog);
                        Utils.showToast(GameStartActivity.this,
                            GameStartActivity.this.getString(R.string.starting_game_error));
                    }
                });

        }
    }


    /**
     * Returns true only when no stored current game is both RANDOM and synchronised. Every match
     * shows its own dialog, so two matching games stack two dialogs, and each OK opens its own
     * game and finishes this screen.
     */
    private boolean checkExistingGames() {
        final List<QuizGame> games = new LocalData(this).getCurrentGames(false);

        boolean gamesOk = true;
        for (final QuizGame game : games) {
            if (game.getGameType() == QuizGame.GameType.RANDOM && game.isSynchronised()) {
                Dialogs.playExistingGameDialog(this, new Dialogs.DialogListener() {

                    @Override
                    public void onOkClicked() {
                        Intent intent = new Intent(GameStartActivity.this,
                            GameSummaryActivity.class);
                        intent.putExtra("game_id", game.getGameId());
                        startActivity(intent);
                        finish();
                    }
                }).show();

                gamesOk = false;
            }
        }

        return gamesOk;
    }


    /**
     * A non-null challenge means it was sent; it is saved locally and the screen closes. A null
     * challenge shows the error toast and leaves the screen open.
     */
    private void challengeFriend(String friend) {
        Dialogs.challengeDialog(this, friend, new Dialogs.ChallengeListener() {

            @Override
            public void onChallengeSent(Challenge challenge) {
                if (challenge != null) {
                    Utils.showToastOnUi(GameStartActivity.this,
                        getString(R.string.challenge_sent), Gravity.CENTER_VERTICAL);

                    final LocalData localData = new LocalData(GameStartActivity.this);
                    localData.insertChallenge(challenge);

                    finish();
                }
                else {
                    Utils.showToastOnUi(GameStartActivity.this,
                        getString(R.string.challenge_send_error), Gravity.CENTER_VERTICAL);
                }
            }
        }).show();
    }


    /**
     * Any exception from dismiss is ignored, so a reply that arrives after the dialog's window is
     * gone does not crash the activity.
     */
    private void dismissProgressDialog(ProgressDialog progressDialog) {
        try {
            progressDialog.dismiss();
        }
        catch (Exception e) {

        }
    }

    private PopupWindow popupMenu;

    /**
     * Builds a focusable popup listing challenge, remove and message in that order. It is 100
     * units wide, turned into pixels by Utils.convertToPx, and as tall as its content needs. The
     * transparent drawable gives the window a background without showing any colour.
     */
    private PopupWindow setupMenu() {
        List<MenuItem> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem(getString(R.string.challenge_dialog_title)));
        menuItems.add(new MenuItem(getString(R.string.friend_button_remove)));
        menuItems.add(new MenuItem(getString(R.string.message_button)));

        PopupWindow popupMenu = new PopupWindow(this);

        ListView listView = new ListView(this);
        listView.setAdapter(new MenuItemAdapter(this, menuItems));

        popupMenu.setFocusable(true);
        popupMenu.setWidth(Utils.convertToPx(this, 100));
        popupMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupMenu.setContentView(listView);

        return popupMenu;
    }
}
