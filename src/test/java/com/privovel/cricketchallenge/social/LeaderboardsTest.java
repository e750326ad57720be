/*
 * Scores are saved through the App42 scoreboard service, then LeaderboardsActivity is opened and
 * its ViewPager's tab pages are read. The first test checks rank order, the special background of
 * my row, my position text, an empty month board, and that a recreated activity still shows the
 * week board. The second stores a picture for one player. It checks that an image load started in
 * a row does not land there after that row is reused for a player without a picture. score passes
 * AppTestCase's IGNORE as the result callback.
 */
package com.privovel.cricketchallenge.social;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.activities.LeaderboardsActivity;
import com.privovel.cricketchallenge.data.LeaderboardScore;
import com.privovel.cricketchallenge.database.Settings;
import com.privovel.cricketchallenge.utilities.Utils;
import com.shephertz.app42.paas.sdk.android.App42API;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

import static com.privovel.cricketchallenge.social.TestGames.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: the leaderboard tabs show the server's scores in rank order, with my row and my
 * position told apart; a board without scores leaves me not ranked.
 */
public class LeaderboardsTest extends AppTestCase {

    @Test
    public void thisWeekTabRanksScoresAndMarksMyRow() {
        Settings.getInstance().setUsername("me");
        Settings.getInstance().setLeaderboardPictures(0);
        // The week board named by getWeekGameName(0) is the one the This Week tab reads, so scores
        // saved under it show there.
        String week = Utils.getWeekGameName(0);
        score(week, "bob", 10);
        score(week, "me", 20);
        // Scores are saved lowest first, so the order alice 30, me 20, bob 10 can only come from
        // sorting by points.
        score(week, "alice", 30);

        ActivityController<LeaderboardsActivity> controller = Robolectric.buildActivity(LeaderboardsActivity.class).setup();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
        idle();

        assertEquals("This Week", pager.getAdapter().getPageTitle(0));
        // Here the pager's child views sit one above the page titles' positions: child 1 holds
        // This Week and child 2 holds This Month.
        View thisWeek = pager.getChildAt(1);
        // me has the second-highest of three scores, hence "2nd".
        assertEquals("Your position: 2nd", text(thisWeek, R.id.position));
        ListView list = (ListView) thisWeek.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());
        String[] names = {"alice", "me", "bob"};
        for (int i = 0; i < names.length; i++) {
            View row = adapter.getView(i, null, list);
            assertEquals(names[i], text(row, R.id.username));
            // Only row 1, mine, is built from background_leaderboard_me; every other row uses the
            // plain item background.
            assertEquals(i == 1 ? R.drawable.background_leaderboard_me : R.drawable.background_leaderboard_item,
                    shadowOf(row.getBackground()).getCreatedFromResId());
        }
        assertEquals("20 pts", text(adapter.getView(1, null, list), R.id.score));

        // This month's board has no scores: an empty list, and I am not ranked.
        assertEquals("This Month", pager.getAdapter().getPageTitle(1));
        View thisMonth = pager.getChildAt(2);
        assertEquals("Your position: not ranked", text(thisMonth, R.id.position));
        assertEquals(0, ((ListView) thisMonth.findViewById(R.id.list)).getAdapter().getCount());

        // tabs the system recreates still know their board
        pager = (ViewPager) controller.recreate().get().findViewById(R.id.pager);
        // The recreated activity builds new pages that load again, so idle before reading them.
        idle();
        assertEquals("Your position: 2nd", text(pager.getChildAt(1), R.id.position));
    }

    @Test
    public void aRowReusedForAPlayerWithoutAPictureKeepsTheBlankOne() throws Exception {
        Settings.getInstance().setUsername("me");
        Settings.getInstance().setLeaderboardPictures(2);
        String week = Utils.getWeekGameName(0);
        score(week, "me", 20);
        score(week, "alice", 30);
        // An 8x8 PNG in a temp file, deleted when the JVM exits, serves as alice's picture.
        File file = File.createTempFile("alice", ".png");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The avatar is created for user "alice", so alice's board row gets its URL and has a
        // picture to load.
        App42API.buildAvatarService().createAvatar("alice-1", "alice", file.getPath(), "Opener", IGNORE);

        ViewPager pager = (ViewPager) Robolectric.buildActivity(LeaderboardsActivity.class).setup().get()
                .findViewById(R.id.pager);
        ListView list = (ListView) pager.getChildAt(1).findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Up to 250 rounds of 20 ms give about five seconds for row 0, alice with 30 points, to
        // get its avatar URL.
        for (int i = 0; i < 250 && ((LeaderboardScore) adapter.getItem(0)).getAvatarUrl() == null; i++) {
            Thread.sleep(20);
            idle();
        }

        // alice's picture starts loading in a row then reused for mine, which has none
        ImageView mine = (ImageView) adapter.getView(1, adapter.getView(0, null, list), list).findViewById(R.id.picture);
        Drawable blank = mine.getDrawable();
        // A fresh row for alice holds the drawable shown while loading. The loop then waits up to
        // about five seconds for that drawable to be replaced.
        ImageView hers = (ImageView) adapter.getView(0, null, list).findViewById(R.id.picture);
        Drawable loading = hers.getDrawable();
        for (int i = 0; i < 250 && hers.getDrawable() == loading; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotSame(loading, hers.getDrawable());
        // The extra 200 ms and idle give any load still tied to the reused view time to finish.
        // Only after that is my row checked to still hold the same blank drawable.
        Thread.sleep(200);
        idle();
        assertSame(blank, mine.getDrawable());
    }

    private static void score(String board, String user, int points) {
        App42API.buildScoreBoardService().saveUserScore(board, user, new BigDecimal(points), IGNORE);
    }
}
