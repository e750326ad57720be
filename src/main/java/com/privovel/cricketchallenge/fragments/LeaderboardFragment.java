/*
 * Shows one leaderboard tab: a list of ranked scores and a line giving the current user's own
 * position. initialise stores the tab type in the arguments, and onCreateView reads it back. It
 * then either starts a fetch or reattaches the adapter and rank text kept from an earlier view of
 * this same instance. When the server answers, setAdapter turns the scores into LeaderboardScore
 * rows and finds the user's rank. getAvatars then, depending on the picture setting, fetches each
 * row's avatar on a background thread and updates that row in place.
 */
package com.privovel.cricketchallenge.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.shephertz.app42.paas.sdk.android.game.Game;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.adapters.LeaderboardAdapter;
import com.privovel.cricketchallenge.data.LeaderboardScore;
import com.privovel.cricketchallenge.data.QuizUser;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.database.ScoreboardServer;
import com.privovel.cricketchallenge.database.Settings;
import com.privovel.cricketchallenge.database.UserServer;
import com.privovel.cricketchallenge.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardFragment extends Fragment {
    private static final String TAG = LeaderboardFragment.class.getSimpleName();

    /**
     * Each value names a tab; getTitle gives its display label, which the fragment exposes through
     * its own getTitle.
     */
    public enum LeaderboardType {
        THIS_WEEK ("This Week"),
        THIS_MONTH ("This Month"),
        FRIENDS("Friends"),
        LAST_WEEK ("Last Week"),
        LAST_MONTH ("Last Month"),
        ALL_TIME ("All time");

        private String title;
        LeaderboardType(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    };

    private Activity activity;
    /**
     * Null until the first fetch; a non-null adapter tells onCreateView to reuse the data already
     * loaded instead of fetching again.
     */
    private LeaderboardAdapter adapter;
    private ListView list;
    private TextView myRank;
    /**
     * Kept alongside the adapter so a recreated view can show the rank line again without a new
     * request.
     */
    private String myRankText;
    private LeaderboardType type;
    private String title;

    /**
     * Must be called before the fragment is shown. The type is also kept in the fragment's
     * arguments, so a tab the system recreates knows its type and title again.
     */
    public LeaderboardFragment initialise(LeaderboardType type) {
        this.title = type.getTitle();
        this.type = type;
        Bundle arguments = new Bundle();
        arguments.putSerializable("type", type);
        setArguments(arguments);
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        // Read from the arguments rather than the fields, so the type is right even on an instance
        // the system recreated, where initialise never ran.
        type = (LeaderboardType) getArguments().getSerializable("type");
        title = type.getTitle();
        View rootView = inflater.inflate(R.layout.fragment_leaderboard, container, false);
        activity = getActivity();

        list = (ListView)rootView.findViewById(R.id.list);
        myRank = (TextView)rootView.findViewById(R.id.position);

        if (adapter == null) {
            getLeaderboard();
        } else {
            list.setAdapter(adapter);
            myRank.setText(myRankText);
        }
        return rootView;
    }

    private void getLeaderboard() {
        // The adapter is attached empty at once and filled later, when a server callback reaches
        // setAdapter; it is given the current username.
        adapter = new LeaderboardAdapter(getActivity(), null, Settings.getInstance().getUsername());
        list.setAdapter(adapter);
        String gameName = null;

        // Week and month tabs map to a per-period game name, where offset 0 is the current period
        // and 1 the previous one.
        if (type == LeaderboardType.THIS_WEEK) {
            gameName = Utils.getWeekGameName(0);
        } else if (type == LeaderboardType.LAST_WEEK) {
            gameName = Utils.getWeekGameName(1);
        } else if (type == LeaderboardType.THIS_MONTH) {
            gameName = Utils.getMonthGameName(0);
        } else if (type == LeaderboardType.LAST_MONTH) {
            gameName = Utils.getMonthGameName(1);
        } else if (type == LeaderboardType.ALL_TIME) {
            gameName = "all_time";
        } else if (type == LeaderboardType.FRIENDS) {
            // Friends are not a named game: the stored friend list plus the user is sent as one
            // list query. With no friends saved, nothing is requested, so the list stays empty and
            // the rank line keeps its layout text.
            LocalData localData = new LocalData(activity);
            List<String> friends = localData.getFriends();
            if (friends.size() > 0) {
                friends.add(Settings.getInstance().getUsername());
                ScoreboardServer.getTopRankersByList(activity, friends, new ScoreboardServer.OnGetTopRankersListener() {
                    @Override
                    public void onGotTopRankers(String game, List<Game.Score> scores) {
                        setAdapter(adapter, scores);
                    }
                });
            }
        }
        // Only the named-game tabs get here with a name; FRIENDS leaves gameName null, and 50 is
        // the number of top scores asked for.
        if (gameName != null) {
            ScoreboardServer.getTopRankers(activity, gameName, 50, new ScoreboardServer.OnGetTopRankersListener() {
                @Override
                public void onGotTopRankers(String game, List<Game.Score> scores) {
                    setAdapter(adapter, scores);
                }
            });
        }
    }

    private void setAdapter(final LeaderboardAdapter adapter, List<Game.Score> gameScores) {
        final List<LeaderboardScore> scores = new ArrayList<>();
        // A null score list is treated as empty, which gives an empty list and the not-ranked
        // text.
        if (gameScores != null) {
            for (Game.Score score:gameScores) {
                scores.add(new LeaderboardScore(score));
            }
        }
        adapter.setScores(scores);
        // rank counts rows up to and including the user's own. If the user is the third entry, the
        // loop stops at 3 and the ordinal of 3 is shown. If the user is absent, rank ends at the
        // list size but the not-ranked text is used instead.
        int rank = 0;
        boolean found = false;
        for (LeaderboardScore score:scores) {
            rank++;
            if (score.getUsername().equals(Settings.getInstance().getUsername())) {
                found = true;
                break;
            }
        }
        myRankText = String.format(activity.getString(R.string.position_me), (found ? Utils.ordinalFor(rank): activity.getString(R.string.leaderboard_not)));
        myRank.setText(myRankText);
        if (found) {
            final int finalRank = rank;
            // Set only when the user was found; tapping the rank line scrolls to their row, so
            // rank 3 selects list index 2.
            myRank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (finalRank > 0) {
                        list.setSelection(finalRank-1);
                    }
                }
            });
        }
        getAvatars(scores);
    }

    private void getAvatars(final List<LeaderboardScore> scores) {
        // Avatars load only when the setting is 2, or when it is 1 and the device is on Wi-Fi; any
        // other value skips them.
        int pictures = Settings.getInstance().getLeaderboardPictures();
        if (pictures == 2 || (pictures == 1 && Utils.isWifi(getActivity()))) {
            // One avatar request is made per row from a background thread, so replies can come in
            // any order and are matched back to rows by username.
            new Thread(new Runnable() {
                public void run() {
                    for (LeaderboardScore score:scores) {
                        UserServer.getAvatarFromServer(getActivity(), score.getUsername(), new UserServer.GetAvatarListener() {
                            @Override
                            public void onSuccess(QuizUser avatar) {
                                // The row is found with indexOf on a score built from the username
                                // alone, so the match depends on LeaderboardScore equality; a name
                                // with no row is ignored.
                                int index = scores.indexOf(new LeaderboardScore(avatar.getUsername()));
                                if (index > -1) {
                                    LeaderboardScore user = scores.get(index);
                                    user.setAvatarUrl(avatar.getUrl());
                                    user.setAchievement(avatar.getAchievement());
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            // A failed avatar fetch leaves that row without a picture.
                            @Override
                            public void onError(String error) {

                            }
                        });
                    }
                }
            }).start();
        }
    }

    public String getTitle() {
        return title;
    }
}
