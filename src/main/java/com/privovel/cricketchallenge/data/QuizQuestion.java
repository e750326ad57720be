/*
 * Holds one quiz question with its correct answer, three further answers, and the answer index
 * chosen by each of the two players. QuizGame treats index 0 as correct and a negative index as
 * unanswered when scoring and checking whether an over is done. All fields are @Expose, so the
 * whole question goes into the server JSON; the Parcel constructor mirrors writeToParcel's order.
 */
package com.privovel.cricketchallenge.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

public class QuizQuestion implements Parcelable {

    @Expose
    private String questionId;
    @Expose
    private String question;
    @Expose
    private String correctAnswer;
    @Expose
    private String answer1;
    @Expose
    private String answer2;
    @Expose
    private String answer3;
    /**
     * Only setQuestionId sets this and toAnswerIndex to -1 (unanswered); the constructors leave
     * them at their default 0.
     */
    @Expose
    private int fromAnswerIndex;
    @Expose
    private int toAnswerIndex;
    @Expose
    private boolean stump;

    public QuizQuestion() {
    }

    /**
     * Leaves questionId unset, so the answer indexes stay 0 until setQuestionId is called.
     */
    public QuizQuestion(String question, String correctAnswer, String answer1, String answer2, String answer3) {
        this.question = question;
        this.correctAnswer = correctAnswer;
        this.answer1 = answer1;
        this.answer2 = answer2;
        this.answer3 = answer3;
    }

    public String getQuestionId() {
        return questionId;
    }

    /**
     * Setting the id also clears both players' answers to -1.
     */
    public void setQuestionId(String questionId) {
        this.questionId = questionId;
        fromAnswerIndex = -1;
        toAnswerIndex = -1;
    }

    public String getQuestion() {
        // Appends "?" only when the text has none anywhere, e.g. "Name the bowler" becomes "Name
        // the bowler?" while "Who won?" is unchanged.
        return question.lastIndexOf("?") > -1 ? question : question + "?";
    }

    public String getCorrectAnswer() {
        return correctAnswer;
    }

    public String getAnswer1() {
        return answer1;
    }

    public String getAnswer2() {
        return answer2;
    }

    public String getAnswer3() {
        return answer3;
    }

    public int getFromAnswerIndex() {
        return fromAnswerIndex;
    }

    public void setFromAnswerIndex(int fromAnswerIndex) {
        this.fromAnswerIndex = fromAnswerIndex;
    }

    public int getToAnswerIndex() {
        return toAnswerIndex;
    }

    public void setToAnswerIndex(int toAnswerIndex) {
        this.toAnswerIndex = toAnswerIndex;
    }

    public boolean isStump() {
        return stump;
    }

    public void setStump(boolean stump) {
        this.stump = stump;
    }

    /**
     * Uses a plain Gson, so every field is written, including both answer indexes.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this, QuizQuestion.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with stump packed as one byte.
     */
    private QuizQuestion(Parcel in) {
        questionId = in.readString();
        question = in.readString();
        correctAnswer = in.readString();
        answer1 = in.readString();
        answer2 = in.readString();
        answer3 = in.readString();
        fromAnswerIndex = in.readInt();
        toAnswerIndex = in.readInt();
        stump = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(questionId);
        dest.writeString(question);
        dest.writeString(correctAnswer);
        dest.writeString(answer1);
        dest.writeString(answer2);
        dest.writeString(answer3);
        dest.writeInt(fromAnswerIndex);
        dest.writeInt(toAnswerIndex);
        dest.writeByte((byte) (stump ? 1 : 0));
    }

    public static final Creator<QuizQuestion> CREATOR
            = new Creator<QuizQuestion>() {
        public QuizQuestion createFromParcel(Parcel in) {
            return new QuizQuestion(in);
        }

        public QuizQuestion[] newArray(int size) {
            return new QuizQuestion[size];
        }
    };
}
