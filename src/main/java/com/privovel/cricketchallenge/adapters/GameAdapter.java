/*
 * Fills a list of games and challenges, both taken as BaseChallengeGame, choosing each row's
 * contents by the item's runtime type. A QuizGame row shows a result for finished or expired games
 * and otherwise the elapsed time and whose turn it is, plus the opponent name and the score. Any
 * other item is cast to Challenge and shows its status, its age in hours or minutes and the
 * challenger's name, with the score left blank.
 */
package com.privovel.cricketchallenge.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.data.BaseChallengeGame;
import com.privovel.cricketchallenge.data.Challenge;
import com.privovel.cricketchallenge.data.Challenge.ChallengeStatus;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.data.QuizGame.GameStatus;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class GameAdapter extends BaseAdapter
{
	private static class Holder
	{
		TextView description;
		TextView time;
		TextView name;
		TextView score;
	}

	/**
	 * Typed as a list of any BaseChallengeGame subtype, so one adapter serves both games and
	 * challenges; it is only read here.
	 */
	private List<? extends BaseChallengeGame> items;

	private Context context;

	private LayoutInflater inflater;

	public GameAdapter(Context context, List<? extends BaseChallengeGame> items)
	{
		this.context = context;
		this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public BaseChallengeGame getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Holder holder;

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.listitem_game, null);

			holder = new Holder();

			holder.description = (TextView) convertView.findViewById(R.id.description);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.score = (TextView) convertView.findViewById(R.id.score);

			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}

		// Items that are not QuizGame must be Challenge, since the else branch casts them.
		if (items.get(position) instanceof QuizGame)
		{
			QuizGame item = (QuizGame) items.get(position);

			// Reset to white on every bind because a recycled row may still carry the red of an
			// expired challenge.
			holder.description.setTextColor(Color.WHITE);

			// Finished or expired games show a result and no time; the time is cleared so a
			// recycled row does not keep its old time text.
			if (item.isGameFinished() || item.getGameStatus() == GameStatus.EXPIRED)
			{
				holder.time.setText("");
				String gameOver;

				// Expiry is checked first, then my score against getOtherScore(false): 40 against
				// 35 shows won, equal scores show drawn, and a lower score shows lost.
				if (item.getGameStatus() == GameStatus.EXPIRED)
					gameOver = context.getString(R.string.timed_out);
				else if (item.getMyScore() > item.getOtherScore(false))
					gameOver = context.getString(R.string.won);
				else if (item.getMyScore() == item.getOtherScore(false))
					gameOver = context.getString(R.string.drawn);
				else
					gameOver = context.getString(R.string.lost);

				holder.description.setText(gameOver);
			}
			else
			{
				// Time since the last update in whole units; 90 minutes shows "1h" and 45 minutes
				// shows "45m".
				Duration elapsed = new Duration(item.getLastUpdateTimeUTC(), new DateTime().getMillis());

				if (elapsed.getStandardHours() > 0)
					holder.time.setText(elapsed.getStandardHours() + "h");
				else
					holder.time.setText(elapsed.getStandardMinutes() + "m");

				// When it is not my turn and the game is synchronised, the text is formatted with
				// the opponent's current over plus one, so over 0 shows as 1; otherwise the
				// your-turn text is shown.
				if (!item.isMyTurn() && item.isSynchronised())
					holder.description.setText(String.format(context.getString(R.string.is_playing), item.getOtherCurrentOver() + 1));
				else
					holder.description.setText(String.format(context.getString(R.string.your_turn)));
			}

			// A null opponent username shows the random string.
			String name = item.getOtherUsername() == null ? context.getString(R.string.random) : item.getOtherUsername();
			holder.name.setText(name);

			// The other score is fetched with true only when my current over is behind the
			// opponent's.
			holder.score.setText(item.getMyScore() + " - " + item.getOtherScore(item.getMyCurrentOver() < item.getOtherCurrentOver()));
		}
		else
		{
			Challenge item = (Challenge) items.get(position);

			holder.description.setTextColor(Color.WHITE);

			if (item.getStatus() == ChallengeStatus.EXPIRED)
			{
				holder.description.setText(context.getString(R.string.challenge_expired_list_item));
				holder.description.setTextColor(Color.RED);
			}
			else if (item.getStatus() == ChallengeStatus.ACCEPTED)
			{
				holder.description.setText(context.getString(R.string.challenge_accepted_list_item));
			}
			else
			{
				holder.description.setText(context.getString(R.string.challenge_list_item));
			}

			// A time-only period keeps whole days in its hours field, so two days show as "48h".
			Period period = new Period(item.getChallengeDate(), new DateTime(), PeriodType.time());

			// Ninety minutes gives hours 1 and shows "1h"; under an hour shows the minutes, such
			// as "30m".
			if (period.getHours() > 0)
				holder.time.setText(period.getHours() + "h");
			else
				holder.time.setText(period.getMinutes() + "m");

			holder.name.setText(item.getUsername());

			// Cleared so a recycled game row does not keep its score.
			holder.score.setText("");
		}

		return convertView;
	}
}
