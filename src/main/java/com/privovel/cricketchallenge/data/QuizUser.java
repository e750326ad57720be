/*
 * Describes a player by username, with a url and an achievement string and a friend flag. Equality
 * and hashing use only the username, so users with the same name but different details match in
 * sets and maps.
 */
package com.privovel.cricketchallenge.data;

public class QuizUser {
    private String username;
    private String url;
    private String achievement;
    private boolean isFriend;

    public QuizUser(String username, String url, String achievement) {
        this.username = username;
        this.url = url;
        this.achievement = achievement;
    }

    /**
     * The url and achievement default to empty strings rather than null.
     */
    public QuizUser(String username) {
        this.username = username;
        this.url = "";
        this.achievement = "";
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAchievement() {
        return achievement;
    }

    public void setAchievement(String achievement) {
        this.achievement = achievement;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setFriend(boolean friend) {
        isFriend = friend;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QuizUser quizUser = (QuizUser) o;

        // Two users are equal exactly when both usernames are null or the usernames are equal;
        // url, achievement and isFriend are ignored.
        return !(username != null ? !username.equals(quizUser.username) : quizUser.username != null);

    }

    @Override
    public int hashCode() {
        // Hashes only the username, with 0 for null, which keeps hashCode consistent with equals.
        return username != null ? username.hashCode() : 0;
    }
}
