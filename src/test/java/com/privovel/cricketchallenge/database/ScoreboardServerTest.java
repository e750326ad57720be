/*
 * Checks the score queue of ScoreboardServer. send() posts points and reports "sent" or "failed"
 * from the listener; queue() lists the stored unsent scores as board=points; points() reads the
 * total that getRank reports for a board. With no username each score is queued once for each of
 * the week, month and all_time boards, and resending leaves them queued. Once a name is set the
 * queue is sent and cleared, each board then holding 7 + 4 = 11, and a later direct send of 2
 * brings all_time to 13.
 */
package com.privovel.cricketchallenge.database;

import android.content.Context;
import android.util.Pair;

import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.utilities.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * A score that cannot be sent is queued per board; the queue is sent again as one total per board
 * and cleared only once it went.
 */
public class ScoreboardServerTest extends AppTestCase {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LocalData db = new LocalData(context);

    private String send(int points) {
        // A one-element array lets the anonymous listener record the outcome; it stays null if
        // neither callback ran.
        final String[] outcome = {null};
        ScoreboardServer.sendScoreToServer(context, points, new ScoreboardServer.OnSendScoreListener() {
            public void onSuccess(String message) {
                outcome[0] = "sent";
            }

            public void onError(String message) {
                outcome[0] = "failed";
            }
        });
        idle();
        return outcome[0];
    }

    private List<String> queue() {
        List<String> queue = new ArrayList<>();
        for (Pair<String, Integer> score : db.getScoresSendError()) queue.add(score.first + "=" + score.second);
        return queue;
    }

    private int points(String board) {
        final int[] points = {0};
        ScoreboardServer.getRank(context, board, new ScoreboardServer.OnGetRankListener() {
            public void onGotRank(String gameName, int rank, int total) {
                points[0] = total;
            }
        });
        idle();
        return points[0];
    }

    @Test
    public void failedScoresAreQueuedAndResentOnce() {
        String week = Utils.getWeekGameName(0);
        String month = Utils.getMonthGameName(0);
        // no name yet: every board refuses the score
        assertEquals("failed", send(7));
        assertEquals("failed", send(4));
        // Each failed send adds a week, a month and an all_time entry, in that order.
        assertEquals("[" + week + "=7, " + month + "=7, all_time=7, " + week + "=4, " + month + "=4, all_time=4]", queue().toString());

        // Resending with no name still fails, so all six entries stay.
        ScoreboardServer.sendErrorScoresToServer(context);
        idle();
        assertEquals(6, queue().size());

        Settings.getInstance().setUsername("alice1");
        ScoreboardServer.sendErrorScoresToServer(context);
        idle();
        assertEquals(0, queue().size());
        // Each board now holds 7 + 4 = 11.
        assertEquals(11, points(week));
        assertEquals(11, points(month));
        assertEquals(11, points("all_time"));

        // A direct send with a name succeeds and queues nothing: all_time goes from 11 to 13.
        assertEquals("sent", send(2));
        assertEquals(13, points("all_time"));
        assertEquals(0, queue().size());
    }
}
