/* Stand-in for the App42 SDK's ScoreBoardService: keeps scoreboards in this process. Not the real SDK. */
package com.shephertz.app42.paas.sdk.android.game;

import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One running total per user and board (game name), ranked highest first; equal totals keep the
 * order in which the users first scored.
 */
public class ScoreBoardService {
    private static final int ERROR_NO_USER = 3000;
    private static final int ERROR_NO_BOARD = 3001;
    private static final int ERROR_NO_SCORE = 3002;

    private static final Map<String, Map<String, BigDecimal>> BOARDS = new HashMap<>();

    public static synchronized void reset() {
        BOARDS.clear();
    }

    /**
     * Adds gameScore to the user's total on the board; answers a Game holding the user's new total.
     */
    public void saveUserScore(String gameName, String userName, BigDecimal gameScore, App42CallBack callBack) {
        if (userName == null) {
            callBack.onException(new App42Exception("no user name", ERROR_NO_USER));
            return;
        }
        synchronized (ScoreBoardService.class) {
            Map<String, BigDecimal> board = BOARDS.get(gameName);
            if (board == null) {
                board = new LinkedHashMap<>();
                BOARDS.put(gameName, board);
            }
            BigDecimal total = board.get(userName);
            board.put(userName, total == null ? gameScore : total.add(gameScore));
        }
        getUserRanking(gameName, userName, callBack);
    }

    public void getTopNRankers(String gameName, int max, App42CallBack callBack) {
        answer(rank(gameName, null, max), callBack);
    }

    /**
     * Answers a Game holding the user's one score, or an App42Exception when they have none.
     */
    public void getUserRanking(String gameName, String userName, App42CallBack callBack) {
        Game game = rank(gameName, Collections.singletonList(userName), 1);
        if (game != null && game.getScoreList().isEmpty()) {
            callBack.onException(new App42Exception("no score of " + userName + " on board " + gameName, ERROR_NO_SCORE));
        } else {
            answer(game, callBack);
        }
    }

    /**
     * The board's scores of the given users only, highest first, with their ranks on the board.
     */
    public void getTopRankersByGroup(String gameName, List<String> userList, App42CallBack callBack) {
        answer(rank(gameName, userList, Integer.MAX_VALUE), callBack);
    }

    private void answer(Game game, App42CallBack callBack) {
        if (game == null) callBack.onException(new App42Exception("no scores on this board", ERROR_NO_BOARD));
        else callBack.onSuccess(game);
    }

    /**
     * Up to max ranked scores of the board, only those of users when users is not null; null when
     * the board has no scores.
     */
    private static synchronized Game rank(String gameName, List<String> users, int max) {
        Map<String, BigDecimal> board = BOARDS.get(gameName);
        if (board == null) return null;
        List<Map.Entry<String, BigDecimal>> ranked = new ArrayList<>(board.entrySet());
        Collections.sort(ranked, new Comparator<Map.Entry<String, BigDecimal>>() {
            @Override
            public int compare(Map.Entry<String, BigDecimal> a, Map.Entry<String, BigDecimal> b) {
                return b.getValue().compareTo(a.getValue());
            }
        });
        Game game = new Game(gameName);
        for (int i = 0; i < ranked.size() && game.getScoreList().size() < max; i++) {
            String userName = ranked.get(i).getKey();
            if (users == null || users.contains(userName)) {
                game.getScoreList().add(new Game.Score(userName, ranked.get(i).getValue(), i + 1));
            }
        }
        return game;
    }
}
