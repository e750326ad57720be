/*
 * Lists finished games from the local store, shows how many there are and what share was won.
 * Tapping a row opens that game's summary, and the adapter's callbacks let the player challenge,
 * message or friend that game's opponent. The win percentage is computed on a background thread
 * and posted back to the UI. Avatars already cached in the store are attached to the loaded games,
 * and the list is refreshed for each one found.
 */
package com.privovel.cricketchallenge.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.adapters.HistoryGameAdapter;
import com.privovel.cricketchallenge.data.Challenge;
import com.privovel.cricketchallenge.data.HistoryQuizGame;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.utilities.Dialogs;
import com.privovel.cricketchallenge.utilities.Utils;

import java.util.List;

public class HistoryActivity extends BaseActivity implements HistoryGameAdapter.OnHistoryClickedListener {
    private static final String TAG = HistoryActivity.class.getSimpleName();

    private LocalData db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

        db = new LocalData(this);
        // The same list object is shared by the adapter, the totals thread and the avatar loop, so
        // avatars set on its items appear once the adapter is notified.
        final List<HistoryQuizGame> games = db.getFinishedGames(0);

        ListView list = (ListView) findViewById(R.id.list);
        final HistoryGameAdapter adapter = new HistoryGameAdapter(this, games, this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only the game id is passed on; GameSummaryActivity reloads the full game from
                // the store itself.
                HistoryQuizGame game = (HistoryQuizGame) adapterView.getAdapter().getItem(i);

                Intent intent = new Intent(HistoryActivity.this, GameSummaryActivity.class);
                intent.putExtra(GameSummaryActivity.EXTRA_GAME_ID, game.getGameId());
                startActivity(intent);
            }
        });

        ((TextView)findViewById(R.id.total)).setText(String.format(getString(R.string.history_total), games.size()));
        // calcTotals divides by the list size, so an empty history skips it and the win label
        // keeps its layout text.
        if (games.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    calcTotals(games);
                }
            }).start();

            // Only cached avatars are used here; games without one keep whatever the adapter shows
            // by default.
            for (final HistoryQuizGame game : games) {
                Bitmap bitmap = db.getGameAvatar(game.getGameId());
                if (bitmap != null) {
                    game.setAvatar(bitmap);
                    // onCreate already runs on the UI thread, so this runs at once; the adapter is
                    // notified once per avatar found.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    /**
     * Counts wins as games where my score is strictly higher, so draws count as non-wins. Integer
     * division rounds down, e.g. 2 wins of 3 gives 66.
     */
    private void calcTotals(List<HistoryQuizGame> games) {
        int wins = 0;
        for (HistoryQuizGame game : games) {
            if (game.getMyScore() > game.getOtherScore()) {
                wins++;
            }
        }
        final int percent = wins * 100 / games.size();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView)findViewById(R.id.win_percent)).setText(String.format(getString(R.string.history_wins), percent));
            }
        });
    }

    @Override
    public void onChallengeClicked(HistoryQuizGame game) {
        if (game.getUsername() != null) {
            Dialog dialog = Dialogs.challengeDialog(this, game.getUsername(), new Dialogs.ChallengeListener() {
                @Override
                public void onChallengeSent(Challenge challenge) {
                    if (challenge != null) {
                        Utils.showToastOnUi(HistoryActivity.this, getString(R.string.challenge_sent), Gravity.CENTER_VERTICAL);
                        new LocalData(HistoryActivity.this).insertChallenge(challenge);
                    }
                    else {
                        Utils.showToastOnUi(HistoryActivity.this, getString(R.string.challenge_send_error), Gravity.CENTER_VERTICAL);
                    }
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onFriendClicked(HistoryQuizGame game) {
        if (game.isFriend()) {
            db.removeFriend(game.getUsername());
            game.setFriend(false);
        }
        else {
            db.insertFriend(game.getUsername());
            game.setFriend(true);
        }
    }

    @Override
    public void onMessageClicked(HistoryQuizGame game) {
        if (game.getUsername() != null) {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("username", game.getUsername());
            startActivity(intent);

            // Slides the chat screen in from the right, matching the reverse slide InfoActivity
            // uses when going back.
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }
}
