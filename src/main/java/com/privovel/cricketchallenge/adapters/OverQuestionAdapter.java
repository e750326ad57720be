/*
 * Binds the questions of one over to list rows showing the question number and text, each player's
 * chosen answer as text, and the correct answer. getAnswer turns a stored answer index into text,
 * and iAmFrom decides whether the from or the to index is mine. Rows are recycled through a Holder
 * kept in the view's tag, and every field is reset on each bind.
 */
package com.privovel.cricketchallenge.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.data.QuizQuestion;

import java.util.List;

public class OverQuestionAdapter extends BaseAdapter {
    private static final String TAG = OverQuestionAdapter.class.getSimpleName();

    private Context context;
    private List<QuizQuestion> items;
    private LayoutInflater inflater;
    private String myUsername;
    private String otherUsername;
    private boolean iAmFrom;

    public OverQuestionAdapter(Context context, List<QuizQuestion> items, String myUsername, String otherUsername, boolean iAmFrom) {
        this.context = context;
        this.items = items;
        this.myUsername = myUsername;
        // A null opponent name is shown as the random string resource.
        this.otherUsername = otherUsername == null ? context.getString(R.string.random) : otherUsername;
        this.iAmFrom = iAmFrom;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return this.items.size();
    }

    public QuizQuestion getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * All five text views are rewritten on every bind, so a recycled row shows nothing from the
     * question it showed before.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_overquestion, null);

            holder = new Holder();
            holder.question = (TextView) convertView.findViewById(R.id.question);
            holder.questionNr = (TextView) convertView.findViewById(R.id.question_nr);
            holder.myAnswer = (TextView) convertView.findViewById(R.id.my_answer);
            holder.otherAnswer = (TextView) convertView.findViewById(R.id.other_answer);
            holder.correctAnswer = (TextView) convertView.findViewById(R.id.correct_answer);

            convertView.setTag(holder);
        } else {
            holder = (Holder)convertView.getTag();
        }

        QuizQuestion item = items.get(position);

        // The question number is 1-based: position 0 shows as question 1.
        holder.questionNr.setText(context.getString(R.string.question) + " " + (position + 1));
        holder.question.setText(item.getQuestion());
        // With iAmFrom true, my line uses the from index and the opponent's line the to index;
        // otherwise they are swapped.
        holder.myAnswer.setText(myUsername + ": " + ((iAmFrom) ? getAnswer(item.getFromAnswerIndex(), item) : getAnswer(item.getToAnswerIndex(), item)));
        holder.otherAnswer.setText(otherUsername + ": " + ((iAmFrom) ? getAnswer(item.getToAnswerIndex(), item) : getAnswer(item.getFromAnswerIndex(), item)));
        holder.correctAnswer.setText(context.getString(R.string.correct_answer) + ": " + item.getCorrectAnswer());

        return convertView;
    }

    /**
     * Index -1 gives not answered and 4 gives out of time. 0 gives the correct answer text and 1
     * or 2 give answer 1 or 2. Any other value, including 3, gives answer 3. For example, index 2
     * returns question.getAnswer2().
     */
    private String getAnswer(int answerIndex, QuizQuestion question) {
        return answerIndex == -1 ? context.getString(R.string.not_answered) : answerIndex == 4 ? context.getString(R.string.out_of_time) : answerIndex == 0 ? question.getCorrectAnswer() : answerIndex == 1 ? question.getAnswer1() : answerIndex == 2 ? question.getAnswer2() : question.getAnswer3();
    }

    private static class Holder {
        TextView question;
        TextView questionNr;
        TextView myAnswer;
        TextView otherAnswer;
        TextView correctAnswer;
    }

}
