/*
 * Runs one turn-based match of a coin-digging game on two 3x3 boards. Taps on your board send a
 * pick to the Firebase callable checkDigTheCoinsCell2. The opponent's picks arrive through a
 * database listener on digTheCoinsMatchPlayers/<userId>/opponent. Both paths lower a per-side
 * remaining-coin count that starts at 3, wait 1.5 s, then either end the match with a result
 * dialog or hand the turn on through setYourTurn or setOpponentTurn, which restart a 10 s turn
 * timer that flips isYourTurn itself when it expires. Cell tags record each cell's state, and
 * closing the result dialog shows an AppLovin interstitial if ready before the activity finishes.
 */
package com.teltezo.coinplix;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.teltezo.coinplix.dialogs.InfoDialog;
import com.teltezo.coinplix.dialogs.PleaseWaitDialog;
import com.teltezo.coinplix.dialogs.WinnerDialog;
import com.teltezo.coinplix.listeners.DialogDismissListener;
import com.teltezo.coinplix.utilities.DialogUtils;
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * All match state lives in plain fields shared by click listeners, CountDownTimer callbacks, the
 * database listener and the callable's continuation, all of which run on the main thread, so the
 * fields are read and written in turn rather than concurrently.
 */
public class CoinPlixGameActivity extends AppCompatActivity {

    /**
     * Shows the time left in the current turn, in milliseconds out of 10000; stopTimer hides it.
     */
    private ProgressBar progressBarTimer;
    private TextView textViewMessage, textViewTurnLabel, textViewYourCoinsRemaining, textViewOpponentCoinsRemaining,
    textViewOpponentName;

    private ImageView imageViewOpponentPic;
    /**
     * Your board. Each view's tag holds its state: null or 0 for undug and tappable,
     * R.drawable.ic_axe while a pick waits for the server, and 1 once the pick is resolved.
     */
    private ImageView imageViewYourCell1, imageViewYourCell2, imageViewYourCell3, imageViewYourCell4, imageViewYourCell5,
    imageViewYourCell6, imageViewYourCell7, imageViewYourCell8, imageViewYourCell9;
    /**
     * The opponent's board, which shows where your own coins are hidden. Tags here hold the
     * hidden-coin drawable id, which drawOpponentsBoardHiddenCoins uses to stack up to three coins
     * in one cell.
     */
    private ImageView imageViewOpponentCell1, imageViewOpponentCell2, imageViewOpponentCell3, imageViewOpponentCell4,
            imageViewOpponentCell5, imageViewOpponentCell6, imageViewOpponentCell7, imageViewOpponentCell8,
            imageViewOpponentCell9;

    /**
     * resizeWidgets sizes both tables to equal squares.
     */
    private TableLayout tableLayoutYourBoard, tableLayoutOpponentBoard;
    // animators
    private ValueAnimator animatorYourCard, animatorOpponentCard;

    private Animation zoomInAnimation;

    /**
     * True while the local player may dig. It starts from the isFirst extra and is then flipped by
     * the turn timer and the 1.5 s waits; a pick reply that arrives when it is false counts as
     * late.
     */
    private boolean isYourTurn;
    /**
     * The enabled flag doubles as a focus marker: each focus method only animates a card that is
     * currently disabled, and then enables it.
     */
    private RelativeLayout relativeLayoutYourCard, relativeLayoutOpponentCard;
    /**
     * The running 10 s turn timer, or null after stopTimer.
     */
    private CountDownTimer countDownTimer;
    // The 1.5 s waits after an opponent's pick and after your own; cancelled at onDestroy.
    private CountDownTimer opponentPickResultTimer, yourPickResultTimer;
    /**
     * Created with the activity on the main thread, so ad-reload retries run on the main looper;
     * onDestroy drops any still pending.
     */
    private final Handler retryHandler = new Handler();
    private ImageView imageViewYourPic;
    /**
     * Coins still hidden on your board, counting down from 3. Each successful pick subtracts 1 to
     * 3, and reaching 0 wins.
     */
    private int yourCoinsRemaining;
    /**
     * Coins the opponent still has to find. Each correct opponent pick lowers it by its frequency,
     * and reaching 0 ends the match as a loss.
     */
    private int opponentCoinsRemaining;
    private SharedPreferences prefs;

    private String userId;
    private String opponentId;
    private String matchKey;

    private String yourProfilePic;
    private String opponentName;
    private String opponentProfilePic;

    /**
     * The amount shown in the dialog on a win. nonWinnerPoints goes to the loss dialog only if you
     * found at least one coin.
     */
    private int digTheCoinsPrize;
    private int nonWinnerPoints;

    /**
     * Root reference of the default database; the opponent query is built under it.
     */
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mFirebaseDatabase;

    private RelativeLayout buttonYourCell1, buttonYourCell2, buttonYourCell3, buttonYourCell4, buttonYourCell5,
            buttonYourCell6, buttonYourCell7, buttonYourCell8, buttonYourCell9;

    /**
     * Rebuilt on every turn change by slideTurnLabelDown.
     */
    TranslateAnimation slideDown;

    PleaseWaitDialog pleaseWaitDialog;

    /**
     * Kept so that onDestroy can detach the listener from the same query it was added to.
     */
    private Query digTheCoinsMatchPlayersQuery;
    private ValueEventListener digTheCoinsMatchPlayersListener;

    private MaxInterstitialAd interstitialAd;

    /**
     * Cell numbers from the launching intent, one entry per coin you hid. A number that repeats
     * stacks coins in that cell.
     */
    private ArrayList<Integer> chosenCells;

    /**
     * Counts consecutive ad load failures and drives the backoff delay; a successful load resets
     * it to 0.
     */
    private int retryAttempt = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requesting no title has to happen before setContentView, which is why the window flags
        // come first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_coinplix_game);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        progressBarTimer = findViewById(R.id.activity_coinplix_game_progressbar_timer);
        textViewMessage = findViewById(R.id.activity_coinplix_game_textview_message);
        relativeLayoutYourCard = findViewById(R.id.activity_coinplix_game_relativelayout_your_card);
        relativeLayoutOpponentCard = findViewById(R.id.activity_coinplix_game_relativelayout_opponent_card);
        imageViewYourPic = findViewById(R.id.activity_coinplix_game_imageview_your_profile_pic);
        textViewTurnLabel = findViewById(R.id.activity_coinplix_game_textview_turn_label);
        textViewYourCoinsRemaining = findViewById(R.id.activity_coinplix_game_textview_your_coins_remaining);
        tableLayoutYourBoard = findViewById(R.id.activity_coinplix_game_tablelayout_your_board);
        imageViewYourCell1 = findViewById(R.id.activity_coinplix_game_imageview_your_cell_1);
        imageViewYourCell2 = findViewById(R.id.activity_coinplix_game_imageview_your_cell_2);
        imageViewYourCell3 = findViewById(R.id.activity_coinplix_game_imageview_your_cell_3);
        imageViewYourCell4 = findViewById(R.id.activity_coinplix_game_imageview_your_cell_4);
        imageViewYourCell5 = findViewById(R.id.activity_coinplix_game_imageview_your_cell_5);
        imageViewYourCell6 = findViewById(R.id.activity_coinplix_game_imageview_your_cell_6);
        imageViewYourCell7 = findViewById(R.id.activity_coinplix_game_imageview_your_cell_7);
        imageViewYourCell8 = findViewById(R.id.activity_coinplix_game_imageview_your_cell_8);
        imageViewYourCell9 = findViewById(R.id.activity_coinplix_game_imageview_your_cell_9);

        buttonYourCell1 = findViewById(R.id.activity_coinplix_game_relativelayout_your_cell_1);
        buttonYourCell2 = findViewById(R.id.activity_coinplix_game_relativelayout_your_cell_2);
        buttonYourCell3 = findViewById(R.id.activity_coinplix_game_relativelayout_your_cell_3);
        buttonYourCell4 = findViewById(R.id.activity_coinplix_game_relativelayout_your_cell_4);
        buttonYourCell5 = findViewById(R.id.activity_coinplix_game_relativelayout_your_cell_5);
        buttonYourCell6 = findViewById(R.id.activity_coinplix_game_relativelayout_your_cell_6);
        buttonYourCell7 = findViewById(R.id.activity_coinplix_game_relativelayout_your_cell_7);
        buttonYourCell8 = findViewById(R.id.activity_coinplix_game_relativelayout_your_cell_8);
        buttonYourCell9 = findViewById(R.id.activity_coinplix_game_relativelayout_your_cell_9);

        imageViewOpponentPic = findViewById(R.id.activity_coinplix_game_imageview_opponent_profile_pic);
        textViewOpponentName = findViewById(R.id.activity_coinplix_game_textview_opponent_name);
        textViewOpponentCoinsRemaining = findViewById(R.id.activity_coinplix_game_textview_opponent_coins_remaining);
        tableLayoutOpponentBoard = findViewById(R.id.activity_coinplix_game_tablelayout_opponent_board);
        imageViewOpponentCell1 = findViewById(R.id.activity_coinplix_game_imageview_opponent_cell_1);
        imageViewOpponentCell2 = findViewById(R.id.activity_coinplix_game_imageview_opponent_cell_2);
        imageViewOpponentCell3 = findViewById(R.id.activity_coinplix_game_imageview_opponent_cell_3);
        imageViewOpponentCell4 = findViewById(R.id.activity_coinplix_game_imageview_opponent_cell_4);
        imageViewOpponentCell5 = findViewById(R.id.activity_coinplix_game_imageview_opponent_cell_5);
        imageViewOpponentCell6 = findViewById(R.id.activity_coinplix_game_imageview_opponent_cell_6);
        imageViewOpponentCell7 = findViewById(R.id.activity_coinplix_game_imageview_opponent_cell_7);
        imageViewOpponentCell8 = findViewById(R.id.activity_coinplix_game_imageview_opponent_cell_8);
        imageViewOpponentCell9 = findViewById(R.id.activity_coinplix_game_imageview_opponent_cell_9);

        // Both calls need every view found above. initialize also starts the first turn and
        // attaches the database listener.
        resizeWidgets();
        initialize();

        // Each of the nine listeners digs its cell only when the tag is null or 0. A pending cell
        // (axe) or a resolved cell (1) therefore ignores taps, even after setYourTurn re-enables
        // every button.
        buttonYourCell1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = 0;
                if (imageViewYourCell1.getTag() != null) {
                    tag = (int) imageViewYourCell1.getTag();
                }
                if (tag == 0)
                    checkCell(1, imageViewYourCell1);
            }
        });

        buttonYourCell2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = 0;
                if (imageViewYourCell2.getTag() != null) {
                    tag = (int) imageViewYourCell2.getTag();
                }
                if (tag == 0)
                    checkCell(2, imageViewYourCell2);
            }
        });

        buttonYourCell3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = 0;
                if (imageViewYourCell3.getTag() != null) {
                    tag = (int) imageViewYourCell3.getTag();
                }
                if (tag == 0)
                    checkCell(3, imageViewYourCell3);
            }
        });

        buttonYourCell4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = 0;
                if (imageViewYourCell4.getTag() != null) {
                    tag = (int) imageViewYourCell4.getTag();
                }
                if (tag == 0)
                    checkCell(4, imageViewYourCell4);
            }
        });

        buttonYourCell5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = 0;
                if (imageViewYourCell5.getTag() != null) {
                    tag = (int) imageViewYourCell5.getTag();
                }
                if (tag == 0)
                    checkCell(5, imageViewYourCell5);
            }
        });

        buttonYourCell6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = 0;
                if (imageViewYourCell6.getTag() != null) {
                    tag = (int) imageViewYourCell6.getTag();
                }
                if (tag == 0)
                    checkCell(6, imageViewYourCell6);
            }
        });

        buttonYourCell7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = 0;
                if (imageViewYourCell7.getTag() != null) {
                    tag = (int) imageViewYourCell7.getTag();
                }
                if (tag == 0)
                    checkCell(7, imageViewYourCell7);
            }
        });

        buttonYourCell8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = 0;
                if (imageViewYourCell8.getTag() != null) {
                    tag = (int) imageViewYourCell8.getTag();
                }
                if (tag == 0)
                    checkCell(8, imageViewYourCell8);
            }
        });

        buttonYourCell9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = 0;
                if (imageViewYourCell9.getTag() != null) {
                    tag = (int) imageViewYourCell9.getTag();
                }
                if (tag == 0)
                    checkCell(9, imageViewYourCell9);
            }
        });

    }

    /**
     * Grows your card from 0.9 to full size and shrinks the opponent's from full size to 0.9, both
     * over 500 ms. The enabled check makes a second call in a row do nothing, so a player who
     * keeps the turn does not see the cards pulse again.
     */
    private void focusYourCard() {
        if (!relativeLayoutYourCard.isEnabled()) {
            relativeLayoutYourCard.setEnabled(true);
            animatorYourCard = ValueAnimator.ofFloat(0.9f, 1);

            animatorYourCard.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    // The animated value is a Float; it is read back through its string form.
                    float value = Float.parseFloat(animation.getAnimatedValue().toString());

                    // The pivot is set to the card's centre on every frame, so the card scales in
                    // place.
                    relativeLayoutYourCard.setPivotY(relativeLayoutYourCard.getMeasuredHeight() / 2f);
                    relativeLayoutYourCard.setPivotX(relativeLayoutYourCard.getMeasuredWidth() / 2f);

                    relativeLayoutYourCard.setScaleX(value);
                    relativeLayoutYourCard.setScaleY(value);
                }
            });
            // Both animators run for 500 ms, so one card grows while the other shrinks.
            animatorYourCard.setDuration(500);
            animatorYourCard.start();


            // remove focus from opponent card
            relativeLayoutOpponentCard.setEnabled(false);

            animatorOpponentCard = ValueAnimator.ofFloat(1, 0.9f);

            animatorOpponentCard.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    float value = Float.parseFloat(animation.getAnimatedValue().toString());

                    relativeLayoutOpponentCard.setPivotY(relativeLayoutOpponentCard.getMeasuredHeight() / 2f);
                    relativeLayoutOpponentCard.setPivotX(relativeLayoutOpponentCard.getMeasuredWidth() / 2f);

                    relativeLayoutOpponentCard.setScaleX(value);
                    relativeLayoutOpponentCard.setScaleY(value);
                }
            });

            animatorOpponentCard.setDuration(500);
            animatorOpponentCard.start();

        }
    }

    /**
     * Mirrors focusYourCard. The opponent's card grows to full size and yours shrinks to 0.9, but
     * only if the opponent's card was not already focused.
     */
    private void focusOpponentCard() {
        if (!relativeLayoutOpponentCard.isEnabled()) {
            relativeLayoutOpponentCard.setEnabled(true);

            animatorOpponentCard = ValueAnimator.ofFloat(0.9f, 1);

            animatorOpponentCard.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    float value = Float.parseFloat(animation.getAnimatedValue().toString());

                    relativeLayoutOpponentCard.setPivotY(relativeLayoutOpponentCard.getMeasuredHeight() / 2f);
                    relativeLayoutOpponentCard.setPivotX(relativeLayoutOpponentCard.getMeasuredWidth() / 2f);

                    relativeLayoutOpponentCard.setScaleX(value);
                    relativeLayoutOpponentCard.setScaleY(value);
                }
            });
            animatorOpponentCard.setDuration(500);
            animatorOpponentCard.start();

            // remove focus from your card
            relativeLayoutYourCard.setEnabled(false);

            animatorYourCard = ValueAnimator.ofFloat(1, 0.9f);

            animatorYourCard.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    float value = Float.parseFloat(animation.getAnimatedValue().toString());

                    relativeLayoutYourCard.setPivotY(relativeLayoutYourCard.getMeasuredHeight() / 2f);
                    relativeLayoutYourCard.setPivotX(relativeLayoutYourCard.getMeasuredWidth() / 2f);

                    relativeLayoutYourCard.setScaleX(value);
                    relativeLayoutYourCard.setScaleY(value);
                }
            });
            animatorYourCard.setDuration(500);
            animatorYourCard.start();
        }
    }

    /**
     * Drops the turn label in from above: it starts its measured height plus 100 px above its
     * place and reaches it in 250 ms. fillAfter keeps the label at the end position. This runs on
     * every turn change, even when the same side keeps the turn.
     */
    private void slideTurnLabelDown() {

        slideDown = new TranslateAnimation(0, 0,
                -(textViewTurnLabel.getMeasuredHeight()) - 100, 0);

        slideDown.setDuration(250);

        slideDown.setFillAfter(true);

        textViewTurnLabel.startAnimation(slideDown);
    }

    /**
     * Enables all nine cells and shows the message; cells already dug stay untappable through
     * their tags. startTimer then clears any cell left showing the axe and starts the 10 s
     * countdown, whose expiry hands the turn over.
     */
    private void setYourTurn() {

        textViewTurnLabel.setText("Your turn");

        // Calling getDrawable(int) on the activity needs API 21 or later.
        textViewTurnLabel.setBackground(getDrawable(R.drawable.your_turn_box));
        slideTurnLabelDown();

        textViewMessage.setVisibility(View.VISIBLE);

        buttonYourCell1.setEnabled(true);
        buttonYourCell2.setEnabled(true);
        buttonYourCell3.setEnabled(true);
        buttonYourCell4.setEnabled(true);
        buttonYourCell5.setEnabled(true);
        buttonYourCell6.setEnabled(true);
        buttonYourCell7.setEnabled(true);
        buttonYourCell8.setEnabled(true);
        buttonYourCell9.setEnabled(true);

        focusYourCard();
        startTimer();
    }

    /**
     * Disables your cells so no pick can be sent, hides the message and starts the same 10 s
     * timer. The opponent's move arrives through the listener set up in checkOpponentPick.
     */
    private void setOpponentTurn() {

        textViewTurnLabel.setText("Opponent's turn");

        textViewTurnLabel.setBackground(getDrawable(R.drawable.opponent_turn_box));

        slideTurnLabelDown();

        textViewMessage.setVisibility(View.INVISIBLE);

        buttonYourCell1.setEnabled(false);
        buttonYourCell2.setEnabled(false);
        buttonYourCell3.setEnabled(false);
        buttonYourCell4.setEnabled(false);
        buttonYourCell5.setEnabled(false);
        buttonYourCell6.setEnabled(false);
        buttonYourCell7.setEnabled(false);
        buttonYourCell8.setEnabled(false);
        buttonYourCell9.setEnabled(false);

        focusOpponentCard();
        startTimer();
    }

    /**
     * Listens to the opponent node of this user's match entry. Each snapshot carries isCorrect,
     * frequency and pick. The listener also fires once with the current value when it is attached.
     */
    private void checkOpponentPick() {

        digTheCoinsMatchPlayersQuery = mFirebaseDatabase.child("digTheCoinsMatchPlayers").child(userId).child("opponent");

        digTheCoinsMatchPlayersListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                int isCorrect, frequency, pick;

                // An absent field reads as null, String.valueOf turns it into the text null, and
                // parsing fails, so the value stays -1. With isCorrect at -1, nothing is drawn and
                // the turn is left alone.
                isCorrect = -1;
                try {
                    isCorrect = Integer.parseInt(String.valueOf(dataSnapshot.child("isCorrect").getValue()));
                }catch (NumberFormatException e){
                    // do nothing
                }

                frequency = -1;
                try {
                    frequency = Integer.parseInt(String.valueOf(dataSnapshot.child("frequency").getValue()));
                }catch (NumberFormatException e){
                    // do nothing
                }

                pick = -1;
                try {
                    pick = Integer.parseInt(String.valueOf(dataSnapshot.child("pick").getValue()));
                }catch (NumberFormatException e){
                    // do nothing
                }

                // A correct pick draws one to three coins on the picked cell of the opponent
                // board, chosen by frequency.
                if (isCorrect == 1) {

                    if (pick == 1) {
                        drawOpponentCorrectCell(imageViewOpponentCell1, frequency);
                    } else if (pick == 2) {
                        drawOpponentCorrectCell(imageViewOpponentCell2, frequency);
                    } else if (pick == 3) {
                        drawOpponentCorrectCell(imageViewOpponentCell3, frequency);
                    } else if (pick == 4) {
                        drawOpponentCorrectCell(imageViewOpponentCell4, frequency);
                    } else if (pick == 5) {
                        drawOpponentCorrectCell(imageViewOpponentCell5, frequency);
                    } else if (pick == 6) {
                        drawOpponentCorrectCell(imageViewOpponentCell6, frequency);
                    } else if (pick == 7) {
                        drawOpponentCorrectCell(imageViewOpponentCell7, frequency);
                    } else if (pick == 8) {
                        drawOpponentCorrectCell(imageViewOpponentCell8, frequency);
                    } else if (pick == 9) {
                        drawOpponentCorrectCell(imageViewOpponentCell9, frequency);
                    }
                    // Example: with 3 remaining, a pick with frequency 2 leaves 1, and a later
                    // pick with frequency 1 brings it to 0.
                    opponentCoinsRemaining = opponentCoinsRemaining - frequency;
                    textViewOpponentCoinsRemaining.setText("Remaining: " + opponentCoinsRemaining);

                } else if (isCorrect == 0) {

                    // A wrong pick marks the picked cell with the red sad face and zooms it in.
                    if (pick == 1) {
                        imageViewOpponentCell1.setImageResource(R.drawable.ic_sad_face_red);
                        imageViewOpponentCell1.startAnimation(zoomInAnimation);
                    } else if (pick == 2) {
                        imageViewOpponentCell2.setImageResource(R.drawable.ic_sad_face_red);
                        imageViewOpponentCell2.startAnimation(zoomInAnimation);
                    } else if (pick == 3) {
                        imageViewOpponentCell3.setImageResource(R.drawable.ic_sad_face_red);
                        imageViewOpponentCell3.startAnimation(zoomInAnimation);
                    } else if (pick == 4) {
                        imageViewOpponentCell4.setImageResource(R.drawable.ic_sad_face_red);
                        imageViewOpponentCell4.startAnimation(zoomInAnimation);
                    } else if (pick == 5) {
                        imageViewOpponentCell5.setImageResource(R.drawable.ic_sad_face_red);
                        imageViewOpponentCell5.startAnimation(zoomInAnimation);
                    } else if (pick == 6) {
                        imageViewOpponentCell6.setImageResource(R.drawable.ic_sad_face_red);
                        imageViewOpponentCell6.startAnimation(zoomInAnimation);
                    } else if (pick == 7) {
                        imageViewOpponentCell7.setImageResource(R.drawable.ic_sad_face_red);
                        imageViewOpponentCell7.startAnimation(zoomInAnimation);
                    } else if (pick == 8) {
                        imageViewOpponentCell8.setImageResource(R.drawable.ic_sad_face_red);
                        imageViewOpponentCell8.startAnimation(zoomInAnimation);
                    } else if (pick == 9) {
                        imageViewOpponentCell9.setImageResource(R.drawable.ic_sad_face_red);
                        imageViewOpponentCell9.startAnimation(zoomInAnimation);
                    }
                }

                // Zero is checked before the turn test, so the opponent's finishing pick ends the
                // match even if the update arrives during your turn.
                if (opponentCoinsRemaining == 0) {
                    stopTimer();
                    setDelayOpponentPickResult(isCorrect);
                } else {
                    // During your turn, opponent updates are drawn but never change the turn. On
                    // the opponent's turn, both outcomes stop the timer and wait 1.5 s in
                    // setDelayOpponentPickResult, which then picks the next turn from isCorrect.
                    if (!isYourTurn) {
                        // opponent's turn
                        if (isCorrect == 0) {
                            // opponent's turn, his choice is  wrong
                            stopTimer();
                            setDelayOpponentPickResult(isCorrect);
                        } else if (isCorrect == 1) {
                            // opponent's turn, his choice is correct
                            stopTimer();
                            setDelayOpponentPickResult(isCorrect);
                        }
                    }

                }
            }

            // Read errors are ignored; the turn timer keeps running and still flips turns on its
            // own.
            @Override
            public void onCancelled(DatabaseError error) {

            }
        };

        // addValueEventListener keeps the listener active until onDestroy removes it.
        digTheCoinsMatchPlayersQuery.addValueEventListener(digTheCoinsMatchPlayersListener);
    }

    /**
     * Waits 1500 ms so the drawn pick stays visible before the outcome is applied; the ticks do
     * nothing. The coin counts are read when the wait ends, not when it starts.
     */
    private void setDelayOpponentPickResult(final int isCorrect) {
        opponentPickResultTimer = new CountDownTimer(1500, 100) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                // The opponent found every coin, so you lose. nonWinnerPoints is paid only if you
                // dug at least one coin: yourCoinsRemaining of 2 gives nonWinnerPoints, 3 gives 0.
                if (opponentCoinsRemaining == 0) {

                    if (yourCoinsRemaining < 3) {

                        showWinnerDialog(false, nonWinnerPoints);

                    }
                    else{

                        showWinnerDialog(false, 0);

                    }                }
                else {
                    // A miss passes the turn to you. A hit gives the opponent another turn, and
                    // setOpponentTurn restarts the timer for it.
                    if (isCorrect == 0) {
                        isYourTurn = true;
                        setYourTurn();

                    } else if (isCorrect == 1) {
                        isYourTurn = false;
                        setOpponentTurn();
                    }
                }

            }
        }.start();
    }

    /**
     * Chooses the one-, two- or three-coin drawable from freq; any other freq keeps the current
     * image but still plays the zoom-in. The tag is not changed, so the hidden-coin tag set at the
     * start stays in place.
     */
    private void drawOpponentCorrectCell(ImageView imageView, int freq) {
        if (freq == 1) {
            imageView.setImageResource(R.drawable.ic_coin);
        } else if (freq == 2) {
            imageView.setImageResource(R.drawable.ic_two_coins);
        } else if (freq == 3) {
            imageView.setImageResource(R.drawable.ic_three_coins);
        }
        imageView.startAnimation(zoomInAnimation);
    }


    /**
     * Marks the cell pending with the axe image and tag, rocks it, and disables every cell so only
     * one pick is in flight. It then asks the callable checkDigTheCoinsCell2 to judge the pick.
     * The reply string decides how the cell is drawn and the coin count, and after 1.5 s it
     * decides the next turn or the win.
     */
    private void checkCell(int pick, final ImageView imageViewCell) {
        imageViewCell.setImageResource(R.drawable.ic_axe);
        imageViewCell.setTag(R.drawable.ic_axe);

        // Rotates from 0 to 30 degrees about the view's bottom-right corner (pivot at 1f of width
        // and height), 400 ms per cycle, repeating until clearAnimation is called.
        RotateAnimation anim = new RotateAnimation(0, 30, Animation.RELATIVE_TO_SELF,
                1f, Animation.RELATIVE_TO_SELF, 1f);
        anim.setDuration(400);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        imageViewCell.startAnimation(anim);


        buttonYourCell1.setEnabled(false);
        buttonYourCell2.setEnabled(false);
        buttonYourCell3.setEnabled(false);
        buttonYourCell4.setEnabled(false);
        buttonYourCell5.setEnabled(false);
        buttonYourCell6.setEnabled(false);
        buttonYourCell7.setEnabled(false);
        buttonYourCell8.setEnabled(false);
        buttonYourCell9.setEnabled(false);

        FirebaseFunctions mFunctions;

        mFunctions = FirebaseFunctions.getInstance();

        // The server receives both player ids and matchKey to identify the match; pick is the cell
        // number from the tapped listener.
        Map<String, Object> data = new HashMap<>();
        data.put("userId", userId);
        data.put("pick", pick);
        data.put("opponentId", opponentId);
        data.put("matchKey", matchKey);

        // continueWith without an executor runs the continuation on the main thread, so it can
        // touch views directly.
        mFunctions
                .getHttpsCallable("checkDigTheCoinsCell2")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(Task<HttpsCallableResult> task) throws Exception {
                        // A failed call or a null payload is handled as a rejected pick, so the
                        // player is asked to try again.
                        String result = task.isSuccessful() && task.getResult().getData() != null
                                ? (String) task.getResult().getData() : "Invalid 1";
                        // The turn timer may have passed the turn while the check was pending. A
                        // late reply is still drawn, but it neither stops the opponent's timer nor
                        // takes the turn back.
                        boolean isLate = !CoinPlixGameActivity.this.isYourTurn;

                        // Stops the rocking whatever the outcome.
                        imageViewCell.clearAnimation();

                        // When isValid is false, the delayed block does nothing. The local
                        // isYourTurn shadows the field and holds the planned next turn, which
                        // stays true unless the pick failed.
                        boolean isValid = true;
                        boolean isYourTurn = true;
                        switch (result) {
                            // The pick was rejected, so the cell is reset to undug (tag 0) and,
                            // while the turn lasts, the cells are enabled for another try. The
                            // turn timer is not stopped here, and isValid = false keeps the
                            // delayed block from changing the turn.
                            case "Invalid 1":

                                showInfoDialog("Please try again.", true, null);
                                isValid = false;
                                imageViewCell.setImageResource(0);
                                imageViewCell.setTag(0);
                                if (!isLate) {
                                    buttonYourCell1.setEnabled(true);
                                    buttonYourCell2.setEnabled(true);
                                    buttonYourCell3.setEnabled(true);
                                    buttonYourCell4.setEnabled(true);
                                    buttonYourCell5.setEnabled(true);
                                    buttonYourCell6.setEnabled(true);
                                    buttonYourCell7.setEnabled(true);
                                    buttonYourCell8.setEnabled(true);
                                    buttonYourCell9.setEnabled(true);
                                }

                                break;

                            // One coin found. Tag 1 keeps the cell from being dug again, and the
                            // player keeps the turn; for example, 3 remaining becomes 2.
                            case "Pick success 1":

                                if (!isLate) stopTimer();

                                imageViewCell.setImageResource(R.drawable.ic_coin);
                                imageViewCell.startAnimation(zoomInAnimation);
                                imageViewCell.setTag(1);
                                yourCoinsRemaining = yourCoinsRemaining - 1;

                                break;

                            // Two coins found: 3 remaining becomes 1, or 2 becomes 0, which wins
                            // once the wait ends.
                            case "Pick success 2":

                                if (!isLate) stopTimer();

                                imageViewCell.setImageResource(R.drawable.ic_two_coins);
                                imageViewCell.startAnimation(zoomInAnimation);
                                imageViewCell.setTag(1);
                                yourCoinsRemaining = yourCoinsRemaining - 2;
                                break;

                            case "Pick success 3":

                                if (!isLate) stopTimer();

                                imageViewCell.setImageResource(R.drawable.ic_three_coins);
                                imageViewCell.startAnimation(zoomInAnimation);
                                imageViewCell.setTag(1);
                                yourCoinsRemaining = yourCoinsRemaining - 3;
                                break;

                            // Empty cell: after the wait, the turn passes to the opponent.
                            case "Pick failed":

                                isYourTurn = false;

                                if (!isLate) stopTimer();

                                imageViewCell.setImageResource(R.drawable.ic_sad_face_red);
                                imageViewCell.startAnimation(zoomInAnimation);
                                imageViewCell.setTag(1);

                                break;

                            // Any other reply ends the game. The timer is stopped even for a late
                            // reply, and closing the dialog finishes the activity.
                            default:

                                stopTimer();

                                showInfoDialog("This game is invalid.", false, new DialogDismissListener() {
                                    @Override
                                    public void onDismiss(boolean isPositive) {
                                        finish();
                                    }
                                });
                                isValid = false;
                                break;
                        }

                        // Refreshed in every case, including replies that left the count
                        // unchanged.
                        textViewYourCoinsRemaining.setText("Remaining: " + yourCoinsRemaining);


                        // Effectively final copies so the anonymous timer can read them.
                        boolean finalIsValid = isValid;
                        boolean finalIsYourTurn = isYourTurn;
                        // The 1.5 s wait after your pick, stored so onDestroy can cancel it.
                        yourPickResultTimer = new CountDownTimer(1500, 100) {

                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                if (finalIsValid) {
                                    // Reaching 0 wins and skips the turn change, so no turn timer
                                    // is left behind the winner dialog, even after a late reply.
                                    if (yourCoinsRemaining == 0) {
                                        stopTimer();
                                        showWinnerDialog(true, digTheCoinsPrize);
                                    } else if (!isLate) {
                                        // Writes the outer field, because the local of the same
                                        // name only held the planned next turn.
                                        CoinPlixGameActivity.this.isYourTurn = finalIsYourTurn;

                                        if (finalIsYourTurn)
                                            setYourTurn();
                                        else
                                            setOpponentTurn();
                                    }
                                }
                            }
                        }.start();


                        return result;
                    }
                });
    }

    /**
     * Serves both outcomes: isWinner picks win or loss, and prize is the amount shown. A win also
     * stores isWinner as true in the app's preferences, and apply writes it asynchronously.
     * Closing the dialog calls showAd, which ends the activity.
     */
    private void showWinnerDialog(boolean isWinner, double prize) {

        if (isWinner) prefs.edit().putBoolean("isWinner", true).apply();

        WinnerDialog winnerDialog = new WinnerDialog(this,
                isWinner, prize, new DialogDismissListener() {
            @Override
            public void onDismiss(boolean isPositive) {
                showAd();
            }
        });

        new DialogUtils().resizeDialog(this, winnerDialog);

        winnerDialog.show();

    }

    /**
     * Sizes the dialog through DialogUtils before showing it; listener is null when nothing
     * follows dismissal.
     */
    private void showInfoDialog(String message, boolean isCancellable, DialogDismissListener listener) {
        InfoDialog infoDialog = new InfoDialog(this, message, isCancellable, listener);
        new DialogUtils().resizeDialog(this, infoDialog);
        infoDialog.show();
    }

    /**
     * Sizes each board to half the screen width and each cell to 2/9 of that, using integer
     * division. Example: a 1080 px wide screen gives a 540 px board and 120 px cells.
     */
    private void resizeWidgets() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // your card layout
        int square = (displayMetrics.widthPixels * 2) / 4;

        tableLayoutYourBoard.getLayoutParams().width = square;
        tableLayoutYourBoard.getLayoutParams().height = square;
        // requestLayout applies the changed layout params.
        tableLayoutYourBoard.requestLayout();

        imageViewYourCell1.getLayoutParams().width = (square * 2) / 9;
        imageViewYourCell1.getLayoutParams().height = (square * 2) / 9;
        imageViewYourCell1.requestLayout();

        imageViewYourCell2.getLayoutParams().width = (square * 2) / 9;
        imageViewYourCell2.getLayoutParams().height = (square * 2) / 9;
        imageViewYourCell2.requestLayout();

        imageViewYourCell3.getLayoutParams().width = (square * 2) / 9;
        imageViewYourCell3.getLayoutParams().height = (square * 2) / 9;
        imageViewYourCell3.requestLayout();

        imageViewYourCell4.getLayoutParams().width = (square * 2) / 9;
        imageViewYourCell4.getLayoutParams().height = (square * 2) / 9;
        imageViewYourCell4.requestLayout();

        imageViewYourCell5.getLayoutParams().width = (square * 2) / 9;
        imageViewYourCell5.getLayoutParams().height = (square * 2) / 9;
        imageViewYourCell5.requestLayout();

        imageViewYourCell6.getLayoutParams().width = (square * 2) / 9;
        imageViewYourCell6.getLayoutParams().height = (square * 2) / 9;
        imageViewYourCell6.requestLayout();

        imageViewYourCell7.getLayoutParams().width = (square * 2) / 9;
        imageViewYourCell7.getLayoutParams().height = (square * 2) / 9;
        imageViewYourCell7.requestLayout();

        imageViewYourCell8.getLayoutParams().width = (square * 2) / 9;
        imageViewYourCell8.getLayoutParams().height = (square * 2) / 9;
        imageViewYourCell8.requestLayout();

        imageViewYourCell9.getLayoutParams().width = (square * 2) / 9;
        imageViewYourCell9.getLayoutParams().height = (square * 2) / 9;
        imageViewYourCell9.requestLayout();

        // opponent card layout
        int square2 = (displayMetrics.widthPixels * 2) / 4;

        tableLayoutOpponentBoard.getLayoutParams().width = square2;
        tableLayoutOpponentBoard.getLayoutParams().height = square2;
        tableLayoutOpponentBoard.requestLayout();

        imageViewOpponentCell1.getLayoutParams().width = (square2 * 2) / 9;
        imageViewOpponentCell1.getLayoutParams().height = (square2 * 2) / 9;
        imageViewOpponentCell1.requestLayout();

        imageViewOpponentCell2.getLayoutParams().width = (square2 * 2) / 9;
        imageViewOpponentCell2.getLayoutParams().height = (square2 * 2) / 9;
        imageViewOpponentCell2.requestLayout();

        imageViewOpponentCell3.getLayoutParams().width = (square2 * 2) / 9;
        imageViewOpponentCell3.getLayoutParams().height = (square2 * 2) / 9;
        imageViewOpponentCell3.requestLayout();

        imageViewOpponentCell4.getLayoutParams().width = (square2 * 2) / 9;
        imageViewOpponentCell4.getLayoutParams().height = (square2 * 2) / 9;
        imageViewOpponentCell4.requestLayout();

        imageViewOpponentCell5.getLayoutParams().width = (square2 * 2) / 9;
        imageViewOpponentCell5.getLayoutParams().height = (square2 * 2) / 9;
        imageViewOpponentCell5.requestLayout();

        imageViewOpponentCell6.getLayoutParams().width = (square2 * 2) / 9;
        imageViewOpponentCell6.getLayoutParams().height = (square2 * 2) / 9;
        imageViewOpponentCell6.requestLayout();

        imageViewOpponentCell7.getLayoutParams().width = (square2 * 2) / 9;
        imageViewOpponentCell7.getLayoutParams().height = (square2 * 2) / 9;
        imageViewOpponentCell7.requestLayout();

        imageViewOpponentCell8.getLayoutParams().width = (square2 * 2) / 9;
        imageViewOpponentCell8.getLayoutParams().height = (square2 * 2) / 9;
        imageViewOpponentCell8.requestLayout();

        imageViewOpponentCell9.getLayoutParams().width = (square2 * 2) / 9;
        imageViewOpponentCell9.getLayoutParams().height = (square2 * 2) / 9;
        imageViewOpponentCell9.requestLayout();

    }

    /**
     * Runs at every turn start. It first resets any of your cells still tagged with the axe (a
     * pick whose reply has not come back) to undug, clearing its rocking and its image. It then
     * runs a fresh 10 s countdown.
     */
    private void startTimer() {

        // clear cells still showing the axe
        if (imageViewYourCell1.getTag() != null) {
            // The unboxing cast holds because every tag set on your cells is an Integer.
            if ((int) imageViewYourCell1.getTag() == R.drawable.ic_axe) {
                imageViewYourCell1.clearAnimation();
                imageViewYourCell1.setImageResource(0);
                imageViewYourCell1.setTag(0);
            }
        }

        if (imageViewYourCell2.getTag() != null) {
            if ((int) imageViewYourCell2.getTag() == R.drawable.ic_axe) {
                imageViewYourCell2.clearAnimation();
                imageViewYourCell2.setImageResource(0);
                imageViewYourCell2.setTag(0);
            }
        }

        if (imageViewYourCell3.getTag() != null) {
            if ((int) imageViewYourCell3.getTag() == R.drawable.ic_axe) {
                imageViewYourCell3.clearAnimation();
                imageViewYourCell3.setImageResource(0);
                imageViewYourCell3.setTag(0);
            }
        }

        if (imageViewYourCell4.getTag() != null) {
            if ((int) imageViewYourCell4.getTag() == R.drawable.ic_axe) {
                imageViewYourCell4.clearAnimation();
                imageViewYourCell4.setImageResource(0);
                imageViewYourCell4.setTag(0);
            }
        }

        if (imageViewYourCell5.getTag() != null) {
            if ((int) imageViewYourCell5.getTag() == R.drawable.ic_axe) {
                imageViewYourCell5.clearAnimation();
                imageViewYourCell5.setImageResource(0);
                imageViewYourCell5.setTag(0);
            }
        }

        if (imageViewYourCell6.getTag() != null) {
            if ((int) imageViewYourCell6.getTag() == R.drawable.ic_axe) {
                imageViewYourCell6.clearAnimation();
                imageViewYourCell6.setImageResource(0);
                imageViewYourCell6.setTag(0);
            }
        }

        if (imageViewYourCell7.getTag() != null) {
            if ((int) imageViewYourCell7.getTag() == R.drawable.ic_axe) {
                imageViewYourCell7.clearAnimation();
                imageViewYourCell7.setImageResource(0);
                imageViewYourCell7.setTag(0);
            }
        }

        if (imageViewYourCell8.getTag() != null) {
            if ((int) imageViewYourCell8.getTag() == R.drawable.ic_axe) {
                imageViewYourCell8.clearAnimation();
                imageViewYourCell8.setImageResource(0);
                imageViewYourCell8.setTag(0);
            }
        }

        if (imageViewYourCell9.getTag() != null) {
            if ((int) imageViewYourCell9.getTag() == R.drawable.ic_axe) {
                imageViewYourCell9.clearAnimation();
                imageViewYourCell9.setImageResource(0);
                imageViewYourCell9.setTag(0);
            }
        }


        // start timer
        progressBarTimer.setVisibility(View.VISIBLE);
        // Progress is in milliseconds, so 10000 is a full bar.
        progressBarTimer.setMax(10000);
        progressBarTimer.setProgress(10000);
        countDownTimer = null;
        // A 1 ms tick interval asks for updates as often as the timer can deliver them. onFinish
        // starts the other side's turn, which in turn starts a new timer.
        countDownTimer = new CountDownTimer(10000, 1) {

            public void onTick(long millisUntilFinished) {
                // Updates stop once progress has fallen to 200 or below, so the bar rests at about
                // 2 percent for the final moment.
                if (progressBarTimer.getProgress() > 200) {
                    progressBarTimer.setProgress((int) millisUntilFinished);
                }

            }

            public void onFinish() {

                // Expiry without a result switches sides. For example, when your 10 s run out,
                // setOpponentTurn starts the opponent's 10 s.
                if (isYourTurn) {
                    isYourTurn = false;
                    setOpponentTurn();
                } else {
                    isYourTurn = true;
                    setYourTurn();
                }

            }
        }.start();
    }

    /**
     * Hides the bar and cancels the turn timer so its onFinish cannot switch turns. Once the timer
     * is null, further calls only hide the bar.
     */
    private void stopTimer() {
        progressBarTimer.setVisibility(View.INVISIBLE);

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Sets up the database, preferences and match data from the intent. It then attaches the
     * opponent listener, starts the first turn, draws your hidden coins on the opponent board and
     * starts loading the first ad.
     */
    private void initialize() {
        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference();

        // A preferences file named after the app_name string; showWinnerDialog writes isWinner
        // here.
        prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);

        // Both cards start disabled, so the first focus call animates whichever card takes the
        // first turn.
        relativeLayoutYourCard.setEnabled(false);
        relativeLayoutOpponentCard.setEnabled(false);

        pleaseWaitDialog = new PleaseWaitDialog(this);

        // One shared animation instance is started on every revealed cell on both boards.
        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in_from_nothing);


        // Without extras, every field below keeps its default: null strings, zero amounts, and the
        // opponent takes the first turn.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            userId = bundle.getString("userId", "");
            opponentId = bundle.getString("opponentId", "");
            matchKey = bundle.getString("matchKey", "");

            yourProfilePic = bundle.getString("yourProfilePic", "");
            opponentName = bundle.getString("opponentName", "");
            opponentProfilePic = bundle.getString("opponentProfilePic","");

            digTheCoinsPrize = bundle.getInt("digTheCoinsPrize", 0);
            nonWinnerPoints = bundle.getInt("nonWinnerPoints", 0);

            isYourTurn = bundle.getBoolean("isFirst", false);

            chosenCells = bundle.getIntegerArrayList("chosenCells");
        }

        // Both counts start at 3, and the match ends when either one reaches 0.
        yourCoinsRemaining = 3;
        opponentCoinsRemaining = 3;

        textViewYourCoinsRemaining.setText("Remaining: " + yourCoinsRemaining);
        textViewOpponentCoinsRemaining.setText("Remaining: " + opponentCoinsRemaining);

        // Picasso shows the default avatar while loading and on failure; the catch covers load
        // throwing outright.
        try {
            Picasso.get().load(yourProfilePic)
                    .placeholder(R.mipmap.avatar_default)
                    .error(R.mipmap.avatar_default).into(imageViewYourPic);
        } catch (Exception e) {
            imageViewYourPic.setImageResource(R.mipmap.avatar_default);
        }

        try {
            Picasso.get().load(opponentProfilePic)
                    .placeholder(R.mipmap.avatar_default)
                    .error(R.mipmap.avatar_default).into(imageViewOpponentPic);
        } catch (Exception e) {
            imageViewOpponentPic.setImageResource(R.mipmap.avatar_default);
        }

        textViewOpponentName.setText(opponentName);

        checkOpponentPick();

        // The bar is shown full before the first turn; startTimer sets the same values again.
        progressBarTimer.setVisibility(View.VISIBLE);
        progressBarTimer.setMax(10000);
        progressBarTimer.setProgress(10000);

        if (isYourTurn) {
            setYourTurn();
        } else {
            setOpponentTurn();
        }

        supplyOpponentsBoardWithYourCoins();

        interstitialAd = new MaxInterstitialAd("YOUR_AD_UNIT_ID", this);

        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                // reset retry attempt
                retryAttempt = 0;
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                // Interstitial ad failed to load
                // retry with exponentially higher delays, up to 64 seconds

                retryAttempt++;
                // The delay is 2^min(6, attempts) seconds: 2 s after the first failure, then 4, 8,
                // 16 and 32, and 64 s from the sixth failure onward.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

                // Posted on retryHandler so that onDestroy can drop pending retries.
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        interstitialAd.loadAd();
                    }
                }, delayMillis);
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {

            }

            @Override
            public void onAdHidden(MaxAd ad) {
                // showAd is called only when the result dialog closes, so closing the ad finishes
                // the activity.
                finish();
            }

            @Override
            public void onAdClicked(MaxAd ad) {

            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {

                // Interstitial ad failed to display; load the next ad.
                interstitialAd.loadAd();
            }
        });

        // The first load starts right away, so an ad can be ready when the match ends.
        interstitialAd.loadAd();

    }

    /**
     * Each entry of chosenCells adds one hidden coin to that cell on the opponent board, and
     * duplicates stack. Example: [4, 4, 7] shows two hidden coins in cell 4 and one in cell 7.
     * Values other than 1 to 8 fall into the last branch and draw in cell 9.
     */
    private void supplyOpponentsBoardWithYourCoins() {
        for (int i = 0; i < chosenCells.size(); i++) {
            if (chosenCells.get(i) == 1) {
                drawOpponentsBoardHiddenCoins(imageViewOpponentCell1);
            } else if (chosenCells.get(i) == 2) {
                drawOpponentsBoardHiddenCoins(imageViewOpponentCell2);
            } else if (chosenCells.get(i) == 3) {
                drawOpponentsBoardHiddenCoins(imageViewOpponentCell3);
            } else if (chosenCells.get(i) == 4) {
                drawOpponentsBoardHiddenCoins(imageViewOpponentCell4);
            } else if (chosenCells.get(i) == 5) {
                drawOpponentsBoardHiddenCoins(imageViewOpponentCell5);
            } else if (chosenCells.get(i) == 6) {
                drawOpponentsBoardHiddenCoins(imageViewOpponentCell6);
            } else if (chosenCells.get(i) == 7) {
                drawOpponentsBoardHiddenCoins(imageViewOpponentCell7);
            } else if (chosenCells.get(i) == 8) {
                drawOpponentsBoardHiddenCoins(imageViewOpponentCell8);
            } else {
                drawOpponentsBoardHiddenCoins(imageViewOpponentCell9);
            }
        }
    }

    /**
     * Uses the tag as a counter. No tag, or any value other than the one- or two-coin id, becomes
     * one hidden coin; one becomes two; and two becomes three. Each step stores the new drawable
     * id as the tag.
     */
    private void drawOpponentsBoardHiddenCoins(ImageView imageView) {
        int tag = 0;
        if (imageView.getTag() != null) {
            tag = (int) imageView.getTag();
        }

        if (tag == R.drawable.ic_coin_hidden) {
            imageView.setImageResource(R.drawable.ic_two_coins_hidden);
            imageView.setTag(R.drawable.ic_two_coins_hidden);
        } else if (tag == R.drawable.ic_two_coins_hidden) {
            imageView.setImageResource(R.drawable.ic_three_coins_hidden);
            imageView.setTag(R.drawable.ic_three_coins_hidden);
        } else {
            imageView.setImageResource(R.drawable.ic_coin_hidden);
            imageView.setTag(R.drawable.ic_coin_hidden);
        }

    }

    /**
     * Ends the match screen either way: a ready ad finishes it through onAdHidden, otherwise the
     * activity finishes at once.
     */
    private void showAd(){
        if (interstitialAd.isReady()) {
            interstitialAd.showAd();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaching the listener stops database updates from touching views of a destroyed
        // activity. stopTimer and cancelling the waits after a pick keep a pending turn change
        // from firing; ad retries still posted are dropped.
        if (digTheCoinsMatchPlayersListener != null)
            digTheCoinsMatchPlayersQuery.removeEventListener(digTheCoinsMatchPlayersListener);

        stopTimer();
        if (opponentPickResultTimer != null)
            opponentPickResultTimer.cancel();
        if (yourPickResultTimer != null)
            yourPickResultTimer.cancel();
        retryHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Left empty without calling super, so the back button does nothing during the match; the
     * screen closes through the result or error dialogs.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Dismisses a showing dialog only if the activity behind its context is still alive. The
     * dialog's context is a wrapper, so its base context is the one checked. isDestroyed exists
     * only from API 17, so older versions check isFinishing alone. A base context that is not an
     * activity is dismissed directly.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
                if (context instanceof Activity) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
                            dismissWithExceptionHandling(dialog);
                    } else {
                        if (!((Activity) context).isFinishing())
                            dismissWithExceptionHandling(dialog);
                    }
                } else {
                    dismissWithExceptionHandling(dialog);
                }
            }
        }
    }

    /**
     * Swallows every exception from dismiss, including the IllegalArgumentException that dismiss
     * throws when the dialog's window is no longer attached.
     */
    public void dismissWithExceptionHandling(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (final IllegalArgumentException e) {
            // Do nothing.
        } catch (final Exception e) {
            // Do nothing.
        }
    }
}
