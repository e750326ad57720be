/*
 * Groups the questions of one over with their category and a 1-based display number.
 * QuizGame.addOver fills these fields, and the over is carried inside a game's JSON and Parcel
 * form; its Parcel constructor reads fields in the same order writeToParcel writes them.
 */
package com.privovel.cricketchallenge.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.List;

public class QuizOver implements Parcelable {

    @Expose
    private Category category;
    @Expose
    private int displayNr;
    @Expose
    private List<QuizQuestion> questions;

    public QuizOver() {
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public int getDisplayNr() {
        return displayNr;
    }

    public void setDisplayNr(int displayNr) {
        this.displayNr = displayNr;
    }

    public List<QuizQuestion> getQuestions() {
        return questions;
    }

    public void setQuestions(List<QuizQuestion> questions) {
        this.questions = questions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Category is read as a Parcelable and the questions through QuizQuestion's class loader, in
     * write order.
     */
    private QuizOver(Parcel in) {
        category = in.readParcelable(Category.class.getClassLoader());
        displayNr = in.readInt();
        questions = in.readArrayList(QuizQuestion.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flags 0 means no special write options for the category.
        dest.writeParcelable(category, 0);
        dest.writeInt(displayNr);
        dest.writeList(questions);
    }

    public static final Creator<QuizOver> CREATOR
            = new Creator<QuizOver>() {
        public QuizOver createFromParcel(Parcel in) {
            return new QuizOver(in);
        }

        public QuizOver[] newArray(int size) {
            return new QuizOver[size];
        }
    };
}
