package com.privovel.cricketchallenge.data;

/**
 * One chat message to or from another user, as stored in the chats table.
 */
public class Chat {

    /**
     * The row id in the chats table, 0 until the chat is inserted.
     */
    private long dbId;
    private String fromTo;
    private String message;
    /**
     * Milliseconds since the epoch, as ChatActivity sets it from System.currentTimeMillis().
     */
    private long onDate;
    private boolean outgoing;

    public Chat() {
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    /**
     * The other user, whichever way the message went.
     */
    public String getFromTo() {
        return fromTo;
    }

    public void setFromTo(String fromTo) {
        this.fromTo = fromTo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getOnDate() {
        return onDate;
    }

    public void setOnDate(long onDate) {
        this.onDate = onDate;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }
}
