/*
 * Holds one two-player quiz match made of overs of questions, seen from the local player's side.
 * The iAmFrom flag decides which of the paired from/to fields (current over, answer index, score)
 * count as "mine" or "other", and turn order, finish checks, scores, points and coins all derive
 * from those counters and the stored answers. Overs are appended with addOver and answers recorded
 * with questionAnswered, then incCurrentOver advances the local player. The game travels as JSON
 * (a server form limited to @Expose fields, or a full local form) or as an Android Parcel whose
 * read order must mirror its write order.
 */
package com.privovel.cricketchallenge.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class QuizGame extends BaseChallengeGame implements Parcelable {

    public enum GameType {RANDOM, CHALLENGE}

    public enum GameStatus {OPEN, PLAYING, FINISHED, EXPIRED}

    private String gameId;
    @Expose
    private GameType gameType;
    @Expose
    private int nrOvers;
    @Expose
    private int nrQuestions;
    @Expose
    private GameStatus gameStatus;
    @Expose
    private String fromUsername;
    @Expose
    private int fromCurrentOver;
    @Expose
    private String toUsername;
    @Expose
    private int toCurrentOver;
    /**
     * True when the local user is the "from" player; every my/other accessor and questionAnswered
     * branch on it, so it must be set before any of them is used.
     */
    private boolean iAmFrom;
    @Expose
    private List<QuizOver> overs;
    /**
     * Epoch milliseconds from Joda's DateTime, which does not depend on the time zone.
     */
    private long lastUpdateTimeUTC;
    private long dbRowId; //id of the row storing this game in local db

    /**
     * A new game starts with both players at over 0 and is marked synchronised.
     */
    public QuizGame() {
        overs = new ArrayList<>();
        fromCurrentOver = 0;
        toCurrentOver = 0;
        setLastUpdateTimeUTC();
        synchronised = true;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public GameType getGameType() {
        return gameType;
    }

    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }

    public int getNrOvers() {
        return nrOvers;
    }

    public void setNrOvers(int nrOvers) {
        this.nrOvers = nrOvers;
    }

    /**
     * Any value of 0 or below, such as the unset default, yields 6.
     */
    public int getNrQuestions() {
        // default number of questions per over
        return nrQuestions > 0 ? nrQuestions : 6;
    }

    public void setNrQuestions(int nrQuestions) {
        this.nrQuestions = nrQuestions;
    }

    public GameStatus getGameStatus() {
        return gameStatus;
    }

    public void setGameStatus(GameStatus gameStatus) {
        this.gameStatus = gameStatus;
    }

    public String getFromUsername() {
        return fromUsername;
    }

    public void setFromUsername(String fromUsername) {
        this.fromUsername = fromUsername;
    }

    public String getToUsername() {
        return toUsername;
    }

    public void setToUsername(String toUsername) {
        this.toUsername = toUsername;
    }

    public String getOtherUsername() {
        return iAmFrom ? toUsername : fromUsername;
    }

    public int getMyCurrentOver() {
        return iAmFrom ? fromCurrentOver : toCurrentOver;
    }

    public int getOtherCurrentOver() {
        return iAmFrom ? toCurrentOver : fromCurrentOver;
    }

    public int getFromCurrentOver() {
        return fromCurrentOver;
    }

    public int getToCurrentOver() {
        return toCurrentOver;
    }

    /**
     * From moves first, then each side plays two overs in a row: at 0/0 (equal, even) it is from's
     * turn; at from=1, to=0 to is behind; at 1/1 (equal, odd) to plays again; at from=1, to=2 from
     * is behind; at 2/2 (even) from plays again.
     */
    public boolean isMyTurn() {
        return (getMyCurrentOver() < getOtherCurrentOver())
                || (getMyCurrentOver() == getOtherCurrentOver() && getMyCurrentOver() % 2 == 0 && iAmFrom)
                || (getMyCurrentOver() == getOtherCurrentOver() && getMyCurrentOver() % 2 == 1 && !iAmFrom);
    }

    /**
     * Returns true if game is finished, false otherwise.
     * Please note: game not being finished is still possible even if we've played all the overs,
     * in case the players have different number of overs e.g. player1 played all 2 overs, player2 played 1 over.
     */
    public boolean isGameFinished() {
        // Compares both counters with nrOvers, not with overs.size().
        return getMyCurrentOver() == getNrOvers() && getOtherCurrentOver() == getNrOvers();
    }

    public boolean iAmFrom() {
        return iAmFrom;
    }

    public void setIAmFrom(boolean iAmFrom) {
        this.iAmFrom = iAmFrom;
    }

    public long getLastUpdateTimeUTC() {
        return lastUpdateTimeUTC;
    }

    public void setLastUpdateTimeUTC() {
        lastUpdateTimeUTC = new DateTime().getMillis();
    }

    public long getDbRowId() {
        return dbRowId;
    }

    public void setDbRowId(long dbRowId) {
        this.dbRowId = dbRowId;
    }

    public QuizOver getOver(int overNr) {
        // The assert runs only when assertions are enabled; otherwise List.get still throws for an
        // out-of-range index.
        assert (overNr < overs.size());
        return overs.get(overNr);
    }

    public List<QuizOver> getOvers() {
        return overs;
    }

    /**
     * Increments me current over. Careful, no checks performed.
     */
    public void incCurrentOver() {
        if (iAmFrom) fromCurrentOver++;
        else toCurrentOver++;
    }

    public int getMyScore() {
        return iAmFrom ? getFromScore(false) : getToScore(false);
    }

    /**
     * With hideOtherScore the opponent's most recently played over (index otherCurrentOver - 1) is
     * left out, e.g. the opponent at over 2 has over index 1 skipped; at over 0 the index is -1
     * and nothing is skipped.
     */
    public int getOtherScore(boolean hideOtherScore) {
        return iAmFrom ? getToScore(hideOtherScore) : getFromScore(hideOtherScore);
    }

    /**
     * Counts questions whose stored answer index is 0, so index 0 is the correct answer and -1
     * marks an unanswered one.
     */
    private int getFromScore(boolean hideOtherScore) {
        int fromTotal = 0;
        for (int i = 0; i < overs.size(); i++) {
            if (hideOtherScore && i == getOtherCurrentOver() - 1) continue;
            QuizOver over = overs.get(i);
            for (QuizQuestion question : over.getQuestions()) {
                if (question.getFromAnswerIndex() == 0) fromTotal++;
            }
        }
        return fromTotal;
    }

    private int getToScore(boolean hideOtherScore) {
        int toTotal = 0;
        for (int i = 0; i < overs.size(); i++) {
            if (hideOtherScore && i == getOtherCurrentOver() - 1) continue;
            QuizOver over = overs.get(i);
            for (QuizQuestion question : over.getQuestions()) {
                if (question.getToAnswerIndex() == 0) toTotal++;
            }
        }
        return toTotal;
    }

    /**
     * Expired with a known opponent: -5 if it was my turn, +5 otherwise; expired with no opponent:
     * 0. Otherwise twice the score difference plus a 5 bonus for a win, e.g. 4 vs 2 gives 4 + 5 =
     * 9, 2 vs 4 gives -4, and a draw gives 0.
     */
    public int getPointsEarned() {
        int pointsEarned;
        if (gameStatus == GameStatus.EXPIRED) {
            if (getOtherUsername() != null) pointsEarned = isMyTurn() ? -5 : 5;
            else pointsEarned = 0;
        } else {
            pointsEarned = (getMyScore() - getOtherScore(false)) * 2;
            if (getMyScore() > getOtherScore(false)) pointsEarned += 5;
        }
        return pointsEarned;
    }

    public int getCoinsEarned() {
        // Half the points, rounded toward zero and floored at 0, e.g. 9 points give 4 coins and -4
        // points give 0.
        int coinsEarned = getPointsEarned()/2;
        if (coinsEarned < 0) coinsEarned = 0;
        return coinsEarned;
    }

    public void addOver(Category category, List<QuizQuestion> questions) {
        QuizOver over = new QuizOver();
        over.setCategory(category);
        over.setQuestions(questions);
        // Display numbers are 1-based, so the first over added gets 1.
        over.setDisplayNr(overs.size() + 1);
        overs.add(over);
    }

    /**
     * overNr and questionNr are 0-based list indexes; the answer is stored only on the local
     * player's side.
     */
    public void questionAnswered(int overNr, int questionNr, int answerIndex) {
        QuizOver over = overs.get(overNr);
        QuizQuestion question = over.getQuestions().get(questionNr);
        if (iAmFrom) question.setFromAnswerIndex(answerIndex);
        else question.setToAnswerIndex(answerIndex);
    }

    public boolean isOverFinished(int overNr) {
        // The guard checks the local player's current over against the list size, not overNr; it
        // then requires the over to hold at least getNrQuestions() questions, each with an answer
        // index of 0 or more.
        if (getMyCurrentOver() < overs.size()) {
            QuizOver over = getOver(overNr);
            for (int i = 0; i < getNrQuestions(); i++) {
                QuizQuestion question = over.getQuestions().get(i);
                int answerIndex = iAmFrom ? question.getFromAnswerIndex() : question.getToAnswerIndex();
                if (answerIndex < 0) return false;
            }
            return true;
        }
        return false;
    }

    boolean synchronised;

    public boolean isSynchronised() {
        return synchronised;
    }

    public void setSynchronised(boolean synchronised) {
        this.synchronised = synchronised;
    }

    public String toJson(boolean server) {
        if (server) {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            return gson.toJson(this, QuizGame.class);
        }
        return new Gson().toJson(this, QuizGame.class);
    }

    /**
     * Reads with a plain Gson, so both JSON forms parse; the gameId argument then overrides
     * whatever the JSON held.
     */
    public static QuizGame fromJson(String gameId, String json) {
        Gson gson = new Gson();
        QuizGame game = gson.fromJson(json, QuizGame.class);
        game.setGameId(gameId);
        return game;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * mirrored in the other.
     */
    private QuizGame(Parcel in) {
        gameId = in.readString();
        gameType = GameType.valueOf(in.readString());
        nrOvers = in.readInt();
        nrQuestions = in.readInt();
        gameStatus = GameStatus.valueOf(in.readString());
        fromUsername = in.readString();
        fromCurrentOver = in.readInt();
        toUsername = in.readString();
        toCurrentOver = in.readInt();
        iAmFrom = in.readByte() != 0;
        overs = in.readArrayList(QuizOver.class.getClassLoader());
        lastUpdateTimeUTC = in.readLong();
        dbRowId = in.readLong();
        synchronised = in.readByte() != 0;
    }

    /**
     * gameType and gameStatus must be non-null, since name() is called on them; the booleans are
     * packed as single bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(gameId);
        dest.writeString(gameType.name());
        dest.writeInt(nrOvers);
        dest.writeInt(nrQuestions);
        dest.writeString(gameStatus.name());
        dest.writeString(fromUsername);
        dest.writeInt(fromCurrentOver);
        dest.writeString(toUsername);
        dest.writeInt(toCurrentOver);
        dest.writeByte((byte) (iAmFrom ? 1 : 0));
        dest.writeList(overs);
        dest.writeLong(lastUpdateTimeUTC);
        dest.writeLong(dbRowId);
        dest.writeByte((byte) (synchronised ? 1 : 0));
    }

    /**
     * Android uses this to rebuild games and game arrays from a Parcel.
     */
    public static final Creator<QuizGame> CREATOR
            = new Creator<QuizGame>() {
        public QuizGame createFromParcel(Parcel in) {
            return new QuizGame(in);
        }

        public QuizGame[] newArray(int size) {
            return new QuizGame[size];
        }
    };
}
