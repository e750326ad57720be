/*
 * Callback a host activity implements to learn which pager fragment was tapped.
 */
package com.privovel.cricketchallenge.fragments;

import android.app.Fragment;

public interface OnPagerFragmentClick {
    void onFragmentClicked(Fragment fragment);
}
