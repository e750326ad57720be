/*
 * Pager page showing the coin total and the counts of three power plays from GameData. Tapping the
 * page reports it to the host activity, and setCoins lets the host refresh the coin figure later.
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

public class PagerCoinsFragment extends Fragment {
    private static final String TAG = PagerCoinsFragment.class.getSimpleName();
    private TextView coinsText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        View view = inflater.inflate(R.layout.fragment_pagercoins, container, false);

        coinsText = (TextView)view.findViewById(R.id.coins);
        setCoins();

        // Power-play counts are looked up by index: 0 for fifty-fifty, 1 for free hit and 2 for
        // stump, each written to its own view.
        TextView fiftyFiftyCount = (TextView)view.findViewById(R.id.fifty_fifty);
        fiftyFiftyCount.setText("" + GameData.getInstance().getPowerPlayCount(0));

        TextView freeHitCount = (TextView)view.findViewById(R.id.free_hit);
        freeHitCount.setText("" + GameData.getInstance().getPowerPlayCount(1));

        TextView stumpCount = (TextView)view.findViewById(R.id.stump);
        stumpCount.setText("" + GameData.getInstance().getPowerPlayCount(2));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OnPagerFragmentClick) getActivity()).onFragmentClicked(PagerCoinsFragment.this);
            }
        });
        return view;
    }

    /**
     * Does nothing until onCreateView has found the coins view, so the host may call it before the
     * page is built.
     */
    public void setCoins() {
        if (coinsText != null) {
            coinsText.setText("" + GameData.getInstance().getCoins());
        }
    }
}
