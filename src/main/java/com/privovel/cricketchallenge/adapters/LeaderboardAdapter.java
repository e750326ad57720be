/*
 * Fills a leaderboard list from a list of scores, ranking rows by their position so the first row
 * is rank 1. Ranks that Utils.getRankResource maps to an image show that image, and the rest show
 * ordinal text. The current user's row, matched by username, gets its own background. Scores can
 * be replaced through setScores, and a null list gives an empty board.
 */
package com.privovel.cricketchallenge.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.data.LeaderboardScore;
import com.privovel.cricketchallenge.utilities.Utils;

import java.util.List;

public class LeaderboardAdapter extends BaseAdapter
{
	private static class Holder
	{
		ImageView rankImage;
		TextView rankText;
		TextView username;
		TextView score;
		TextView achievement;
		ImageView avatar;
	}

	private List<LeaderboardScore> scores;

	/**
	 * Username compared with each row to choose the highlighted background.
	 */
	private String me;

	private LayoutInflater inflater;

	/**
	 * Read once from resources and appended directly after each score value.
	 */
	private String pointsSuffix;

	private Bitmap avatarDefault;

	/**
	 * Shows the blank avatar while a remote image is still loading.
	 */
	private DisplayImageOptions displayImageOptions;

	public LeaderboardAdapter(Context context, List<LeaderboardScore> scores, String me)
	{
		this.scores = scores;
		this.me = me;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.pointsSuffix = context.getString(R.string.score_points);
		this.avatarDefault = BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_blank_128);

		this.displayImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_blank_128)
				.build();
	}

	/**
	 * Replaces the list reference and tells the view to redraw; null is allowed and yields no
	 * rows.
	 */
	public void setScores(List<LeaderboardScore> scores)
	{
		this.scores = scores;

		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty, so the view asks for no rows.
		return scores != null ? scores.size() : 0;
	}

	@Override
	public LeaderboardScore getItem(int position)
	{
		LeaderboardScore returnValue = null;

		if (scores != null)
			returnValue = scores.get(position);

		return returnValue;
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
			convertView = inflater.inflate(R.layout.listitem_leaderboard, null);

			holder = new Holder();

			holder.rankImage = (ImageView) convertView.findViewById(R.id.rank_image);
			holder.rankText = (TextView) convertView.findViewById(R.id.rank_text);
			holder.username = (TextView) convertView.findViewById(R.id.username);
			holder.score = (TextView) convertView.findViewById(R.id.score);
			holder.achievement = (TextView) convertView.findViewById(R.id.achievement);
			holder.avatar = (ImageView) convertView.findViewById(R.id.picture);

			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}

		if (scores != null)
		{
			LeaderboardScore item = scores.get(position);
			
			// The rank is position plus one; a positive resource id means that rank has an image.
			int resId = Utils.getRankResource(position + 1);
			
			if (resId > 0)
			{
				// Both views get explicit visibility because a recycled row may have shown the
				// other form.
				holder.rankImage.setVisibility(View.VISIBLE);
				holder.rankText.setVisibility(View.GONE);
				holder.rankImage.setImageResource(resId);
			}
			else
			{
				holder.rankImage.setVisibility(View.GONE);
				holder.rankText.setVisibility(View.VISIBLE);
				// When no image exists for the rank, the text from Utils.ordinalFor for position
				// plus one is shown.
				holder.rankText.setText(Utils.ordinalFor(position + 1));
			}
			
			holder.username.setText(item.getUsername());
			holder.score.setText(item.getScore().getValue() + pointsSuffix);

			// Set on every row so a recycled row that showed the current user does not keep the
			// highlight.
			convertView.setBackgroundResource(item.getUsername().equals(me) ? R.drawable.background_leaderboard_me : R.drawable.background_leaderboard_item);

			holder.achievement.setText(item.getAchievement());

			// A null or empty URL uses the decoded default avatar.
			if (item.getAvatarUrl() != null && item.getAvatarUrl().length() > 0)
				ImageLoader.getInstance().displayImage(item.getAvatarUrl(), holder.avatar, displayImageOptions);
			else
			{
				// A load still pending for this recycled row would otherwise replace the default.
				ImageLoader.getInstance().cancelDisplayTask(holder.avatar);
				holder.avatar.setImageBitmap(avatarDefault);
			}
		}

		return convertView;
	}
}
