/*
 * Holds a category's server name and display name, readable by Gson and passable between screens
 * as a Parcelable.
 */
package com.privovel.cricketchallenge.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * A question category: the name the server knows it by and the name shown to the player.
 * Two categories are equal when their category names are equal.
 */
public class Category implements Parcelable {

    @Expose
    private String category;
    @Expose
    private String displayName;

    public Category() {
    }

    public Category(String categoryName) {
        this.category = categoryName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Category other = (Category) o;
        // displayName is ignored, so two copies of a category with different display names are
        // equal; two null names are equal too.
        return category != null ? category.equals(other.category) : other.category == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal categories share a hash; a null
        // name hashes to 0.
        return category != null ? category.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, category then displayName; the two
     * methods must stay in step.
     */
    private Category(Parcel in) {
        category = in.readString();
        displayName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category);
        dest.writeString(displayName);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
