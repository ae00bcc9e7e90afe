/*
 * Lets a player place three coins on a 3x3 board, pairs them with another player through Realtime
 * Database nodes under digTheCoinsMatch2 and callable Cloud Functions, and then opens
 * CoinPlixGameActivity. The find button leads through a ticket read, a server-time fetch and a
 * registration call. The player then either hosts a node and waits 12 s, or searches for a fresh
 * host and claims it in a transaction, switching between the two until matched or until the 60 s
 * timer ends. The isTimerStopped flag gates the search steps, and killFirebaseListeners detaches
 * the previous step's listener before the next one attaches.
 */
package com.teltezo.coinplix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.teltezo.coinplix.dialogs.DigTheCoinsHowToDialog;
import com.teltezo.coinplix.dialogs.InfoDialog;
import com.teltezo.coinplix.dialogs.OpponentDetailsDialog;
import com.teltezo.coinplix.dialogs.PleaseWaitDialog;
import com.teltezo.coinplix.models.DigTheCoinsMatch;
import com.teltezo.coinplix.utilities.DialogUtils;
import com.teltezo.coinplix.utilities.GlobalVariables;
import com.teltezo.coinplix.utilities.StringUtils;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * The fields are shared by every step and callback, and all of them (Firebase listeners, Volley
 * replies, task continuations and the count-down timers) run on the main thread.
 */
public class OneVOneMatchFindOpponentActivity extends AppCompatActivity {

    /**
     * How far back, on the server clock, a search looks: checkTimeDiffSearchOpponent asks for
     * hosts whose createDate is at least now minus 8000 ms, so only nodes written in the last 8
     * seconds are read.
     */
    private static final int SEARCH_FOR_OPPONENT_IN_SECONDS = 8;
    /**
     * Length of one hosting turn. countDownWaitingForOpponent switches the user to searching when
     * this many seconds pass with no opponent.
     */
    private static final int WAIT_FOR_OPPONENT_IN_SECONDS = 12;
    /**
     * Overall limit for one press of the find button. When countDownWholeProcess ends it sets
     * isTimerStopped, which halts later search steps, and it shows the not-found message unless a
     * match was found.
     */
    private static final int WHOLE_PROCESS_IN_SECONDS = 60;
    /**
     * Most host nodes read per search. The query sorts by createDate upward from the start stamp,
     * so the oldest eligible host among these 20 is taken.
     */
    private static final int OPPONENTS_SELECTION_LIMIT = 20;
    private TextView buttonFindAMatch;
    private ImageView buttonHowToPlay, buttonReset;
    private PleaseWaitDialog pleaseWaitDialog;
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mFirebaseDatabase;
    /**
     * The wait timer runs during one 12 s hosting turn and the processing timer across the whole
     * 60 s search. stopCountDownTimers cancels only the first, and stopCountDownWholeProcess only
     * the second.
     */
    private CountDownTimer countDownTimerWaitForOpponent, countDownTimerProcessing;
    /**
     * Each search step stores its query and listener here so killFirebaseListeners can detach
     * them. opponentQuery and opponentListener are reused by both searchForOpponent and
     * displayOpponentDetails, so a step must detach before it overwrites a field, or the earlier
     * listener stays attached with no reference left to remove it.
     */
    private ValueEventListener ticketListener, oneVoneMatchListener, oneVoneMatch2Listener, opponentListener, opponent2Listener;
    private Query ticketQuery, oneVoneMatchQuery, oneVoneMatch2Query, opponentQuery, opponent2Query;
    private Query createDateQuery;
    private ValueEventListener createDateListener;
    /** The persistent listener of displayTickets, kept apart so the search steps leave it and onDestroy removes it. */
    private Query displayTicketQuery;
    private ValueEventListener displayTicketListener;
    /**
     * tickets is refreshed by the live listener in displayTickets and again by the single read in
     * checkUserTickets. The other two values come from the starting intent and are passed straight
     * on to the game.
     */
    private int tickets, nonWinnerPoints, digTheCoinsPrize;
    private String userId, opponentName, photoUri, opponentProfilePic, appUrl;
    /**
     * isTimerStopped is true whenever no search is running: at start, after the 60 s limit, once a
     * match begins and on destroy. waitForOpponent, searchForOpponent and the callable callbacks
     * check it before going on. isOpponentEntered marks that the host's start call succeeded,
     * isMatchFound tells the 60 s timer whether to show the not-found message, and
     * isBackPressEnabled turns false once a match begins.
     */
    private boolean isOpponentEntered, isTimerStopped, isBackPressEnabled, isMatchFound;
    private TableLayout tableLayoutBoard;
    private ImageView imageViewBoard, imageViewCell1, imageViewCell2, imageViewCell3, imageViewCell4,
            imageViewCell5, imageViewCell6, imageViewCell7, imageViewCell8, imageViewCell9, imageViewCoin1,
            imageViewCoin2, imageViewCoin3;
    private RelativeLayout relativeLayoutCell1, relativeLayoutCell2, relativeLayoutCell3, relativeLayoutCell4,
            relativeLayoutCell5, relativeLayoutCell6, relativeLayoutCell7, relativeLayoutCell8, relativeLayoutCell9;
    /**
     * Cell numbers 1 to 9 in tap order, at most three. The same number can appear more than once,
     * which stacks coins in one cell. The list is sent to createDigTheCoinsUsers as a string and
     * to the game as an integer list.
     */
    private ArrayList<Integer> chosenCells;
    private SharedPreferences prefs;
    /**
     * Volley queue used only for the server-time request.
     */
    RequestQueue queue;
    private TextView textViewMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_1v1_match_find_opponent);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        buttonFindAMatch = findViewById(R.id.activity_1v1_match_find_opponent_button_find_a_match);
        buttonReset = findViewById(R.id.activity_1v1_match_find_opponent_button_reset);
        textViewMessage = findViewById(R.id.activity_1v1_match_find_opponent_textview_message);
        buttonHowToPlay = findViewById(R.id.activity_1v1_match_find_opponent_button_how_to_play);
        tableLayoutBoard = findViewById(R.id.activity_1v1_match_find_opponent_tablelayout_board);
        imageViewBoard = findViewById(R.id.activity_1v1_match_find_opponent_imageview_board);
        imageViewCell1 = findViewById(R.id.activity_1v1_match_find_opponent_imageview_cell_1);
        imageViewCell2 = findViewById(R.id.activity_1v1_match_find_opponent_imageview_cell_2);
        imageViewCell3 = findViewById(R.id.activity_1v1_match_find_opponent_imageview_cell_3);
        imageViewCell4 = findViewById(R.id.activity_1v1_match_find_opponent_imageview_cell_4);
        imageViewCell5 = findViewById(R.id.activity_1v1_match_find_opponent_imageview_cell_5);
        imageViewCell6 = findViewById(R.id.activity_1v1_match_find_opponent_imageview_cell_6);
        imageViewCell7 = findViewById(R.id.activity_1v1_match_find_opponent_imageview_cell_7);
        imageViewCell8 = findViewById(R.id.activity_1v1_match_find_opponent_imageview_cell_8);
        imageViewCell9 = findViewById(R.id.activity_1v1_match_find_opponent_imageview_cell_9);
        relativeLayoutCell1 = findViewById(R.id.activity_1v1_match_find_opponent_relativelayout_cell_1);
        relativeLayoutCell2 = findViewById(R.id.activity_1v1_match_find_opponent_relativelayout_cell_2);
        relativeLayoutCell3 = findViewById(R.id.activity_1v1_match_find_opponent_relativelayout_cell_3);
        relativeLayoutCell4 = findViewById(R.id.activity_1v1_match_find_opponent_relativelayout_cell_4);
        relativeLayoutCell5 = findViewById(R.id.activity_1v1_match_find_opponent_relativelayout_cell_5);
        relativeLayoutCell6 = findViewById(R.id.activity_1v1_match_find_opponent_relativelayout_cell_6);
        relativeLayoutCell7 = findViewById(R.id.activity_1v1_match_find_opponent_relativelayout_cell_7);
        relativeLayoutCell8 = findViewById(R.id.activity_1v1_match_find_opponent_relativelayout_cell_8);
        relativeLayoutCell9 = findViewById(R.id.activity_1v1_match_find_opponent_relativelayout_cell_9);
        imageViewCoin1 = findViewById(R.id.activity_1v1_match_find_opponent_imageview_coin_1);
        imageViewCoin2 = findViewById(R.id.activity_1v1_match_find_opponent_imageview_coin_2);
        imageViewCoin3 = findViewById(R.id.activity_1v1_match_find_opponent_imageview_coin_3);

        // initialize must run first: it sets userId and the database reference that displayTickets
        // uses, and it creates the chosenCells list and the prefs read below.
        initialize();
        displayTickets(userId);
        resizeWidgets();

        // The how-to dialog opens by itself only on the first visit; the flag is kept in the
        // preferences file named after the app name.
        if (prefs.getBoolean("isFirstTimeDigTheCoins",true)){
            showHowToPlay();
            prefs.edit().putBoolean("isFirstTimeDigTheCoins",false).apply();
        }

        buttonFindAMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isTimerStopped = false;
                // This check uses the value last delivered by the live listener in displayTickets.
                // checkUserTickets reads the node again before any search starts.
                if (tickets > 0){
                    pleaseWaitDialog = new PleaseWaitDialog(OneVOneMatchFindOpponentActivity.this);
                    pleaseWaitDialog.show();
                    isOpponentEntered = false;
                    checkUserTickets(userId);
                }else{
                    showInfoDialog("Oh no! You don't have tickets available!");
                }
            }
        });

        buttonHowToPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHowToPlay();
            }
        });

        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearCells();
            }
        });

        // Each cell passes its own number, 1 to 9, and that number is what chosenCells records.
        relativeLayoutCell1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseCell(relativeLayoutCell1, imageViewCell1, 1);
            }
        });

        relativeLayoutCell2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseCell(relativeLayoutCell2, imageViewCell2, 2);
            }
        });

        relativeLayoutCell3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseCell(relativeLayoutCell3, imageViewCell3, 3);
            }
        });

        relativeLayoutCell4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseCell(relativeLayoutCell4, imageViewCell4, 4);
            }
        });

        relativeLayoutCell5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseCell(relativeLayoutCell5, imageViewCell5, 5);
            }
        });

        relativeLayoutCell6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseCell(relativeLayoutCell6, imageViewCell6, 6);
            }
        });

        relativeLayoutCell7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseCell(relativeLayoutCell7, imageViewCell7, 7);
            }
        });

        relativeLayoutCell8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseCell(relativeLayoutCell8, imageViewCell8, 8);
            }
        });

        relativeLayoutCell9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseCell(relativeLayoutCell9, imageViewCell9, 9);
            }
        });
    }

    private void showHowToPlay(){
        DigTheCoinsHowToDialog digTheCoinsHowToDialog = new DigTheCoinsHowToDialog(OneVOneMatchFindOpponentActivity.this);
        new DialogUtils().resizeDialog(OneVOneMatchFindOpponentActivity.this, digTheCoinsHowToDialog);
        digTheCoinsHowToDialog.show();
    }

    private void resizeWidgets() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The board is a square two thirds of the screen width, with both sides taken from
        // widthPixels, and each cell image is 2/9 of that. On a 1080 px wide screen the board is
        // 720 px and each cell is 160 px.
        int boardWidth = displaymetrics.widthPixels * 2 / 3;
        int boardHeight = displaymetrics.widthPixels * 2 / 3;

        tableLayoutBoard.getLayoutParams().width = boardWidth;
        tableLayoutBoard.getLayoutParams().height = boardHeight;
        tableLayoutBoard.requestLayout();

        imageViewBoard.getLayoutParams().width = boardWidth;
        imageViewBoard.getLayoutParams().height = boardHeight;
        imageViewBoard.requestLayout();

        imageViewCell1.getLayoutParams().width = boardWidth * 2 / 9;
        imageViewCell1.getLayoutParams().height = boardHeight * 2 / 9;
        imageViewCell1.requestLayout();

        imageViewCell2.getLayoutParams().width = boardWidth * 2 / 9;
        imageViewCell2.getLayoutParams().height = boardHeight * 2 / 9;
        imageViewCell2.requestLayout();

        imageViewCell3.getLayoutParams().width = boardWidth * 2 / 9;
        imageViewCell3.getLayoutParams().height = boardHeight * 2 / 9;
        imageViewCell3.requestLayout();

        imageViewCell4.getLayoutParams().width = boardWidth * 2 / 9;
        imageViewCell4.getLayoutParams().height = boardHeight * 2 / 9;
        imageViewCell4.requestLayout();

        imageViewCell5.getLayoutParams().width = boardWidth * 2 / 9;
        imageViewCell5.getLayoutParams().height = boardHeight * 2 / 9;
        imageViewCell5.requestLayout();

        imageViewCell6.getLayoutParams().width = boardWidth * 2 / 9;
        imageViewCell6.getLayoutParams().height = boardHeight * 2 / 9;
        imageViewCell6.requestLayout();

        imageViewCell7.getLayoutParams().width = boardWidth * 2 / 9;
        imageViewCell7.getLayoutParams().height = boardHeight * 2 / 9;
        imageViewCell7.requestLayout();

        imageViewCell8.getLayoutParams().width = boardWidth * 2 / 9;
        imageViewCell8.getLayoutParams().height = boardHeight * 2 / 9;
        imageViewCell8.requestLayout();

        imageViewCell9.getLayoutParams().width = boardWidth * 2 / 9;
        imageViewCell9.getLayoutParams().height = boardHeight * 2 / 9;
        imageViewCell9.requestLayout();
    }

    /**
     * Timers and database listeners are cancelled, and isTimerStopped set so that replies still
     * pending start no further step, so their callbacks do not run after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isTimerStopped = true;
        stopCountDownWholeProcess();
        stopCountDownTimers();
        killFirebaseListeners();
        // The ticket display listener is not among those killFirebaseListeners removes, so it is
        // detached only here.
        displayTicketQuery.removeEventListener(displayTicketListener);
    }

    /**
     * Removes each step listener that has been created. The fields keep their values afterwards,
     * so later calls remove the same listeners again. The displayTickets listener is left
     * attached.
     */
    private void killFirebaseListeners() {
        if (ticketListener != null){
            ticketQuery.removeEventListener(ticketListener);
        }

        if (oneVoneMatchListener != null){
            oneVoneMatchQuery.removeEventListener(oneVoneMatchListener);
        }

        if (oneVoneMatch2Listener != null){
            oneVoneMatch2Query.removeEventListener(oneVoneMatch2Listener);
        }

        if (opponentListener != null){
            opponentQuery.removeEventListener(opponentListener);
        }

        if (opponent2Listener != null){
            opponent2Query.removeEventListener(opponent2Listener);
        }

        if (createDateListener != null) {
            createDateQuery.removeEventListener(createDateListener);
        }
    }

    private void initialize() {
        queue = Volley.newRequestQueue(this);
        // No step runs until the find button sets this to false.
        isTimerStopped = true;
        chosenCells = new ArrayList<>();
        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference();
        isOpponentEntered = false;
        isBackPressEnabled = true;
        isMatchFound = false;
        prefs = getSharedPreferences(
                getString(R.string.app_name), Context.MODE_PRIVATE);

        Bundle intentExtras = getIntent().getExtras();
        // Missing extras fall back to empty strings and 0. With no extras bundle at all, the
        // fields keep their Java defaults.
        if (intentExtras != null) {
            userId = intentExtras.getString("userId","");
            photoUri = intentExtras.getString("photoUri","");
            appUrl = intentExtras.getString("appUrl","");
            nonWinnerPoints = intentExtras.getInt("nonWinnerPoints", 0);
            digTheCoinsPrize = intentExtras.getInt("digTheCoinsPrize", 0);
        }
        buttonFindAMatch.setVisibility(View.VISIBLE);
        // Starts with an empty board and a disabled find button until three coins are placed.
        clearCells();
    }

    /**
     * Stays attached for the life of the activity, so tickets follows every change to
     * userMembership/<userId>. A missing value turns into the text "null" through String.valueOf,
     * fails to parse and counts as 0 tickets; the same holds for any non-numeric value.
     */
    private void displayTickets(String userId) {
        displayTicketQuery = mFirebaseDatabase.child("userMembership").child(userId);
        displayTicketListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int ticketsCredited = 0;
                try{
                    ticketsCredited = Integer.parseInt(String.valueOf(dataSnapshot.child("tickets").getValue()));
                } catch (NumberFormatException ignored) {
                }
                tickets = ticketsCredited;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        displayTicketQuery.addValueEventListener(displayTicketListener);
    }

    /**
     * A single read per button press, so the ticket count is checked at the moment of searching.
     * With tickets, the 60 s limit starts before the server-time request, so that request and
     * everything after it fall within the limit. With none, the wait dialog closes and a message
     * is shown.
     */
    private void checkUserTickets(final String userId) {
        ticketQuery = mFirebaseDatabase.child("userMembership").child(userId);
        ticketListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int ticketsCredited = 0;
                try{
                    ticketsCredited = Integer.parseInt(String.valueOf(dataSnapshot.child("tickets").getValue()));
                }catch (NumberFormatException ignored){}
                tickets = ticketsCredited;
                if (ticketsCredited > 0){
                    isMatchFound = false;
                    countDownWholeProcess();
                    checkCurrentServerTime();
                }else{
                    dismissDialog(pleaseWaitDialog);
                    showInfoDialog("Oh no! You don't have tickets available!");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        ticketQuery.addListenerForSingleValueEvent(ticketListener);
    }

    /**
     * Fetches the server's clock to measure local drift; quotes are stripped from the reply before
     * parsing. timeDiff is local minus server: local 1,000,500 and server 1,000,000 give 500,
     * which checkTimeDiffSearchOpponent later subtracts to turn local time into server time. An
     * unparseable reply leaves serverTime at 0, so timeDiff then equals the local time.
     */
    private void checkCurrentServerTime() {
        String url = GlobalVariables.getTimeUrl;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        long serverTime = 0;
                        try{
                            serverTime = Long.parseLong(response.replaceAll("\"", ""));
                        }catch (NumberFormatException ignored){}
                        GlobalVariables.timeDiff = (System.currentTimeMillis() - serverTime);
                        // Registration starts only after timeDiff is set, so every later search
                        // window uses the new offset.
                        createDigTheCoinsUsers(StringUtils.convertIntListToString(chosenCells));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the 60 s limit is cancelled and the attempt ends here, before
                // the user is registered with the server.
                stopCountDownWholeProcess();
                dismissDialog(pleaseWaitDialog);
                showInfoDialog("Oops! Something went wrong!");
            }
        });

        queue.add(stringRequest);
    }

    private void showInfoDialog(String message) {
        InfoDialog infoDialog = new InfoDialog(OneVOneMatchFindOpponentActivity.this, message, true, null);
        new DialogUtils().resizeDialog(OneVOneMatchFindOpponentActivity.this,infoDialog);
        infoDialog.show();
    }

    /**
     * Hosting: the user's node under digTheCoinsMatch2 is removed and then written again with a
     * server-side createDate and opponent "0", the form searchForOpponent looks for.
     * waitForOpponent runs from the write's callback, whatever error that callback reports.
     */
    private void createChildNode(final String userId){
        mFirebaseDatabase.child("digTheCoinsMatch2").child(userId).removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                final DigTheCoinsMatch digTheCoinsMatch = new DigTheCoinsMatch();
                digTheCoinsMatch.setCreateDate(ServerValue.TIMESTAMP);
                digTheCoinsMatch.setOpponent("0");
                mFirebaseDatabase.child("digTheCoinsMatch2").child(userId).setValue(digTheCoinsMatch, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        waitForOpponent();
                    }
                });
            }
        });
    }

    /**
     * Registers the user and their coin placements with the createDigTheCoinsUsers function. The
     * continuation runs on the main thread, the default for continueWith without an executor, so
     * it can work with dialogs.
     */
    private void createDigTheCoinsUsers(String cells) {
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        Map<String, Object> data = new HashMap<>();
        data.put("userId", userId);
        data.put("placements", cells);

        mFunctions.getHttpsCallable("createDigTheCoinsUsers")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // The || keeps getResult from being called on a failed task, where it
                        // would throw. The message appears only while the search is still live, so
                        // it never shows after the 60 s dialog or once a match has begun.
                        if (!task.isSuccessful() || task.getResult().getData() == null) {
                            if (!isTimerStopped) {
                                stopCountDownWholeProcess();
                                dismissDialog(pleaseWaitDialog);
                                showInfoDialog("Oops! Something went wrong!");
                            }
                            return null;
                        }
                        String result = (String) Objects.requireNonNull(task.getResult().getData());
                        // isTimerStopped is true once the 60 s process timer has finished or a
                        // match has started, so a late result is then ignored. Any result other
                        // than "Success" is treated as an unfinished earlier match; a failed call
                        // or one that returned no data shows the error message.
                        if (!isTimerStopped) { //Check if the counter has timed out
                            if (result.equals("Success")) {
                                // Registration succeeded, so the user now hosts or searches at
                                // random.
                                chooseRandomMatch(userId);
                            } else { //There is already an incomplete match
                                stopCountDownWholeProcess();
                                killFirebaseListeners();
                                dismissDialog(pleaseWaitDialog);
                                showInfoDialog("You have an unfinished game. Please wait a moment.");
                            }
                        }
                        return result;
                    }
                });
    }

    /**
     * Hosting turn: any earlier listener is detached, then a live listener watches this user's own
     * opponent field while a 12 s timer runs. Nothing starts if the 60 s limit has already passed.
     */
    private void waitForOpponent() {
        killFirebaseListeners();
        if (!isTimerStopped){
            oneVoneMatch2Query = mFirebaseDatabase.child("digTheCoinsMatch2").child(userId).child("opponent");
            oneVoneMatch2Listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // Any value other than "0" is used as the id of the joiner that claimed this
                    // host through searchForOpponent's transaction.
                    final String opponentUserId = String.valueOf(dataSnapshot.getValue());

                    if (!opponentUserId.equals("0")) {
                        // An opponent has entered: the wait ends, so no search starts while the
                        // start call is pending.
                        stopCountDownTimers();
                        // The start call passes both ids. On "Success" the host becomes the first
                        // player, with its own id as the match key and the joiner's id as the
                        // opponent.
                        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
                        Map<String, Object> data = new HashMap<>();
                        data.put("userId", userId);
                        data.put("opponentId", opponentUserId);

                        mFunctions.getHttpsCallable("setDigTheCoinsMatchStart2")
                                .call(data)
                                .continueWith(new Continuation<HttpsCallableResult, String>() {
                                    @Override
                                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                        String result = (String) Objects.requireNonNull(task.getResult().getData());
                                        // A start that answers after the 60 s timeout, or a second
                                        // one, is ignored.
                                        if (result.equals("Success") && !isTimerStopped) {
                                            isOpponentEntered = true;
                                            prepareForStart(userId, opponentUserId, true);
                                        }
                                        return result;
                                    }
                                });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            oneVoneMatch2Query.addValueEventListener(oneVoneMatch2Listener);
            countDownWaitingForOpponent();
        }
    }

    /**
     * Cancels any earlier wait timer so only one runs. When 12 s pass without an entered opponent,
     * the host's listener is detached and the user turns to searching. A search that finds no host
     * returns to hosting, so the two alternate until a match or the 60 s limit.
     */
    private void countDownWaitingForOpponent() {
        stopCountDownTimers();
        countDownTimerWaitForOpponent = null;
        countDownTimerWaitForOpponent = new CountDownTimer(WAIT_FOR_OPPONENT_IN_SECONDS * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                stopCountDownTimers();
                if (!isOpponentEntered){
                    killFirebaseListeners();
                    checkTimeDiffSearchOpponent();
                }
            }
        }.start();
    }

    /**
     * Cancels only the 12 s wait timer and clears its field; the 60 s timer has its own stop
     * method.
     */
    private void stopCountDownTimers(){
        if (countDownTimerWaitForOpponent != null){
            countDownTimerWaitForOpponent.cancel();
            countDownTimerWaitForOpponent = null;
        }
    }

    private void checkTimeDiffSearchOpponent() {
        // Turns local time into estimated server time and steps back 8 s. With local time
        // 1,000,000, timeDiff 2,000 and the 8,000 ms window, the search starts at createDate
        // 990,000.
        long startTimeStamp = System.currentTimeMillis() - GlobalVariables.timeDiff - (SEARCH_FOR_OPPONENT_IN_SECONDS*1000);
        searchForOpponent(startTimeStamp);
    }

    /**
     * Joining: one read of up to 20 host nodes created since startTimeStamp, in createDate order.
     * The first node is picked whose isMatchStarted parses to 0 (a missing value counts as 0),
     * whose opponent is still "0" and whose key is not this user's own. If none qualifies, the
     * user becomes a host instead.
     */
    private void searchForOpponent(final long startTimeStamp) {
        killFirebaseListeners();
        if (!isTimerStopped) {
            opponentQuery = mFirebaseDatabase.child("digTheCoinsMatch2").orderByChild("createDate").startAt(startTimeStamp).limitToFirst(OPPONENTS_SELECTION_LIMIT);
            opponentListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String selectedUserId = "";
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        int intIsMatchStarted = 0;
                        try{
                            intIsMatchStarted = Integer.parseInt(String.valueOf(postSnapshot.child("isMatchStarted").getValue()));
                        }catch (NumberFormatException ignored){}
                        final String opponent = String.valueOf(postSnapshot.child("opponent").getValue());

                        if (intIsMatchStarted == 0 && opponent.equals("0") && !userId.equals(postSnapshot.getKey())) {
                            selectedUserId = postSnapshot.getKey();
                            break;
                        }
                    }

                    if (selectedUserId.isEmpty()) {
                        createChildNode(userId);
                    } else {
                        final String finalSelectedUserId = selectedUserId;
                        // Claim the host by writing this user's id into its opponent field in a
                        // transaction, which writes only while the field is still "0" (or not yet
                        // known here), so of two joiners only the first one's claim stands. The
                        // field is read again afterwards, and the join counts only if the stored
                        // value is this user's id. Any other value, or an error, sends this user
                        // back to searching.
                        mFirebaseDatabase.child("digTheCoinsMatch2").child(selectedUserId).child("opponent").runTransaction(new Transaction.Handler() {
                            @NonNull
                            @Override
                            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                                // A null value means the field is absent or not yet known on this
                                // client. The transaction then writes, and the server reruns it
                                // with the stored value if that differs, so the "0" check decides
                                // the claim.
                                if (currentData.getValue() != null && !"0".equals(currentData.getValue())) {
                                    return Transaction.abort();
                                }
                                currentData.setValue(userId);
                                return Transaction.success(currentData);
                            }

                            @Override
                            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                                if (databaseError == null) {
                                    // Runs whether the claim committed or aborted, as long as
                                    // there was no error; the stored value, read again, decides
                                    // the outcome.
                                    killFirebaseListeners();
                                    opponent2Query = mFirebaseDatabase.child("digTheCoinsMatch2").child(finalSelectedUserId).child("opponent");
                                    opponent2Listener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            String opponent = String.valueOf(dataSnapshot.getValue());
                                            // The claim stands, so the joiner waits for the host
                                            // to mark the match started. Otherwise another joiner
                                            // got there first, and a new search starts at once
                                            // with a fresh window.
                                            if (opponent.equals(userId)) {
                                                waitForMatchStart(finalSelectedUserId);
                                            } else {
                                                checkTimeDiffSearchOpponent();
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    };
                                    // A single read of the host's opponent field after the transaction
                                    // has completed.
                                    opponent2Query.addListenerForSingleValueEvent(opponent2Listener);
                                } else {
                                    checkTimeDiffSearchOpponent();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            // One read only, so a host that appears later in the window is found only by another
            // search.
            opponentQuery.addListenerForSingleValueEvent(opponentListener);
        }
    }

    /**
     * Joiner's wait: a live listener on the host's isMatchStarted field. Only the value 1 starts
     * the game. Any other or missing value is ignored and the listener keeps waiting, until the 60
     * s timer detaches it if no match was found.
     */
    private void waitForMatchStart(final String matchKey) {
        killFirebaseListeners();
        oneVoneMatchQuery = mFirebaseDatabase.child("digTheCoinsMatch2").child(matchKey).child("isMatchStarted");
        oneVoneMatchListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int intIsMatchStarted = 0;
                try{
                    intIsMatchStarted = Integer.parseInt(String.valueOf(dataSnapshot.getValue()));
                }catch (NumberFormatException ignored){}

                if (intIsMatchStarted == 1){
                    stopCountDownTimers();
                    // For the joiner, the match key and the opponent are both the host's id, and
                    // isFirst is false.
                    prepareForStart(matchKey, matchKey, false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        oneVoneMatchQuery.addValueEventListener(oneVoneMatchListener);
    }

    /**
     * Ends the search. Setting isMatchFound and isTimerStopped makes late replies from the
     * callable functions and the 60 s timer skip their work, and both timers are cancelled. The
     * userId parameter is the opponent's id, not the field.
     */
    private void prepareForStart(String matchKey, String userId, boolean isFirst) {

        isMatchFound = true;
        isTimerStopped = true;

        stopCountDownWholeProcess();
        stopCountDownTimers();

        dismissDialog(pleaseWaitDialog);

        isBackPressEnabled = false;
        // displayOpponentDetails first detaches all step listeners, so neither side's waiting
        // listener can fire again.
        displayOpponentDetails(userId);
        buttonFindAMatch.setVisibility(View.INVISIBLE);
        startMatchGameTimer(matchKey, isFirst, userId);
    }

    /**
     * Waits 2 s, while the opponent dialog is shown, then launches the game. launchGame reads
     * opponentName and opponentProfilePic as they are at that moment, so they stay null if the
     * read in displayOpponentDetails has not yet returned.
     */
    private void startMatchGameTimer(String matchKey, boolean isFirst, String userId) {
        new CountDownTimer(2 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                launchGame(matchKey, isFirst, userId);
            }
        }.start();
    }

    /**
     * this.userId is the player and the userId parameter is the opponent. The activity finishes
     * after starting the game, so going back from the game does not return here.
     */
    private void launchGame(final String matchKey, final boolean isFirst, final String userId) {
        Intent launchGame = new Intent(OneVOneMatchFindOpponentActivity.this, CoinPlixGameActivity.class);
        Bundle intentExtras = new Bundle();
        intentExtras.putString("appUrl", appUrl);
        intentExtras.putString("userId", this.userId);
        intentExtras.putString("matchKey", matchKey);
        intentExtras.putString("yourProfilePic", photoUri);
        intentExtras.putString("opponentId", userId);
        intentExtras.putString("opponentName", opponentName);
        intentExtras.putString("opponentProfilePic", opponentProfilePic);
        intentExtras.putInt("digTheCoinsPrize", digTheCoinsPrize);
        intentExtras.putInt("nonWinnerPoints", nonWinnerPoints);
        intentExtras.putBoolean("isFirst", isFirst);
        intentExtras.putIntegerArrayList("chosenCells", chosenCells);
        launchGame.putExtras(intentExtras);
        safedkStartActivity(this, launchGame);
        OneVOneMatchFindOpponentActivity.this.finish();
    }

    /**
     * One read of the opponent's userMembership node; a missing displayName or photoUri becomes
     * the text "null". The values are stored for launchGame and shown beside the player's own
     * photo.
     */
    private void displayOpponentDetails(final String userId) {
        killFirebaseListeners();
        opponentQuery = mFirebaseDatabase.child("userMembership").child(userId);
        opponentListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final String opponentDisplayName = String.valueOf(dataSnapshot.child("displayName").getValue());
                final String opponentPhotoUri = String.valueOf(dataSnapshot.child("photoUri").getValue());
                opponentName = opponentDisplayName;
                opponentProfilePic = opponentPhotoUri;
                showOpponentDetails(photoUri, opponentDisplayName, opponentProfilePic);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        opponentQuery.addListenerForSingleValueEvent(opponentListener);
    }

    private void showOpponentDetails(String yourProfilePic, String opponentDisplayName, String opponentProfilePic) {
        OpponentDetailsDialog oneVOneMatchFoundDialog = new OpponentDetailsDialog(OneVOneMatchFindOpponentActivity.this, yourProfilePic, opponentDisplayName, opponentProfilePic);
        new DialogUtils().resizeDialog(OneVOneMatchFindOpponentActivity.this, oneVOneMatchFoundDialog);
        oneVOneMatchFoundDialog.show();
    }

    /**
     * Starts the 60 s limit, cancelling any earlier one. At the end isTimerStopped is set in every
     * case. The not-found path runs only if no match began, and it detaches listeners, stops the
     * wait timer and closes the wait dialog.
     */
    private void countDownWholeProcess() {
        stopCountDownWholeProcess();
        countDownTimerProcessing = null;
        countDownTimerProcessing = new CountDownTimer(WHOLE_PROCESS_IN_SECONDS * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                stopCountDownWholeProcess();
                isTimerStopped = true;
                if (!isMatchFound) {
                    killFirebaseListeners();
                    stopCountDownTimers();
                    dismissDialog(pleaseWaitDialog);
                    showInfoDialog("Can't find an opponent. Try again.");
                }
            }
        }.start();
    }

    private void stopCountDownWholeProcess(){
        if (countDownTimerProcessing != null){
            countDownTimerProcessing.cancel();
            countDownTimerProcessing = null;
        }
    }

    /**
     * Dismisses only a showing dialog, and only if the activity behind its context is neither
     * finishing nor destroyed. isDestroyed exists from API 17, so older versions check isFinishing
     * alone.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            // The dialog's context is unwrapped once to reach the context it was built on. If that
            // is not an Activity, the dialog is dismissed without the lifecycle check.
            Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                        dismissWithExceptionHandling(dialog);
                    }
                } else {
                    if (!((Activity) context).isFinishing()) {
                        dismissWithExceptionHandling(dialog);
                    }
                }
            } else {
                dismissWithExceptionHandling(dialog);
            }
        }
    }

    /**
     * Any exception thrown by dismiss is caught and dropped.
     */
    public void dismissWithExceptionHandling(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored once a match has begun, so the 2 s countdown to the game cannot be left.
        if (isBackPressEnabled){
            finish();
        }
    }

    /**
     * Places one coin, up to three in all; further taps do nothing until reset. duplicates counts
     * earlier taps on the same cell before this one is added: with chosenCells [5, 5], tapping 5
     * gives 2, and the cell later shows three coins. The spare coins are used in the order coin 3,
     * coin 2, coin 1, and each is set invisible before its animation starts.
     */
    private void chooseCell(final RelativeLayout relativeLayoutCell, final ImageView imageViewCell, final int cell) {
        int cells = chosenCells.size();
        if (cells < 3){
            int duplicates = 0;
            for (int n = 0; n < cells; n++){
                if (cell == chosenCells.get(n).intValue()){
                    duplicates++;
                }
            }
            chosenCells.add(cell);
            int totalChosenCells = chosenCells.size();
            if (totalChosenCells == 1) {
                imageViewCoin3.setVisibility(View.INVISIBLE);
                animateCoin(relativeLayoutCell, imageViewCell, imageViewCoin3, duplicates, totalChosenCells);
            } else if (totalChosenCells == 2) {
                imageViewCoin2.setVisibility(View.INVISIBLE);
                animateCoin(relativeLayoutCell, imageViewCell, imageViewCoin2, duplicates, totalChosenCells);
            } else {
                imageViewCoin1.setVisibility(View.INVISIBLE);
                animateCoin(relativeLayoutCell, imageViewCell, imageViewCoin1, duplicates, totalChosenCells);
            }
        }
    }

    /**
     * Moves the coin so its center lands on the cell's center. The target is the cell's screen
     * position plus half the cell size minus half the coin size, and the animation moves by the
     * difference from the coin's own position. Duration scales with distance so that the reference
     * distance from getLongestDistance takes 250 ms; a 300 px move with a 600 px reference gives
     * 300 / (600 / 250) = 125 ms.
     */
    private void animateCoin(RelativeLayout relativeLayoutCell, final ImageView imageViewCell, final ImageView imageViewCoin, final int duplicates, final int totalChosenCells) {
        int[] cellCoords = new int[2];
        relativeLayoutCell.getLocationOnScreen(cellCoords);
        int[] coinCoords = new int[2];
        imageViewCoin.getLocationOnScreen(coinCoords);
        cellCoords[0] = cellCoords[0] + (relativeLayoutCell.getWidth() / 2) - (imageViewCoin.getWidth() / 2);
        cellCoords[1] = cellCoords[1] + (relativeLayoutCell.getHeight() / 2) - (imageViewCoin.getHeight() / 2);
        Animation translateAnimation = new TranslateAnimation(0, cellCoords[0] - coinCoords[0], 0, cellCoords[1] - coinCoords[1]);
        int dpHorizontalDiff = cellCoords[0] - coinCoords[0];
        int dpVerticalDiff = cellCoords[1] - coinCoords[1];
        double c = Math.sqrt(Math.pow(dpHorizontalDiff,2) + Math.pow(dpVerticalDiff,2));
        double maxDistance = getLongestDistance();
        int durationMillis = (int) (c/(maxDistance/250));
        translateAnimation.setDuration(durationMillis);
        translateAnimation.setInterpolator(new LinearInterpolator());
        imageViewCoin.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if (duplicates == 1){
                    imageViewCell.setImageResource(R.drawable.ic_two_coins);
                } else if (duplicates == 2) {
                    imageViewCell.setImageResource(R.drawable.ic_three_coins);
                } else {
                    imageViewCell.setImageResource(R.drawable.ic_coin);
                }
                if (totalChosenCells == 3) {
                    buttonFindAMatch.setEnabled(true);
                    textViewMessage.setVisibility(View.INVISIBLE);
                    buttonReset.setVisibility(View.VISIBLE);
                    Animation animation2 = AnimationUtils.loadAnimation(OneVOneMatchFindOpponentActivity.this, R.anim.zoom_in_from_nothing_2);
                    buttonReset.startAnimation(animation2);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Distance in pixels from coin 3's position to where it would land on cell 1, using the same
     * target rule as animateCoin; animateCoin uses it as the 250 ms reference.
     */
    private double getLongestDistance() {
        int[] cellCoords = new int[2];
        relativeLayoutCell1.getLocationOnScreen(cellCoords);
        int[] coinCoords = new int[2];
        imageViewCoin3.getLocationOnScreen(coinCoords);
        cellCoords[0] = cellCoords[0] + (relativeLayoutCell1.getWidth() / 2) - (imageViewCoin3.getWidth() / 2);
        cellCoords[1] = cellCoords[1] + (relativeLayoutCell1.getHeight() / 2) - (imageViewCoin3.getHeight() / 2);
        int dpHorizontalDiff = cellCoords[0] - coinCoords[0];
        int dpVerticalDiff = cellCoords[1] - coinCoords[1];
        return Math.sqrt(Math.pow(dpHorizontalDiff,2) + Math.pow(dpVerticalDiff,2));
    }

    /**
     * Empties the list, disables the find button and restores all three spare coins; resource 0
     * removes each cell's image.
     */
    private void clearCells() {
        chosenCells.clear();
        buttonFindAMatch.setEnabled(false);
        textViewMessage.setVisibility(View.VISIBLE);
        buttonReset.setVisibility(View.INVISIBLE);
        imageViewCoin1.setVisibility(View.VISIBLE);
        imageViewCoin2.setVisibility(View.VISIBLE);
        imageViewCoin3.setVisibility(View.VISIBLE);
        imageViewCell1.setImageResource(0);
        imageViewCell2.setImageResource(0);
        imageViewCell3.setImageResource(0);
        imageViewCell4.setImageResource(0);
        imageViewCell5.setImageResource(0);
        imageViewCell6.setImageResource(0);
        imageViewCell7.setImageResource(0);
        imageViewCell8.setImageResource(0);
        imageViewCell9.setImageResource(0);
    }

    /**
     * Each registration picks hosting or searching with equal chance; nextInt(2) yields 0 or 1.
     */
    private void chooseRandomMatch(String userId){
        Random rnd = new Random();
        int n = rnd.nextInt(2);
        if (n == 0){
            createChildNode(userId);
        }else{
            checkTimeDiffSearchOpponent();
        }
    }

    /**
     * Logs a fixed message through the imported Logger, then starts the activity unless the intent
     * is null.
     */
    public static void safedkStartActivity(OneVOneMatchFindOpponentActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/teltezo/coinplix/OneVOneMatchFindOpponentActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
