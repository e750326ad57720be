/*
 * Creates the app's local SQLite database: when the database file does not exist yet,
 * SQLiteOpenHelper calls onCreate, which runs the CREATE_TABLES statements in array order to build
 * eleven tables, each with its own TEXT and INTEGER columns after the shared key prefix.
 */
package com.privovel.cricketchallenge.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local SQLite schema that LocalData reads and writes. Every table starts with its _id, which
 * LocalData reads as column 0 for chats and conversations.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "cricketchallenge.db";
    /**
     * SQLiteOpenHelper compares this number with the one stored in the database file; raising it
     * makes the framework call onUpgrade for existing installs instead of onCreate.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Ends in a comma and a space so it can be pasted straight in front of each table's remaining
     * column list.
     */
    private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";

    private static final String[] CREATE_TABLES = {
            "CREATE TABLE gamedata (" + ID + "game_data TEXT)",
            "CREATE TABLE games (" + ID + "game_id TEXT, game_data TEXT)",
            "CREATE TABLE game_avatars (" + ID + "game_id TEXT, game_data TEXT)",
            "CREATE TABLE categories (" + ID + "cat_name TEXT, display_name TEXT)",
            "CREATE TABLE game_categories (" + ID
                    + "game_id TEXT, over_nr INTEGER, cat_1 TEXT, cat_2 TEXT, cat_3 TEXT)",
            "CREATE TABLE challenges (" + ID
                    + "challenge_guid TEXT, challenge_date INTEGER, challenge_user TEXT, status INTEGER)",
            "CREATE TABLE friends (" + ID + "friend_username TEXT)",
            "CREATE TABLE blocked (" + ID + "friend_username TEXT)",
            "CREATE TABLE score_errors (" + ID + "game_name TEXT, points INTEGER)",
            "CREATE TABLE chats (" + ID + "from_to TEXT, message TEXT, on_date INTEGER, outgoing INTEGER)",
            "CREATE TABLE conversations (" + ID
                    + "username TEXT, last_date INTEGER, last_message TEXT, message_count INTEGER)"
    };

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls onCreate inside a transaction, so if one statement fails, none of
        // the tables are kept.
        for (String sql : CREATE_TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far.
    }
}
