package com.privovel.cricketchallenge.activities;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.privovel.cricketchallenge.data.Category;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.data.QuizQuestion;
import com.privovel.cricketchallenge.database.Settings;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * Small fixtures shared by the start, game start and find player tests: the signed-in name, a
 * device for push messages, and challenge games built with the app's own classes.
 */
final class Players {

    /**
     * This class holds static fixtures only and is never instantiated.
     */
    private Players() {
    }

    static void signIn(String username) {
        Settings.getInstance().setUsername(username);
    }

    /**
     * A playing challenge game of one over of three questions against opponent, from my side,
     * last updated hoursAgo: I answered myCorrect right, the opponent none.
     */
    static QuizGame game(String gameId, String opponent, int nrOvers, int myOvers, int otherOvers, int myCorrect, int hoursAgo) {
        QuizGame game = new QuizGame();
        game.setGameType(QuizGame.GameType.CHALLENGE);
        game.setGameStatus(QuizGame.GameStatus.PLAYING);
        // The signed-in name becomes the from side, so signIn must run before game().
        game.setFromUsername(Settings.getInstance().getUsername());
        game.setToUsername(opponent);
        game.setNrOvers(nrOvers);
        game.setNrQuestions(3);
        List<QuizQuestion> questions = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            QuizQuestion question = new QuizQuestion("q" + i, "a", "b", "c", "d");
            question.setFromAnswerIndex(i < myCorrect ? 0 : 1);
            question.setToAnswerIndex(1);
            questions.add(question);
        }
        game.addOver(new Category("laws"), questions);
        // Order matters here: the opponent's overs are advanced before setIAmFrom(true), and mine
        // after it.
        for (int i = 0; i < otherOvers; i++) game.incCurrentOver();
        game.setIAmFrom(true);
        for (int i = 0; i < myOvers; i++) game.incCurrentOver();
        // The update time is set through a Gson round trip and fromJson. With hoursAgo 24 it lands
        // 86,400,000 ms before now.
        JsonObject json = new Gson().toJsonTree(game).getAsJsonObject();
        json.addProperty("lastUpdateTimeUTC", new DateTime().minusHours(hoursAgo).getMillis());
        return QuizGame.fromJson(gameId, json.toString());
    }
}
