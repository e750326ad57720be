/*
 * Fills a list with one row per conversation, showing the other user's avatar, the name with a
 * count, the last message and its date, and a menu button. A single popup menu is built once in
 * the constructor and shared by all rows. Each time a row's button is pressed, the menu's item
 * handler is replaced so that it reports that row's conversation. Choosing an entry dismisses the
 * popup and passes the conversation to the caller's OnConversationClickListener as a delete or
 * block request.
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
import com.privovel.cricketchallenge.data.Conversation;
import com.privovel.cricketchallenge.data.MenuItem;
import com.privovel.cricketchallenge.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

public class ConversationAdapter extends BaseAdapter
{
	private static final String TAG = ConversationAdapter.class.getSimpleName();

	/**
	 * Entry 0 of the row menu calls onDeleteClicked and entry 1 calls onBlockClicked.
	 */
	public interface OnConversationClickListener
	{
		public void onDeleteClicked(Conversation item);

		public void onBlockClicked(Conversation item);
	}

	/**
	 * Cached child views of one row, stored as its tag so a recycled row skips the findViewById
	 * lookups.
	 */
	private static class Holder
	{
		TextView name;
		ImageView image;
		TextView message;
		TextView date;
		View btnMenu;
	}

	private List<Conversation> items;

	private Context context;

	private LayoutInflater inflater;

	/**
	 * Decoded once and shown for every conversation without an image URL.
	 */
	private Bitmap avatarDefault;

	private PopupWindow popupMenu;

	private OnConversationClickListener listener;

	public ConversationAdapter(Context context, List<Conversation> items, OnConversationClickListener listener)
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
	public Conversation getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final Holder holder;

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.listitem_conversation, null);

			holder = new Holder();

			holder.name = (TextView) convertView.findViewById(R.id.username);
			holder.image = (ImageView) convertView.findViewById(R.id.picture);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.btnMenu = convertView.findViewById(R.id.menu);

			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}

		final Conversation item = items.get(position);

		// Username, three spaces, then the count in parentheses; a count of 3 ends the text with "
		// (3)".
		holder.name.setText(item.getUsername() + "   (" + item.getCount() + ")");

		// A null or empty URL falls back to the default avatar, which also replaces any image left
		// in a recycled row.
		if (item.getUrl() != null && item.getUrl().length() > 0)
			ImageLoader.getInstance().displayImage(item.getUrl(), holder.image);
		else
			holder.image.setImageBitmap(avatarDefault);

		holder.date.setText(Utils.unixToFormatDateTime(item.getLastDate().getTime(), true));
		holder.message.setText(item.getLastMessage());
		
		// Set on every bind because a recycled row's button must act on the conversation it now
		// shows.
		holder.btnMenu.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				final ListView menu = (ListView) popupMenu.getContentView();

				popupMenu.showAsDropDown(v, Utils.convertToPx(context, -50), Utils.convertToPx(context, 0));
				// Replaced each time the menu opens, so the one shared menu reports the
				// conversation of the button just pressed; the popup sits under that button,
				// shifted left by 50 units converted with Utils.convertToPx.
				menu.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						// Closed before the callback runs; any position other than 0 or 1 only
						// closes the menu.
						popupMenu.dismiss();
						
						if (position == 0)
							listener.onDeleteClicked(item);
						else if (position == 1)
							listener.onBlockClicked(item);
					}
				});
			}
		});

		return convertView;
	}

	/**
	 * Entry order fixes the positions handled in getView: delete thread at 0, block at 1.
	 */
	private PopupWindow setupMenu(Context context)
	{
		List<MenuItem> menuItems = new ArrayList<MenuItem>();
		menuItems.add(new MenuItem(context.getString(R.string.chat_delete_thread)));
		menuItems.add(new MenuItem(context.getString(R.string.chat_block)));
		
		PopupWindow window = new PopupWindow(context);
		
		ListView menu = new ListView(context);
		menu.setAdapter(new MenuItemAdapter(context, menuItems));
		
		window.setFocusable(true); 
		window.setWidth(Utils.convertToPx(context, 120));
		window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setContentView(menu);
		
		return window;
	}
}
