/*
 * Shows the info screen: help topics, an about line with the app name and version, and click
 * targets for e-mailing support and for the privacy page. Help topics are HelpItem pairs of a
 * title and the resource id of a string naming a bundled asset file. HelpItemAdapter renders the
 * titles with a view holder. Tapping a topic, like the privacy entry, opens WebViewActivity with
 * the page address in its "url" extra.
 */
package com.privovel.cricketchallenge.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

public class InfoActivity extends BaseActivity {
    private static final String TAG = InfoActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

        // Must run after setContentView, since it looks up the list view from the inflated layout.
        setHelpList();

        ((TextView)findViewById(R.id.about)).setText(String.format(getString(R.string.info_text_about), getString(R.string.app_name), Utils.getAppVersion(this)));

        findViewById(R.id.lay_contact).setOnClickListener(submitSupport);
        findViewById(R.id.lay_privacy).setOnClickListener(viewPrivacy);
    }

    @Override
    public void onBackPressed() {
        // Called after super.onBackPressed so the slide applies to the transition of the closing
        // activity.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * ACTION_SENDTO with a mailto URI limits handlers to e-mail apps. Wrapping it in a chooser
     * makes the system show a picker titled by send_email_title, with the app name as the subject.
     */
    private View.OnClickListener submitSupport = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@company.example", null));
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            InfoActivity.this.startActivity(Intent.createChooser(i, getString(R.string.send_email_title)));
        }
    };

    /**
     * Opens the privacy page inside the app through WebViewActivity, using the same "url" extra
     * key as the help topics.
     */
    private View.OnClickListener viewPrivacy = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(InfoActivity.this, WebViewActivity.class);
            intent.putExtra("url", "http://company.example/privacy/");
            InfoActivity.this.startActivity(intent);
        }
    };

    /**
     * List order decides row positions, so position i in the click handler maps straight to
     * items.get(i).
     */
    private void setHelpList() {
        List<HelpItem> items = new ArrayList<>();
        items.add(new HelpItem(getString(R.string.help_play_title), R.string.help_play_file));
        items.add(new HelpItem(getString(R.string.help_power_plays_title), R.string.help_power_plays_file));

        ListView list = (ListView) findViewById(R.id.list_help);
        list.setAdapter(new HelpItemAdapter(this, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                HelpItem item = ((HelpItemAdapter) adapterView.getAdapter()).getItem(i);
                Intent intent = new Intent(InfoActivity.this, WebViewActivity.class);
                // The page address is the asset directory prefix plus the file name held in the
                // string resource, so each help file must be shipped in the app's assets.
                intent.putExtra("url", "file:///android_asset/" + getString(item.getFileStringId()));
                InfoActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Holds a displayed title and the resource id of a string whose value is an asset file name,
     * not the file contents.
     */
    private static class HelpItem {
        private String text;
        private int fileStringId;

        private HelpItem(String text, int fileStringId) {
            this.text = text;
            this.fileStringId = fileStringId;
        }

        public String getText() {
            return text;
        }

        public int getFileStringId() {
            return fileStringId;
        }
    }

    /**
     * Minimal adapter over a fixed list of help items; ids are simply positions.
     */
    private static class HelpItemAdapter extends BaseAdapter {
        private Context context;
        private List<HelpItem> items;
        private LayoutInflater inflater;

        private HelpItemAdapter(Context context, List<HelpItem> items) {
            this.context = context;
            this.items = items;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public HelpItem getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses recycled row views; the holder kept in the view's tag saves a findViewById on
         * every bind.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            Holder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_help, null);

                holder = new Holder();
                holder.name = (TextView) convertView.findViewById(R.id.text);

                convertView.setTag(holder);
            }
            else {
                holder = (Holder)convertView.getTag();
            }
            // The row text is set on every call, because a recycled view still shows the previous
            // item's title.
            HelpItem item = items.get(i);

            holder.name.setText(item.getText());

            return convertView;
        }

        /**
         * Caches the title view of one row so rebinding a recycled row skips the lookup.
         */
        private static class Holder {
            TextView name;
        }
    }
}
