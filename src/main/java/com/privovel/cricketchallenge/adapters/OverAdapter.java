/*
 * Binds a list of overs to list rows, each showing the over number, its category and one ball per
 * question for the local player and one for the opponent, coloured by whether that answer was
 * correct. Rows are recycled through a Holder kept in the view's tag, so every bind first resets
 * visibility, category text and ball backgrounds before applying the over's state. game.iAmFrom()
 * decides whether the "from" or the "to" answer index counts as mine. An expired game shows a
 * time-out label in place of the balls of whoever's turn it was. With hideOther set, the
 * opponent's balls for their current over are replaced by a hidden label.
 */
package com.privovel.cricketchallenge.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.data.QuizOver;
import com.privovel.cricketchallenge.data.QuizQuestion;

import java.util.List;

public class OverAdapter extends BaseAdapter {
    private static final String TAG = OverAdapter.class.getSimpleName();

    private Context context;
    private List<QuizOver> items;
    private QuizGame game;
    private LayoutInflater inflater;
    /**
     * When true, the opponent's results for the row at position getOtherCurrentOver() - 1 are
     * masked.
     */
    private boolean hideOther;

    /**
     * Stores the list and game by reference and fetches the layout inflater once for all rows.
     */
    public OverAdapter(Context context, List<QuizOver> items, QuizGame game, boolean hideOther) {
        this.context = context;
        this.items = items;
        this.game = game;
        this.hideOther = hideOther;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return this.items.size();
    }

    public QuizOver getItem(int position) {
        return this.items.get(position);
    }

    /**
     * The position doubles as the id, so ids change whenever overs are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every row is fully reset and then redrawn from the over at position, because a recycled row
     * still carries the previous over's visibility and ball colours.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        // Inflation and all view lookups run only for a new row; a recycled row reuses the Holder
        // stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_over, null);
            holder = new Holder();
            holder.overNr = (TextView) convertView.findViewById(R.id.over_nr);
            holder.category = (TextView) convertView.findViewById(R.id.category);
            // The ball arrays are sized by game.getNrQuestions(), and the layout must define ids
            // my_ball_1 to my_ball_N. For example, three questions look up my_ball_1, my_ball_2
            // and my_ball_3.
            holder.myBalls = new View[game.getNrQuestions()];
            for (int i = 0; i < game.getNrQuestions(); i++) {
                int id = context.getResources().getIdentifier("my_ball_" + (i + 1), "id", context.getPackageName());
                holder.myBalls[i] = convertView.findViewById(id);
                // Only the first N balls are made visible; any further ball views keep the
                // visibility the layout gives them.
                holder.myBalls[i].setVisibility(View.VISIBLE);
            }
            holder.otherBalls = new View[game.getNrQuestions()];
            for (int i = 0; i < game.getNrQuestions(); i++) {
                int id = context.getResources().getIdentifier("other_ball_" + (i + 1), "id", context.getPackageName());
                holder.otherBalls[i] = convertView.findViewById(id);
                holder.otherBalls[i].setVisibility(View.VISIBLE);
            }
            holder.layMyBalls = (ViewGroup) convertView.findViewById(R.id.my_balls);
            holder.layOtherBalls = (ViewGroup) convertView.findViewById(R.id.other_balls);
            holder.otherHidden = (TextView) convertView.findViewById(R.id.other_hidden);
            holder.meTimeOut = (TextView) convertView.findViewById(R.id.me_time_out);
            holder.otherTimeOut = (TextView) convertView.findViewById(R.id.other_time_out);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // initialise
        holder.meTimeOut.setVisibility(View.GONE);
        holder.otherTimeOut.setVisibility(View.GONE);
        holder.otherHidden.setVisibility(View.GONE);
        holder.layOtherBalls.setVisibility(View.VISIBLE);
        holder.layMyBalls.setVisibility(View.VISIBLE);
        // The category and the balls' results are cleared too, for an over without them.
        holder.category.setText("");
        for (int i = 0; i < game.getNrQuestions(); i++) {
            holder.myBalls[i].setBackgroundResource(R.drawable.ball_empty);
            holder.otherBalls[i].setBackgroundResource(R.drawable.ball_empty);
        }

        // The label is 1-based and the over string resource is the format pattern, so position 0
        // shows as over 1.
        holder.overNr.setText(String.format(context.getString(R.string.over), position + 1));

        QuizOver item = items.get(position);

        // check for timed out
        if (game.getGameStatus() == QuizGame.GameStatus.EXPIRED && game.getFromCurrentOver() == 0 && game.getToCurrentOver() == 0 && game.isMyTurn() && position == 0) {
            // This applies only when the game has expired, both current overs are still 0, it is
            // my turn and this is the first row. My balls give way to the time-out label, and the
            // category and colours stay cleared for this row.
            holder.meTimeOut.setVisibility(View.VISIBLE);
            holder.layMyBalls.setVisibility(View.GONE);
        } else {
            // An over without a category shows only its number and empty balls.
            if (item.getCategory() != null) {
                holder.category.setText(item.getCategory().getDisplayName());
                // For example, if getOtherCurrentOver() returns 2, the row at position 1 (over 2)
                // is hidden.
                boolean hide = hideOther && position == game.getOtherCurrentOver() - 1;
                if (hide) {
                    holder.layOtherBalls.setVisibility(View.GONE);
                    holder.otherHidden.setVisibility(View.VISIBLE);
                }
                // Position is compared with the current-over values as they are. A
                // getFromCurrentOver() of 2 marks the row at position 2, labelled over 3.
                if (game.getGameStatus() == QuizGame.GameStatus.EXPIRED && (position == game.getFromCurrentOver() || position == game.getToCurrentOver())) {
                    // over where we have timed out
                    if (game.isMyTurn()) {
                        holder.meTimeOut.setVisibility(View.VISIBLE);
                        holder.layMyBalls.setVisibility(View.GONE);
                    } else {
                        holder.otherTimeOut.setVisibility(View.VISIBLE);
                        holder.layOtherBalls.setVisibility(View.GONE);
                    }
                }
                // The loop reads the first getNrQuestions() entries, so the over's question list
                // must have at least that many.
                List<QuizQuestion> questions = item.getQuestions();
                for (int i = 0; i < game.getNrQuestions(); i++) {
                    // An index of -1 means unanswered and leaves the ball empty.
                    // Index 0 is correct, and any other value shows as wrong.
                    int fromAnswer = questions.get(i).getFromAnswerIndex();
                    int toAnswer = questions.get(i).getToAnswerIndex();
                    if (game.iAmFrom()) {
                        if (fromAnswer > -1) {
                            holder.myBalls[i].setBackgroundResource(fromAnswer == 0 ? R.drawable.thisover_correct : R.drawable.thisover_wrong);
                        }
                        // A hidden row also skips colouring the opponent's balls, so they stay
                        // empty behind the hidden label.
                        if (toAnswer > -1 && !hide) {
                            holder.otherBalls[i].setBackgroundResource(toAnswer == 0 ? R.drawable.thisover_correct : R.drawable.thisover_wrong);
                        }
                    } else {
                        if (toAnswer > -1) {
                            holder.myBalls[i].setBackgroundResource(toAnswer == 0 ? R.drawable.thisover_correct : R.drawable.thisover_wrong);
                        }
                        if (fromAnswer > -1 && !hide) {
                            holder.otherBalls[i].setBackgroundResource(fromAnswer == 0 ? R.drawable.thisover_correct : R.drawable.thisover_wrong);
                        }
                    }
                }
            }

        }
        return convertView;
    }

    /**
     * Caches a row's child views so findViewById and getIdentifier run only once per inflated row.
     */
    private static class Holder {
        TextView overNr;
        TextView category;
        View[] myBalls;
        View[] otherBalls;
        ViewGroup layMyBalls;
        ViewGroup layOtherBalls;
        TextView otherHidden;
        TextView meTimeOut;
        TextView otherTimeOut;
    }

}
