/*
 * Shows a dialog listing the questions of one over of a game, titled with the over's number and
 * category. The static initialise builds the fragment and puts the game and the over index into
 * its arguments. onCreateView reads both back and sets the title. It then hands the over's
 * questions, both players' usernames and game.iAmFrom() to an OverQuestionAdapter.
 */
package com.privovel.cricketchallenge.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.adapters.OverQuestionAdapter;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.data.QuizQuestion;
import com.privovel.cricketchallenge.database.Settings;

import java.util.List;

public class OverSummaryFragment extends DialogFragment {
    private QuizGame game;
    private int position;

    /**
     * The position is the zero-based over index into the game. The game and position are held in
     * the arguments, so a fragment the system recreates still has them.
     */
    public static OverSummaryFragment initialise(QuizGame game, int position) {
        OverSummaryFragment fragment = new OverSummaryFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("game", game);
        arguments.putInt("position", position);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        game = getArguments().getParcelable("game");
        position = getArguments().getInt("position");
        View rootView = inflater.inflate(R.layout.fragment_oversummary, container, false);
        // The stored index is zero-based, so position + 1 is the number formatted into the title:
        // index 0 shows as over 1, followed by a colon and the category's display name.
        getDialog().setTitle(String.format(getString(R.string.over), position + 1) + ": " + game.getOver(position).getCategory().getDisplayName());

        List<QuizQuestion> questions = game.getOver(position).getQuestions();
        ListView list = (ListView)rootView.findViewById(R.id.list);
        list.setAdapter(new OverQuestionAdapter(getActivity(), questions, Settings.getInstance().getUsername(), game.getOtherUsername(), game.iAmFrom()));
        return rootView;
    }
}
