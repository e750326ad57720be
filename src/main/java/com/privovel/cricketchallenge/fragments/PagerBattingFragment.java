/*
 * Pager page that shows the player's current achievement name from GameData and, when tapped,
 * reports itself to the host activity.
 */
package com.privovel.cricketchallenge.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.data.GameData;

public class PagerBattingFragment extends Fragment {
    private static final String TAG = PagerBattingFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        View view = inflater.inflate(R.layout.fragment_pagerbatting, container, false);

        TextView level = (TextView) view.findViewById(R.id.level);
        // Read once while the view is built, so a later change to the achievement shows only after
        // the view is recreated.
        level.setText(GameData.getInstance().getAchievement().getDisplayName());

        // The host activity must implement OnPagerFragmentClick, or the cast throws
        // ClassCastException on the first tap.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OnPagerFragmentClick) getActivity()).onFragmentClicked(PagerBattingFragment.this);
            }
        });
        return view;
    }
}
