package com.privovel.cricketchallenge.social;

import android.view.View;
import android.widget.TextView;

import com.privovel.cricketchallenge.data.Category;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.data.QuizQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixtures: games as the app stores them (I am "from", one over of six questions of which mine
 * and theirs are answered right) and a view's text.
 */
public class TestGames {

    public static QuizGame game(String gameId, String other, QuizGame.GameStatus status, int mine, int theirs) {
        QuizGame game = new QuizGame();
        game.setGameId(gameId);
        game.setGameType(QuizGame.GameType.CHALLENGE);
        game.setGameStatus(status);
        game.setIAmFrom(true);
        game.setFromUsername("me");
        game.setToUsername(other);
        game.setNrOvers(1);
        List<QuizQuestion> questions = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            QuizQuestion question = new QuizQuestion("q" + i, "right", "a", "b", "c");
            // Index 0 is "right". For example, mine = 4 answers q0 to q3 right and q4 to q5 wrong.
            // Values above 6 act as 6, and 0 or less as none.
            question.setFromAnswerIndex(i < mine ? 0 : 1);
            question.setToAnswerIndex(i < theirs ? 0 : 1);
            questions.add(question);
        }
        game.addOver(new Category("laws"), questions);
        return game;
    }

    /** Both players have played the over. */
    public static QuizGame played(QuizGame game) {
        // There is one incCurrentOver per side, first as "from" and then as "to", and the game
        // ends back on "from".
        game.incCurrentOver();
        game.setIAmFrom(false);
        game.incCurrentOver();
        game.setIAmFrom(true);
        return game;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
