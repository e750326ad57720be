/*
 * Saves and reads the signed-in user's scores through App42's scoreboard service, where each board
 * is addressed by a name string. sendScoreToServer sends one score to three boards and joins the
 * three asynchronous answers with shared atomic counters. Boards that fail are written to
 * LocalData, and sendErrorScoresToServer later sums and resends them. The read methods share
 * rankersCallBack and postRank, which turn both success and failure into a single listener call,
 * and post moves every answer onto the main looper.
 */
package com.privovel.cricketchallenge.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.privovel.cricketchallenge.utilities.Utils;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.game.Game;
import com.shephertz.app42.paas.sdk.android.game.ScoreBoardService;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The current user's points on the App42 scoreboards: one board per week, one per month and
 * "all_time". Sends that fail are queued in LocalData's score errors. Every listener is called on
 * the main thread.
 */
public class ScoreboardServer {
    private static final String TAG = ScoreboardServer.class.getSimpleName();
    private static final String ALL_TIME = "all_time";

    public interface OnSendScoreListener {
        void onSuccess(String message);

        void onError(String message);
    }

    /**
     * scores is null when the board could not be read.
     */
    public interface OnGetTopRankersListener {
        void onGotTopRankers(String game, List<Game.Score> scores);
    }

    /**
     * rank is 0 when the user has no score on the board or it could not be read.
     */
    public interface OnGetRankListener {
        void onGotRank(String gameName, int rank, int points);
    }

    /**
     * Adds points to this week's, this month's and the all-time board; a board whose send fails
     * is queued. The listener hears once, after all three.
     */
    public static void sendScoreToServer(Context context, final int points, final OnSendScoreListener listener) {
        final LocalData db = new LocalData(context);
        final String[] boards = {Utils.getWeekGameName(0), Utils.getMonthGameName(0), ALL_TIME};
        // Counts down once per board callback, so it is atomic: callbacks running at the same time
        // cannot lose a decrement. The callback that takes it to zero is the only one that
        // reports, so the listener fires once whatever order the answers arrive in.
        final AtomicInteger remaining = new AtomicInteger(boards.length);
        // Read only after remaining reaches zero, so it holds the final failure count; for
        // example, one failed board gives "1 of 3 boards not sent".
        final AtomicInteger failed = new AtomicInteger();
        for (final String board : boards) {
            send(board, points, new App42CallBack() {
                @Override
                public void onSuccess(Object response) {
                    done();
                }

                @Override
                public void onException(Exception ex) {
                    // Queued before done() runs, so the row already exists by the time the
                    // listener hears of the error.
                    db.insertScoreSendError(board, points);
                    failed.incrementAndGet();
                    done();
                }

                private void done() {
                    // Returns for the first two answers; only the third continues to the listener.
                    if (remaining.decrementAndGet() > 0) return;
                    post(new Runnable() {
                        public void run() {
                            if (failed.get() == 0) listener.onSuccess("score sent");
                            else listener.onError(failed.get() + " of " + boards.length + " boards not sent");
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends the queued points again, one total per board, and clears the boards that went.
     */
    public static void sendErrorScoresToServer(Context context) {
        final LocalData db = new LocalData(context);
        // Insertion-ordered, so boards are resent in the order they first appear in the queued
        // list.
        Map<String, Integer> totals = new LinkedHashMap<>();
        for (Pair<String, Integer> score : db.getScoresSendError()) {
            Integer total = totals.get(score.first);
            // Sums every queued row of a board; for example, rows (all_time, 5) and (all_time, 3)
            // give a single send of 8.
            totals.put(score.first, (total == null ? 0 : total) + score.second);
        }
        for (final Map.Entry<String, Integer> total : totals.entrySet()) {
            send(total.getKey(), total.getValue(), new App42CallBack() {
                @Override
                public void onSuccess(Object response) {
                    // The board's queue is cleared by name only after the server has accepted the
                    // summed total.
                    db.deleteScoreSendError(total.getKey());
                }

                @Override
                public void onException(Exception ex) {
                    // stays queued for the next time
                }
            });
        }
    }

    public static void getTopRankers(Context context, final String gameName, int max, final OnGetTopRankersListener listener) {
        // max is passed straight to the service as the number of top entries to return.
        App42API.buildScoreBoardService().getTopNRankers(gameName, max, rankersCallBack(gameName, listener));
    }

    /**
     * The all-time ranking of the given users.
     */
    public static void getTopRankersByList(Context context, List<String> users, final OnGetTopRankersListener listener) {
        App42API.buildScoreBoardService().getTopRankersByGroup(ALL_TIME, users, rankersCallBack(ALL_TIME, listener));
    }

    public static void getRank(Context context, final String gameName, final OnGetRankListener listener) {
        App42API.buildScoreBoardService().getUserRanking(gameName, Settings.getInstance().getUsername(), new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                // The ranking arrives as a score list; the first entry's rank and value are what
                // the listener receives.
                Game.Score score = ((Game) response).getScoreList().get(0);
                postRank(listener, gameName, score.getRank(), score.getValue().intValue());
            }

            @Override
            public void onException(Exception ex) {
                // Failure is mapped to zeros rather than to a separate error callback.
                postRank(listener, gameName, 0, 0);
            }
        });
    }

    private static void send(String board, int points, App42CallBack callBack) {
        ScoreBoardService service = App42API.buildScoreBoardService();
        // Points are wrapped in the BigDecimal that saveUserScore takes and are always credited to
        // the username in Settings, so that name must be set before any send.
        service.saveUserScore(board, Settings.getInstance().getUsername(), new BigDecimal(points), callBack);
    }

    private static App42CallBack rankersCallBack(final String gameName, final OnGetTopRankersListener listener) {
        return new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                // Passes the SDK's score list on unchanged; the failure path passes null instead.
                postRankers(listener, gameName, ((Game) response).getScoreList());
            }

            @Override
            public void onException(Exception ex) {
                postRankers(listener, gameName, null);
            }
        };
    }

    private static void postRankers(final OnGetTopRankersListener listener, final String gameName, final List<Game.Score> scores) {
        post(new Runnable() {
            public void run() {
                listener.onGotTopRankers(gameName, scores);
            }
        });
    }

    private static void postRank(final OnGetRankListener listener, final String gameName, final int rank, final int points) {
        post(new Runnable() {
            public void run() {
                listener.onGotRank(gameName, rank, points);
            }
        });
    }

    private static void post(Runnable runnable) {
        // A new Handler on the main looper for each post; runnables run on the UI thread in
        // posting order.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
