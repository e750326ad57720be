/*
 * Wraps the App42 StorageService for one database. Each public call issues a storage request,
 * converts the response on App42's callback thread and hands the result, or the exception message,
 * to the listener through post. Categories and questions are converted with Gson, games with
 * QuizGame.fromJson and toJson. Game writes go through insertGame for new games and saveGame for
 * existing ones; both report through postGame, as do the game reads. updateGameOnServer and
 * startRandomGame each read before they write, so their listener is called only after two
 * requests.
 */
package com.privovel.cricketchallenge.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.privovel.cricketchallenge.data.Category;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.data.QuizQuestion;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.storage.Storage;
import com.shephertz.app42.paas.sdk.android.storage.StorageService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Games, categories and questions on the App42 JSON storage. A game is stored as
 * QuizGame.toJson(true) under its game id. Every listener is called on the main thread.
 */
public class DataServer {
    private static final String TAG = DataServer.class.getSimpleName();
    /**
     * The collection names below all live in this one database, and submitted questions are kept
     * in a collection apart from the playable ones.
     */
    private static final String DB_NAME = "cricketchallenge";
    private static final String GAMES = "games";
    private static final String CATEGORIES = "categories";
    private static final String QUESTIONS = "questions";
    private static final String SUBMITTED_QUESTIONS = "submitted_questions";

    public interface GetCategoriesListener {
        void onSuccess(List<Category> categories);

        void onError(String error);
    }

    public interface GetGameListener {
        void onSuccess(QuizGame game);

        void onError(String error);
    }

    public interface GetQuestionsListener {
        void onSuccess(List<QuizQuestion> questions);

        void onError(String error);
    }

    public interface SubmitQuestionListener {
        void onSuccess();

        void onError(String error);
    }

    /**
     * Built when a DataServer is created; App42API.initialize runs in the Application's onCreate,
     * before any screen creates one.
     */
    private final StorageService storage = App42API.buildStorageService();
    private final Gson gson = new Gson();

    /**
     * The context may be null: the backend does not need one.
     */
    public DataServer(Context context) {
    }

    public void getAllCategories(final GetCategoriesListener listener) {
        storage.findAllDocuments(DB_NAME, CATEGORIES, new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                // Each stored document becomes one Category via Gson; the list is built on the
                // callback thread and delivered on the main thread.
                final List<Category> categories = new ArrayList<>();
                for (Storage.JSONDocument doc : ((Storage) response).getJsonDocList()) {
                    categories.add(gson.fromJson(doc.getJsonDoc(), Category.class));
                }
                post(new Runnable() {
                    public void run() {
                        listener.onSuccess(categories);
                    }
                });
            }

            @Override
            public void onException(final Exception ex) {
                post(new Runnable() {
                    public void run() {
                        // Only the exception's message reaches the listener, and that message may
                        // be null.
                        listener.onError(ex.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Joins the oldest open random game with these counts that another user created, as its "to"
     * player; or else creates an open random game with username as the "from" player.
     */
    public void startRandomGame(final String username, final int nrOvers, final int nrQuestions, final GetGameListener listener) {
        // Fetches every game whose status is OPEN; the other conditions are checked in code.
        storage.findDocumentByKeyValue(DB_NAME, GAMES, "gameStatus", QuizGame.GameStatus.OPEN.name(), new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                for (Storage.JSONDocument doc : ((Storage) response).getJsonDocList()) {
                    QuizGame game = QuizGame.fromJson(doc.getDocId(), doc.getJsonDoc());
                    // A game qualifies when it is random, was not created by this user and has the
                    // same numbers of overs and questions; the first match in the returned order
                    // is taken.
                    if (game.getGameType() == QuizGame.GameType.RANDOM && !username.equals(game.getFromUsername())
                            && game.getNrOvers() == nrOvers && game.getNrQuestions() == nrQuestions) {
                        game.setToUsername(username);
                        game.setGameStatus(QuizGame.GameStatus.PLAYING);
                        // The joining user is the "to" player, so iAmFrom is false on the joined
                        // copy.
                        game.setIAmFrom(false);
                        // The whole game is written back with the new player and PLAYING status;
                        // the return skips the fallback insert.
                        saveGame(game, listener);
                        return;
                    }
                }
                // With no match, the new open game has no "to" player, so a later
                // updateGameOnServer by its creator picks up whoever joins.
                insertGame(newGame(QuizGame.GameType.RANDOM, QuizGame.GameStatus.OPEN, username, null, nrOvers, nrQuestions), listener);
            }

            @Override
            public void onException(Exception ex) {
                postGameError(listener, ex);
            }
        });
    }

    /**
     * Creates a challenge game, already playing, from username to opponent.
     */
    public void startNewGame(String username, String opponent, int nrOvers, int nrQuestions, GetGameListener listener) {
        insertGame(newGame(QuizGame.GameType.CHALLENGE, QuizGame.GameStatus.PLAYING, username, opponent, nrOvers, nrQuestions), listener);
    }

    public void getGameFromServer(final String gameId, final GetGameListener listener) {
        storage.findDocumentById(DB_NAME, GAMES, gameId, new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                // findDocumentById answers with a list, and its first document is taken as the
                // game.
                QuizGame game = QuizGame.fromJson(gameId, ((Storage) response).getJsonDocList().get(0).getJsonDoc());
                // Which side the reader plays is worked out from the saved username: the creator
                // gets true, the joined player false.
                game.setIAmFrom(game.getFromUsername().equals(Settings.getInstance().getUsername()));
                postGame(listener, game);
            }

            @Override
            public void onException(Exception ex) {
                postGameError(listener, ex);
            }
        });
    }

    /**
     * Writes the game over its stored copy. A game that has no "to" player yet takes the stored
     * one and its status, so a creator's update does not undo a join made meanwhile.
     */
    public void updateGameOnServer(final QuizGame game, final GetGameListener listener) {
        storage.findDocumentById(DB_NAME, GAMES, game.getGameId(), new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                QuizGame stored = QuizGame.fromJson(game.getGameId(), ((Storage) response).getJsonDocList().get(0).getJsonDoc());
                // Example: the creator's copy has no "to" player while another user has joined,
                // storing their name and PLAYING. The creator's update copies both before writing,
                // so the join survives. A game that already has a "to" player is written as it
                // stands.
                if (game.getToUsername() == null && stored.getToUsername() != null) {
                    game.setToUsername(stored.getToUsername());
                    game.setGameStatus(stored.getGameStatus());
                }
                saveGame(game, listener);
            }

            @Override
            public void onException(Exception ex) {
                postGameError(listener, ex);
            }
        });
    }

    /**
     * count questions of the category, chosen at random, each with a new id and unanswered.
     */
    public void getQuestions(Category category, final int count, final GetQuestionsListener listener) {
        storage.findDocumentByKeyValue(DB_NAME, QUESTIONS, "category", category.getCategory(), new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                // Copied into a new list so it can be shuffled without touching the response.
                final List<Storage.JSONDocument> docs = new ArrayList<>(((Storage) response).getJsonDocList());
                // Fewer stored questions than asked is an error rather than a short over; for
                // example, count 6 with 4 stored gives "only 4 questions in this category".
                if (docs.size() < count) {
                    post(new Runnable() {
                        public void run() {
                            listener.onError("only " + docs.size() + " questions in this category");
                        }
                    });
                    return;
                }
                // Shuffling the whole list and taking the first count gives count distinct
                // questions in random order.
                Collections.shuffle(docs);
                final List<QuizQuestion> questions = new ArrayList<>();
                for (Storage.JSONDocument doc : docs.subList(0, count)) {
                    QuizQuestion question = gson.fromJson(doc.getJsonDoc(), QuizQuestion.class);
                    // Each question's id is set to its storage document id.
                    question.setQuestionId(doc.getDocId());
                    questions.add(question);
                }
                post(new Runnable() {
                    public void run() {
                        listener.onSuccess(questions);
                    }
                });
            }

            @Override
            public void onException(final Exception ex) {
                post(new Runnable() {
                    public void run() {
                        listener.onError(ex.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Stores a player's question with its category among the submitted questions, for review.
     */
    public void submitQuestion(Category category, QuizQuestion question, final SubmitQuestionListener listener) {
        // The question is serialised to a JSON tree so the category name can be added as a
        // "category" property, the same key getQuestions searches on.
        JsonObject doc = gson.toJsonTree(question).getAsJsonObject();
        doc.addProperty("category", category.getCategory());
        storage.insertJSONDocument(DB_NAME, SUBMITTED_QUESTIONS, doc.toString(), new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                post(new Runnable() {
                    public void run() {
                        listener.onSuccess();
                    }
                });
            }

            @Override
            public void onException(final Exception ex) {
                post(new Runnable() {
                    public void run() {
                        listener.onError(ex.getMessage());
                    }
                });
            }
        });
    }

    private QuizGame newGame(QuizGame.GameType type, QuizGame.GameStatus status, String from, String to, int nrOvers, int nrQuestions) {
        QuizGame game = new QuizGame();
        game.setGameType(type);
        game.setGameStatus(status);
        game.setFromUsername(from);
        game.setToUsername(to);
        game.setNrOvers(nrOvers);
        game.setNrQuestions(nrQuestions);
        // Both callers create the game for the user who starts it; the game has no id until
        // insertGame stores it.
        game.setIAmFrom(true);
        return game;
    }

    /**
     * Stores a new game; its document id becomes the game id.
     */
    private void insertGame(final QuizGame game, final GetGameListener listener) {
        storage.insertJSONDocument(DB_NAME, GAMES, game.toJson(true), new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                // The id is set before postGame, so the listener receives a game that can be saved
                // and fetched by id.
                game.setGameId(((Storage) response).getJsonDocList().get(0).getDocId());
                postGame(listener, game);
            }

            @Override
            public void onException(Exception ex) {
                postGameError(listener, ex);
            }
        });
    }

    private void saveGame(final QuizGame game, final GetGameListener listener) {
        // Replaces the document whose id is the game id, so the game must already have come from
        // insertGame or from the server.
        storage.updateDocumentByDocId(DB_NAME, GAMES, game.getGameId(), game.toJson(true), new App42CallBack() {
            @Override
            public void onSuccess(Object response) {
                postGame(listener, game);
            }

            @Override
            public void onException(Exception ex) {
                postGameError(listener, ex);
            }
        });
    }

    private static void postGame(final GetGameListener listener, final QuizGame game) {
        // Stamped on the callback thread on each successful game call, reads included, before the
        // listener runs.
        game.setLastUpdateTimeUTC();
        post(new Runnable() {
            public void run() {
                listener.onSuccess(game);
            }
        });
    }

    private static void postGameError(final GetGameListener listener, final Exception ex) {
        post(new Runnable() {
            public void run() {
                listener.onError(ex.getMessage());
            }
        });
    }

    private static void post(Runnable runnable) {
        // Queues the runnable on the main looper, so listeners never run inside the App42 callback
        // and may touch views.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
