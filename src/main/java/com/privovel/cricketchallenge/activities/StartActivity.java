/*
 * Runs the home screen: it loads categories into the local store, registers for push messaging,
 * and on each resume rebuilds two game lists from local data. One list holds games where it is the
 * user's move; the other holds games and challenges waiting on the other player. Stale entries are
 * expired and finished games settled along the way. A receiver registered only while the screen is
 * resumed turns incoming challenge, reject and accept pushes into local changes and dialogs, and a
 * timer auto-advances a three-page score pager. When nothing is waiting, a rate prompt driven by
 * an A/B test or a share button fills the gap.
 */
package com.privovel.cricketchallenge.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.abtest.ABTest;
import com.shephertz.app42.paas.sdk.android.abtest.ABTestService;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.adapters.GameAdapter;
import com.privovel.cricketchallenge.adapters.MenuItemAdapter;
import com.privovel.cricketchallenge.data.BaseChallengeGame;
import com.privovel.cricketchallenge.data.Category;
import com.privovel.cricketchallenge.data.Challenge;
import com.privovel.cricketchallenge.data.GameData;
import com.privovel.cricketchallenge.data.HistoryQuizGame;
import com.privovel.cricketchallenge.data.MenuItem;
import com.privovel.cricketchallenge.data.PushMessage;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.database.DataServer;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.database.ScoreboardServer;
import com.privovel.cricketchallenge.database.Settings;
import com.privovel.cricketchallenge.fragments.OnPagerFragmentClick;
import com.privovel.cricketchallenge.fragments.PagerBattingFragment;
import com.privovel.cricketchallenge.fragments.PagerCoinsFragment;
import com.privovel.cricketchallenge.fragments.PagerPointsFragment;
import com.privovel.cricketchallenge.fragments.RegisterUserFragment;
import com.privovel.cricketchallenge.gcm.GCMUtils;
import com.privovel.cricketchallenge.gcm.GcmIntentService;
import com.privovel.cricketchallenge.utilities.Dialogs;
import com.privovel.cricketchallenge.utilities.PushMessageUtils;
import com.privovel.cricketchallenge.utilities.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the push service's over-complete callback so a finished over refreshes the lists, and
 * the pager fragments' click callback so a tapped score page opens its detail screen.
 */
public class StartActivity extends BaseActivity implements GcmIntentService.OnOverCompleteListener, OnPagerFragmentClick {

    private static final String TAG = "StartActivity";
	/**
	 * Local store for categories, challenges, games and the block list; created in onCreate and
	 * then used by the click handlers, the receiver, the list builders and the delayed expiry
	 * task, so onCreate must run first.
	 */
	private LocalData db;
    /**
     * Holds the three score pages; set by fillScorePager, then read by onResume, the rate-button
     * click and the scroll task, which all look pages up by index.
     */
    private ViewPager viewPager;
    /**
     * Drives the pager auto-scroll; cancelled in onDestroy so no task keeps posting to the pager
     * after the screen is gone.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        AdView ad = (AdView)findViewById(R.id.banner_ad);
        AdRequest adRequest = Utils.buildAdRequest();
        ad.loadAd(adRequest);

        db = new LocalData(StartActivity.this);

        // Categories are fetched each time the screen is created and written into the local store;
        // on error nothing is written, so the stored categories stay as they were.
        DataServer data = new DataServer(StartActivity.this);
        data.getAllCategories(new DataServer.GetCategoriesListener() {
            @Override
            public void onSuccess(List<Category> categories) {
                db.insertCategories(categories);
            }

            @Override
            public void onError(String error) {

            }
        });

        // Registration is attempted only when Play Services is usable; a stored non-empty id means
        // the device registered earlier, so it is not requested again. Sending the id to the
        // server happens separately in onResume, once a username exists.
        if (checkPlayServices()) {
            final String regId = GCMUtils.getRegistrationId(getApplicationContext());
            if ((regId == null) || (regId.length() == 0)) {
                GCMUtils.registerInBackground(getApplicationContext(), gcmRegisterListener);
            } else {
                Log.i(TAG, "GCM already registered");
            }
        } else {
            Log.i(TAG, "Google Play Services not found");
            FlurryAgent.logEvent("Play services not found");
        }

        findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A user without a username must register first; the game start screen opens only
                // from the success callback, so closing the registration dialog without
                // registering leaves the user on this screen.
                if (Settings.getInstance().getUsername() == null) {
                    // The back-stack entry lets the back key close the registration fragment.
                    FragmentTransaction ft = getFragmentManager().beginTransaction().addToBackStack(null);
                    RegisterUserFragment fragment = RegisterUserFragment.initialise(new RegisterUserFragment.OnCloseListener() {
                        @Override
                        public void onRegisterSuccess() {
                            startActivity(new Intent(StartActivity.this, GameStartActivity.class));
                        }
                    });
                    fragment.show(ft, null);
                } else {
                    Intent i = new Intent(StartActivity.this, GameStartActivity.class);
                    startActivity(i);
                }
            }
        });

        // Built once here and reused for every tap on the menu button.
        final PopupWindow popupMenu = setupMenu();

        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both offsets go through Utils.convertToPx, placing the popup at the button's
                // left edge and 10 units higher than a plain drop-down.
                popupMenu.showAsDropDown(v, Utils.convertToPx(StartActivity.this, 0), Utils.convertToPx(StartActivity.this, -10));
            }
        });

        // The pager must exist before the timer starts, because the scroll task reads viewPager on
        // its first run.
        fillScorePager();

        timer = new Timer();
        // First auto-scroll after 10 seconds, then every 8 seconds, until the screen is destroyed.
        timer.schedule(new ScrollViewPagerTask(), 10000, 8000);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the removal in onPause, so over-complete events only rebuild the lists while
        // this screen is in front.
        GcmIntentService.addOverCompleteListener(this);

        // The receiver is only active between resume and pause and requires the sender to hold the
        // C2DM send permission, so only push deliveries reach it; onPause must unregister it to
        // keep the pair balanced.
        // Above the manifest's GcmBroadcastReceiver, so this screen gets the ordered broadcast first.
        pushFilter.setPriority(1);
        registerReceiver(pushReceiver, pushFilter, "com.google.android.c2dm.permission.SEND", null);

        // Falls back to a generic greeting until the user has a username.
        if (Settings.getInstance().getUsername() != null) {
            ((TextView)findViewById(R.id.hi)).setText(Settings.getInstance().getUsername());
        } else {
            ((TextView)findViewById(R.id.hi)).setText(getString(R.string.greeting_there));
        }

        // Rebuilding on every resume picks up games changed on other screens and expires anything
        // that went stale while the user was away.
        fillGamesLists();

        // Incoming challenges not yet answered are offered again only if younger than one hour;
        // getStandardHours truncates, so one 59 minutes old gives 0 and is shown, one 61 minutes
        // old gives 1 and is skipped. The break shows only the first fresh one, so dialogs never
        // stack here.
        final List<Challenge> challenges = db.getChallengesByStatus(Challenge.ChallengeStatus.CHALLENGED);
        for (Challenge challenge : challenges) {
            DateTime dt = new DateTime(challenge.getChallengeDate());
            Duration duration = new Duration(dt.getMillis(), new DateTime().getMillis());

            if (duration.getStandardHours() < 1) {
                showChallengedDialog(challenge);
                break;
            }
        }

        Bitmap profile = Settings.getInstance().getProfilePicture();
        if (profile != null) {
            ((ImageView)findViewById(R.id.picture)).setImageBitmap(profile);
        }

        // Pages are looked up by adapter index, 0 for points and 1 for coins, matching the order
        // in fillScorePager; any exception is logged and the rest of onResume still runs.
        try {
            PagerPointsFragment pointsFragment = (PagerPointsFragment)((ScoresPagerAdapter)viewPager.getAdapter()).getItem(0);
            pointsFragment.getRank(StartActivity.this);

            PagerCoinsFragment coinsFragment = (PagerCoinsFragment)((ScoresPagerAdapter)viewPager.getAdapter()).getItem(1);
            coinsFragment.setCoins();

        } catch (Exception ex) {
            Log.e(TAG, "error getting fragment", ex);
        }

        ScoreboardServer.sendErrorScoresToServer(StartActivity.this);

        // Runs on every resume, so the id reaches the server once a username exists even if
        // registration happened after this screen was created.
        sendGCMRegIdToServer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GcmIntentService.removeOverCompleteListener(this);

        // Must balance the registerReceiver in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(pushReceiver);
    }

    @Override
    protected void onDestroy() {
        // Stops the scroll task before the views go away; a cancelled Timer cannot be reused,
        // which is why onCreate makes a new one each time.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Called once background registration finishes; it only logs the result, and the id goes to
     * the server later through sendGCMRegIdToServer.
     */
    private GCMUtils.OnGCMRegistered gcmRegisterListener = new GCMUtils.OnGCMRegistered() {
        @Override
        public void onRegistered(String msg) {
            Log.i(TAG, "GCM registered: " + msg);

            HashMap<String, String> params = new HashMap<>();
            params.put("message", msg);
            params.put("activity", TAG);

            FlurryAgent.logEvent("GCM Register", params);
        }
    };

    /**
     * Sends the stored push id to the server tied to the username. It does nothing when the id was
     * already sent, when there is no username yet, or when no non-empty id is stored, so it can be
     * called on every resume.
     */
    private void sendGCMRegIdToServer() {
        if (!GCMUtils.isSentToServer(getApplicationContext()) && Settings.getInstance().getUsername() != null) {
            final String regId = GCMUtils.getRegistrationId(getApplicationContext());
            if ((regId != null) && (regId.length() > 0)) {
                GCMUtils.sendRegistrationIdToServer(getApplicationContext(), Settings.getInstance().getUsername(), new GCMUtils.OnGCMSentToServer() {
                    @Override
                    public void onSent(String msg) {
                        Log.i(TAG, "GCM sent to server: " + msg);

                        HashMap<String, String> params = new HashMap<>();
                        params.put("message", msg);
                        params.put("activity", TAG);
                        params.put("user", Settings.getInstance().getUsername());

                        FlurryAgent.logEvent("Send gcm to server", params);
                    }
                });
            }
        } else {
            Log.i(TAG, "GCM already sent to server");
        }
    }

    /**
     * Handles push deliveries while the screen is resumed. Only regular messages that name a
     * sender are acted on; messages from blocked senders and of other types are not aborted, so
     * the broadcast continues to lower-priority receivers.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            PushMessage pushMessage = PushMessage.build(intent, GoogleCloudMessaging.getInstance(StartActivity.this));
            Log.i(TAG, "received push message (" + pushMessage.getGcmMessageType() + ", " + pushMessage.getType() + ") from " + pushMessage.getFromUsername());

            if ("gcm".equals(pushMessage.getGcmMessageType()) && pushMessage.getFromUsername() != null) {

                if (db.isBlocked(pushMessage.getFromUsername())) {
                    Log.d(TAG, "messages blocked from this user");

                } else if (pushMessage.getType() == PushMessage.PushMessageType.CHALLENGE) {
                    // Stored with CHALLENGED status so onResume can offer it again within the hour
                    // if the screen is left before the dialog is answered.
                    Challenge challenge = new Challenge(pushMessage.getGameId(), pushMessage.getFromUsername(), Challenge.ChallengeStatus.CHALLENGED);
                    db.insertChallenge(challenge);

                    showChallengedDialog(challenge);

                    // Aborting ends the ordered broadcast here, so lower-priority receivers do not
                    // also handle a message this screen has already shown.
                    abortBroadcast();

                } else if (pushMessage.getType() == PushMessage.PushMessageType.REJECT) {
                    // The rejected challenge is deleted and the lists rebuilt so it drops out of
                    // the waiting list.
                    showRejectedDialog(pushMessage.getFromUsername());
                    db.deleteChallenge(pushMessage.getGameId());
                    fillGamesLists();

                    abortBroadcast();

                } else if (pushMessage.getType() == PushMessage.PushMessageType.ACCEPT) {
                    // From here on fillGamesLists treats it as accepted and expires it once its
                    // challenge date is 24 or more hours old.
                    db.setChallengeAccepted(pushMessage.getGameId());
                    fillGamesLists();

                    abortBroadcast();
                }
            }
        }
    };
    /**
     * Matches push deliveries; its priority is set in onResume before each registration.
     */
    private IntentFilter pushFilter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");

    /**
     * Builds the overflow menu as a focusable popup list. Clicks are mapped by list position, so
     * the order of menuItems must match the position branches below, 0 for coins through 6 for
     * info; reordering one without the other opens the wrong screen.
     */
    private PopupWindow setupMenu() {

        final List<MenuItem> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem("Coins"));
        menuItems.add(new MenuItem("Leaderboards"));
        menuItems.add(new MenuItem("History"));
        menuItems.add(new MenuItem("Messages"));
        menuItems.add(new MenuItem("Add question"));
        menuItems.add(new MenuItem("Settings"));
        menuItems.add(new MenuItem("Info"));

        final PopupWindow popupWindow = new PopupWindow(StartActivity.this);

        ListView listView = new ListView(StartActivity.this);
        listView.setAdapter(new MenuItemAdapter(StartActivity.this, menuItems));

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Dismissed first so the popup does not stay over the screen being opened.
                popupWindow.dismiss();

                if (position == 0) {

                    Intent i = new Intent(StartActivity.this, CoinsActivity.class);
                    startActivity(i);

                } else if (position == 1) {

                    Intent i = new Intent(StartActivity.this, LeaderboardsActivity.class);
                    startActivity(i);

                } else if (position == 2) {

                    Intent i = new Intent(StartActivity.this, HistoryActivity.class);
                    startActivity(i);

                } else if (position == 3) {

                    Intent i = new Intent(StartActivity.this, ConversationActivity.class);
                    startActivity(i);

                    // The last four entries slide in from the right; the first three use the
                    // default transition.
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

                } else if (position == 4) {

                    Intent i = new Intent(StartActivity.this, SubmitQuestionActivity.class);
                    startActivity(i);

                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

                } else if (position == 5) {

                    Intent i = new Intent(StartActivity.this, SettingsActivity.class);
                    startActivity(i);

                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

                } else if (position == 6) {

                    Intent i = new Intent(StartActivity.this, InfoActivity.class);
                    startActivity(i);

                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

                }
            }
        });

        // Focus lets the popup take back-key and touch focus so it can be dismissed; the
        // background drawable is what lets outside touches dismiss a PopupWindow on older platform
        // versions.
        popupWindow.setFocusable(true);
        // Width is a fixed 150 passed through Utils.convertToPx; height wraps the seven rows.
        popupWindow.setWidth(Utils.convertToPx(StartActivity.this, 150));
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setContentView(listView);

        return popupWindow;
    }

    /**
     * Rebuilds both game lists from the local store. Stale outgoing and accepted challenges are
     * marked expired in memory, shown that way, and deleted five seconds later before another
     * rebuild. Stale and finished games are settled inside expireGames and left out of the lists.
     * Runs on the UI thread, called from onResume, the receiver, onOverComplete and its own
     * delayed task.
     */
    private void fillGamesLists() {

        // challenge requests
        final List<Challenge> challenges = db.getChallengesByStatus(Challenge.ChallengeStatus.CHALLENGER);
        // Set when any challenge is marked expired; it triggers the delayed delete and rebuild at
        // the end.
        boolean setExpired = false;
        for (Challenge challenge : challenges) {
            DateTime dt = new DateTime(challenge.getChallengeDate());
            Duration duration = new Duration(dt.getMillis(), new DateTime().getMillis());

            // Outgoing challenges expire when more than 60 whole minutes old: at 60 minutes 59
            // seconds getStandardMinutes gives 60 and the challenge stays, at 61 minutes it
            // expires. Only the in-memory status changes here.
            if (duration.getStandardMinutes() > 60) {
                challenge.setStatus(Challenge.ChallengeStatus.EXPIRED);
                setExpired= true;
            }
        }

        // challenges accepted
        final List<Challenge> challengesAccepted = db.getChallengesByStatus(Challenge.ChallengeStatus.ACCEPTED);
        // Accepted challenges join the same list, so both the waiting list and the delayed delete
        // cover them.
        challenges.addAll(challengesAccepted);
        for (Challenge challenge : challengesAccepted) {
            DateTime dt = new DateTime(challenge.getChallengeDate());
            Duration duration = new Duration(dt.getMillis(), new DateTime().getMillis());

            // An accepted challenge whose date is 24 or more whole hours old expires. A QuizGame
            // carrying only the opponent's name and EXPIRED status goes to the expired dialog, and
            // whatever earnings it reports are saved and sent as a score.
            if (duration.getStandardHours() >= 24) {
                challenge.setStatus(Challenge.ChallengeStatus.EXPIRED);
                setExpired= true;

                final QuizGame game = new QuizGame();
                game.setFromUsername(challenge.getUsername());
                game.setGameStatus(QuizGame.GameStatus.EXPIRED);

                Dialogs.gameExpiredDialog(StartActivity.this, game).show();

                // The returned flag opens the level-up screen below.
                boolean newLevel = GameData.getInstance().saveEndOfGameData(
                        StartActivity.this, game.getCoinsEarned(), game.getPointsEarned());
                ScoreboardServer.sendScoreToServer(StartActivity.this, game.getPointsEarned(), new ScoreboardServer.OnSendScoreListener() {

                    @Override
                    public void onSuccess(String message) {
                        // Toasts only when points were earned, so a zero-point settlement reports
                        // nothing either way.
                        if (game.getPointsEarned() > 0) {
                            Utils.showToast(StartActivity.this, getString(R.string.success_send_score));
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (game.getPointsEarned() > 0) {
                            Utils.showToast(StartActivity.this, getString(R.string.error_send_score));
                        }
                    }
                });

                if (newLevel) {
                    Intent i = new Intent(StartActivity.this, LevelUpActivity.class);
                    startActivity(i);
                }
            }
        }

        // games where it is my turn

        ListView listMyTurn = (ListView)findViewById(R.id.myturn_games);
        // expireGames settles and removes stale and finished games before the adapter sees the
        // list, so only games still in play are shown.
        List<QuizGame> gamesMyTurn = db.getCurrentGames(false);
        gamesMyTurn = expireGames(gamesMyTurn);

        GameAdapter adapterMyTurn = new GameAdapter(this, gamesMyTurn);
        listMyTurn.setAdapter(adapterMyTurn);

        listMyTurn.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GameAdapter adapter = (GameAdapter)parent.getAdapter();
                final QuizGame game = (QuizGame)adapter.getItem(position);

                startGameSummaryActivity(game.getGameId());
            }
        });

        // other player's turn

        List<QuizGame> gamesOtherTurn = db.getCurrentGames(true);

        // Challenges come first, then other-turn games still in play; GameAdapter takes the shared
        // BaseChallengeGame type so both kinds fit one list.
        List<BaseChallengeGame> waiting = new ArrayList<>();
        waiting.addAll(challenges);
        waiting.addAll(expireGames(gamesOtherTurn));

        ListView listWaiting = (ListView)findViewById(R.id.waiting_games);
        final GameAdapter adapterWaiting = new GameAdapter(this, waiting);
        listWaiting.setAdapter(adapterWaiting);
        listWaiting.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                GameAdapter adapter = (GameAdapter)parent.getAdapter();
                BaseChallengeGame base = adapter.getItem(position);

                // Game rows open their summary; any other row is a Challenge and shows the
                // accepted-challenge dialog instead.
                if (base instanceof QuizGame) {
                    QuizGame game = (QuizGame)base;
                    startGameSummaryActivity(game.getGameId());

                } else {
                    Challenge challenge = (Challenge)base;

                    Dialogs.challengeAcceptedDialog(StartActivity.this, challenge).show();
                }
            }
        });

        // With nothing waiting, the waiting header is hidden and the rate or share button takes
        // its place; otherwise the header shows and both alternates stay hidden.
        if (waiting.size() <= 0 && challenges.size() <= 0) {
            showAlternateButton();

        } else {
            findViewById(R.id.waiting).setVisibility(View.VISIBLE);
            findViewById(R.id.share).setVisibility(View.GONE);
            findViewById(R.id.earn_coins).setVisibility(View.GONE);
        }

        // Redraws so expired challenges show their new status before they vanish five seconds
        // later.
        if (setExpired) {
            adapterWaiting.notifyDataSetChanged();
            // This Handler binds to the calling thread's looper, the UI thread here. After the
            // delete the rebuild no longer finds those challenges, so setExpired stays false
            // unless something new has expired, and the cycle ends.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (Challenge challenge : challenges) {
                        if (challenge.getStatus() == Challenge.ChallengeStatus.EXPIRED) {
                            db.deleteChallenge(challenge.getChallengeGuid());
                        }
                    }
                    fillGamesLists();
                }
            }, 5000);
        }

        setDebugUI(listMyTurn, listWaiting);
    }

    /**
     * Fills the empty waiting area. Everything starts hidden, and with no username nothing is
     * shown. Otherwise a rate prompt is tried when the user has finished games, has not rated, and
     * the random draw of 0 or 1 gives 1, about half the time; in every other case the share button
     * appears at once.
     */
    private void showAlternateButton() {
        final Button shareButton = (Button)findViewById(R.id.share);
        final TextView earnCoinsText = (TextView)findViewById(R.id.earn_coins);
        shareButton.setVisibility(View.GONE);
        findViewById(R.id.waiting).setVisibility(View.GONE);
        earnCoinsText.setVisibility(View.GONE);

        if (Settings.getInstance().getUsername() != null) {

            Random rand = new Random();
            int i = rand.nextInt(2);

            final List<HistoryQuizGame> history = db.getFinishedGames(0);
            Log.d(TAG, "rated="+Settings.getInstance().hasRatedApp()+", games="+history.size()+", random="+i);
            if (history.size() != 0 && !Settings.getInstance().hasRatedApp() && i != 0) {

                shareButton.setText(getString(R.string.rate_app));

                // The RateApp test is fetched asynchronously; the button stays hidden unless the
                // callback finds an active test with at least one variant, so a failed fetch
                // leaves the area empty.
                final ABTestService abTestService = App42API.buildABTestService();
                abTestService.execute("RateApp", new App42CallBack() {
                    @Override
                    public void onSuccess(final Object response) {
                        // The callback may arrive off the UI thread, so views are only touched
                        // through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ABTest abTest = (ABTest) response;
                                if (abTest.getVariantList().size() > 0 && abTest.isActive()) {

                                    // Only the first variant is used.
                                    ABTest.Variant variant = abTest.getVariantList().get(0);

                                    int coins = 0;
                                    // The variant profile may carry a coins reward: a profile of
                                    // {"coins": 50} shows the earn-coins text with 50 and credits
                                    // 50 on click. A missing, empty or malformed profile, or coins
                                    // of 0 or less, leaves the reward at 0 and the text hidden.
                                    if (variant.getProfileJSON() != null && variant.getProfileJSON().length() > 0) {
                                        try {
                                            JSONObject jsonObj = new JSONObject(variant.getProfileJSON());
                                            coins = jsonObj.getInt("coins");

                                            if (coins > 0) {
                                                earnCoinsText.setText(String.format(getString(R.string.earn_coins), coins));
                                                earnCoinsText.setVisibility(View.VISIBLE);
                                            }
                                        } catch (JSONException ex) {
                                            Log.e(TAG, "a/b test service json", ex);
                                        }
                                    }

                                    Log.d(TAG, "a/b test: " + abTest.getName() + ", is active=" + abTest.isActive() + ", variant=" + variant.getName() + ", coins="+coins);

                                    shareButton.setVisibility(View.VISIBLE);

                                    // Copied into a final local so the click listener can capture
                                    // it.
                                    final int finalCoins = coins;
                                    shareButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // The goal report runs on its own thread to keep it
                                            // off the UI thread; a failure is only logged and does
                                            // not stop the rating flow.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    try {

                                                        abTestService.goalAchieved(abTest.getName(), variant.getName());

                                                    } catch (Exception e) {
                                                        Log.e(TAG, "a/b test service goal achieved", e);
                                                    }

                                                }
                                            }).start();

                                            rateApp();
                                            // The reward is added and saved before the coins page,
                                            // index 1, is refreshed to show it.
                                            if (finalCoins > 0) {
                                                GameData.getInstance().incCoins(finalCoins);
                                                GameData.getInstance().saveGameData(StartActivity.this);
                                                try {
                                                    PagerCoinsFragment coinsFragment = (PagerCoinsFragment) ((ScoresPagerAdapter) viewPager.getAdapter()).getItem(1);
                                                    coinsFragment.setCoins();
                                                } catch (Exception ex) {
                                                    Log.e(TAG, "setting coins in pager", ex);
                                                }
                                            }

                                            // Once saved, hasRatedApp is true, so the condition
                                            // above never offers the rate prompt again.
                                            Settings.getInstance().setHasRatedApp(true);
                                            Settings.getInstance().saveSettings(StartActivity.this);

                                            HashMap<String, String> params = new HashMap<>();
                                            params.put("variant", variant.getName());

                                            FlurryAgent.logEvent("Rate App clicked", params);
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void onException(Exception e) {
                        Log.e(TAG, "a/b test service", e);
                    }
                });

            } else {
                // Sends a plain-text invitation through the system chooser, filling the share text
                // with the app name, username and package name.
                shareButton.setText(getString(R.string.share));
                shareButton.setVisibility(View.VISIBLE);

                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlurryAgent.logEvent("Share clicked");

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

                        String appPackageName = getApplicationContext().getPackageName();

                        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_text), getString(R.string.app_name), Settings.getInstance().getUsername(), appPackageName));
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
                    }
                });
            }
        }
    }

    private void setDebugUI(ListView listMyTurn, ListView listWaiting) {
    }

    /**
     * Creates the three score pages in a fixed order that other code relies on: 0 points, 1 coins,
     * 2 batting. An offscreen limit of 2 keeps all three pages alive at once, so none is torn down
     * while another is shown.
     */
    private void fillScorePager() {
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setOffscreenPageLimit(2);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new PagerPointsFragment());
        fragments.add(new PagerCoinsFragment());
        fragments.add(new PagerBattingFragment());

        viewPager.setAdapter(new ScoresPagerAdapter(getFragmentManager(), fragments));
    }

    /**
     * Returns the games still in play and settles the rest now. An unfinished game 24 or more
     * whole hours past its last update is marked expired; a finished game gets the end-of-game
     * dialog and FINISHED status. Both are saved, credited and their points sent. Example: an
     * unfinished game last updated 30 hours ago expires, while one updated 23 hours 59 minutes ago
     * gives 23 hours and is returned.
     */
    private List<QuizGame> expireGames(List<QuizGame> games) {

        List<QuizGame> currentGames = new ArrayList<QuizGame>();

        for (final QuizGame game : games) {
            DateTime dt = new DateTime(game.getLastUpdateTimeUTC());
            Duration duration = new Duration(dt.getMillis(), new DateTime().getMillis());

            // A finished game is settled by its result however long it sat; only a game still
            // waiting for a move can expire.
            if (duration.getStandardHours() >= 24 && !game.isGameFinished()) {
                game.setGameStatus(QuizGame.GameStatus.EXPIRED);
                // Stored with its new status before the dialog and credit.
                db.insertUpdateGame(game);

                Dialogs.gameExpiredDialog(StartActivity.this, game).show();
                boolean newLevel = GameData.getInstance().saveEndOfGameData(
                        StartActivity.this, game.getCoinsEarned(), game.getPointsEarned());
                ScoreboardServer.sendScoreToServer(StartActivity.this, game.getPointsEarned(), new ScoreboardServer.OnSendScoreListener() {

                    @Override
                    public void onSuccess(String message) {
                        if (game.getPointsEarned() > 0) {
                            Utils.showToast(StartActivity.this, getString(R.string.success_send_score));
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (game.getPointsEarned() > 0) {
                            Utils.showToast(StartActivity.this, getString(R.string.error_send_score));
                        }
                    }
                });

                if (newLevel) {
                    Intent i = new Intent(StartActivity.this, LevelUpActivity.class);
                    startActivity(i);
                }

            } else if (game.isGameFinished()) {

                // The dialog's OK only opens the game summary; the status change and credit below
                // happen at once, not on OK.
                Dialogs.endOfGameDialog(StartActivity.this, game, new Dialogs.DialogListener() {
                    @Override
                    public void onOkClicked() {
                        startGameSummaryActivity(game.getGameId());
                    }
                }).show();

                game.setGameStatus(QuizGame.GameStatus.FINISHED);
                db.insertUpdateGame(game);
                boolean newLevel = GameData.getInstance().saveEndOfGameData(
                        StartActivity.this, game.getCoinsEarned(), game.getPointsEarned());
                ScoreboardServer.sendScoreToServer(StartActivity.this, game.getPointsEarned(), new ScoreboardServer.OnSendScoreListener() {

                    @Override
                    public void onSuccess(String message) {
                        if (game.getPointsEarned() > 0) {
                            Utils.showToast(StartActivity.this, getString(R.string.success_send_score));
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (game.getPointsEarned() > 0) {
                            Utils.showToast(StartActivity.this, getString(R.string.error_send_score));
                        }
                    }
                });

                if (newLevel) {
                    Intent i = new Intent(StartActivity.this, LevelUpActivity.class);
                    startActivity(i);
                }

            } else {
                currentGames.add(game);
            }
        }
        return currentGames;
    }

    /**
     * Every path into a game summary goes through here, passing the id under the game_id extra.
     */
    private void startGameSummaryActivity(String gameId) {
        Intent i = new Intent(StartActivity.this, GameSummaryActivity.class);
        i.putExtra("game_id", gameId);
        startActivity(i);
    }

    /**
     * Returns true only when Play Services is available. A user-fixable problem shows the
     * platform's error dialog with request code 9000; an unsupported device closes this screen.
     * Either way push registration is skipped.
     */
    private boolean checkPlayServices() {
        boolean success = true;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(StartActivity.this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }

            success = false;
        }

        return success;
    }

    /**
     * Serves the supplied fragments by position. getItem hands back the same instances the
     * activity created, which is why onResume and the rate button can cast them and call them
     * directly.
     */
    private static class ScoresPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public ScoresPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * runOnUiThread is used because the push service may call this from its own thread; the sound,
     * vibration and list rebuild all happen on the UI thread.
     */
    @Override
    public void onOverComplete(final QuizGame game) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.playSound(StartActivity.this, Utils.Sound.NOTIFY);
                Utils.vibrate(StartActivity.this);
                fillGamesLists();
            }
        });
    }

    /**
     * Asks the user to accept or reject an incoming challenge and cannot be dismissed without a
     * choice. Accepting creates a game on the server, then deletes the challenge, stores the game,
     * notifies the challenger and opens the summary; a server error only shows a toast and keeps
     * the challenge. Rejecting notifies the challenger and deletes the challenge only when that
     * send succeeds.
     */
    private void showChallengedDialog(final Challenge challenge) {
        AlertDialog alertDialog = new AlertDialog.Builder(StartActivity.this)
                .setTitle(getString(R.string.challenge_dialog_title))
                .setMessage(String.format(getString(R.string.challenge_accept_reject_message), challenge.getUsername()))
                .setCancelable(false)
                .setPositiveButton(R.string.challenge_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DataServer dataServer = new DataServer(StartActivity.this);
                        dataServer.startNewGame(Settings.getInstance().getUsername(), challenge.getUsername(), 4, 3, new DataServer.GetGameListener() {
                            @Override
                            public void onSuccess(QuizGame game) {

                                db.deleteChallenge(challenge.getChallengeGuid());
                                db.insertUpdateGame(game);

                                PushMessageUtils.sendAcceptChallenge(StartActivity.this, Settings.getInstance().getUsername(),
                                        challenge.getUsername(), challenge.getChallengeGuid(), null);

                                startGameSummaryActivity(game.getGameId());
                            }

                            @Override
                            public void onError(String error) {
                                Utils.showToast(StartActivity.this, error);
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.challenge_reject, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PushMessageUtils.sendRejectChallenge(StartActivity.this, Settings.getInstance().getUsername(),
                                challenge.getUsername(), challenge.getChallengeGuid(), new PushMessageUtils.OnMessageSentListener() {

                                    @Override
                                    public void onMessageSent(boolean success) {
                                        if (success) {
                                            db.deleteChallenge(challenge.getChallengeGuid());
                                        } else {
                                            Utils.showToastOnUi(StartActivity.this, getString(R.string.challenge_send_error));
                                        }
                                    }
                                });

                        // The dialog closes at once; the send result arrives later through the
                        // listener.
                        dialog.cancel();
                    }
                })
                .create();

        alertDialog.show();
    }

    /**
     * Tells the user a sent challenge was rejected; OK just closes it.
     */
    private void showRejectedDialog(final String fromUsername) {
        AlertDialog alertDialog = new AlertDialog.Builder(StartActivity.this)
                .setTitle(getString(R.string.challenge_dialog_title))
                .setMessage(String.format(getString(R.string.challenge_reject_push_message), fromUsername))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .create();

        alertDialog.show();
    }

    /**
     * Each score page opens its detail screen; the coins and batting pages both open the coins
     * screen.
     */
    @Override
    public void onFragmentClicked(Fragment fragment) {
        if (fragment instanceof PagerPointsFragment) {
            startActivity(new Intent(StartActivity.this, LeaderboardsActivity.class));
        } else if (fragment instanceof PagerCoinsFragment) {
            startActivity(new Intent(StartActivity.this, CoinsActivity.class));
        } else if (fragment instanceof PagerBattingFragment) {
            startActivity(new Intent(StartActivity.this, CoinsActivity.class));
        }
    }

    /**
     * Timer tasks run on a background thread, so the page change is posted to the pager's UI
     * thread. Pages advance 0, 1, 2 and then wrap back to 0; the 2 must change if the page count
     * does.
     */
    class ScrollViewPagerTask extends TimerTask {
        @Override
        public void run() {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    if(viewPager.getCurrentItem() < 2)
                        viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
                    else
                        viewPager.setCurrentItem(0, true);
                }
            });
        }
    }

    /**
     * Opens the app's store page through the market scheme; when no app handles it, the
     * ActivityNotFoundException branch opens the web store page for the same package instead.
     */
    private void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
        }
    }
}
