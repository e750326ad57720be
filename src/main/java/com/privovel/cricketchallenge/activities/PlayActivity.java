/*
 * Plays one over of a quiz game that arrives as a parcelable QuizGame. It colours the balls
 * already answered, resumes at the first unanswered question and shows each question with a
 * 15-second countdown. displayQuestion fills the four buttons and tags them: 0 for the correct
 * answer and 1 to 3 for the wrong ones. setupUI animates the buttons in and starts the countdown,
 * and either answerClicked or the countdown's end settles the ball. A tap on the question text
 * after that shows the next question or closes the screen. These steps share currentQuestion,
 * hasAnswered and the two timers, and each answer and power play is saved as soon as it happens.
 */
package com.privovel.cricketchallenge.activities;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.data.GameData;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.data.QuizQuestion;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.database.Settings;
import com.privovel.cricketchallenge.utilities.AnimationUtil;
import com.privovel.cricketchallenge.utilities.Utils;

import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class PlayActivity extends BaseActivity {

    /**
     * Intent extra key under which the caller passes the parcelable QuizGame.
     */
    public static final String EXTRA_GAME = "game";

    private static final String TAG = PlayActivity.class.getSimpleName();

    private QuizGame game;
    /**
     * Index of the ball being played. It is used both into the current over's question list and
     * into ballViews.
     */
    private int currentQuestion;
    /**
     * Set once a ball is settled by a tap or by the countdown. It blocks further answers, and a
     * tap on the question only moves on while it is set.
     */
    private boolean hasAnswered;

    /**
     * One indicator per question, coloured correct or wrong as each ball is settled.
     */
    private View[] ballViews;

    private ViewGroup layQuestion;
    private TextView questionText;
    private Button[] answerButtons;

    private View ppFree, ppRemove, ppStump;

    /**
     * The running 15-second countdown, cancelled by an answer and in onDestroy.
     */
    private CountDownTimer timer;

    /**
     * Shows the move-on hint if the player lingers after answering.
     */
    private Timer noMoveTimer;

    private AnimationUtil animationUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play);

        animationUtil = new AnimationUtil(this);

        layQuestion = (ViewGroup) findViewById(R.id.lay_question);
        questionText = (TextView) findViewById(R.id.question);
        questionText.setOnClickListener(questionClicked);

        // Tags are set for each question in displayQuestion, so the handlers below find answers by
        // tag rather than by position.
        answerButtons = new Button[4];
        answerButtons[0] = (Button) findViewById(R.id.answer_1);
        answerButtons[1] = (Button) findViewById(R.id.answer_2);
        answerButtons[2] = (Button) findViewById(R.id.answer_3);
        answerButtons[3] = (Button) findViewById(R.id.answer_4);
        for (Button button : answerButtons) {
            button.setOnClickListener(answerClicked);
        }

        ppRemove = findViewById(R.id.pp_remove);
        ppFree = findViewById(R.id.pp_free);
        ppStump = findViewById(R.id.pp_stump);

        // Free hit clicks the button tagged 0, so the correct answer is recorded through
        // answerClicked just as a tap on that button would record it, and then one free hit is
        // spent.
        ppFree.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                flurryEvent("free hit");
                for (Button button : answerButtons) {
                    if ((Integer) button.getTag() == 0) {
                        button.callOnClick();
                        // power play 1: free hit
                        GameData.getInstance().adjustPowerPlay(1, -1);
                        GameData.getInstance().saveGameData(PlayActivity.this);
                        break;
                    }
                }
            }
        });

        ppRemove.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                flurryEvent("50-50");
                // Picks random buttons until two different enabled wrong ones (tag above 0) are
                // disabled. The isEnabled check stops one button from being counted twice: with
                // the correct answer on button 0, drawing 3, 3, 1 disables buttons 3 and 1.
                int nr = 0;
                while (nr < 2) {
                    int index = new Random().nextInt(4);
                    if ((Integer)answerButtons[index].getTag() > 0 && answerButtons[index].isEnabled()) {
                        answerButtons[index].setEnabled(false);
                        nr++;
                    }
                }
                // power play 0: 50-50
                GameData.getInstance().adjustPowerPlay(0, -1);
                GameData.getInstance().saveGameData(PlayActivity.this);
                ppRemove.setEnabled(false);
            }
        });

        // Stump flags the question just played in this over and saves the whole game locally. When
        // a question carrying that flag is displayed, a toast warns the player and setupUI reveals
        // its answers one at a time.
        ppStump.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                flurryEvent("stump");
                Utils.showToast(PlayActivity.this, getString(R.string.stumped_set), Gravity.CENTER_VERTICAL);
                game.getOver(game.getMyCurrentOver()).getQuestions().get(currentQuestion).setStump(true);
                new LocalData(PlayActivity.this).insertUpdateGame(game);
                ppStump.setEnabled(false);
                // power play 2: stump
                GameData.getInstance().adjustPowerPlay(2, -1);
                GameData.getInstance().saveGameData(PlayActivity.this);
            }
        });


        // The game parcel read here drives everything below, and the extras are assumed to be
        // present.
        Bundle extras = getIntent().getExtras();
        assert extras != null;
        game = extras.getParcelable(EXTRA_GAME);

        currentQuestion = 0;

        ((TextView)findViewById(R.id.category)).setText(game.getOver(game.getMyCurrentOver()).getCategory().getDisplayName());
        // Indicator views are looked up by name, ball_1 to ball_N, so the layout needs one such id
        // for each question in the game.
        ballViews = new View[game.getNrQuestions()];
        for (int i = 0; i < game.getNrQuestions(); i++) {
            int resId = getResources().getIdentifier("ball_" + (i + 1), "id", getPackageName());
            ballViews[i] = findViewById(resId);
            ballViews[i].setVisibility(View.VISIBLE);
        }
        // Counts the questions that already hold an answer index for this player's side and
        // colours their balls: index 0 shows correct, and any other non-negative index shows
        // wrong. The count becomes the position to resume from, so answered questions must come
        // first; stored indices 0, 2, -1 colour correct and wrong and resume at the third
        // question. A question left at 4 by displayQuestion counts as played and shows wrong.
        for (QuizQuestion question : game.getOver(game.getMyCurrentOver()).getQuestions()) {
            int answerIndex;
            if (game.iAmFrom()) {
                answerIndex = question.getFromAnswerIndex();
            } else {
                answerIndex = question.getToAnswerIndex();
            }
            if (answerIndex > -1) {
                ballViews[currentQuestion].setBackgroundResource(answerIndex == 0
                        ? R.drawable.thisover_correct
                        : R.drawable.thisover_wrong);
                currentQuestion++;
            }
        }

        displayQuestion(game.getOver(game.getMyCurrentOver()).getQuestions().get(currentQuestion));
    }

    /**
     * Waits 500 ms, slides the question panel down and plays the slide sound 300 ms after the
     * animation starts. Only when the slide ends does it show the timer and answers, enable 50-50
     * and free hit from the remaining power-play counts, and start the countdown.
     */
    private void setupUI(final QuizQuestion question) {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                layQuestion.setVisibility(View.VISIBLE);
                animationUtil.slideInDown(layQuestion, new AnimationUtil.AnimationStartListener() {
                    @Override
                    public void onAnimationStart() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Utils.playSound(PlayActivity.this, Utils.Sound.SLIDE);
                            }
                        }, 300);
                    }
                }, new AnimationUtil.AnimationEndListener() {
                @Override public void onAnimationEnd() {
                    findViewById(R.id.countdown).setVisibility(View.VISIBLE);
                    findViewById(R.id.lay_answers).setVisibility(View.VISIBLE);
                    // On a stumped question the buttons are hidden and then revealed at 3.5, 5,
                    // 6.5 and 8 s. The countdown starts at the same moment, so the last answer
                    // appears with about 7 of the 15 seconds left.
                    if (question.isStump()) {
                        for (int i = 0; i < 4; i++) {
                            answerButtons[i].setVisibility(View.INVISIBLE);
                        }
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                answerButtons[0].setVisibility(View.VISIBLE);
                                animationUtil.slideInLeft(answerButtons[0], null, null);
                            }
                        }, 3500);
                        handler.postDelayed(new Runnable() {
                            @Override public void run() {
                                answerButtons[1].setVisibility(View.VISIBLE);
                                animationUtil.slideInRight(answerButtons[1], null, null);
                            }
                        }, 5000);
                        handler.postDelayed(new Runnable() {
                            @Override public void run() {
                                answerButtons[2].setVisibility(View.VISIBLE);
                                animationUtil.slideInLeft(answerButtons[2], null, null);
                            }
                        }, 6500);
                        handler.postDelayed(new Runnable() {
                            @Override public void run() {
                                answerButtons[3].setVisibility(View.VISIBLE);
                                animationUtil.slideInRight(answerButtons[3], null, null);
                            }
                        }, 8000);
                    } else {
                        animationUtil.slideInLeft(answerButtons[0], null, null);
                        animationUtil.slideInRight(answerButtons[1], null, null);
                        animationUtil.slideInLeft(answerButtons[2], null, null);
                        animationUtil.slideInRight(answerButtons[3], null, null);
                    }
                    ppRemove.setEnabled(GameData.getInstance().getPowerPlayCount(0) > 0);
                    ppFree.setEnabled(GameData.getInstance().getPowerPlayCount(1) > 0);
                    startCountdown();
                }
            });
            }
        }, 500);
    }

    /**
     * The bar runs from 15000 down to 0 in 100 ms ticks. It is green while more than 5000 ms
     * remain and red after that.
     */
    private void startCountdown() {
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.countdown);
        progressBar.setMax(15000);
        progressBar.setProgress(15000);

        // The bounds are captured once and copied onto each newly set drawable, so the swapped
        // colour keeps the bar's size.
        final Rect bounds= progressBar.getProgressDrawable().getBounds();
        timer = new CountDownTimer(15000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished > 5000) progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.greenprogressbar));
                else progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.redprogressbar));
                progressBar.getProgressDrawable().setBounds(bounds);
                progressBar.setProgress((int) millisUntilFinished);
            }

            @Override
            public void onFinish() {
                progressBar.setProgress(0);
                showCorrectAnswer();
                ballViews[currentQuestion].setBackgroundResource(R.drawable.thisover_wrong);
                hasAnswered = true;
            }
        }.start();
    }

    private void displayQuestion(QuizQuestion question) {
        // Stump stays off until this ball is settled; showCorrectAnswer or answerClicked turn it
        // back on.
        ppStump.setEnabled(false);
        setupUI(question);
        questionText.setText(question.getQuestion());
        // The correct answer lands on a random button and the wrong answers fill the rest in
        // order. With correctButton 2, buttons 0, 1 and 3 get answers 1, 2 and 3 with tags 1, 2
        // and 3.
        int correctButton = new Random().nextInt(4);
        // 4 marks the question as not yet answered
        setQuestionAnswered(4);
        int wrong = 0;
        for (int i = 0; i < 4; i++) {
            answerButtons[i].setSelected(false);
            answerButtons[i].setEnabled(true);
            if (i == correctButton) {
                answerButtons[correctButton].setText(question.getCorrectAnswer());
                answerButtons[correctButton].setTag(0);
            } else {
                answerButtons[i].setText(wrong == 0 ? question.getAnswer1() : wrong == 1 ? question.getAnswer2() : question.getAnswer3());
                answerButtons[i].setTag(wrong + 1);
                wrong++;
            }
        }
        hasAnswered = false;
        if (question.isStump()) {
            Utils.showToast(this, getString(R.string.your_stumped), Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Selects the button tagged 0 and closes 50-50 and free hit for this ball. Stump stays
     * available only while one is left and the other side's current over is not beyond this one.
     */
    private void showCorrectAnswer() {
        for (Button button : answerButtons) {
            if ((Integer) button.getTag() == 0) {
                button.setSelected(true);
                break;
            }
        }
        ppRemove.setEnabled(false);
        ppFree.setEnabled(false);
        ppStump.setEnabled(GameData.getInstance().getPowerPlayCount(2) > 0
                && game.getOtherCurrentOver() <= game.getMyCurrentOver());
    }

    private View.OnClickListener answerClicked = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // Only the first tap on each ball counts, and taps after the countdown has run out are
            // ignored.
            if (!hasAnswered) {
                int tag = (Integer) v.getTag();
                hasAnswered = true;
                timer.cancel();
                // The tapped button's tag is what gets stored: 0 for correct, or 1 to 3 for the
                // wrong answer chosen.
                setQuestionAnswered(tag);
                if (tag == 0) {
                    Utils.playSound(PlayActivity.this, Utils.Sound.CORRECT);
                    v.setSelected(true);
                    ballViews[currentQuestion].setBackgroundResource(R.drawable.thisover_correct);
                } else {
                    Utils.playSound(PlayActivity.this, Utils.Sound.WRONG);
                    v.setEnabled(false);
                    showCorrectAnswer();
                    ballViews[currentQuestion].setBackgroundResource(R.drawable.thisover_wrong);
                }
                ppRemove.setEnabled(false);
                ppFree.setEnabled(false);
                ppStump.setEnabled(GameData.getInstance().getPowerPlayCount(2) > 0
                        && game.getOtherCurrentOver() <= game.getMyCurrentOver());

                // Runs on a background thread after 7.5 s, hence the UI-thread toast; a question
                // tap or leaving the screen cancels it.
                noMoveTimer = new Timer();
                noMoveTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Utils.showToastLongOnUi(PlayActivity.this, getString(R.string.move_on_hint));
                    }
                }, 7500);
            }
        }
    };

    /**
     * Tapping the question text is how the player moves on; before the ball is settled it does
     * nothing.
     */
    private View.OnClickListener questionClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (hasAnswered) {
                if (noMoveTimer != null) noMoveTimer.cancel();
                currentQuestion++;
                // After the last question the over ends and the screen closes.
                if (currentQuestion < game.getNrQuestions()) {
                    moveToNextQuestion();
                } else {
                    endOfOver();
                }
            }
        }
    };

    /**
     * Clearing hasAnswered makes further taps on the question do nothing during the transition.
     * The next question is displayed only after the question panel has slid out and been hidden,
     * so its text changes off screen.
     */
    private void moveToNextQuestion() {
        hasAnswered = false;
        // Until displayQuestion enables them again, a tap on a button sliding out answers nothing.
        for (Button button : answerButtons) button.setEnabled(false);

        findViewById(R.id.countdown).setVisibility(View.INVISIBLE);
        animationUtil.slideOutUp(layQuestion, null, new AnimationUtil.AnimationEndListener() {
            @Override public void onAnimationEnd() {
                layQuestion.setVisibility(View.GONE);
                displayQuestion(game.getOver(game.getMyCurrentOver()).getQuestions().get(currentQuestion));
            }
        });
        animationUtil.slideOutLeft(answerButtons[0], null, null);
        animationUtil.slideOutRight(answerButtons[1], null, null);
        animationUtil.slideOutLeft(answerButtons[2], null, null);
        animationUtil.slideOutRight(answerButtons[3], null, new AnimationUtil.AnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                findViewById(R.id.lay_answers).setVisibility(View.INVISIBLE);
            }
        });
    }

    private void endOfOver() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Leaving mid-ball stops the countdown and the move-on hint with the screen.
        if (timer != null) timer.cancel();
        if (noMoveTimer != null) noMoveTimer.cancel();
        super.onDestroy();
    }

    /**
     * Writes the answer index for this over and ball into the game, then stores the whole game
     * through LocalData.
     */
    private void setQuestionAnswered(int answerIndex) {
        game.questionAnswered(game.getMyCurrentOver(), currentQuestion, answerIndex);
        new LocalData(this).insertUpdateGame(game);
    }

    /**
     * Logs a "Power play" analytics event with the power play's name and the current username.
     */
    private static void flurryEvent(String eventName) {
        HashMap<String, String> passParams = new HashMap<String, String>();
        passParams.put("type", eventName);
        passParams.put("user", Settings.getInstance().getUsername());
        FlurryAgent.logEvent("Power play", passParams);
    }


}
