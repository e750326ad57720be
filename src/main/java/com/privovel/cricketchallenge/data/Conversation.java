/*
 * A plain holder filled through setters. The last time is kept as epoch milliseconds and turned
 * into a Date on each read.
 */
package com.privovel.cricketchallenge.data;

import java.util.Date;

/**
 * The summary of the chats with one user. Two conversations are equal when their usernames are
 * equal.
 */
public class Conversation {

    private long dbId;
    private String username;
    private String lastMessage;
    private int count;
    private long lastDate;
    private String url;

    public Conversation() {
    }

    public Conversation(String username) {
        this.username = username;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Date getLastDate() {
        // Returns a new Date on each call, so callers cannot change the stored time; a time never
        // set gives the start of the epoch.
        return new Date(lastDate);
    }

    public void setLastDate(long lastDate) {
        this.lastDate = lastDate;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Conversation other = (Conversation) o;
        // Only username counts, so a list or set finds the conversation with a user whatever its
        // message or count; two null usernames are equal.
        return username != null ? username.equals(other.username) : other.username == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: the same username gives the same hash, and null gives 0.
        return username != null ? username.hashCode() : 0;
    }
}
