/*
 * Pager page that shows the player's points and their position on the all-time leaderboard. Points
 * are set when the view is built. The rank is fetched from the server once the activity is created
 * and is written into the leaderboard line when the reply arrives. Tapping the page reports it to
 * the host activity.
 */
package com.privovel.cricketchallenge.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.data.GameData;
import com.privovel.cricketchallenge.database.ScoreboardServer;
import com.privovel.cricketchallenge.utilities.Utils;

public class PagerPointsFragment extends Fragment {
    private static final String TAG = PagerPointsFragment.class.getSimpleName();
    private TextView leaderboard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        View view = inflater.inflate(R.layout.fragment_pagerpoints, container, false);

        TextView points = (TextView)view.findViewById(R.id.points);
        points.setText(String.format(getActivity().getString(R.string.points), GameData.getInstance().getPoints()));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OnPagerFragmentClick) getActivity()).onFragmentClicked(PagerPointsFragment.this);
            }
        });

        leaderboard = (TextView)view.findViewById(R.id.leaderboard_pos);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getRank(getActivity());
    }

    /**
     * Public so the host can refresh the rank. The request is skipped when no activity is given or
     * the fragment is not attached, and the callback uses the captured activity rather than
     * getActivity.
     */
    public void getRank(final Activity activity) {
        if (activity != null && isAdded()) {
            ScoreboardServer.getRank(activity, "all_time", new ScoreboardServer.OnGetRankListener() {
                @Override
                public void onGotRank(String gameName, int rank, int points) {
                    String text = activity.getString(R.string.no_leaderboard);
                    // A rank of 0 or less shows the no-leaderboard text; rank 1 becomes the
                    // ordinal of 1 inside the position string.
                    if (rank > 0) {
                        String rankTh = Utils.ordinalFor(rank);
                        text = String.format(activity.getString(R.string.leaderboard_position), rankTh);
                    }
                    if (leaderboard != null) {
                        leaderboard.setText(text);
                    }
                }
            });
        }
    }
}
