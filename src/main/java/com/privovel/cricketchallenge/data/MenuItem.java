package com.privovel.cricketchallenge.data;

/**
 * One line of a popup menu.
 */
public class MenuItem {

    /**
     * Changeable so that MenuItemAdapter.setItemText can relabel an item in place.
     */
    private String text;

    public MenuItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
