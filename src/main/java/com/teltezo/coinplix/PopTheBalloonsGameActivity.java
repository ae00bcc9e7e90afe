/*
 * Runs a one-minute, two-player arithmetic race in which balloons carrying sums rise up the screen
 * and the player types answers on an on-screen numpad. All 80 balloons are built hidden at start
 * and one is launched every 750 ms; each Go press pops every live balloon whose answer matches and
 * writes the score and the time of the first correct answer to the player's node in the Realtime
 * Database. A value listener on the opponent's node keeps the opponent's score and time current.
 * When the clock ends, the digits lock, a callable cloud function is invoked with the match key,
 * and local values pick the winner dialog, whose dismissal leads to an interstitial ad or to
 * finishing. Timers, ad retries and the database listener are released in onDestroy.
 */
package com.teltezo.coinplix;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class PopTheBalloonsGameActivity extends AppCompatActivity {

    LinearLayout linearLayoutNumpad;
    RelativeLayout relativeLayout;

    TextView textViewScore;
    TextView textViewTimer;
    EditText editTextAnswer;
    TextView button0;
    TextView button1;
    TextView button2;
    TextView button3;
    TextView button4;
    TextView button5;
    TextView button6;
    TextView button7;
    TextView button8;
    TextView button9;
    TextView buttonDelete;
    TextView buttonGo;
    /**
     * One entry per index 0..79, replaced rather than changed when its state moves: invalid before
     * launch, valid while flying, invalid again once popped or past the top.
     */
    private List<Balloon> balloons;
    /**
     * Composites 4..50, used as dividends so that a whole divisor between 2 and 12 always exists.
     */
    private List<Integer> compositeNumbers;
    private MaxInterstitialAd interstitialAd;
    private PleaseWaitDialog pleaseWaitDialog;
    private DatabaseReference mFirebaseDatabase;
    private FirebaseDatabase mFirebaseInstance;
    private String userId;
    private String opponentId;
    private String yourProfilePic;
    private String opponentProfilePic;
    private String opponentName;
    private String matchKey;
    private ValueEventListener popTheBalloonsOpponentListener;
    private Query popTheBalloonsOpponentQuery;
    private int score = 0;
    private int opponentScore = 0;
    /**
     * Milliseconds left on the game clock at its latest tick.
     */
    private long firstSolved = 0L;
    /**
     * Milliseconds left when the first correct answer came; stays 0 if none did, which counts as
     * 60000 ms elapsed.
     */
    private long firstSolved2 = 0L;
    /**
     * Elapsed milliseconds to the opponent's first correct answer, as read from their node.
     */
    private long opponentFirstSolved = 0L;
    private boolean isHost;
    /**
     * Guards the one-time capture of firstSolved2.
     */
    private boolean isFirstCorrect = false;
    /**
     * Consecutive ad load failures, driving the retry delay; reset to 0 on a successful load.
     */
    private int retryAttempt = 0;
    /**
     * Set when the result check fires; until then the back button does nothing.
     */
    private boolean isGameFinished = false;
    // The minute's timers: balloons rising and the clock; cancelled at onDestroy.
    private CountDownTimer balloonsTimer, gameTimer;
    // Ad retries, dropped at onDestroy.
    private final Handler retryHandler = new Handler();
    private int popTheBalloonsPrize;
    private int nonWinnerPoints;

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so the title is dropped and
        // fullscreen set first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_pop_the_balloons);

        // Keeps the display awake for the whole timed round.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        linearLayoutNumpad = findViewById(R.id.activity_pop_the_balloons_linearlayout_numpad);
        relativeLayout = findViewById(R.id.activity_pop_the_balloons_relativelayout);
        textViewScore = findViewById(R.id.activity_pop_the_balloons_textview_score);
        textViewTimer = findViewById(R.id.activity_pop_the_balloons_textview_timer);
        buttonDelete = findViewById(R.id.activity_pop_the_balloons_textview_del);
        editTextAnswer = findViewById(R.id.activity_pop_the_balloons_edittext_answer);
        buttonGo = findViewById(R.id.activity_pop_the_balloons_textview_go);
        button1 = findViewById(R.id.activity_pop_the_balloons_textview_1);
        button2 = findViewById(R.id.activity_pop_the_balloons_textview_2);
        button3 = findViewById(R.id.activity_pop_the_balloons_textview_3);
        button4 = findViewById(R.id.activity_pop_the_balloons_textview_4);
        button5 = findViewById(R.id.activity_pop_the_balloons_textview_5);
        button6 = findViewById(R.id.activity_pop_the_balloons_textview_6);
        button7 = findViewById(R.id.activity_pop_the_balloons_textview_7);
        button8 = findViewById(R.id.activity_pop_the_balloons_textview_8);
        button9 = findViewById(R.id.activity_pop_the_balloons_textview_9);
        button0 = findViewById(R.id.activity_pop_the_balloons_textview_0);

        // Runs after every view lookup because it writes to the score and timer views and starts
        // the timers that launch balloons.
        initialize();

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fillAnswer(1);
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fillAnswer(2);
            }
        });

        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fillAnswer(3);
            }
        });

        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fillAnswer(4);
            }
        });

        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fillAnswer(5);
            }
        });

        button6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fillAnswer(6);
            }
        });

        button7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fillAnswer(7);
            }
        });

        button8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fillAnswer(8);
            }
        });

        button9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fillAnswer(9);
            }
        });

        button0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fillAnswer(0);
            }
        });

        // Delete is enabled only while the field holds text (fillAnswer enables it, resetWidgets
        // disables it), so there is always a character to drop; emptying the field disables Go and
        // Delete again.
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String string = editTextAnswer.getText().toString();
                string = string.substring(0, string.length() - 1);
                editTextAnswer.setText(string);
                if (string.isEmpty()) {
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

    private void initialize() {
        balloons = new ArrayList<>();
        textViewScore.setText("0");
        textViewTimer.setText("01:00");
        resetWidgets();
        // Built before any balloon, since division questions draw their dividend from this list.
        compositeNumbers = new ArrayList<>(getCompositeNumbers());

        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference();

        prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);

        pleaseWaitDialog = new PleaseWaitDialog(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Absent keys fall back to empty strings, 0 prizes and a non-host role.
            userId = extras.getString("userId", "");
            opponentId = extras.getString("opponentId", "");
            matchKey = extras.getString("matchKey", "");
            yourProfilePic = extras.getString("yourProfilePic", "");
            opponentName = extras.getString("opponentName", "");
            opponentProfilePic = extras.getString("opponentProfilePic", "");
            popTheBalloonsPrize = extras.getInt("popTheBalloonsPrize", 0);
            nonWinnerPoints = extras.getInt("nonWinnerPoints", 0);
            isHost = extras.getBoolean("isHost", false);
        }

        // Attached before play starts so opponent updates arrive throughout the minute and the
        // wait that follows.
        checkOpponentScore(opponentId);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final int screenWidth = displayMetrics.widthPixels;
        final int screenHeight = displayMetrics.heightPixels;
        // Same sizing as createBalloons, with the integer division first: a 1080 px wide screen
        // gives 216 px per balloon and 396 px of height.
        final int balloonHeight = (int) ((screenWidth / 5) * (1.8358));

        // Every balloon is created up front, hidden, so launching is just showing and animating an
        // existing view.
        for (int a = 0; a < 80; a++) {
            createBalloons(screenWidth);
        }

        // 60000 ms at 750 ms per tick gives about 80 ticks, one launch each; the ctr < 80 guard
        // keeps the index inside the list if more ticks arrive.
        balloonsTimer = new CountDownTimer(60000, 750) {

            int ctr = 0;
            @Override
            public void onTick(long millisUntilFinished) {
                if (ctr < 80) {
                    flyBalloon(ctr, screenHeight, balloonHeight);
                }
                ctr++;
            }

            @Override
            public void onFinish() {

            }
        }.start();

        gameTimer = new CountDownTimer(60000, 1000) {

            int timer = 0;
            @Override
            public void onTick(long millisUntilFinished) {
                // Records the remaining time so a correct answer can capture it.
                firstSolved = millisUntilFinished;
                // For example 45300 ms left gives timer 45, minutes 0, seconds 45 and the text
                // 00:45.
                timer = (int) (millisUntilFinished / 1000);
                int minutes = timer % 3600 / 60;
                int seconds = timer % 60;
                String timeString = String.format("%02d:%02d", minutes, seconds);
                textViewTimer.setText(timeString);
            }

            @Override
            public void onFinish() {
                // A last tick value of 1 is zeroed so the clock reads 00:00; other values are
                // shown as they stand.
                if (timer == 1) {
                    timer = 0;
                }

                int minutes = timer % 3600 / 60;
                int seconds = timer % 60;
                String timeString = String.format("%02d:%02d", minutes, seconds);
                textViewTimer.setText(timeString);

                // Only the digit buttons are locked, so no new answer can be started.
                button0.setEnabled(false);
                button1.setEnabled(false);
                button2.setEnabled(false);
                button3.setEnabled(false);
                button4.setEnabled(false);
                button5.setEnabled(false);
                button6.setEnabled(false);
                button7.setEnabled(false);
                button8.setEnabled(false);
                button9.setEnabled(false);

                // Stays up until the cloud function's continuation dismisses it.
                pleaseWaitDialog.show();

                checkResult();
            }
        }.start();

        interstitialAd = new MaxInterstitialAd("YOUR_AD_UNIT_ID", this);

        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd maxAd) {
                retryAttempt = 0;
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError maxError) {
                retryAttempt++;
                // Backoff doubles per failure and caps at 2^6: attempt 1 waits 2 s, attempt 3
                // waits 8 s, attempt 6 and later wait 64 s.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

                // Posted on retryHandler so onDestroy can drop a pending retry.
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        interstitialAd.loadAd();
                    }
                }, delayMillis);
            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                // Requests a fresh ad after a failed display.
                interstitialAd.loadAd();
            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {

            }

            @Override
            public void onAdClicked(MaxAd maxAd) {

            }

            @Override
            public void onAdHidden(MaxAd maxAd) {
                // Closing the ad ends the activity; showAd finishes directly when no ad is ready.
                finish();
            }
        });

        interstitialAd.loadAd();
    }

    private void checkResult(){
        int timer;
        // Waits 3 s for the host and 5 s otherwise before deciding; during the wait the opponent
        // listener can still update opponentScore and opponentFirstSolved.
        if (isHost) {
            timer = 3;
        } else {
            timer = 5;
        }
        new CountDownTimer((timer * 1000), 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // From here on the back button leads to showAd.
                isGameFinished = true;

                FirebaseFunctions functions = FirebaseFunctions.getInstance();
                Map<String, Object> data = new HashMap<>();
                data.put("matchKey", matchKey);

                // Only the match key is sent; the continuation runs whether the call succeeds or
                // fails and always decides the outcome from local values.
                functions.getHttpsCallable("setPopTheBalloonsWinner2")
                        .call(data)
                        .continueWith(new Continuation<HttpsCallableResult, String>() {
                            @Override
                            public String then(Task<HttpsCallableResult> task) throws Exception {
                                new DialogUtils().dismissDialog(pleaseWaitDialog);
                                // A failed call still ends the game: the result is worked out here.
                                String result = task.isSuccessful() ? (String) task.getResult().getData() : null;
                                // More points wins; on a tie the faster first correct answer wins.
                                // Example: both at 7, with 52000 ms left at the first answer,
                                // elapsed is 8000 ms, which beats an opponent's 9500 ms. An equal
                                // tie and time falls to the else branch.
                                if (score > opponentScore || (score == opponentScore && (60000L - firstSolved2) < opponentFirstSolved)) {
                                    declareWinner(true,
                                            score,
                                            (60000L - firstSolved2),
                                            opponentScore,
                                            opponentFirstSolved,
                                            popTheBalloonsPrize);
                                } else {
                                    // A loser who scored under 10 gets no points; a score of 9
                                    // gives 0 regardless of the passed-in value.
                                    if (score < 10) {
                                        nonWinnerPoints = 0;
                                    }
                                    declareWinner(false,
                                            score,
                                            (60000L - firstSolved2),
                                            opponentScore,
                                            opponentFirstSolved,
                                            nonWinnerPoints);
                                }
                                return result;
                            }
                        });
            }
        }.start();
    }

    /**
     * Only a win writes the isWinner flag, so a loss leaves any earlier stored value in place. The
     * dialog shows both scores and times, and its dismissal hands control to showAd.
     */
    private void declareWinner(boolean isWinner, int yourScore, long yourTime, int opponentsScore, long opponentsTime, int points){
        if(isWinner) {
            prefs.edit().putBoolean("isWinner", true).apply();
        }
        PopTheBalloonsWinnerDialog dialog = new PopTheBalloonsWinnerDialog(this, isWinner, points, yourScore, yourTime, opponentsScore, opponentsTime, yourProfilePic, opponentProfilePic, opponentName, new DialogDismissListener() {
            @Override
            public void onDismiss(boolean dismiss) {
                showAd();
            }
        });
        new DialogUtils().resizeDialog(this, dialog);
        dialog.show();
    }

    /**
     * With an ad ready, showing it defers finishing to onAdHidden; otherwise the activity ends at
     * once.
     */
    private void showAd() {
        if (interstitialAd.isReady()) {
            interstitialAd.showAd();
        } else {
            finish();
        }
    }

    /**
     * Each change to the opponent's node rereads score and firstSolved. A missing child becomes
     * the text "null", whose parse throws NumberFormatException, so the previous value is kept.
     * The query and listener are held in fields so onDestroy can detach them.
     */
    private void checkOpponentScore(String opponentId) {

        popTheBalloonsOpponentQuery = mFirebaseDatabase.child("popTheBalloonsMatchPlayers").child(opponentId);
        popTheBalloonsOpponentListener = popTheBalloonsOpponentQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    opponentScore = Integer.parseInt(String.valueOf(dataSnapshot.child("score").getValue()));
                } catch (NumberFormatException e){
                }
                try {
                    opponentFirstSolved = Long.parseLong(String.valueOf(dataSnapshot.child("firstSolved").getValue()));
                } catch (NumberFormatException e) {
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void uploadScore(int score, boolean isCorrect) {

        // Only the first correct answer sets firstSolved2; later ones leave it fixed.
        if (!isFirstCorrect && isCorrect) {
            isFirstCorrect = true;
            // copy the time of first correct answer
            firstSolved2 = firstSolved;
        }

        PopTheBalloonsPlayers popTheBalloonsPlayers = new PopTheBalloonsPlayers();
        popTheBalloonsPlayers.setScore(score);
        popTheBalloonsPlayers.setFirstSolved(60000L - firstSolved2);
        // Sorts best first in ascending order, since firstSolved2 never exceeds 60000 and score
        // dominates: score 5 with 52000 ms left gives -(500000 + 52000) = -552000, ahead of score
        // 5 with 40000 ms left at -540000.
        popTheBalloonsPlayers.setReversedScoreTime((score * 100000 + firstSolved2) * -1);
        // Overwrites the whole node on every check, correct or not.
        mFirebaseDatabase.child("popTheBalloonsMatchPlayers").child(userId).setValue(popTheBalloonsPlayers);
    }

    /**
     * Appends the digit as text, so 1 then 2 reads 12, and enables Go and Delete.
     */
    private void fillAnswer(int number) {
        buttonGo.setEnabled(true);
        buttonDelete.setEnabled(true);
        String string = editTextAnswer.getText().toString();
        editTextAnswer.setText(string + number);
    }

    private void checkAnswer() {
        int answer = 0;
        // Go is enabled only with digits present; text too large for an int fails to parse and is
        // checked as 0.
        try {
            answer = Integer.parseInt(editTextAnswer.getText().toString());
        } catch (NumberFormatException e) {
            // do nothing
        }

        boolean isCorrect = false;

        final int balloonsSize = balloons.size();

        // Scans every slot, so one answer can pop several balloons: live "3+4" and "14/2" both
        // match 7 and add 2 points.
        for (int a = 0; a < balloonsSize; a++) {
            boolean isValid = balloons.get(a).isValid();
            int expectedAnswer = balloons.get(a).getAnswer();
            if (isValid && expectedAnswer == answer) {
                score++;
                // The animation is stopped and the view removed, and the slot gets an invalid
                // balloon with no view, so it can't score again.
                balloons.get(a).getTextView().clearAnimation();

                TextView textView = balloons.get(a).getTextView();
                String expectedQuestion = balloons.get(a).getQuestion();
                relativeLayout.removeView(textView);
                Balloon balloon = new Balloon();
                balloon.setValid(false);
                balloon.setAnswer(expectedAnswer);
                balloon.setQuestion(expectedQuestion);
                balloons.set(a, balloon);

                isCorrect = true;
            }
        }

        // Uploads after every Go press so the opponent sees the current score.
        uploadScore(score, isCorrect);

        resetWidgets();
        // The field is cleared and the score shown with grouping, such as 1,234.
        textViewScore.setText(StringUtils.formatStr(score, "#,###"));
    }

    /**
     * Builds one hidden balloon view with its question and adds it to the layout and the list at
     * the next index. Width is a fifth of the screen and height 1.8358 times that, with a top
     * padding of a fifth of the height to push the text down.
     */
    private void createBalloons(int screenWidth) {
        Balloon balloon = createQuestion();
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/montserrat_bold.ttf");
        final TextView textView = new TextView(this);
        final int width = screenWidth / 5;
        final int height = (int) (width * (1.8358));
        final int paddingTop = height / 5;

        float density = getResources().getDisplayMetrics().density;
        float scale = 4.0f;
        // setTextSize takes sp, so dividing by density turns pixels into a density-independent
        // size: width 216 at density 3 gives 18.
        float textSize = width / (density * scale);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        // Keeps the whole balloon inside the screen horizontally: 1080 wide with 216 per balloon
        // gives a start margin of 0..864.
        int marginLeft = getRandomNumber(0, screenWidth - width);
        layoutParams.setMarginStart(marginLeft);
        textView.setLayoutParams(layoutParams);
        textView.setPadding(0, paddingTop, 0, 0);
        textView.setTextColor(getResources().getColor(R.color.white));
        textView.setTextSize(textSize);
        textView.setTypeface(typeface);
        textView.setText(balloon.getQuestion());
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setBackground(generateRandomBalloonColor());
        // Stays hidden until flyBalloon launches it.
        textView.setVisibility(View.GONE);
        balloon.setTextView(textView);
        balloons.add(balloon);
        relativeLayout.addView(textView);
    }

    /**
     * Marks the balloon at index a as answerable, shows it and moves it upward linearly. Offsets
     * are relative to the view's laid-out position: it starts just above the numpad's measured
     * height and ends a full balloon height above the top, so it leaves the screen completely.
     */
    private void flyBalloon(int a, int screenHeight, int balloonHeight) {
        TextView textView = balloons.get(a).getTextView();
        int answer = balloons.get(a).getAnswer();
        String question = balloons.get(a).getQuestion();
        Balloon balloon = new Balloon();
        balloon.setQuestion(question);
        balloon.setAnswer(answer);
        balloon.setValid(true);
        balloon.setTextView(textView);
        balloons.set(a, balloon);
        textView.setVisibility(View.VISIBLE);
        Animation animation = new TranslateAnimation(0, 0, screenHeight - linearLayoutNumpad.getMeasuredHeight(), -balloonHeight);
        // Each balloon takes a random 6 to 12 seconds to cross.
        animation.setDuration(getRandomNumber(6000, 12000));
        animation.setInterpolator(new LinearInterpolator());
        textView.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A balloon that reaches the top is removed and marked invalid, so its answer no
                // longer scores.
                relativeLayout.removeView(textView);
                Balloon balloon = new Balloon();
                balloon.setQuestion(question);
                balloon.setAnswer(answer);
                balloon.setValid(false);
                balloon.setTextView(textView);
                balloons.set(a, balloon);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });
    }

    /**
     * Both ends are inclusive and max must be at least min: (6000, 12000) gives nextInt(6001) +
     * 6000, which is 6000..12000.
     */
    private int getRandomNumber(int min, int max) {
        Random random = new Random();
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Picks one of four operators with equal chance, builds text such as "12x3" and stores the
     * exact answer. Division is exact because getBottomSet picks a divisor of set1, and
     * subtraction never goes negative because the subtrahend is at most set1.
     */
    private Balloon createQuestion() {
        Balloon balloon = new Balloon();
        Random random = new Random();
        int set1 = 0;
        int set2 = 0;

        String operator = getOperation(random.nextInt(4));
        set1 = getTopSet(operator);
        set2 = getBottomSet(operator, set1);
        balloon.setQuestion(set1 + operator + set2);


        switch (operator) {
            case "+":
                balloon.setAnswer(set1 + set2);
                break;
            case "-":
                balloon.setAnswer(set1 - set2);
                break;
            case "x":
                balloon.setAnswer(set1 * set2);
                break;
            default:
                balloon.setAnswer(set1 / set2);
                break;
        }

        return balloon;
    }

    /**
     * Each of the seven balloon colours has an equal chance.
     */
    private Drawable generateRandomBalloonColor() {
        Random random = new Random();
        int color = random.nextInt(7);
        if (color == 0) {
            return getDrawable(R.drawable.ic_balloon_blue);
        } else if (color == 1) {
            return getDrawable(R.drawable.ic_balloon_green);
        } else if (color == 2) {
            return getDrawable(R.drawable.ic_balloon_orange);
        } else if (color == 3) {
            return getDrawable(R.drawable.ic_balloon_pink);
        } else if (color == 4) {
            return getDrawable(R.drawable.ic_balloon_red);
        } else if (color == 5) {
            return getDrawable(R.drawable.ic_balloon_violet);
        } else {
            return getDrawable(R.drawable.ic_balloon_yellow);
        }
    }

    /**
     * Maps 0..3 to the operator symbols used in the question text and the switch in
     * createQuestion.
     */
    private String getOperation(int operator) {
        if (operator == 0) {
            return "+";
        } else if (operator == 1) {
            return "-";
        } else if (operator == 2) {
            return "x";
        } else {
            return "/";
        }
    }

    /**
     * Addition and subtraction use 1..20, multiplication 1..12, division a composite from 4..50.
     */
    private int getTopSet(String operator) {
        Random random = new Random();
        if (operator.equals("+")) {
            return random.nextInt(20) + 1;
        } else if (operator.equals("-")) {
            return random.nextInt(20) + 1;
        } else if (operator.equals("x")) {
            return random.nextInt(12) + 1;
        } else {
            return compositeNumbers.get(random.nextInt(compositeNumbers.size()));
        }
    }

    /**
     * For subtraction the range is 1..set1, so 7 gives 1..7 and answers 0..6. For division the
     * loop retries 2..12 until a proper divisor turns up; every composite up to 50 has a prime
     * factor of at most 7 that differs from it, so the loop ends.
     */
    private int getBottomSet(String operator, int set1) {
        Random random = new Random();
        if (operator.equals("+")) {
            return random.nextInt(20) + 1;
        } else if (operator.equals("-")) {
            return random.nextInt((set1 - 1) + 1) + 1;
        } else if (operator.equals("x")) {
            return random.nextInt(12) + 1;
        } else {
            int divisor = 0;
            while (true) {
                divisor = random.nextInt((12 - 2) + 1) + 2;
                if (set1 % divisor <= 0 && set1 != divisor) {
                    break;
                }
            }
            return divisor;
        }
    }

    /**
     * Returns, in ascending order, the numbers 2..50 that have a divisor between 2 and themselves:
     * 4, 6, 8, 9, 10 and so on up to 50.
     */
    private List<Integer> getCompositeNumbers() {
        int count;
        List<Integer> list = new ArrayList<>();
        // loop for outer number count
        for (int i = 2; i <= 50; i++) {
            // loop for inner number count
            count = 0;
            for (int j = 2; j < i; j++) {
                // if number divisible by another with no remainder
                if (i % j == 0) {
                    // increase count by 1
                    count++;
                }
            }

            // if count is greater that 0 number is composite
            if (count > 0) {
                list.add(i);
            }
        }

        return list;
    }

    /**
     * Clears the answer and disables Go and Delete, so neither can act on empty text.
     */
    private void resetWidgets(){
        buttonDelete.setEnabled(false);
        buttonGo.setEnabled(false);
        editTextAnswer.setText("");
    }
    /**
     * Cancels both round timers, drops any pending ad retry and detaches the opponent listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        balloonsTimer.cancel();
        gameTimer.cancel();
        retryHandler.removeCallbacksAndMessages(null);
        if (popTheBalloonsOpponentListener != null) {
            popTheBalloonsOpponentQuery.removeEventListener(popTheBalloonsOpponentListener);
        }
    }

    /**
     * Back is ignored during play and during the result wait; afterwards it goes through showAd
     * rather than closing directly.
     */
    @Override
    public void onBackPressed() {
        if(isGameFinished) {
            showAd();
        }
    }
}
