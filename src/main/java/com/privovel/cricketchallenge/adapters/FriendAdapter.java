/*
 * Fills a list with one row per user, showing the avatar, username and achievement text, plus a
 * menu button. A single three-entry popup is built in the constructor and shared by all rows. When
 * a row's button is pressed, the second entry is relabelled add or remove friend from that user's
 * isFriend flag, the popup opens, and its item handler is replaced to act on that user. A chosen
 * entry dismisses the popup and calls the matching OnFriendClickedListener method.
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.data.MenuItem;
import com.privovel.cricketchallenge.data.QuizUser;
import com.privovel.cricketchallenge.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

public class FriendAdapter extends BaseAdapter
{
	private static final String TAG = FriendAdapter.class.getSimpleName();

	/**
	 * Menu positions map to onChallengeClicked at 0, onFriendClicked at 1 and onMessageClicked at
	 * 2.
	 */
	public interface OnFriendClickedListener
	{
		public void onMessageClicked(QuizUser item);

		public void onFriendClicked(QuizUser item);

		public void onChallengeClicked(QuizUser item);
	}

	/**
	 * Cached row views, kept as the row tag so recycling avoids findViewById.
	 */
	private static class Holder
	{
		TextView name;
		ImageView image;
		TextView achievement;
		View btnMenu;
	}

	private List<QuizUser> items;

	private Context context;

	private LayoutInflater inflater;

	private Bitmap avatarDefault;

	private OnFriendClickedListener listener;

	/**
	 * Shared by all rows; its content view is the ListView whose adapter holds the three entries.
	 */
	private PopupWindow popupMenu;

	public FriendAdapter(Context context, List<QuizUser> items, OnFriendClickedListener listener)
	{
		this.context = context;
		this.items = items;
		this.listener = listener;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.avatarDefault = BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_blank_128);
		this.popupMenu = setupMenu(context);
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public QuizUser getItem(int position)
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
			convertView = inflater.inflate(R.layout.listitem_friend, null);

			holder = new Holder();

			holder.name = (TextView) convertView.findViewById(R.id.username);
			holder.image = (ImageView) convertView.findViewById(R.id.picture);
			holder.achievement = (TextView) convertView.findViewById(R.id.achievement);
			holder.btnMenu = convertView.findViewById(R.id.menu);

			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}

		final QuizUser item = items.get(position);

		holder.name.setText(item.getUsername());

		// A null or empty URL shows the decoded default avatar, overwriting whatever a recycled
		// row held.
		if (item.getUrl() != null && item.getUrl().length() > 0)
			ImageLoader.getInstance().displayImage(item.getUrl(), holder.image);
		else
			holder.image.setImageBitmap(avatarDefault);

		holder.achievement.setText(item.getAchievement());

		holder.btnMenu.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				final ListView menu = (ListView) popupMenu.getContentView();
				
				MenuItemAdapter adapter = (MenuItemAdapter) menu.getAdapter();
				
				// The label is set just before showing because the menu is shared; a friend gets
				// the remove text and anyone else the add text.
				adapter.setItemText(1, context.getString(item.isFriend() ? R.string.friend_button_remove : R.string.friend_button_add));

				// Shown under the pressed button, moved left by 50 units converted with
				// Utils.convertToPx.
				popupMenu.showAsDropDown(v, Utils.convertToPx(context, -50), Utils.convertToPx(context, 0));
				// Replaced on each open so the callbacks receive this row's user, not the one from
				// an earlier open.
				menu.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						// Closed first; positions outside 0 to 2 only close the menu.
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
		// Starts as the remove text; getView sets this entry's text again before every showing.
		menuItems.add(new MenuItem(context.getString(R.string.friend_button_remove)));
		menuItems.add(new MenuItem(context.getString(R.string.message_button)));
		
		PopupWindow window = new PopupWindow(context);
		
		ListView menu = new ListView(context);
		menu.setAdapter(new MenuItemAdapter(context, menuItems));
		
		window.setFocusable(true); 
		window.setWidth(Utils.convertToPx(context, 100));
		window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setContentView(menu);	
		
		return window;
	}
}
