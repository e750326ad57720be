/*
 * Shows the summary screen for one quiz game and decides what the player can do next. The game
 * comes from the local store, using the id in the launching intent. Each resume reloads the game
 * and calls setupUI. setupUI fills in names, scores, avatars and the over list, then picks a
 * state: finished or expired (rematch, plus one-time end-of-game bookkeeping), my over just
 * completed (advance and synchronise), unsynchronised while waiting (retry), or plain
 * play/waiting. synchroniseGame pushes the game to the server, may send a push message to the
 * opponent, and ends in setupUI or setSynchroniseUI. Over-complete notifications reach
 * onOverComplete only between onResume and onPause, and redraw the screen when they match this
 * game.
 */
package com.privovel.cricketchallenge.activities;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.adapters.MenuItemAdapter;
import com.privovel.cricketchallenge.adapters.OverAdapter;
import com.privovel.cricketchallenge.data.Challenge;
import com.privovel.cricketchallenge.data.GameData;
import com.privovel.cricketchallenge.data.MenuItem;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.data.QuizOver;
import com.privovel.cricketchallenge.data.QuizUser;
import com.privovel.cricketchallenge.database.DataServer;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.database.ScoreboardServer;
import com.privovel.cricketchallenge.database.Settings;
import com.privovel.cricketchallenge.database.UserServer;
import com.privovel.cricketchallenge.fragments.OverSummaryFragment;
import com.privovel.cricketchallenge.gcm.GcmIntentService;
import com.privovel.cricketchallenge.utilities.Dialogs;
import com.privovel.cricketchallenge.utilities.PushMessageUtils;
import com.privovel.cricketchallenge.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

public class GameSummaryActivity extends BaseActivity implements GcmIntentService.OnOverCompleteListener {
    private static final String TAG = GameSummaryActivity.class.getSimpleName();
    /**
     * Intent extra key holding the id of the game to show; onCreate reads it through getExtras(),
     * so the launching intent must carry extras.
     */
    public static final String EXTRA_GAME_ID = "game_id";
    /**
     * Request code used when the play button starts the category or play screen.
     */
    private static final int ACTIVITY_PLAY = 0;

    /**
     * Local store used for the game itself, cached opponent avatars, friends and sent challenges.
     */
    private LocalData db;
    private String gameId;
    private InterstitialAd interstitialAd;
    /**
     * True only when the latest setupUI pass was the one that first marked the game finished;
     * onBackPressed uses it to decide on the interstitial.
     */
    private boolean endOfGame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gamesummary);

        db = new LocalData(this);
        // Only the id is kept, not the game, so onResume can reread current state from the store
        // each time.
        gameId = getIntent().getExtras().getString(EXTRA_GAME_ID);

        // The ad is requested once at creation so it has time to load before the player leaves the
        // screen.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = Utils.buildAdRequest();
        interstitialAd.loadAd(adRequest);
    }

	@Override
	protected void onResume() {
		super.onResume();
        // Registered here and removed in onPause, so over-complete notifications only reach this
        // screen while it is in the foreground.
        GcmIntentService.addOverCompleteListener(this);
        // Reloaded on every resume rather than kept from onCreate, so the screen reflects what the
        // store holds when the activity comes back.
        final QuizGame game = db.getGame(gameId);

        setupUI(game);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GcmIntentService.removeOverCompleteListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onBackPressed() {
        // An ad that has not finished loading is skipped, and back navigation goes ahead either
        // way.
        if (endOfGame && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        super.onBackPressed();
    }

    /**
     * Rebuilds the whole screen from the given game and is called again after synchronising and on
     * push notifications, so every listener is reassigned on each pass. The branches below are
     * checked in this order: finished or expired, then my completed over, then a waiting game that
     * failed to sync, then normal play or waiting.
     */
    private void setupUI(final QuizGame game) {
        Log.d(TAG, "1st summary refresh for game. my current=" + game.getMyCurrentOver() + ", other current=" + game.getOtherCurrentOver());

        ((TextView) findViewById(R.id.username_me)).setText(Settings.getInstance().getUsername());
        ((TextView) findViewById(R.id.username_them)).setText(game.getOtherUsername() == null ? getString(R.string.random) : game.getOtherUsername());
        ((TextView) findViewById(R.id.my_score)).setText("" + game.getMyScore());

        // Hides the spinner left from a previous sync; synchroniseGame shows it again if a sync
        // starts in this pass.
        findViewById(R.id.progress).setVisibility(View.GONE);
        // Reset on each redraw so only the branch that records the finish below sets it.
        endOfGame = false;

        Bitmap bitmap = Settings.getInstance().getProfilePicture();
        if (bitmap != null) {
            ((ImageView)findViewById(R.id.picture_me)).setImageBitmap(bitmap);
        }
        // Without an opponent name, the name field shows the random label and the default picture
        // stays.
        if (game.getOtherUsername() != null) {
            final ImageView imageView = (ImageView)findViewById(R.id.picture_them);
            // Avatars are cached per game id. On a miss, the URL comes from the server,
            // ImageLoader draws it, and the loaded bitmap is stored so later visits skip the
            // network.
            Bitmap otherBitmap = db.getGameAvatar(gameId);
            if (otherBitmap != null) {
                Log.d(TAG, "image got from db");
                imageView.setImageBitmap(otherBitmap);
            }
            else {
                UserServer.getAvatarFromServer(this, game.getOtherUsername(), new UserServer.GetAvatarListener() {
                    @Override
                    public void onSuccess(QuizUser user) {
                        ImageLoader.getInstance().displayImage(user.getUrl(), imageView, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                Log.d(TAG, "saving image to db");
                                db.insertGameAvatar(gameId, loadedImage);
                            }
                        });
                    }

                    @Override
                    public void onError(String errorMessage) {

                    }
                });
            }
        }

        Button btnPlay = (Button) findViewById(R.id.play);
        // Finished and expired games both get a rematch button that sends a new challenge to the
        // same opponent.
        if (game.isGameFinished() || game.getGameStatus() == QuizGame.GameStatus.EXPIRED) {
            findViewById(R.id.waiting).setVisibility(View.GONE);
            btnPlay.setText(getString(R.string.rematch));
            btnPlay.setVisibility(View.VISIBLE);
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dialog dialog = Dialogs.challengeDialog(GameSummaryActivity.this, game.getOtherUsername(), new Dialogs.ChallengeListener() {
                        @Override
                        public void onChallengeSent(Challenge challenge) {
                            // A null challenge means sending failed; only a successful one is
                            // stored locally.
                            if (challenge != null) {
                                Utils.showToastOnUi(GameSummaryActivity.this, getString(R.string.challenge_sent), Gravity.CENTER_VERTICAL);
                                db.insertChallenge(challenge);
                            }
                            else {
                                Utils.showToastOnUi(GameSummaryActivity.this, getString(R.string.challenge_send_error), Gravity.CENTER_VERTICAL);
                            }
                        }
                    });
                    dialog.show();
                }

            });

            // isGameFinished can be true while the stored status is not yet FINISHED; that is the
            // first refresh after the last over. Example: the final over is played, this block
            // runs, and the status is saved as FINISHED, so the next resume skips it.
            if (game.getGameStatus() != QuizGame.GameStatus.FINISHED && game.getGameStatus() != QuizGame.GameStatus.EXPIRED) {
                endOfGame = true;
                // Any exception from building or showing the dialog is caught, so the status
                // update and rewards below still run.
                try {
                    Dialogs.endOfGameDialog(this, game, null).show();
                }
                catch (Exception e) {
                }

                // Saving the FINISHED status keeps this block from running on later refreshes, so
                // coins and points are granted once per game.
                game.setGameStatus(QuizGame.GameStatus.FINISHED);
                db.insertUpdateGame(game);

                // Returns whether the player reached a new level; LevelUpActivity is started only
                // after the score has been sent off.
                boolean levelledUp = GameData.getInstance().saveEndOfGameData(this, game.getCoinsEarned(), game.getPointsEarned());
                // The score is always sent, but the toasts appear only when points were earned, so
                // a zero-point game reports nothing.
                ScoreboardServer.sendScoreToServer(this, game.getPointsEarned(), new ScoreboardServer.OnSendScoreListener() {
                    @Override
                    public void onSuccess(String message) {
                        if (game.getPointsEarned() > 0) {
                            Utils.showToast(GameSummaryActivity.this, getString(R.string.success_send_score));
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if (game.getPointsEarned() > 0) {
                            Utils.showToast(GameSummaryActivity.this, getString(R.string.error_send_score));
                        }
                    }
                });
                if (levelledUp) {
                    Intent intent = new Intent(this, LevelUpActivity.class);
                    startActivity(intent);
                }
            }
        }
        else {
            // When it is my turn and the over at my current index is complete, the counter moves
            // on and is stored. synchroniseGame then takes over the buttons and calls setupUI
            // again when it is done.
            if (game.isMyTurn() && game.isOverFinished(game.getMyCurrentOver())) {
                game.incCurrentOver();
                game.setLastUpdateTimeUTC();
                db.insertUpdateGame(game);

                synchroniseGame(game);
            }
            else if (!game.isSynchronised() && !game.isMyTurn()) {
                //sync error
                setSynchroniseUI(game);
            }
            else {
                // Normal case: a synchronised game, or one where it is still my turn.
                setPlayOrWaitingUI(btnPlay, game);
            }
        }

        // The over list is built in every state, including while a sync is running.
        setOverList(game);

        // The menu is rebuilt on each refresh. Item 1's label is recomputed each time it opens,
        // because the menu itself can toggle the friend state.
        final PopupWindow popupMenu = setupMenu(game);
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListView menuList = (ListView) popupMenu.getContentView();
                MenuItemAdapter adapter = (MenuItemAdapter) menuList.getAdapter();
                adapter.setItemText(1, getString(db.isFriend(game.getOtherUsername()) ? R.string.friend_button_remove : R.string.friend_button_add));
                // The popup is offset by 0 dp horizontally and -10 dp vertically, converted to
                // pixels, so it sits slightly over the menu button.
                popupMenu.showAsDropDown(view, Utils.convertToPx(GameSummaryActivity.this, 0), Utils.convertToPx(GameSummaryActivity.this, -10));
            }
        });
    }

    private void setOverList(final QuizGame game) {
        boolean hideScore = game.getMyCurrentOver() < game.getOtherCurrentOver();

        ((TextView)findViewById(R.id.other_score)).setText("" + game.getOtherScore(hideScore));

        // A copy is taken so the padding does not touch the game's own list. It is filled with
        // empty overs up to getNrOvers so every over gets a row; e.g. 2 played of 5 adds 3 blanks.
        List<QuizOver> overs = new ArrayList<>(game.getOvers());
        for (int i = overs.size(); i < game.getNrOvers(); i++) {
            overs.add(new QuizOver());
        }
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new OverAdapter(this, overs, game, hideScore));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (game.getMyCurrentOver() > i) {
                    // Added to the back stack so Back closes the over dialog before leaving the
                    // screen.
                    FragmentTransaction ft = getFragmentManager().beginTransaction().addToBackStack(null);
                    OverSummaryFragment dialog = OverSummaryFragment.initialise(game, i);
                    dialog.show(ft, null);
                }
            }
        });
    }

    private void setPlayOrWaitingUI(Button btnPlay, final QuizGame game) {
        if (game.isMyTurn()) {
            btnPlay.setText(getString(R.string.play_game));
            findViewById(R.id.waiting).setVisibility(View.GONE);
            btnPlay.setVisibility(View.VISIBLE);
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    // Both players being on the same over, with no over yet created at that index,
                    // means a new over starts and the player first picks a category. Example: both
                    // at 2 with 2 overs means ChooseCategoryActivity; with 3 overs, PlayActivity
                    // resumes the existing one.
                    if (game.getMyCurrentOver() == game.getOtherCurrentOver() && game.getOvers().size() == game.getMyCurrentOver()) {
                        //new over
                        intent = new Intent(GameSummaryActivity.this, ChooseCategoryActivity.class);
                    }
                    else {
                        intent = new Intent(GameSummaryActivity.this, PlayActivity.class);
                    }
                    intent.putExtra("game", game);
                    // When this returns, onResume reloads the game from the store and rebuilds the
                    // screen.
                    startActivityForResult(intent, ACTIVITY_PLAY);
                }
            });
        }
        else {
            findViewById(R.id.waiting).setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.GONE);
        }
    }

	/**
	 * Pushes the local game to the server, showing only the spinner meanwhile.
	 */
	private void synchroniseGame(final QuizGame game) {
        findViewById(R.id.waiting).setVisibility(View.GONE);
        findViewById(R.id.play).setVisibility(View.GONE);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);

        // The game is stored as unsynchronised before the request. If the call fails, or the app
        // stops mid-way, setupUI later finds the flag false and offers the retry button.
        game.setSynchronised(false);
        db.insertUpdateGame(game);

        DataServer server = new DataServer(this);
        server.updateGameOnServer(game, new DataServer.GetGameListener() {
            @Override
            public void onSuccess(QuizGame gameFromServer) {
                game.setSynchronised(true);
                db.insertUpdateGame(game);

                // The opponent must be told when a known opponent now has the turn, or when the
                // game has ended. The flag is dropped again until the push message is confirmed.
                if ((game.getOtherUsername() != null && !game.isMyTurn()) || game.isGameFinished()) {
                    //successfully synchronised. send out message to other player
                    game.setSynchronised(false);
                    db.insertUpdateGame(game);

                    PushMessageUtils.sendOverFinishedMessage(GameSummaryActivity.this, Settings.getInstance().getUsername(), game, new PushMessageUtils.OnMessageSentListener() {
                        @Override
                        public void onMessageSent(final boolean result) {
                            // The result handling touches views, so it is posted to the UI thread;
                            // a failed push leads to the retry UI.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.d(TAG, "over finished sent " + result);
                                    findViewById(R.id.progress).setVisibility(View.GONE);
                                    if (result) {
                                        game.setSynchronised(true);
                                        game.setLastUpdateTimeUTC();
                                        db.insertUpdateGame(game);
                                        setupUI(game);
                                    }
                                    else {
                                        setSynchroniseUI(game);
                                    }
                                }
                            });
                        }
                    });
                }
                else {
                    // No one to notify (a random opponent not yet matched, or still my turn), so
                    // the screen is simply redrawn.
                    setupUI(game);
                }
            }

            @Override
            public void onError(String errorMessage) {
                // The stored flag stays false, so the retry UI also returns on the next resume.
                setSynchroniseUI(game);
            }
        });
	}

    /**
     * Turns the play button into a retry button that runs synchroniseGame again with the same game
     * object.
     */
    private void setSynchroniseUI(final QuizGame game) {
        Utils.showToast(this, getString(R.string.sync_error));
        findViewById(R.id.waiting).setVisibility(View.GONE);
        findViewById(R.id.progress).setVisibility(View.GONE);
        ((Button)findViewById(R.id.play)).setText(getString(R.string.synchronise));
        findViewById(R.id.play).setVisibility(View.VISIBLE);
        findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchroniseGame(game);
            }
        });
    }

    @Override
    public void onOverComplete(final QuizGame game) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (game.getGameId().equals(gameId)) {
                    Utils.playSound(GameSummaryActivity.this, Utils.Sound.NOTIFY);
                    Utils.vibrate(GameSummaryActivity.this);
                    setupUI(game);
                }
            }
        });
    }

    /**
     * Builds a two-entry popup: position 0 opens chat and position 1 toggles friendship. The click
     * handler and the setItemText(1, ...) call in setupUI both rely on these positions. The
     * initial label of item 1 is replaced each time the menu opens.
     */
    private PopupWindow setupMenu(final QuizGame game) {
        List<MenuItem> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem(getString(R.string.message_button)));
        menuItems.add(new MenuItem(getString(R.string.friend_button_remove)));
        final PopupWindow window = new PopupWindow(this);
        ListView listView = new ListView(this);
        listView.setAdapter(new MenuItemAdapter(this, menuItems));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                window.dismiss();

                // Both actions need an opponent name; for an unmatched random game a click only
                // dismisses the popup.
                if (i == 0 && game.getOtherUsername() != null) {
                    Intent intent = new Intent(GameSummaryActivity.this, ChatActivity.class);
                    intent.putExtra("username", game.getOtherUsername());
                    startActivity(intent);
                }
                else if (i == 1 && game.getOtherUsername() != null) {
                    if (db.isFriend(game.getOtherUsername())) {
                        db.removeFriend(game.getOtherUsername());
                    }
                    else {
                        db.insertFriend(game.getOtherUsername());
                    }
                }
            }
        });
        // Focusable with a transparent background drawable, so the popup takes touches and closes
        // when the user touches outside it.
        window.setFocusable(true);
        window.setWidth(Utils.convertToPx(this, 150));
        window.setHeight(ListView.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(listView);
        return window;
    }
}
