/*
 * Holds one challenge: its guid, the username involved, a ChallengeStatus and a timestamp. Both
 * constructors stamp challengeDate with the current time in UTC, so the date reflects object
 * creation until setChallengeDate replaces it.
 */
package com.privovel.cricketchallenge.data;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Challenge extends BaseChallengeGame {

    /**
     * The values are only stored and returned; nothing in this class moves a challenge from one
     * status to another.
     */
    public enum ChallengeStatus {
        CHALLENGER,
        CHALLENGED,
        ACCEPTED,
        REJECTED,
        EXPIRED
    }

    private String challengeGuid;
    private DateTime challengeDate;
    private String username;
    private ChallengeStatus status;

    /**
     * Leaves guid, username and status null until their setters are called.
     */
    public Challenge() {
        challengeDate = new DateTime(DateTimeZone.UTC);
    }

    public Challenge(String challengeGuid, String username, ChallengeStatus status) {
        super();
        this.challengeGuid = challengeGuid;
        this.username = username;
        this.status = status;
        this.challengeDate = new DateTime(DateTimeZone.UTC);

    }

    public String getChallengeGuid() {
        return challengeGuid;
    }

    public void setChallengeGuid(String challengeGuid) {
        this.challengeGuid = challengeGuid;
    }

    public DateTime getChallengeDate() {
        return challengeDate;
    }

    public void setChallengeDate(DateTime challengeDate) {
        this.challengeDate = challengeDate;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public ChallengeStatus getStatus() {
        return status;
    }

    public void setStatus(ChallengeStatus status) {
        this.status = status;
    }

}
