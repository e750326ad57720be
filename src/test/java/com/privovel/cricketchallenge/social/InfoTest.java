/*
 * One test opens InfoActivity and, for each help row, checks its label and the url extra its click
 * sends to WebViewActivity. It also checks that the named asset exists and is not empty, and that
 * WebViewActivity loads exactly that url.
 */
package com.privovel.cricketchallenge.social;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.activities.InfoActivity;
import com.privovel.cricketchallenge.activities.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;

import static com.privovel.cricketchallenge.social.TestGames.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15: each help entry of the info screen opens its page, a file of the app's assets, in the
 * web view screen.
 */
public class InfoTest extends AppTestCase {

    @Test
    public void helpEntriesOpenTheirAssetPages() throws Exception {
        Activity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_help);
        // Each pair is a row label and the asset file that row opens. The adapter must hold
        // exactly these rows, in this order.
        String[][] entries = {{"How to play", "help_play.html"}, {"Power plays", "help_power_plays.html"}};
        assertEquals(entries.length, list.getAdapter().getCount());

        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i][0], text(list.getAdapter().getView(i, null, list), R.id.text));
            list.performItemClick(null, i, i);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("file:///android_asset/" + entries[i][1], intent.getStringExtra("url"));
            // read returns -1 only at end of stream, so one byte proves the asset is packaged and
            // not empty.
            try (InputStream page = activity.getAssets().open(entries[i][1])) {
                assertTrue(page.read() != -1);
            }

            // Starting WebViewActivity with the captured intent checks that the screen loads the
            // url it was handed.
            Activity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            WebView view = (WebView) web.findViewById(R.id.webview);
            assertEquals(intent.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
        }
    }
}
