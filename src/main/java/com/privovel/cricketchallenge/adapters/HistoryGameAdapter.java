/*
 * Fills a list with one row per past game, showing the opponent name, a result text, the score
 * line with points, and an avatar bitmap carried by the item itself. Each row has a menu button
 * that opens one three-entry popup built in the constructor and shared by all rows. Before it
 * opens, the second entry is relabelled add or remove friend from the item's isFriend flag. The
 * item handler is then replaced so the chosen entry calls OnHistoryClickedListener with that row's
 * game.
 */
package com.privovel.cricketchallenge.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.data.HistoryQuizGame;
import com.privovel.cricketchallenge.data.MenuItem;
import com.privovel.cricketchallenge.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

public class HistoryGameAdapter extends BaseAdapter
{
	private static final String TAG = HistoryGameAdapter.class.getSimpleName();

	/**
	 * Menu positions call onChallengeClicked at 0, onFriendClicked at 1 and onMessageClicked at 2.
	 */
	public interface OnHistoryClickedListener
	{
		public void onMessageClicked(HistoryQuizGame item);

		public void onFriendClicked(HistoryQuizGame item);

		public void onChallengeClicked(HistoryQuizGame item);
	}

	/**
	 * Cached row views stored as the row tag, so a recycled row skips findViewById.
	 */
	private static class Holder
	{
		TextView name;
		TextView description;
		TextView points;
		ImageView avatar;
		View btnMenu;
	}

	private List<HistoryQuizGame> items;

	private Context context;

	private LayoutInflater inflater;

	/**
	 * Decoded once and used for any game whose item has no avatar bitmap.
	 */
	private Bitmap avatarDefault;

	private OnHistoryClickedListener listener;

	private PopupWindow popupMenu;

	public HistoryGameAdapter(Context context, List<HistoryQuizGame> items, OnHistoryClickedListener listener)
	{
		this.context = context;
		this.items = items;
		this.listener = listener;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.avatarDefault = BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_blank_128);
		this.popupMenu = setupMenu(context);
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public HistoryQuizGame getItem(int position)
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
			convertView = inflater.inflate(R.layout.listitem_historygame, null);

			holder = new Holder();
			
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.description = (TextView) convertView.findViewById(R.id.description);	
			holder.points = (TextView) convertView.findViewById(R.id.points);		
			holder.avatar = (ImageView) convertView.findViewById(R.id.picture);
			holder.btnMenu = convertView.findViewById(R.id.menu);

			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}

		final HistoryQuizGame item = items.get(position);

		// A null username shows the random string instead.
		String name = item.getUsername() == null ? this.context.getString(R.string.random) : item.getUsername();
		holder.name.setText(name);

		holder.description.setText(item.getResult());
		
		// My score 45, other score 30 and 10 points give "45 - 30 (10pts)".
		holder.points.setText(item.getMyScore() + " - " + item.getOtherScore() + " (" + item.getPoints() + "pts)");
		
		// The avatar is a bitmap held by the item, not a URL, so no image loader is involved; null
		// falls back to the default, replacing a recycled row's image.
		if (item.getAvatar() != null)
			holder.avatar.setImageBitmap(item.getAvatar());
		else
			holder.avatar.setImageBitmap(avatarDefault);
		
		holder.btnMenu.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				final ListView menu = (ListView) popupMenu.getContentView();
				
				MenuItemAdapter adapter = (MenuItemAdapter) menu.getAdapter();
				
				// Set right before showing because the one menu serves every row; a friend gets
				// the remove text, anyone else the add text.
				adapter.setItemText(1, context.getString(item.isFriend() ? R.string.friend_button_remove : R.string.friend_button_add));

				// Placed under the pressed button, 50 converted units to the left.
				popupMenu.showAsDropDown(v, Utils.convertToPx(context, -50), Utils.convertToPx(context, 0));
				// Replaced at each open so the callbacks get this row's game.
				menu.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						// Dismissed before the callback; positions beyond 2 only close it.
						popupMenu.dismiss();
						
						if (position == 0)
							listener.onChallengeClicked(item);
						else if (position == 1)
							listener.onFriendClicked(item);
						else if (position == 2)
							listener.onMessageClicked(item);
					}
				});
			}
		});

		return convertView;
	}

	private PopupWindow setupMenu(Context context)
	{
		List<MenuItem> menuItems = new ArrayList<MenuItem>();
		menuItems.add(new MenuItem(context.getString(R.string.challenge_dialog_title)));
		// Initial text only; getView sets this entry again before each showing.
		menuItems.add(new MenuItem(context.getString(R.string.friend_button_remove)));
		menuItems.add(new MenuItem(context.getString(R.string.message_button)));
		
		PopupWindow window = new PopupWindow(context);
		
		ListView menu = new ListView(context);
		menu.setAdapter(new MenuItemAdapter(context, menuItems));
		
		window.setFocusable(true); 
		// Width of 100 converted by Utils.convertToPx; the height wraps the three entries.
		window.setWidth(Utils.convertToPx(context, 100));
		window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setContentView(menu);	
		
		return window;
	}
}
