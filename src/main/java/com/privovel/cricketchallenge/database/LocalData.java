/*
 * Stores the app's local state in SQLite through one shared DatabaseHelper: game-data JSON, quiz
 * games as JSON keyed by game id, per-game avatars and per-over categories, challenges, friend and
 * blocked names, scores that failed to send, and chat messages with a per-user conversation
 * summary. Each public method gets a database from the helper, runs one or a few queries or
 * writes, and then calls closeDatabase, which does nothing, so the helper's connection stays open.
 * Game and challenge rows are rebuilt from cursors by gameFromCursor and challengeFromCursor. Game
 * and challenge writes notify one static listener after the row is written. Only insertUpdateGame
 * takes a lock.
 */
package com.privovel.cricketchallenge.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.privovel.cricketchallenge.data.Category;
import com.privovel.cricketchallenge.data.Challenge;
import com.privovel.cricketchallenge.data.Chat;
import com.privovel.cricketchallenge.data.Conversation;
import com.privovel.cricketchallenge.data.GameData;
import com.privovel.cricketchallenge.data.HistoryQuizGame;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.data.QuizUser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Instances share static state. The helper is built by the first constructor call and reused by
 * every later instance. The listener is global, so setting it through any instance replaces the
 * earlier one.
 */
public class LocalData {

    /**
     * Built lazily from the Context passed to the first LocalData constructor. Later contexts are
     * ignored.
     */
    private static DatabaseHelper dbHelper = null;

    /**
     * Stays null until set. While it is null, inserts run without any notification.
     */
    private static OnDatabaseEventListener databaseEventListener;

    /**
     * Passing null turns notifications off again.
     */
    public static void setDatabaseEventListener(OnDatabaseEventListener listener) {
        databaseEventListener = listener;
    }

    /**
     * Both callbacks run on the thread that did the write, right after the row is stored.
     * onGameInsertedUpdated runs inside the LocalData class lock, so work done there delays other
     * game updates.
     */
    public interface OnDatabaseEventListener {
        void onChallengeInserted(Challenge challenge);

        void onGameInsertedUpdated(QuizGame game);
    }

    /**
     * Only the first call creates the helper; later calls with a different Context reuse it.
     */
    public LocalData(Context context) {
        if(dbHelper == null) {
            dbHelper = new DatabaseHelper(context);
        }
    }

    // The shared helper keeps the database open; nothing to do here.
    private void closeDatabase(SQLiteDatabase db) {
    }

    /**
     * Reads the first row of the gamedata table and parses its JSON. Returns null when the table
     * is empty.
     */
    public GameData getGameData() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        GameData gameData = null;
        Cursor cursor = db.query("gamedata", null, null, null, null, null, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                String json = cursor.getString(cursor.getColumnIndex("game_data"));
                gameData = GameData.fromJson(json);
            }
            cursor.close();
        }
        closeDatabase(db);
        return gameData;
    }

    /**
     * Finds out whether a row exists by reading and parsing it through getGameData. The update has
     * no where clause, so it rewrites every row in gamedata. An insert happens only when the table
     * is empty, which keeps one stored value.
     */
    public void saveGameData(GameData gameData) {
        boolean exists = false;
        if(getGameData() != null)
            exists = true;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("game_data", gameData.toJson());

        if(exists)
            db.update("gamedata", cv, null, null);
        else
            db.insert("gamedata", null, cv);

        closeDatabase(db);
    }

    /**
     * Runs under one lock for every LocalData instance, so that two updates for the same game
     * cannot both see "no existing row" and insert it twice. The lookup must come before the
     * write, because the stored row supplies the merge values and the row id.
     */
    public void insertUpdateGame(QuizGame game) {
        synchronized (LocalData.class) {
            QuizGame existGame = getGame(game.getGameId());

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("game_id", game.getGameId());

            if(existGame != null) {
                // The opponent name and the status are copied from the stored game only when the
                // incoming game has no opponent name and the stored one does. Example: stored
                // toUsername "bob" with status PLAYING, incoming toUsername null, so the saved and
                // returned game has "bob" and PLAYING. In every other case the incoming status is
                // kept.
                if(game.getToUsername() == null && existGame.getToUsername() != null) {
                    game.setToUsername(existGame.getToUsername());
                    game.setGameStatus(existGame.getGameStatus());
                }
                cv.put("game_data", game.toJson(false));
                // The row is matched by game_id. Putting game_id in the values again writes the
                // same value back.
                db.update("games", cv, "game_id=?", new String[]{game.getGameId()});
                // update does not return a row id, so the id comes from the stored game. Callers
                // and the listener then see the id of the existing row.
                game.setDbRowId(existGame.getDbRowId());
                Log.d("Database", "updated existing game " + game.getGameId() + ", my turn=" + game.isMyTurn());
            }
            else {
                cv.put("game_data", game.toJson(false));
                // SQLiteDatabase.insert returns -1 when the insert fails, and that value is then
                // stored as the game's row id.
                long id = db.insert("games", null, cv);
                game.setDbRowId(id);
                Log.d("Database", "inserted new game " + game.getGameId() + ", my turn=" + game.isMyTurn());
            }

            // Called while still holding the lock, after the row id has been set on the game.
            if(databaseEventListener != null) {
                databaseEventListener.onGameInsertedUpdated(game);
            }

            closeDatabase(db);
        }
    }

    /**
     * Returns the first row matching the game id, or null when there is none.
     */
    public QuizGame getGame(String gameId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        QuizGame game = null;
        Cursor cursor = db.query("games", null, "game_id=?", new String[] { gameId }, null, null, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                game = gameFromCursor(cursor);
            }
            cursor.close();
        }
        closeDatabase(db);
        return game;
    }

    /**
     * Loads every game row and filters in Java, because status, turn and sync state live inside
     * the stored JSON. Only OPEN and PLAYING games qualify. With waiting=true it keeps
     * synchronised games where it is not my turn. With waiting=false it keeps games where it is my
     * turn or that are unsynchronised. Example: an unsynchronised game on the opponent's turn
     * appears only in the waiting=false list.
     */
    public List<QuizGame> getCurrentGames(boolean waiting) {
        long start = System.currentTimeMillis();
        Log.d("LocalData", "started getting current games");
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<QuizGame> games = new ArrayList<>();
        Cursor cursor = db.query("games", null, null, null, null, null, null);
        if(cursor != null) {
            while(cursor.moveToNext()) {
                QuizGame game = gameFromCursor(cursor);
                // Games that are FINISHED, EXPIRED or in any other state are dropped here,
                // whatever the waiting flag.
                if(game.getGameStatus() == QuizGame.GameStatus.OPEN
                        || game.getGameStatus() == QuizGame.GameStatus.PLAYING) {
                    if(waiting && !game.isMyTurn() && game.isSynchronised())
                        games.add(game);
                    // unsynchronised games are listed with the ones needing my move
                    else if(!waiting && (game.isMyTurn() || !game.isSynchronised()))
                        games.add(game);
                }
            }
            cursor.close();
        }
        closeDatabase(db);
        long duration = System.currentTimeMillis() - start;
        Log.d("LocalData", "getting current games took " + duration);
        return games;
    }

    /**
     * Rows are read newest-first by _id. A positive count limits the rows read before the status
     * filter, so fewer than count games can come back. Example: count 5 where two of the five
     * newest rows are open games gives at most 3 results. A count of zero or less reads all rows.
     */
    public List<HistoryQuizGame> getFinishedGames(int count) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<HistoryQuizGame> games = new ArrayList<>();
        Cursor cursor;
        if(count > 0) {
            // SQLiteDatabase.query takes the limit as a string.
            cursor = db.query("games", null, null, null, null, null, "_id desc", "" + count);
        }
        else {
            cursor = db.query("games", null, null, null, null, null, "_id desc");
        }
        if(cursor != null) {
            while(cursor.moveToNext()) {
                QuizGame game = gameFromCursor(cursor);
                if(game.getGameStatus() == QuizGame.GameStatus.FINISHED
                        || game.getGameStatus() == QuizGame.GameStatus.EXPIRED) {
                    HistoryQuizGame item = new HistoryQuizGame(game);
                    // Reuses the open handle through the private isFriend overload, so no new
                    // database lookup is made for each row.
                    item.setFriend(isFriend(db, item.getUsername()));
                    games.add(item);
                }
            }
            cursor.close();
        }
        closeDatabase(db);
        return games;
    }

    /**
     * Builds the game from its stored id and JSON, then attaches the SQLite _id. Callers such as
     * insertUpdateGame rely on that row id being present.
     */
    private QuizGame gameFromCursor(Cursor cursor) {
        String gameId = cursor.getString(cursor.getColumnIndex("game_id"));
        String json = cursor.getString(cursor.getColumnIndex("game_data"));
        QuizGame game = QuizGame.fromJson(gameId, json);
        game.setDbRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        return game;
    }

    /**
     * Removes the game row together with the category and avatar rows stored under the same game
     * id.
     */
    public void deleteGame(String gameId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("games", "game_id=?", new String[] { gameId });
        db.delete("game_categories", "game_id=?", new String[] { gameId });
        db.delete("game_avatars", "game_id=?", new String[] { gameId });
        closeDatabase(db);
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 and stores it as Base64 text in the game_data
     * column. Each call adds a new row, and getGameAvatar reads only the first row the query
     * returns for the id.
     */
    public void insertGameAvatar(String gameId, Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        String stringBitmap = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("game_id", gameId);
        cv.put("game_data", stringBitmap);

        db.insert("game_avatars", null, cv);
        closeDatabase(db);
    }

    /**
     * Returns null when no avatar row exists. BitmapFactory.decodeByteArray also returns null when
     * the stored bytes cannot be decoded as an image.
     */
    public Bitmap getGameAvatar(String gameId) {
        String stringBitmap = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("game_avatars", null, "game_id=?", new String[] { gameId }, null, null, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                stringBitmap = cursor.getString(cursor.getColumnIndex("game_data"));
            }
            cursor.close();
        }
        closeDatabase(db);
        Bitmap bitmap = null;
        if(stringBitmap != null) {
            byte[] bytes = Base64.decode(stringBitmap, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return bitmap;
    }

    /**
     * Inserts only category names not yet stored. An existing name keeps its old display name. A
     * name repeated within the list is inserted once, because the second lookup finds the row just
     * added.
     */
    public void insertCategories(List<Category> categories) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for(Category cat : categories) {
            Cursor cursor = db.query("categories", null, "cat_name=?", new String[] { cat.getCategory() }, null,
                    null, null);
            boolean exists = false;
            if(cursor != null) {
                exists = cursor.moveToFirst();
                cursor.close();
            }
            if(!exists) {
                ContentValues cv = new ContentValues();
                cv.put("cat_name", cat.getCategory());
                cv.put("display_name", cat.getDisplayName());
                db.insert("categories", null, cv);
            }
        }
        closeDatabase(db);
    }

    /**
     * No order is given, so categories come back in whatever order SQLite returns the rows.
     */
    public List<Category> getAllCategories() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<Category> categories = new ArrayList<>();

        Cursor cursor = db.query("categories", null, null,null,null,null,null);

        if(cursor != null) {
            while(cursor.moveToNext()) {
                Category cat = new Category();
                cat.setCategory(cursor.getString(cursor.getColumnIndex("cat_name")));
                cat.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
                categories.add(cat);
            }
            cursor.close();
        }

        closeDatabase(db);
        return categories;
    }

    /**
     * Stores the three categories offered for one over of a game. Each call inserts a new row, and
     * getGameOverCategories reads only the first one.
     */
    public void saveGameOverCategories(String gameId, int overNr, String cat1, String cat2, String cat3) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("game_id", gameId);
        cv.put("over_nr", overNr);
        cv.put("cat_1", cat1);
        cv.put("cat_2", cat2);
        cv.put("cat_3", cat3);

        db.insert("game_categories", null, cv);
        closeDatabase(db);
    }

    /**
     * Maps the three stored category names back to full Category objects from getAllCategories, so
     * display names come from the categories table.
     */
    public List<Category> getGameOverCategories(String gameId, int overNr) {
        List<Category> allCategories = getAllCategories();

        List<Category> gameCategories = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("game_categories", null, "game_id=? AND over_nr=?",
                new String[] { gameId, overNr + ""}, null, null, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                // List.indexOf relies on Category equality, so the match depends on how Category
                // compares a name-only instance. A name not found is skipped, which can leave
                // fewer than three entries.
                int index = allCategories.indexOf(new Category(cursor.getString(cursor.getColumnIndex("cat_1"))));
                if(index > -1)
                    gameCategories.add(allCategories.get(index));
                index = allCategories.indexOf(new Category(cursor.getString(cursor.getColumnIndex("cat_2"))));
                if(index > -1)
                    gameCategories.add(allCategories.get(index));
                index = allCategories.indexOf(new Category(cursor.getString(cursor.getColumnIndex("cat_3"))));
                if(index > -1)
                    gameCategories.add(allCategories.get(index));
            }
            cursor.close();
        }
        return gameCategories;
    }

    /**
     * The date is stored as epoch milliseconds and the status as its enum ordinal. Reordering the
     * ChallengeStatus constants would change the meaning of rows already stored. The listener is
     * called after the insert.
     */
    public void insertChallenge(Challenge challenge) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("challenge_guid", challenge.getChallengeGuid());
        cv.put("challenge_date", challenge.getChallengeDate().getMillis());
        cv.put("challenge_user", challenge.getUsername());
        cv.put("status", challenge.getStatus().ordinal());
        db.insert("challenges", null, cv);

        if(databaseEventListener != null) {
            databaseEventListener.onChallengeInserted(challenge);
        }
        closeDatabase(db);
    }

    /**
     * The ordinal is bound as a string parameter, in the same form insertChallenge stored it.
     */
    public List<Challenge> getChallengesByStatus(Challenge.ChallengeStatus status) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Challenge> challenges = new ArrayList<>();
        Cursor cursor = db.query("challenges", null, "status=?",
                new String[] { status.ordinal() + "" }, null, null, null);
        if(cursor != null) {
            while(cursor.moveToNext()) {
                challenges.add(challengeFromCursor(cursor));
            }
            cursor.close();
        }
        closeDatabase(db);
        return challenges;
    }

    /**
     * The stored ordinal is turned back into the enum by indexing values(). It must therefore
     * match the constant order used when the row was written.
     */
    private Challenge challengeFromCursor(Cursor cursor) {
        Challenge challenge = new Challenge();
        challenge.setChallengeGuid(cursor.getString(cursor.getColumnIndex("challenge_guid")));
        challenge.setUsername(cursor.getString(cursor.getColumnIndex("challenge_user")));
        challenge.setChallengeDate(new DateTime(cursor.getLong(cursor.getColumnIndex("challenge_date"))));
        challenge.setStatus(Challenge.ChallengeStatus.values()[cursor.getInt(cursor.getColumnIndex("status"))]);
        return challenge;
    }

    /**
     * Returns the first challenge stored for the user, with no ordering, or null when there is
     * none.
     */
    public Challenge getChallengeByUser(String username) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Challenge challenge = null;
        Cursor cursor = db.query("challenges", null, "challenge_user=?", new String[] { username }, null, null, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                challenge = challengeFromCursor(cursor);
            }
            cursor.close();
        }
        closeDatabase(db);
        return challenge;
    }

    /**
     * Returns null when no challenge has this id.
     */
    public Challenge getChallengeByGuid(String challengeGuid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Challenge challenge = null;
        Cursor cursor = db.query("challenges", null, "challenge_guid=?", new String[] { challengeGuid }, null, null, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                challenge = challengeFromCursor(cursor);
            }
            cursor.close();
        }
        closeDatabase(db);
        return challenge;
    }

    public void deleteChallenge(String challengeGuid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("challenges", "challenge_guid=?", new String[] { challengeGuid });
        closeDatabase(db);
    }

    /**
     * Only the status column changes. If no row has the id, nothing happens.
     */
    public void setChallengeAccepted(String challengeGuid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", Challenge.ChallengeStatus.ACCEPTED.ordinal());
        db.update("challenges", cv, "challenge_guid=?", new String[] { challengeGuid });
        closeDatabase(db);
    }

    /**
     * A null name is ignored. Otherwise the name is inserted only when no row with it exists, so
     * the table holds each friend once.
     */
    public void insertFriend(String username) {
        if(username == null)
            return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        boolean exists = false;
        Cursor cursor = db.query("friends", null, "friend_username=?", new String[] { username }, null, null,
                "friend_username");
        if(cursor != null) {
            exists = cursor.getCount() > 0;
            cursor.close();
        }

        if(!exists) {
            cv.put("friend_username", username);
            db.insert("friends", null, cv);
        }
        closeDatabase(db);
    }

    public void removeFriend(String username) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("friends", "friend_username=?", new String[] { username });
        closeDatabase(db);
    }

    /**
     * Names are sorted by friend_username.
     */
    public List<String> getFriends() {
        List<String> friends = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        assert db != null;
        Cursor cursor = db.query("friends", null, null, null, null, null, "friend_username");
        if(cursor != null) {
            while(cursor.moveToNext()) {
                friends.add(cursor.getString(cursor.getColumnIndex("friend_username")));
            }
            cursor.close();
        }
        closeDatabase(db);
        return friends;
    }

    /**
     * Wraps each stored friend name in a QuizUser marked as a friend. No other user data is
     * loaded.
     */
    public List<QuizUser> getFriendsAsUsers() {
        List<String> friends = getFriends();
        List<QuizUser> users = new ArrayList<>();
        for(String friend : friends) {
            QuizUser user = new QuizUser(friend);
            user.setFriend(true);
            users.add(user);
        }
        return users;
    }

    public boolean isFriend(String username) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean isFriend = isFriend(db, username);
        closeDatabase(db);
        return isFriend;
    }

    /**
     * Takes the handle as a parameter so that getFinishedGames can check many names on one open
     * database. A null name returns false without querying.
     */
    private boolean isFriend(SQLiteDatabase db, String username) {
        boolean isFriend = false;
        assert db != null;
        if(username != null) {
            Cursor cursor = db.query("friends", null, "friend_username=?", new String[]{username}, null, null, null);
            if(cursor != null) {
                if(cursor.getCount() > 0)
                    isFriend = true;
                else
                    isFriend = false;
                cursor.close();
            }
        }
        return isFriend;
    }

    /**
     * Uses the same check-then-insert pattern as insertFriend, so each name is stored once. Unlike
     * insertFriend, it has no early return for null.
     */
    public void insertBlocked(String username) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        boolean exists = false;
        Cursor cursor = db.query("blocked", null, "friend_username=?", new String[] { username }, null, null,
                "friend_username");
        if(cursor != null) {
            exists = cursor.getCount() > 0;
            cursor.close();
        }

        if(!exists) {
            cv.put("friend_username", username);
            db.insert("blocked", null, cv);
        }
        closeDatabase(db);
    }

    public void removeBlocked(String username) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("blocked", "friend_username=?", new String[] { username });
        closeDatabase(db);
    }

    /**
     * True when at least one blocked row has the name.
     */
    public boolean isBlocked(String username) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean isBlocked = false;
        Cursor cursor = db.query("blocked", null, "friend_username=?", new String[] { username }, null, null,
                null);
        if(cursor != null) {
            if(cursor.getCount() > 0)
                isBlocked = true;
            else
                isBlocked = false;
            cursor.close();
        }
        closeDatabase(db);
        return isBlocked;
    }

    public List<String> getBlocked() {
        List<String> blocked = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        assert db != null;
        Cursor cursor = db.query("blocked", null, null, null, null, null, "friend_username");
        if(cursor != null) {
            while(cursor.moveToNext()) {
                blocked.add(cursor.getString(cursor.getColumnIndex("friend_username")));
            }
            cursor.close();
        }
        closeDatabase(db);
        return blocked;
    }

    /**
     * Returns each failed score as a pair of game name and points, in table order. Because
     * insertScoreSendError always adds a row, the same game can appear more than once.
     */
    public List<Pair<String, Integer>> getScoresSendError() {
        List<Pair<String, Integer>> scores = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("score_errors", null, null, null, null, null, null);
        if(cursor != null) {
            while(cursor.moveToNext()) {
                String game = cursor.getString(cursor.getColumnIndex("game_name"));
                Integer points = cursor.getInt(cursor.getColumnIndex("points"));
                Pair<String, Integer> score = new Pair<>(game, points);
                scores.add(score);
            }
            cursor.close();
        }
        closeDatabase(db);
        return scores;
    }

    public void insertScoreSendError(String gameName, int points) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("game_name", gameName);
        cv.put("points", points);
        db.insert("score_errors", null, cv);
        closeDatabase(db);
    }

    /**
     * Deletes every stored failed score for the game name, not only one row.
     */
    public void deleteScoreSendError(String gameName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("score_errors", "game_name=?", new String[] { gameName });
        closeDatabase(db);
    }

    /**
     * Stores the chat, then updates the conversation summary from the same values. Returns the new
     * row id narrowed to int, which is -1 if the insert failed.
     */
    public int insertChat(Chat chat) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("from_to", chat.getFromTo());
        cv.put("message", chat.getMessage());
        cv.put("on_date", chat.getOnDate());
        cv.put("outgoing", chat.isOutgoing() ? 1 : 0);
        long id = db.insert("chats", null, cv);

        insertConversation(db, cv);

        closeDatabase(db);
        return (int)id;
    }

    /**
     * Same as the other overload, except that the timestamp is the current time instead of a value
     * from a Chat.
     */
    public int insertChat(String fromTo, String message, boolean isOutgoing) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("from_to", fromTo);
        cv.put("message", message);
        cv.put("on_date", System.currentTimeMillis());
        cv.put("outgoing", isOutgoing ? 1 : 0);
        long id = db.insert("chats", null, cv);

        insertConversation(db, cv);

        closeDatabase(db);
        return (int)id;
    }

    /**
     * Messages for the user come in ascending on_date order. The row id is read from column 0,
     * which needs the table's first column to be the id.
     */
    public List<Chat> getChats(String user) {
        List<Chat> chats = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        assert db != null;
        Cursor cursor = db.query("chats", null, "from_to=?", new String[] { user }, null, null, "on_date");
        if(cursor != null) {
            while(cursor.moveToNext()) {
                Chat chat = new Chat();
                chat.setDbId(cursor.getLong(0));
                chat.setFromTo(cursor.getString(cursor.getColumnIndex("from_to")));
                chat.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                chat.setOnDate(cursor.getLong(cursor.getColumnIndex("on_date")));
                chat.setOutgoing(cursor.getInt(cursor.getColumnIndex("outgoing")) == 1);
                chats.add(chat);
            }
            cursor.close();
        }
        closeDatabase(db);
        return chats;
    }

    public void deleteChat(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("chats", "_id=?", new String[] { id + "" });
        closeDatabase(db);
    }

    /**
     * Removes the user's messages and the conversation summary row, so the user disappears from
     * getConversations.
     */
    public void deleteAllChats(String username) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("chats", "from_to=?", new String[] { username });
        db.delete("conversations", "username=?", new String[] { username });
        closeDatabase(db);
    }

    /**
     * Keeps one summary row per user with a running message count. last_date is always the current
     * time, not the chat's on_date. Example: a stored count of 4 is updated to 5 with the new
     * message. With no stored row, a new one is inserted with count 1.
     */
    private void insertConversation(SQLiteDatabase db, ContentValues cvChat) {
        int count = 0;
        Cursor cursor = db.query("conversations", null, "username=?",
                new String[] { cvChat.get("from_to").toString() }, null, null, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("message_count"));
            }
            cursor.close();
        }

        ContentValues cvConv = new ContentValues();
        cvConv.put("username", cvChat.get("from_to").toString());
        cvConv.put("last_date", System.currentTimeMillis());
        cvConv.put("last_message", cvChat.get("message").toString());
        if(count > 0) {
            cvConv.put("message_count", ++count);
            db.update("conversations", cvConv, "username=?",
                    new String[] { cvChat.get("from_to").toString() });
        }
        else {
            cvConv.put("message_count", 1);
            db.insert("conversations", null, cvConv);
        }
    }

    /**
     * Summaries come newest first by last_date. dbId comes from column 0.
     */
    public List<Conversation> getConversations() {
        List<Conversation> conversations = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        assert db != null;
        Cursor cursor = db.query("conversations", null, null, null, null, null, "last_date desc");
        if(cursor != null) {
            while(cursor.moveToNext()) {
                Conversation conversation = new Conversation();
                conversation.setDbId(cursor.getLong(0));
                conversation.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                conversation.setLastMessage(cursor.getString(cursor.getColumnIndex("last_message")));
                conversation.setCount(cursor.getInt(cursor.getColumnIndex("message_count")));
                conversation.setLastDate(cursor.getLong(cursor.getColumnIndex("last_date")));
                conversations.add(conversation);
            }
            cursor.close();
        }
        closeDatabase(db);
        return conversations;
    }
}
