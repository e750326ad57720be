package com.privovel.cricketchallenge.data;

import android.graphics.Bitmap;

import com.privovel.cricketchallenge.R;

/**
 * A finished or expired game as the history list shows it. The scores, points and result are
 * taken from the game when this is built.
 */
public class HistoryQuizGame {

    private String gameId;
    private String username;
    private int myScore;
    private int otherScore;
    private int points;
    private int result;
    /**
     * Friend and avatar do not come from the game; they are set after this is built.
     */
    private boolean friend;
    private Bitmap avatar;

    /**
     * The values are copied from the game when this is built, so later changes to the game do not
     * show here.
     */
    public HistoryQuizGame(QuizGame game) {
        gameId = game.getGameId();
        username = game.getOtherUsername();
        myScore = game.getMyScore();
        // Hidden the same way as in the game list and the game summary.
        otherScore = game.getOtherScore(game.getMyCurrentOver() < game.getOtherCurrentOver());
        // The outcome below compares against getOtherScore(false), not against the stored
        // otherScore, which may be hidden.
        points = game.getPointsEarned();
        // Same order as GameAdapter: an expired game is timed out whatever the scores.
        if (game.getGameStatus() == QuizGame.GameStatus.EXPIRED)
            result = R.string.timed_out;
        else if (game.getMyScore() > game.getOtherScore(false))
            result = R.string.won;
        else if (game.getMyScore() == game.getOtherScore(false))
            result = R.string.drawn;
        else
            result = R.string.lost;
    }

    public String getGameId() {
        return gameId;
    }

    /**
     * The opponent, or null for a random opponent that never joined.
     */
    public String getUsername() {
        return username;
    }

    public int getMyScore() {
        return myScore;
    }

    public int getOtherScore() {
        return otherScore;
    }

    public int getPoints() {
        return points;
    }

    /**
     * The string resource id of the outcome: won, drawn, lost or timed out.
     */
    public int getResult() {
        return result;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }
}
