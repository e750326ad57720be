/*
 * Pairs a game SDK Game.Score with the avatar URL and achievement text for display. Equality and
 * hash use only the username, so two entries for the same user are equal whatever their score, and
 * sets or list lookups treat them as one.
 */
package com.privovel.cricketchallenge.data;

import com.shephertz.app42.paas.sdk.android.game.Game;

public class LeaderboardScore {
    String username;
    String avatarUrl;
    String achievement;
    Game.Score score;

    public LeaderboardScore(Game.Score score) {
        setScore(score);
    }

    /**
     * This constructor leaves the score null; only the username is known.
     */
    public LeaderboardScore(String username) {
        this.username = username;
    }

    public Game.Score getScore() {
        return score;
    }

    /**
     * Also overwrites username from the score, which must not be null.
     */
    public void setScore(Game.Score score) {
        this.score = score;
        this.username = score.getUserName();
    }

    public String getUsername() {
        return username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAchievement() {
        return achievement;
    }

    public void setAchievement(String achievement) {
        this.achievement = achievement;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LeaderboardScore that = (LeaderboardScore) o;

        if (username != null ? !username.equals(that.username) : that.username != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return username != null ? username.hashCode() : 0;
    }
}
