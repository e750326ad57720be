/*
 * Builds a ViewPager whose adapter creates one LeaderboardFragment per LeaderboardType up front,
 * in the enum's declaration order, and returns them by position. Page titles come from the same
 * fragments, so each tab's title and content match.
 */
package com.privovel.cricketchallenge.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.fragments.LeaderboardFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The leaderboards as swipeable tabs, one LeaderboardFragment per LeaderboardType in the enum's
 * order.
 */
public class LeaderboardsActivity extends BaseActivity {
    private static final String TAG = LeaderboardsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboards);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new LeaderboardPagerAdapter(getFragmentManager()));
    }

    private static class LeaderboardPagerAdapter extends FragmentPagerAdapter {
        /**
         * Filled once in the constructor, and getCount is its size, so adding a LeaderboardType
         * adds a tab with no other change.
         */
        private List<LeaderboardFragment> fragments = new ArrayList<>();

        public LeaderboardPagerAdapter(FragmentManager fm) {
            super(fm);
            for (LeaderboardFragment.LeaderboardType type : LeaderboardFragment.LeaderboardType.values()) {
                fragments.add(new LeaderboardFragment().initialise(type));
            }
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this when its FragmentManager has no fragment for the
            // position, and receives the prebuilt instance.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragments.get(position).getTitle();
        }
    }
}
