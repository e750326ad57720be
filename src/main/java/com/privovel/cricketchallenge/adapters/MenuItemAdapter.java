/*
 * Adapts a list of MenuItem objects to a list view. It inflates listitem_menu for each new row,
 * reuses recycled rows and sets the item text on the row's root view directly.
 */
package com.privovel.cricketchallenge.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.data.MenuItem;

import java.util.List;

/**
 * Shows the items of a popup menu, one line of text each.
 */
public class MenuItemAdapter extends BaseAdapter {

    private static final String TAG = MenuItemAdapter.class.getSimpleName();

    private List<MenuItem> items;

    private LayoutInflater inflater;

    public MenuItemAdapter(Context context, List<MenuItem> items) {
        // The caller's list is held, not copied, so changes to it show after notifyDataSetChanged.
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; the cast needs listitem_menu's root to be a TextView.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.listitem_menu, parent, false);
        ((TextView) convertView).setText(items.get(position).getText());
        return convertView;
    }

    /**
     * Changes the text of one item and redraws the menu.
     */
    public void setItemText(int position, String text) {
        // Changes the MenuItem object itself, which the caller's list also refers to.
        items.get(position).setText(text);
        notifyDataSetChanged();
    }
}
