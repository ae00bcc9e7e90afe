/*
 * Runs a one-minute, two-player word race. Eighty words from the launching intent become hidden
 * balloon views, which start rising one every 750 ms, and the player pops them by typing matching
 * words on an on-screen letter keypad. Each Go press rescores the typed word against the balloons
 * in flight and writes the player's score and first-correct time to the realtime database; a value
 * listener mirrors the opponent's entry into fields. When the clock ends, the keys lock and, after
 * a short delay, a cloud function is called with the match key. The winner is then decided locally
 * from both players' scores and times, and closing the result dialog leads to an interstitial ad
 * or to finish.
 */
package com.teltezo.coinplix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.teltezo.coinplix.dialogs.PleaseWaitDialog;
import com.teltezo.coinplix.dialogs.PopTheBalloonsWinnerDialog;
import com.teltezo.coinplix.listeners.DialogDismissListener;
import com.teltezo.coinplix.models.Balloon;
import com.teltezo.coinplix.models.PopTheBalloonsPlayers;
import com.teltezo.coinplix.utilities.DialogUtils;
import com.teltezo.coinplix.utilities.StringUtils;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Screen for one match; it lives for a single game and finishes after the result dialog and ad.
 */
public class PopTheBalloonsWordsGameActivity extends AppCompatActivity {

    private SharedPreferences prefs;

    private PleaseWaitDialog pleaseWaitDialog;

    /**
     * All of these are read from the intent extras, defaulting to an empty string when a key is
     * absent; randomWords is the comma-separated word list that feeds the balloons.
     */
    private String userId, opponentId, opponentName, matchKey, yourProfilePic, opponentProfilePic, randomWords;

    /**
     * Points passed to the result dialog on a win; nonWinnerPoints is the loss amount, which
     * checkResult zeroes when the losing score is below 10.
     */
    private int popTheBalloonsPrize;

    private int nonWinnerPoints;

    private LinearLayout linearLayoutKeypad, linearLayoutTopKeys, linearLayoutMiddleKeys, linearLayoutBottomKeys, linearLayoutDelKey;

    /**
     * Key letters in QWERTY order; the row builders create key views in this same order, so
     * keypads.get(i) always types keys[i].
     */
    private String[] keys = new String[]{"q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "a", "s", "d", "f", "g", "h", "j", "k", "l", "z", "x", "c", "v", "b", "n", "m"};

    private List<TextView> keypads;

    private TextView textViewDel, textViewScore, textViewTimer, buttonGo;

    private EditText editTextAnswer;

    /**
     * One entry per balloon, indexed the same as the word list; an entry is replaced, never
     * mutated, whenever a balloon starts flying, leaves the screen or is popped, and only entries
     * marked valid can be answered.
     */
    private List<Balloon> balloons;

    private RelativeLayout relativeLayout;

    private FirebaseDatabase mFirebaseInstance;

    private DatabaseReference mFirebaseDatabase;

    private int score = 0, opponentScore = 0;

    /**
     * firstSolved is the remaining milliseconds at the last clock tick; firstSolved2 latches that
     * remaining time at the first correct answer and stays 0 until then; opponentFirstSolved is
     * the opponent's elapsed milliseconds as read from the database.
     */
    private long firstSolved = 0, firstSolved2 = 0, opponentFirstSolved = 0;

    /**
     * isFirstCorrect is the latch that makes firstSolved2 capture only the first correct answer.
     */
    private boolean isHost, isFirstCorrect = false;

    /**
     * Kept as fields so onDestroy can detach the opponent listener.
     */
    private Query popTheBalloonsOpponentQuery;

    private ValueEventListener popTheBalloonsOpponentListener;

    private MaxInterstitialAd interstitialAd;

    /**
     * Count of consecutive ad load failures, which drives the retry delay; reset to 0 whenever an
     * ad loads.
     */
    private int retryAttempt = 0;

    /**
     * Set when the post-game delay ends; until then onBackPressed ignores the back key.
     */
    private boolean isGameFinished = false;

    // The minute's timers (balloons rising, the clock) and the ad-retry handler; released at onDestroy.
    private CountDownTimer balloonsTimer, gameTimer;

    private final Handler retryHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pop_the_balloons_words);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        linearLayoutKeypad = findViewById(R.id.activity_pop_the_balloons_words_linearlayout_keypad);
        linearLayoutTopKeys = findViewById(R.id.activity_pop_the_balloons_words_linearlayout_top_keys);
        linearLayoutMiddleKeys = findViewById(R.id.activity_pop_the_balloons_words_linearlayout_middle_keys);
        linearLayoutBottomKeys = findViewById(R.id.activity_pop_the_balloons_words_linearlayout_bottom_keys);
        linearLayoutDelKey = findViewById(R.id.activity_pop_the_balloons_words_linearlayout_del_key);
        buttonGo = findViewById(R.id.activity_pop_the_balloons_words_textview_go);
        relativeLayout = findViewById(R.id.activity_pop_the_balloons_words_relativelayout);
        textViewScore = findViewById(R.id.activity_pop_the_balloons_words_textview_score);
        textViewTimer = findViewById(R.id.activity_pop_the_balloons_words_textview_timer);
        editTextAnswer = findViewById(R.id.activity_pop_the_balloons_words_edittext_answer);

        // initialize must run before the listeners below, because it builds keypads and
        // textViewDel.
        initialize();

        for (int x = 0; x < keypads.size(); x++) {
            final int finalI = x;
            // finalI is a copy of the index for the listener, so each key appends the letter at
            // its own position in keys, always lowercase.
            keypads.get(x).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fillAnswer(keys[finalI]);
                }
            });
        }

        textViewDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Del is enabled only while the answer holds at least one character (fillAnswer
                // enables it, resetWidgets disables it), so the string here is never empty when
                // the last character is cut.
                String str = editTextAnswer.getText().toString();
                String answer = str.substring(0, str.length() - 1);
                editTextAnswer.setText(answer);
                if (answer.isEmpty()) {
                    // Once the answer is empty, Del and Go are disabled again, which keeps that
                    // invariant.
                    resetWidgets();
                }
            }
        });

        buttonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAnswer();
            }
        });
    }

    /**
     * Sizes the keypad and balloons to the screen, reads the match data from the intent, builds
     * the balloons, starts both one-minute timers and the ad, and begins listening for the
     * opponent's score.
     */
    private void initialize() {
        balloons = new ArrayList<>();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        final int screenHeight = displayMetrics.heightPixels;

        keypads = new ArrayList<>();
        textViewDel = new TextView(this);
        createKeys(screenWidth);
        // Starts with an empty answer and with Del and Go disabled until the first key press.
        resetWidgets();

        textViewScore.setText("0");
        textViewTimer.setText("01:00");

        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference();
        prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        pleaseWaitDialog = new PleaseWaitDialog(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getString("userId", ""); // Getting current user
            opponentId = extras.getString("opponentId", ""); // Getting opponent
            matchKey = extras.getString("matchKey", ""); // Getting match key
            yourProfilePic = extras.getString("yourProfilePic", ""); // getting your profile pic
            opponentName = extras.getString("opponentName", ""); // getting opponent's name
            opponentProfilePic = extras.getString("opponentProfilePic", ""); // getting opponent's profile pic

            randomWords = extras.getString("randomWords", ""); // getting the random words
            popTheBalloonsPrize = extras.getInt("popTheBalloonsPrize", 0); // getting the money prize
            nonWinnerPoints = extras.getInt("nonWinnerPoints", 0); // getting non winners points
            isHost = extras.getBoolean("isHost", false); // for checking if current user is host
        }

        // Splits on commas and trims the spaces around them, so "cat , dog,bird" gives cat, dog
        // and bird; the loop below needs at least 80 entries here.
        final List<String> words = Arrays.asList(randomWords.split("\\s*,\\s*"));
        // Same height formula as createBalloons; with a 1080-pixel-wide screen it is (int)(216 *
        // 1.8358) = 396, the distance a balloon must travel above the top to leave the screen.
        final int balloonHeight = (int) ((screenWidth / 5) * 1.8358);

        for (int x = 0; x < 80; x++) {
            createBalloons(screenWidth, words.get(x));
        }

        // About 60000 / 750 = 80 ticks, one for each prepared balloon.
        balloonsTimer = new CountDownTimer(60000, 750) {

            int nextBalloon = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                // Guards the index, so a tick past the eightieth launches nothing instead of
                // reading past the list.
                if (nextBalloon < 80) {
                    flyBalloon(nextBalloon, screenHeight, balloonHeight);
                }
                nextBalloon++;
            }

            @Override
            public void onFinish() {

            }
        };

        balloonsTimer.start();

        gameTimer = new CountDownTimer(60000, 1000) {

            int timer = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                // Stores the remaining time, not the elapsed time; uploadScore turns it into
                // elapsed time. For example, 45300 ms left gives timer 45 and shows "00:45".
                firstSolved = millisUntilFinished;
                timer = (int) (firstSolved / 1000);
                int minutes = timer % 3600 / 60;
                int seconds = timer % 60;
                String timeLeftFormatted = String.format("%02d:%02d", minutes, seconds);
                textViewTimer.setText(timeLeftFormatted);
            }

            @Override
            public void onFinish() {
                // A last tick near one second would leave "00:01" on screen, so it is forced to 0
                // and the clock ends at "00:00".
                if (timer == 1) {
                    timer = 0;
                }
                int minutes = timer % 3600 / 60;
                int seconds = timer % 60;
                String timeLeftFormatted = String.format("%02d:%02d", minutes, seconds);
                textViewTimer.setText(timeLeftFormatted);
                // Locks the letter keys so no new answer can be typed while the result is worked
                // out.
                for (int x = 0; x < keypads.size(); x++) {
                    keypads.get(x).setEnabled(false);
                }
                pleaseWaitDialog.show();
                checkResult();
            }
        };

        gameTimer.start();

        interstitialAd = new MaxInterstitialAd("YOUR_AD_UNIT_ID", this);
        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd maxAd) {
                retryAttempt = 0;
            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {

            }

            @Override
            public void onAdHidden(MaxAd maxAd) {
                finish();
            }

            @Override
            public void onAdClicked(MaxAd maxAd) {

            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError maxError) {
                // Retry with exponentially growing delay, capped at 64 seconds
                retryAttempt++;
                // Delays run 2, 4, 8, 16, 32 and then 64 seconds for every later failure; the
                // third failure in a row, for example, waits 8 seconds.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

                // The pending retry is posted on retryHandler so onDestroy can remove it.
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        interstitialAd.loadAd();
                    }
                }, delayMillis);
            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                interstitialAd.loadAd();
            }
        });
        interstitialAd.loadAd();
        checkOpponentScore(opponentId);
    }

    /**
     * Pops every valid balloon whose word equals the typed answer, adding one point per balloon,
     * so a word that appears on two flying balloons scores twice. Matching is exact and
     * case-sensitive, and the keypad types only lowercase letters.
     */
    private void checkAnswer() {
        String answer = editTextAnswer.getText().toString();
        int balSize = balloons.size();
        boolean isCorrect = false;
        for (int x = 0; x < balSize; x++) {
            boolean isValid = balloons.get(x).isValid();
            String question = balloons.get(x).getQuestion();
            if (isValid && question.equals(answer)) {
                score += 1;
                // The animation is cleared and the view is removed so the popped balloon
                // disappears at once.
                balloons.get(x).getTextView().clearAnimation();
                TextView tv = balloons.get(x).getTextView();
                relativeLayout.removeView(tv);
                // The replacement entry has no view and is marked invalid, so the same balloon
                // cannot be scored again.
                Balloon balloon = new Balloon();
                balloon.setValid(false);
                balloon.setQuestion(question);
                balloons.set(x, balloon);
                isCorrect = true;
            }
        }
        // Called on every Go press, even a wrong one; a wrong press rewrites the same score and
        // time.
        uploadScore(score, isCorrect);
        resetWidgets();
        textViewScore.setText(StringUtils.formatStr(score, "#,###"));
    }

    /**
     * Waits 3 seconds for the host or 5 seconds for the guest, then calls the cloud function and
     * decides the result. Any opponent score that arrives through the listener during the wait is
     * included in the comparison.
     */
    private void checkResult() {
        int timer = 5;
        if (isHost) {
            timer = 3;
        }
        CountDownTimer countDownTimer = new CountDownTimer(timer * 1000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // mark the game as finished so that back press shows the ad
                isGameFinished = true;

                FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
                Map<String, Object> data = new HashMap<>();
                data.put("matchKey", matchKey);
                // The continuation is added without an executor, so it runs on the main thread,
                // where the dialogs can be touched.
                mFunctions
                        .getHttpsCallable("setPopTheBalloonsWinnerWords2")
                        .call(data)
                        .continueWith(new Continuation<HttpsCallableResult, String>() {
                            @Override
                            public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                new DialogUtils().dismissDialog(pleaseWaitDialog);
                                // This continuation runs on either success or failure; a failed call
                                // still ends the game, as the result is worked out here.
                                String result = task.isSuccessful() ? (String) task.getResult().getData() : null;
                                // you win with a higher score, or with the same score and an earlier first correct answer
                                if (score > opponentScore || (score == opponentScore &&
                                        (60000 - firstSolved2) < opponentFirstSolved)) {
                                    declareWinner(true, score, 60000 - firstSolved2, opponentScore, opponentFirstSolved, popTheBalloonsPrize);
                                } else {
                                    // A losing player with fewer than 10 points gets 0 instead of
                                    // nonWinnerPoints.
                                    if (score < 10) {
                                        nonWinnerPoints = 0;
                                    }
                                    declareWinner(false, score, 60000 - firstSolved2, opponentScore, opponentFirstSolved, nonWinnerPoints);
                                }
                                return result;
                            }
                        });
            }
        };
        countDownTimer.start();
    }

    /**
     * Records a win in preferences, then shows the result dialog; closing the dialog continues to
     * showAd. The flag is only ever set to true here, never cleared.
     */
    private void declareWinner(boolean isWinner, int yourScore, long yourTime, int oppScore, long oppTime, int points) {
        if (isWinner) {
            prefs.edit().putBoolean("isWinner", true).apply();
        }
        PopTheBalloonsWinnerDialog popTheBalloonsWinnerDialog = new PopTheBalloonsWinnerDialog(this, isWinner, points, yourScore, yourTime, oppScore, oppTime, yourProfilePic, opponentProfilePic, opponentName, new DialogDismissListener() {
            @Override
            public void onDismiss(boolean isDismiss) {
                showAd();
            }
        });
        new DialogUtils().resizeDialog(this, popTheBalloonsWinnerDialog);
        popTheBalloonsWinnerDialog.show();
    }

    /**
     * If no ad is loaded the screen closes at once; otherwise it closes from onAdHidden after the
     * ad.
     */
    private void showAd() {
        if (interstitialAd.isReady()) {
            interstitialAd.showAd();
        } else {
            finish();
        }
    }

    /**
     * Writes this player's score, elapsed time to the first correct answer and a sort key under
     * popTheBalloonsMatchPlayersWords/userId.
     */
    private void uploadScore(int score, boolean isCorrect) {
        // Only the first correct answer latches the time; later correct answers leave firstSolved2
        // unchanged.
        if (!isFirstCorrect && isCorrect) {
            isFirstCorrect = true;
            firstSolved2 = firstSolved;
        }

        PopTheBalloonsPlayers popTheBalloonsPlayers = new PopTheBalloonsPlayers();
        popTheBalloonsPlayers.setScore(score);
        // Converts remaining time to elapsed time. A first correct answer with 45300 ms left gives
        // 14700; before any correct answer firstSolved2 is 0, so 60000 is written.
        popTheBalloonsPlayers.setFirstSolved(60000 - firstSolved2);
        // The negated key sorts higher scores first in ascending order, then later-remaining
        // (earlier) first answers. Because firstSolved2 is below 100000, score always dominates:
        // score 3 with 45300 ms gives -345300, which sorts before score 2 with any time.
        long reversedScoreTime = (100000 * score + firstSolved2) * -1;
        popTheBalloonsPlayers.setReversedScoreTime(reversedScoreTime);

        mFirebaseDatabase.child("popTheBalloonsMatchPlayersWords").child(userId).setValue(popTheBalloonsPlayers);
    }

    /**
     * Watches the opponent's player entry and copies its score and first-solved time into fields
     * that checkResult compares against.
     */
    private void checkOpponentScore(String opponentUserId) {
        popTheBalloonsOpponentQuery = mFirebaseDatabase.child("popTheBalloonsMatchPlayersWords").child(opponentUserId);
        popTheBalloonsOpponentListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    // A missing child gives the text "null", which fails to parse, so the previous
                    // value (0 at first) is kept instead of being overwritten.
                    String opponentScoreStr = String.valueOf(dataSnapshot.child("score").getValue());
                    opponentScore = Integer.parseInt(opponentScoreStr);
                } catch (NumberFormatException e) {
                }
                try {
                    String opponentFirstSolvedStr = String.valueOf(dataSnapshot.child("firstSolved").getValue());
                    opponentFirstSolved = Long.parseLong(opponentFirstSolvedStr);
                } catch (NumberFormatException e) {
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        popTheBalloonsOpponentQuery.addValueEventListener(popTheBalloonsOpponentListener);
    }

    /**
     * Appends one lowercase letter and enables Go and Del, since the answer is now non-empty.
     */
    private void fillAnswer(String answer) {
        buttonGo.setEnabled(true);
        textViewDel.setEnabled(true);
        String str = editTextAnswer.getText().toString();
        editTextAnswer.setText(str + answer);
    }

    private void resetWidgets() {
        textViewDel.setEnabled(false);
        buttonGo.setEnabled(false);
        editTextAnswer.setText("");
    }

    /**
     * Fits ten keys per row: on a 1080-pixel screen, (1080 - 132) / 10 = 94 pixels wide and 94 * 4
     * / 3 = 125 high.
     */
    private void createKeys(int screenWidth) {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/montserrat_bold.ttf");
        int padding = 132;
        int width = (screenWidth - padding) / 10;
        int height = width * 4 / 3;
        int marginStart = 6, marginEnd = 6;
        int paddingTop = 2, paddingBottom = 4, paddingLeft = 8, paddingRight = 8;
        // The rows must be built top, middle, bottom so that keypads fills in the same order as
        // keys.
        createTopKeys(width, height, typeface, marginStart, marginEnd, paddingTop, paddingBottom, paddingLeft, paddingRight);
        createMiddleKeys(width, height, typeface, marginStart, marginEnd, paddingTop, paddingBottom, paddingLeft, paddingRight);
        createBottomKeys(width, height, typeface, marginStart, marginEnd, paddingTop, paddingBottom, paddingLeft, paddingRight);
    }

    private void createTopKeys(int width, int height, Typeface typeface, int marginStart, int marginEnd, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight) {
        // Letters 0 to 9 of keys form the top row (Q to P).
        for (int x = 0; x < 10; x++) {
            TextView textView = new TextView(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.setMarginStart(marginStart);
            layoutParams.setMarginEnd(marginEnd);
            textView.setLayoutParams(layoutParams);
            textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            textView.setTextColor(getResources().getColor(R.color.white));
            textView.setTextSize(18);
            textView.setTypeface(typeface);
            textView.setText(keys[x].toUpperCase());
            textView.setGravity(Gravity.CENTER);
            textView.setBackground(getDrawable(R.drawable.button_digit_press_state));
            keypads.add(textView);
            linearLayoutTopKeys.addView(textView);
        }
    }

    private void createMiddleKeys(int width, int height, Typeface typeface, int marginStart, int marginEnd, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight) {
        // Letters 10 to 18 of keys form the middle row (A to L).
        for (int x = 10; x < 19; x++) {
            TextView textView = new TextView(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.setMarginStart(marginStart);
            layoutParams.setMarginEnd(marginEnd);
            textView.setLayoutParams(layoutParams);
            textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            textView.setTextColor(getResources().getColor(R.color.white));
            textView.setTextSize(18);
            textView.setTypeface(typeface);
            textView.setText(keys[x].toUpperCase());
            textView.setGravity(Gravity.CENTER);
            textView.setBackground(getDrawable(R.drawable.button_digit_press_state));
            keypads.add(textView);
            linearLayoutMiddleKeys.addView(textView);
        }
    }

    private void createBottomKeys(int width, int height, Typeface typeface, int marginStart, int marginEnd, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight) {
        // Letters 19 to 25 of keys form the bottom row (Z to M).
        for (int x = 19; x < 26; x++) {
            TextView textView = new TextView(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.setMarginStart(marginStart);
            layoutParams.setMarginEnd(marginEnd);
            textView.setLayoutParams(layoutParams);
            textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            textView.setTextColor(getResources().getColor(R.color.white));
            textView.setTextSize(18);
            textView.setTypeface(typeface);
            textView.setText(keys[x].toUpperCase());
            textView.setGravity(Gravity.CENTER);
            textView.setBackground(getDrawable(R.drawable.button_digit_press_state));
            keypads.add(textView);
            linearLayoutBottomKeys.addView(textView);
        }
        // The Del key fills its own row's width and shares the letter keys' height, but is not
        // added to keypads, so its click is handled only by the listener set in onCreate.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams.setMarginStart(marginStart);
        layoutParams.setMarginEnd(marginEnd);
        textViewDel.setLayoutParams(layoutParams);
        textViewDel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        textViewDel.setTextColor(getResources().getColor(R.color.white));
        textViewDel.setTextSize(18);
        textViewDel.setTypeface(typeface);
        textViewDel.setText("Del");
        textViewDel.setGravity(Gravity.CENTER);
        textViewDel.setBackground(getDrawable(R.drawable.button_del_press_state));
        linearLayoutDelKey.addView(textViewDel);
    }

    /**
     * Both bounds are inclusive: getRandomNumber(0, 864) draws from nextInt(865), giving 0 to 864.
     */
    private int getRandomNumber(int min, int max) {
        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    /**
     * Builds one hidden balloon view for a word and appends it to balloons and the layout; it is
     * not valid until flyBalloon launches it.
     */
    private void createBalloons(int screenWidth, String word) {
        final Balloon balloon = new Balloon();
        balloon.setQuestion(word);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/montserrat_bold.ttf");
        TextView textView = new TextView(PopTheBalloonsWordsGameActivity.this);
        // On a 1080-pixel-wide screen with density 3: width 216, height 396, top padding 79 and
        // text size 216 / 12 = 18.
        final int width = (screenWidth / 5);
        final int height = (int) (width * 1.8358);
        int paddingTop = height / 5;
        float density = getResources().getDisplayMetrics().density;
        float textSize = (width / (density * 4));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                width, height);
        // The largest margin is screenWidth - width, so the right edge of the balloon never passes
        // the screen edge.
        int marginStart = getRandomNumber(0, screenWidth - width);
        layoutParams.setMarginStart(marginStart);
        textView.setLayoutParams(layoutParams);
        textView.setPadding(0, paddingTop, 0, 0);
        textView.setTextColor(getResources().getColor(R.color.white));
        textView.setTextSize(textSize);
        textView.setTypeface(typeface);
        textView.setText(balloon.getQuestion());
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setBackground(generateRandomBalloonColor());

        // Hidden until flyBalloon launches it, so all 80 balloons can be laid out up front.
        textView.setVisibility(View.GONE);

        balloon.setTextView(textView);

        balloons.add(balloon);
        relativeLayout.addView(textView);
    }

    /**
     * Launches the balloon at index: marks its entry valid so checkAnswer can match it, shows it,
     * and animates it upward, marking it invalid again when it leaves the screen.
     */
    private void flyBalloon(final int index, int screenHeight, final int balloonHeight) {
        final TextView textView = balloons.get(index).getTextView();
        final int answer = balloons.get(index).getAnswer();
        final String question = balloons.get(index).getQuestion();

        Balloon balloon = new Balloon();
        balloon.setQuestion(question);
        balloon.setAnswer(answer);
        balloon.setValid(true);
        balloon.setTextView(textView);

        balloons.set(index, balloon);

        textView.setVisibility(View.VISIBLE);

        // The Y offsets are relative to the view's top-of-layout position. With a 2340-pixel
        // screen and a 700-pixel keypad, it starts 1640 pixels down, just above the keypad, and
        // ends 396 pixels above the top, fully off screen.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, screenHeight - linearLayoutKeypad.getMeasuredHeight(), -balloonHeight);
        // Each balloon rises at its own speed, taking 6 to 12 seconds, so balloons launched in
        // order can overtake one another.
        translateAnimation.setDuration(getRandomNumber(6000, 12000));
        translateAnimation.setInterpolator(new LinearInterpolator());
        textView.startAnimation(translateAnimation);

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A balloon that floats off unanswered is removed and marked invalid, so its word
                // no longer scores.
                relativeLayout.removeView(textView);
                Balloon balloon = new Balloon();
                balloon.setQuestion(question);
                balloon.setAnswer(answer);
                balloon.setValid(false);
                balloon.setTextView(textView);
                balloons.set(index, balloon);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private Drawable generateRandomBalloonColor() {
        Random rand = new Random();
        // Draws 0 to 6, so each of the seven colours has a one-in-seven chance; 6 falls through to
        // yellow.
        int num = rand.nextInt(7);
        Drawable drawable;
        if (num == 0) {
            drawable = getDrawable(R.drawable.ic_balloon_blue);
        } else if (num == 1) {
            drawable = getDrawable(R.drawable.ic_balloon_green);
        } else if (num == 2) {
            drawable = getDrawable(R.drawable.ic_balloon_orange);
        } else if (num == 3) {
            drawable = getDrawable(R.drawable.ic_balloon_pink);
        } else if (num == 4) {
            drawable = getDrawable(R.drawable.ic_balloon_red);
        } else if (num == 5) {
            drawable = getDrawable(R.drawable.ic_balloon_violet);
        } else {
            drawable = getDrawable(R.drawable.ic_balloon_yellow);
        }
        return drawable;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops both timers, so no balloon launch or clock tick touches the views after the screen
        // is gone.
        balloonsTimer.cancel();
        gameTimer.cancel();
        // A null token removes every pending ad retry posted on this handler.
        retryHandler.removeCallbacksAndMessages(null);
        // Remove firebase Listeners
        if (popTheBalloonsOpponentListener != null) {
            popTheBalloonsOpponentQuery.removeEventListener(popTheBalloonsOpponentListener);
        }
    }

    /**
     * Omitting the super call means back does nothing during play; after the game it shows the ad
     * or closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (isGameFinished) {
            showAd();
        }
    }
}
