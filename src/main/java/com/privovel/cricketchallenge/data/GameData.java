/*
 * Holds the player's progress in one shared instance: points, coins, the stock of three power
 * plays, how many power plays were used, and the current achievement level. Power plays are picked
 * by an int code: 0 and 1 name two of them and any other value maps to the stump play. At the end
 * of a game, saveEndOfGameData adds coins and points, tries to raise the achievement one level and
 * persists the instance through LocalData as Gson JSON. initialise swaps the static instance for
 * stored data, so references obtained from getInstance before it still point to the old object.
 */
package com.privovel.cricketchallenge.data;

import android.content.Context;

import com.google.gson.Gson;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.database.LocalData;

public class GameData {
    /**
     * Created eagerly with defaults so getInstance never returns null, even before initialise
     * runs.
     */
    private static GameData instance = new GameData();
    private int points;
    private int coins;
    private int powerPlayRemove;
    private int powerPlayFree;
    private int powerPlayStump;
    private int powerPlaysUsed;
    private Achievement achievement = Achievement.TWELFTH_MAN;

    public static GameData getInstance() {
        return instance;
    }

    // private constructor
    private GameData() {
        // Each power play starts with one in stock and none used. Points and coins start at 0 and
        // the achievement at TWELFTH_MAN.
        powerPlayRemove = 1;
        powerPlayFree = 1;
        powerPlayStump = 1;
        powerPlaysUsed = 0;
    }

    public int getPoints() {
        return points;
    }

    /**
     * Negative amounts are allowed but the total never drops below 0. For example, 5 points plus
     * -8 leaves 0.
     */
    public void incPoints(int points) {
        this.points += points;
        if (this.points < 0) {
            this.points = 0;
        }
    }

    public int getCoins() {
        return coins;
    }

    /**
     * Unlike points, coins get no lower bound.
     */
    public void incCoins(int coins) {
        this.coins += coins;
    }

    public Achievement getAchievement() {
        return achievement;
    }

    /**
     * Moves up at most one level per call, and only when both the points and power-play thresholds
     * of the next level are met. For example, NUMBER_11 with 150 points and 6 plays used reaches
     * LOW_ORDER (100, 6). A second call then needs WK_BATSMAN's 200 and 9 and fails. At OPENER it
     * always returns false.
     */
    public boolean incAchievement() {
        boolean levelUp = false;
        if (achievement.ordinal() < Achievement.values().length - 1) {
            Achievement nextAch = GameData.Achievement.values()[achievement.ordinal() + 1];
            if (points >= nextAch.getPointsRequired() && powerPlaysUsed >= nextAch.getPowerPlaysRequired()) {
                achievement = nextAch;
                levelUp = true;
            }
        }
        return levelUp;
    }

    /**
     * Coins and points are added before the level check so this game's points count toward it; the
     * save then includes the new level.
     */
    public boolean saveEndOfGameData(Context context, int coins, int points) {
        incCoins(coins);
        incPoints(points);
        boolean levelUp = incAchievement();
        saveGameData(context);
        return levelUp;
    }

    /**
     * Code 0 gives the remove stock, 1 the free stock and any other code the stump stock.
     */
    public int getPowerPlayCount(int powerPlay) {
        return powerPlay == 0 ? powerPlayRemove : powerPlay == 1 ? powerPlayFree : powerPlayStump;
    }

    /**
     * Only an adjustment of exactly -1 counts as a use: a +1 or a -2 changes the stock but not
     * powerPlaysUsed. Stock has no bounds.
     */
    public void adjustPowerPlay(int powerPlay, int adjustment) {
        if (powerPlay == 0) {
            powerPlayRemove += adjustment;
        } else if (powerPlay == 1) {
            powerPlayFree += adjustment;
        } else {
            powerPlayStump += adjustment;
        }
        if (adjustment == -1) {
            powerPlaysUsed++;
        }
    }

    /**
     * Code 0 costs 5, code 1 costs 20 and any other code costs 10.
     */
    public int getPowerPlayCost(int powerPlay) {
        return powerPlay == 0 ? 5 : powerPlay == 1 ? 20 : 10;
    }

    public String getPowerPlayName(Context context, int powerPlay) {
        return powerPlay == 0 ? context.getString(R.string.pp_name_remove) : powerPlay == 1 ? context.getString(R.string.pp_name_free) : context.getString(R.string.pp_name_stump);
    }

    public int getPowerPlaysUsed() {
        return powerPlaysUsed;
    }

    /**
     * A null result from LocalData yields fresh defaults, so the static instance is never left
     * null.
     */
    public void initialise(Context context) {
        LocalData localData = new LocalData(context);
        instance = localData.getGameData();
        if (instance == null) {
            instance = new GameData();
        }
    }


    /**
     * Writes the static instance, which need not be the object this is called on.
     */
    public void saveGameData(Context context) {
        LocalData localData = new LocalData(context);
        localData.saveGameData(instance);
    }

    /**
     * Gson skips static fields, so the singleton reference is never part of the JSON.
     */
    public static GameData fromJson(String jsonStr) {
        Gson gson = new Gson();
        return gson.fromJson(jsonStr, GameData.class);
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this, GameData.class);
    }

    /**
     * Levels run in declaration order: incAchievement steps by ordinal, so reordering the
     * constants changes progression.
     */
    public enum Achievement {
        TWELFTH_MAN("Twelfth Man", 0, 0),
        NUMBER_11("Number 11", 20, 3),
        LOW_ORDER("Low Order", 100, 6),
        WK_BATSMAN("Wicket-keeper Batsman", 200, 9),
        ALL_ROUNDER("All Rounder", 400, 12),
        MIDDLE_ORDER("Middle Order", 800, 20),
        NUMBER_3("Number 3", 1500, 30),
        OPENING_PARTNER("Opening Partner", 3000, 30),
        OPENER("Opener", 5000, 50);

        private String displayName;
        private int pointsRequired;
        private int powerPlaysRequired;

        public String getDisplayName() {
            return displayName;
        }

        public int getPointsRequired() {
            return pointsRequired;
        }

        public int getPowerPlaysRequired() {
            return powerPlaysRequired;
        }

        Achievement (String displayName, int pointsRequired, int powerPlaysRequired) {
            this.displayName = displayName;
            this.pointsRequired = pointsRequired;
            this.powerPlaysRequired = powerPlaysRequired;
        }
    }
}
