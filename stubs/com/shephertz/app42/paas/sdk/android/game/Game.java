/* Stand-in for the App42 SDK's Game: a scoreboard of the stand-in backend with its scores. Not the real SDK. */
package com.shephertz.app42.paas.sdk.android.game;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A scoreboard (named after its game) and the scores an answer holds, highest first.
 */
public class Game {
    private final String name;
    private final List<Score> scoreList = new ArrayList<>();

    Game(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Score> getScoreList() {
        return scoreList;
    }

    /**
     * A user's total on the board and their rank there (1 = highest).
     */
    public static class Score {
        private final String userName;
        private final BigDecimal value;
        private final int rank;

        Score(String userName, BigDecimal value, int rank) {
            this.userName = userName;
            this.value = value;
            this.rank = rank;
        }

        public String getUserName() {
            return userName;
        }

        public BigDecimal getValue() {
            return value;
        }

        public int getRank() {
            return rank;
        }
    }
}
