package com.privovel.cricketchallenge.game;

import com.privovel.cricketchallenge.data.Category;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.data.QuizQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds games for the game screen and rule tests with the app's own data classes.
 */
final class Games {

    private Games() {
    }

    /** A playing challenge game between alice ("from") and bob, seen by alice when iAmFrom. */
    static QuizGame game(String gameId, boolean iAmFrom, int nrOvers, int nrQuestions) {
        QuizGame game = new QuizGame();
        game.setGameId(gameId);
        game.setGameType(QuizGame.GameType.CHALLENGE);
        game.setGameStatus(QuizGame.GameStatus.PLAYING);
        game.setFromUsername("alice");
        game.setToUsername("bob");
        game.setIAmFrom(iAmFrom);
        game.setNrOvers(nrOvers);
        game.setNrQuestions(nrQuestions);
        return game;
    }

    /** Adds an over of unanswered questions in the category "laws". */
    static void addOver(QuizGame game) {
        List<QuizQuestion> questions = new ArrayList<>();
        for (int i = 0; i < game.getNrQuestions(); i++) {
            // Texts and ids carry the over's index, so questions of different overs never match.
            QuizQuestion question = new QuizQuestion("Question " + game.getOvers().size() + "." + i,
                    "right " + i, "wrong " + i + "a", "wrong " + i + "b", "wrong " + i + "c");
            question.setQuestionId("q" + game.getOvers().size() + "." + i);
            questions.add(question);
        }
        Category category = new Category("laws");
        category.setDisplayName("Laws & Terms");
        game.addOver(category, questions);
    }

    /** Records a player's answers in an over; 0 is correct. */
    static void answer(QuizGame game, int overNr, boolean from, int... answers) {
        for (int i = 0; i < answers.length; i++) {
            QuizQuestion question = game.getOver(overNr).getQuestions().get(i);
            if (from) question.setFromAnswerIndex(answers[i]);
            else question.setToAnswerIndex(answers[i]);
        }
    }

    /** Moves a player on by one over, whichever side the game is seen from. */
    static void finishOver(QuizGame game, boolean from) {
        // incCurrentOver moves the side that iAmFrom names, so the side is switched for the call
        // and then put back.
        boolean iAmFrom = game.iAmFrom();
        game.setIAmFrom(from);
        game.incCurrentOver();
        game.setIAmFrom(iAmFrom);
    }
}
