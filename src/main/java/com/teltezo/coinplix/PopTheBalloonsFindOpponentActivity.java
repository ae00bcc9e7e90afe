/*
 * Runs the matchmaking screen for a two-player balloon game. After a ticket check it starts a
 * 60-second attempt, reads the server clock, asks a cloud function whether matchmaking may begin,
 * and then at random either hosts a match node under popTheBalloonsMatch2, keyed by its own user
 * id, or searches recent open nodes to join one. A host waits 12 seconds for a joiner to write its
 * id into the node's opponent field, then calls a second function to start the match; if the wait
 * runs out, it becomes a searcher. A joiner claims a node with a transaction and waits for
 * isMatchStarted to become 1; if it finds nothing, it becomes a host. A found match leads to a
 * 3-2-1 countdown and the game activity, while each step first removes the previous step's
 * listeners and the shared isTimerStopped flag makes late callbacks do nothing once the attempt
 * has ended.
 */
package com.teltezo.coinplix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.teltezo.coinplix.dialogs.InfoDialog;
import com.teltezo.coinplix.dialogs.PleaseWaitDialog;
import com.teltezo.coinplix.models.DigTheCoinsMatch;
import com.teltezo.coinplix.utilities.DialogUtils;
import com.teltezo.coinplix.utilities.GlobalVariables;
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
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class PopTheBalloonsFindOpponentActivity extends AppCompatActivity {

    /**
     * A searcher only sees match nodes whose createDate lies in the last 8 seconds of estimated
     * server time, so a host's node is visible to searchers for 8 of its 12 waiting seconds.
     */
    private static final int SEARCH_FOR_OPPONENT_IN_SECONDS = 8;
    /**
     * How long a host waits, in seconds, before it stops hosting and starts searching instead.
     */
    private static final int WAIT_FOR_OPPONENT_IN_SECONDS = 12;
    /**
     * Hard limit on one whole attempt; when it runs out, the search ends and the user sees a
     * message unless a match was found.
     */
    private static final int WHOLE_PROCESS_IN_SECONDS = 60;
    /**
     * Cap on how many recent match nodes one search reads.
     */
    private static final int OPPONENTS_SELECTION_LIMIT = 20;

    private String userId, photoUri, appUrl, opponentName, opponentProfilePic;
    /**
     * tickets is written by both the persistent display listener and the single check read; the
     * click handler reads this cached value.
     */
    private int popTheBalloonsPrize, tickets;
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mFirebaseDatabase;
    private TextView buttonFindAMatch;
    private PleaseWaitDialog pleaseWaitDialog;
    private CountDownTimer countDownTimerProcessing, countDownTimerWaitForOpponent;
    /**
     * isTimerStopped is true whenever no attempt is running: it is set by initialize, the
     * 60-second timeout, prepareForStart and onDestroy, and cleared by a click. Pending async
     * steps check it before they go on. isOpponentEntered is set once a host's start call
     * succeeds, and it keeps the 12-second timeout from switching to search.
     */
    private boolean isTimerStopped, isBackPressEnabled, isMatchFound, isOpponentEntered = false;
    private int nonWinnerPoints;
    private Animation zoomInCountDown, zoomInFadeOut;
    private ImageView imageViewYourProfilePic, imageViewOpponentProfilePic, imageViewCountDown;
    private TextView textViewOpponentName;
    /**
     * Each field holds only the query its step most recently attached; killFirebaseListeners
     * removes listeners through these fields. opponentQuery is reused both for the search and for
     * the opponent's profile read.
     */
    private Query ticketQuery, oneVoneMatchQuery, oneVoneMatch2Query, opponentQuery, opponent2Query;
    private ValueEventListener ticketListener, oneVoneMatch2Listener, oneVoneMatchListener, opponentListener, opponent2Listener;
    /** The persistent listener of displayTickets, kept apart so the search steps leave it and onDestroy removes it. */
    private Query displayTicketQuery;
    private ValueEventListener displayTicketListener;
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pop_the_balloons_find_opponent);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        buttonFindAMatch = findViewById(R.id.activity_pop_the_balloons_find_opponent_button_find_a_match);
        textViewOpponentName = findViewById(R.id.activity_pop_the_balloons_find_opponent_textview_opponent_name);

        imageViewYourProfilePic = findViewById(R.id.activity_pop_the_balloons_find_opponent_imageview_your_profile_pic);
        imageViewOpponentProfilePic = findViewById(R.id.activity_pop_the_balloons_find_opponent_imageview_opponent_profile_pic);
        imageViewCountDown = findViewById(R.id.activity_pop_the_balloons_find_opponent_imageview_countdown);

        initialize();

        displayTickets(userId);

        buttonFindAMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the stop flag first, so that the async steps started below are allowed to
                // proceed.
                isTimerStopped = false;
                // Uses the cached count for a quick check; checkUserTickets then reads the server
                // value again before the attempt actually starts.
                if (tickets > 0) {
                    pleaseWaitDialog = new PleaseWaitDialog(PopTheBalloonsFindOpponentActivity.this);
                    pleaseWaitDialog.show();

                    // Resets the host flag from any earlier attempt, so the new wait timer treats
                    // the opponent as not yet entered.
                    isOpponentEntered = false;

                    checkUserTickets(userId);
                }
                else {
                    showInfoDialog("Oh no! You don't have tickets available!");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels timers and listeners, and stops the attempt so no pending reply starts another
        // step, so no callback runs against the finished activity.
        isTimerStopped = true;
        stopCountDownWholeProcess();
        stopCountDownTimers();
        killFirebaseListeners();
        displayTicketQuery.removeEventListener(displayTicketListener);
    }

    /**
     * Removes each step's listener from the query stored beside it. The fields are not cleared, so
     * a repeated call just repeats the removals. Every step calls this before attaching its own
     * listener, so a listener from an earlier step cannot fire into a later one.
     */
    private void killFirebaseListeners() {
        if (ticketListener != null) ticketQuery.removeEventListener(ticketListener);
        if (oneVoneMatchListener != null) oneVoneMatchQuery.removeEventListener(oneVoneMatchListener);
        if (oneVoneMatch2Listener != null) oneVoneMatch2Query.removeEventListener(oneVoneMatch2Listener);
        if (opponentListener != null) opponentQuery.removeEventListener(opponentListener);
        if (opponent2Listener != null) opponent2Query.removeEventListener(opponent2Listener);
    }

    private void initialize() {
        queue = Volley.newRequestQueue(PopTheBalloonsFindOpponentActivity.this);

        // No attempt runs until the button is pressed, so late callbacks stay inert until then.
        isTimerStopped = true;
        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference();

        zoomInCountDown = AnimationUtils.loadAnimation(this, R.anim.zoom_in_countdown);
        zoomInFadeOut = AnimationUtils.loadAnimation(this, R.anim.zoom_in_fade_out);

        isBackPressEnabled = true;
        isMatchFound = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing extras default to empty strings and 0; with no extras bundle at all, these
            // fields keep their Java defaults (null and 0).
            userId = extras.getString("userId", "");
            photoUri = extras.getString("photoUri", "");
            appUrl = extras.getString("appUrl", "");
            nonWinnerPoints = extras.getInt("nonWinnerPoints", 0);
            popTheBalloonsPrize = extras.getInt("popTheBalloonsPrize", 0);
        }

        // The catch covers an exception thrown by the load call itself, such as one for an empty
        // path, and falls back to the default avatar; load failures reported later are handled by
        // error().
        try {
            Picasso.get().load(photoUri).placeholder(R.mipmap.avatar_default).error(R.mipmap.avatar_default).into(imageViewYourProfilePic);
        }
        catch (Exception e) {
            imageViewYourProfilePic.setImageResource(R.mipmap.avatar_default);
        }

        buttonFindAMatch.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the cached ticket count current for the whole life of the screen; onDestroy removes
     * this listener.
     */
    private void displayTickets(String userId) {
        displayTicketQuery = mFirebaseDatabase.child("userMembership").child(userId);
        displayTicketListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                int tickets = 0;
                try {
                    // A missing field gives String.valueOf(null) = "null", which throws
                    // NumberFormatException and leaves 0 tickets; a stored 3, as a number or as a
                    // string, parses to 3.
                    tickets = Integer.parseInt(String.valueOf(snapshot.child("tickets").getValue()));
                }
                catch (NumberFormatException e) { }

                PopTheBalloonsFindOpponentActivity.this.tickets = tickets;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };

        displayTicketQuery.addValueEventListener(displayTicketListener);
    }

    /**
     * Reads the ticket count once from the server. Only a positive count starts the 60-second
     * timer and the server-time step; otherwise the wait dialog closes and a message is shown.
     */
    private void checkUserTickets(String userId) {
        ticketQuery = mFirebaseDatabase.child("userMembership").child(userId);
        ticketListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                int tickets = 0;
                try {
                    tickets = Integer.parseInt(String.valueOf(snapshot.child("tickets").getValue()));
                }
                catch (NumberFormatException e) { }

                PopTheBalloonsFindOpponentActivity.this.tickets = tickets;

                if (tickets > 0) {
                    isMatchFound = false;

                    countDownWholeProcess();

                    checkCurrentServerTime();
                }
                else {
                    dismissDialog(pleaseWaitDialog);
                    showInfoDialog("Oh no! You don't have tickets available!");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };
        // A single read, so this decision is made once per click and the listener does not fire
        // again when the ticket count changes later.
        ticketQuery.addListenerForSingleValueEvent(ticketListener);
    }

    private void checkCurrentServerTime() {
        // Request a string response from the provided URL.
        String url = GlobalVariables.getTimeUrl;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        long serverTime = 0;
                        try {
                            // The reply may be quoted, so quotes are stripped first: "\"5000\""
                            // becomes 5000. An unparsable reply leaves serverTime at 0.
                            serverTime = Long.parseLong(response.replaceAll("\"", ""));
                        }
                        catch (NumberFormatException e) { }

                        // Stores local minus server time in a shared global. For example, local
                        // 7000 and server 5000 give 2000, meaning the device clock runs 2 s ahead;
                        // checkTimeDiffSearchOpponent subtracts this value to express local time
                        // as server time.
                        GlobalVariables.timeDiff = System.currentTimeMillis() - serverTime;
                        createPopTheBalloonsUsers();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed time request ends the attempt here: it cancels the 60-second timer,
                // closes the wait dialog and shows an error.
                stopCountDownWholeProcess();
                dismissDialog(pleaseWaitDialog);
                showInfoDialog("Oops! Something went wrong!");
            }
        });
        // Add the request to Volley.
        queue.add(stringRequest);
    }

    private void showInfoDialog(String message) {
        InfoDialog infoDialog = new InfoDialog(this, message, true, null);
        new DialogUtils().resizeDialog(this, infoDialog);
        infoDialog.show();
    }

    /**
     * Host path. Deletes this user's node and writes a fresh one at the same key, so the match key
     * a joiner finds is the host's own user id. Neither completion checks its error argument;
     * waitForOpponent runs once the write completes either way.
     */
    private void createChildNode(String userId) {
        mFirebaseDatabase.child("popTheBalloonsMatch2").child(userId).removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                DigTheCoinsMatch match = new DigTheCoinsMatch();
                // The server fills in its own clock at write time, so createDate is comparable
                // with the server-time window that searchers build from timeDiff.
                match.setCreateDate(ServerValue.TIMESTAMP);
                // "0" marks a node with no opponent yet; searchers only pick nodes in this state.
                match.setOpponent("0");

                mFirebaseDatabase.child("popTheBalloonsMatch2").child(userId).setValue(match, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                        waitForOpponent();
                    }
                });
            }
        });
    }

    /**
     * The result string decides whether matchmaking may begin; anything other than "Success"
     * aborts this attempt, and a failed call or one with no data shows the error message.
     */
    private void createPopTheBalloonsUsers() {
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        mFunctions
                .getHttpsCallable("createPopTheBalloonsUsers")
                .call()
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {

                        // A failed call, or one with no data, ends the attempt, but only if the
                        // attempt is still running, so a reply that comes after the timeout shows
                        // nothing.
                        if (!task.isSuccessful() || task.getResult().getData() == null) {
                            if (!isTimerStopped) {
                                stopCountDownWholeProcess();
                                dismissDialog(pleaseWaitDialog);
                                showInfoDialog("Oops! Something went wrong!");
                            }
                            return null;
                        }

                        String result = (String) Objects.requireNonNull(task.getResult().getData());

                        if (!isTimerStopped) {
                            if (result.equals("Success")) {

                                // Allowed to play: the coin flip in chooseRandomMatch decides
                                // whether this user hosts or searches.
                                chooseRandomMatch(userId);

                            }
                            else {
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
     * Host wait. It removes the earlier step's listeners, then, if the attempt is still running,
     * watches this user's opponent field and starts the 12-second timer that switches to
     * searching.
     */
    private void waitForOpponent() {

        killFirebaseListeners();

        if (!isTimerStopped) {
            oneVoneMatch2Query = mFirebaseDatabase.child("popTheBalloonsMatch2").child(userId).child("opponent");
            oneVoneMatch2Listener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    // The field first reads "0", as written by createChildNode; any other value is
                    // taken as the id a joiner claimed it with.
                    final String opponentId = String.valueOf(dataSnapshot.getValue());
                    // Asks the server to start the match; only on "Success" does the host proceed,
                    // otherwise it keeps waiting on further changes. The wait timer stops here, so
                    // no search starts while the start call is pending.
                    if (!opponentId.equals("0")) {
                        stopCountDownTimers();

                        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
                        Map<String, Object> data = new HashMap<>();
                        data.put("userId", userId);
                        data.put("opponentId", opponentId);
                        mFunctions
                                .getHttpsCallable("setPopTheBalloonsMatchStart2")
                                .call(data)
                                .continueWith(new Continuation<HttpsCallableResult, String>() {
                                    @Override
                                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {

                                        // requireNonNull throws if the call returned no data, and
                                        // the then method then returns no result.
                                        String result = (String) Objects.requireNonNull(task.getResult().getData());

                                        // A start that answers after the timeout, or a second one,
                                        // is ignored.
                                        if (result.equals("Success") && !isTimerStopped) {
                                            isOpponentEntered = true;

                                            // The host passes its own user id as the match key,
                                            // because its node is keyed by that id.
                                            prepareForStart(userId, opponentId, true);
                                        }

                                        return result;
                                    }
                                });
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            };

            oneVoneMatch2Query.addValueEventListener(oneVoneMatch2Listener);

            // Starts only after the listener is attached, so a joiner who arrives at once is still
            // seen.
            countDownWaitingForOpponent();
        }

    }

    /**
     * Runs once for 12 × 1000 ms; onTick does nothing. Any earlier wait timer is cancelled first,
     * so only one is ever pending.
     */
    private void countDownWaitingForOpponent() {
        stopCountDownTimers();
        countDownTimerWaitForOpponent = null;

        countDownTimerWaitForOpponent = new CountDownTimer(WAIT_FOR_OPPONENT_IN_SECONDS * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                stopCountDownTimers();

                // If the start call has already succeeded, nothing happens here; otherwise the
                // host drops its opponent listener and becomes a searcher. Its node stays in the
                // database.
                if (!isOpponentEntered) {
                    killFirebaseListeners();

                    checkTimeDiffSearchOpponent();
                }

            }

        }.start();
    }

    private void stopCountDownTimers() {
        if (countDownTimerWaitForOpponent != null) {
            countDownTimerWaitForOpponent.cancel();
            countDownTimerWaitForOpponent = null;
        }
    }

    private void checkTimeDiffSearchOpponent() {
        // Estimated server time minus the 8-second window. With local time 20000, timeDiff 2000
        // and 8000 ms, the start is 20000 − 2000 − 8000 = 10000, so only nodes created from server
        // time 10000 on are read.
        long startTimeStamp = System.currentTimeMillis() - GlobalVariables.timeDiff - (SEARCH_FOR_OPPONENT_IN_SECONDS * 1000);

        searchForOpponent(startTimeStamp);
    }

    /**
     * Searcher path. Reads at most 20 match nodes, the oldest first, from the time window, and
     * looks for an open node of another user. If none is found, this user becomes a host; if one
     * is found, it claims it. Each retry passes through the isTimerStopped check here, so the
     * 60-second timeout ends the loop.
     */
    private void searchForOpponent(long startTimeStamp) {
        killFirebaseListeners();

        if (!isTimerStopped) {
            opponentQuery = mFirebaseDatabase.child("popTheBalloonsMatch2").orderByChild("createDate") .startAt(startTimeStamp).limitToFirst(OPPONENTS_SELECTION_LIMIT);
            opponentListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // First open match created by someone else, if any
                    String matchKey = "";

                    // Children arrive in ascending createDate order, so the oldest eligible node
                    // in the window wins.
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        int matchStarted = 0;
                        try {
                            // A node with no isMatchStarted field reads "null", fails to parse and
                            // counts as not started (0).
                            matchStarted = Integer.parseInt(String.valueOf(ds.child("isMatchStarted").getValue()));
                        }
                        catch (NumberFormatException e) { }

                        String opponentId = String.valueOf(ds.child("opponent").getValue());

                        // The node must be unstarted, still have opponent "0", and not be this
                        // user's own node, because a former host's node stays in the tree.
                        if (matchStarted == 0 && opponentId.equals("0") && !userId.equals(ds.getKey())) {
                            matchKey = ds.getKey();
                            break;
                        }

                    }

                    // No open node in the window, so this user creates its own node and waits as
                    // host.
                    if (matchKey.isEmpty()) {
                        createChildNode(userId);
                    }
                    else {

                        final String finalMatchKey = matchKey;
                        // Claims the match by writing this user's id as its opponent, in a
                        // transaction that writes only while the field is still "0" (or not yet
                        // known here), so of two joiners only the first one's claim stands.
                        mFirebaseDatabase.child("popTheBalloonsMatch2").child(finalMatchKey).child("opponent").runTransaction(new Transaction.Handler() {
                            @NonNull
                            @Override
                            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                                if (currentData.getValue() != null && !"0".equals(currentData.getValue())) {
                                    return Transaction.abort();
                                }
                                currentData.setValue(userId);
                                return Transaction.success(currentData);
                            }

                            @Override
                            public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {
                                // error is null both when the claim was committed and when
                                // doTransaction aborted, so both cases go on to the re-read below;
                                // only a failed transaction goes straight to a new search.
                                if (error == null) {

                                    killFirebaseListeners();

                                    // Another joiner's claim may have come first; re-reading the
                                    // field shows whose claim stands. If it is not this user, the
                                    // search starts over with a fresh time window.
                                    opponent2Query = mFirebaseDatabase.child("popTheBalloonsMatch2").child(finalMatchKey).child("opponent");
                                    opponent2Listener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                            if (!String.valueOf(dataSnapshot.getValue()).equals(userId))
                                                checkTimeDiffSearchOpponent();
                                            else
                                                waitForMatchStart(finalMatchKey);

                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError error) {
                                        }
                                    };
                                    opponent2Query.addListenerForSingleValueEvent(opponent2Listener);

                                }
                                else {
                                    checkTimeDiffSearchOpponent();
                                }
                            }
                        });

                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            };
            opponentQuery.addListenerForSingleValueEvent(opponentListener);
        }

    }

    /**
     * Joiner wait. It watches the claimed node's isMatchStarted field and moves to the countdown
     * when the field becomes 1. No 12-second timer applies here, so only the 60-second timeout or
     * a later listener removal ends this wait.
     */
    private void waitForMatchStart(final String matchKey) {
        killFirebaseListeners();

        oneVoneMatchQuery = mFirebaseDatabase.child("popTheBalloonsMatch2").child(matchKey).child("isMatchStarted");
        oneVoneMatchListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                int matchStarted = 0;
                try {
                    // A missing or non-numeric value counts as 0, so the listener keeps waiting.
                    matchStarted = Integer.parseInt(String.valueOf(dataSnapshot.getValue()));
                }
                catch (NumberFormatException e) { }

                if (matchStarted == 1) {
                    stopCountDownTimers();

                    // The match key is also the host's user id, because hosts key their node by
                    // their own id, so it is passed as the opponent id as well.
                    prepareForStart(matchKey, matchKey, false);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };

        oneVoneMatchQuery.addValueEventListener(oneVoneMatchListener);
    }

    /**
     * Commits this device to the match. It marks the attempt as found and stopped, so that pending
     * callbacks and the timeout do nothing. It cancels both timers, closes the wait dialog, blocks
     * back navigation, starts loading the opponent's profile and runs the countdown.
     */
    private void prepareForStart(String matchKey, String opponentId, boolean isHost) {

        isMatchFound = true;
        isTimerStopped = true;
        stopCountDownWholeProcess();
        stopCountDownTimers();

        dismissDialog(pleaseWaitDialog);

        isBackPressEnabled = false;

        displayOpponentDetails(opponentId);

        buttonFindAMatch.setVisibility(View.INVISIBLE);

        // The countdown runs while the profile read is pending; launchGame passes along whatever
        // opponentName and opponentProfilePic hold at that moment.
        startMatchGameTimer(matchKey, opponentId, isHost);

    }

    /**
     * Runs a 4000 ms timer that ticks every 1000 ms. Counts are whole seconds left: a first tick
     * near 3999 ms shows 3, then about 2999 shows 2 and 1999 shows 1, while a tick below 1000 ms
     * gives 0 and shows nothing. A count of 4, from a first tick at exactly 4000, is also shown as
     * 3. The game launches when the timer finishes.
     */
    private void startMatchGameTimer(final String matchKey, final String opponentId, final boolean isHost) {

        new CountDownTimer(4000, 1000) {
            public void onTick(long millisUntilFinished) {
                long count = millisUntilFinished / 1000;
                if (count >= 3) {
                    flashCountdown(3);
                }
                else if (count >= 2) {
                    flashCountdown(2);
                }
                else if (count >= 1) {
                    flashCountdown(1);
                }
            }

            public void onFinish() {
                launchGame(matchKey, opponentId, isHost);
            }
        }.start();

    }

    /**
     * Shows one countdown digit: the image is hidden, swapped and then zoomed in, the start
     * callback makes it visible, and the end of the zoom chains into a fade-out that hides it
     * again.
     */
    private void flashCountdown(final int count) {
        imageViewCountDown.setVisibility(View.INVISIBLE);
        if (count == 3) {
            imageViewCountDown.setImageResource(R.mipmap.count_three);
        }
        else if (count == 2) {
            imageViewCountDown.setImageResource(R.mipmap.count_two);
        }
        else if (count == 1) {
            imageViewCountDown.setImageResource(R.mipmap.count_one);
        }

        imageViewCountDown.startAnimation(zoomInCountDown);

        // Both Animation objects are shared across calls, so their listeners are set again on each
        // flash. The listener is set right after startAnimation but before the animation's first
        // frame, so onAnimationStart still reaches it.
        zoomInCountDown.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                imageViewCountDown.startAnimation(zoomInFadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                imageViewCountDown.setVisibility(View.VISIBLE);
            }
        });

        zoomInFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageViewCountDown.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Passes the match details, the prize values and the host role to the game screen. finish()
     * then removes this screen, so going back does not return to matchmaking.
     */
    private void launchGame(String matchKey, String opponentId, boolean isHost) {

        Intent intent = new Intent(this, PopTheBalloonsGameActivity.class);

        Bundle b = new Bundle();

        b.putString("appUrl", appUrl);
        b.putString("userId", userId);
        b.putString("matchKey", matchKey);
        b.putString("yourProfilePic", photoUri);
        b.putString("opponentId", opponentId);
        b.putString("opponentName", opponentName);
        b.putString("opponentProfilePic", opponentProfilePic);
        b.putInt("popTheBalloonsPrize", popTheBalloonsPrize);
        b.putInt("nonWinnerPoints", nonWinnerPoints);
        b.putBoolean("isHost", isHost);
        intent.putExtras(b);

        safedkStartActivity(this, intent);
        finish();
    }

    /**
     * Removes any listeners still attached, then reuses the opponentQuery fields for a single read
     * of the opponent's profile, so killFirebaseListeners and onDestroy can still remove it.
     */
    private void displayOpponentDetails(String opponentId) {
        killFirebaseListeners();

        opponentQuery = mFirebaseDatabase.child("userMembership").child(opponentId);
        opponentListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // Missing fields become the string "null", which is shown and passed on as it is.
                String displayName = String.valueOf(snapshot.child("displayName").getValue());
                String displayPic = String.valueOf(snapshot.child("photoUri").getValue());

                PopTheBalloonsFindOpponentActivity.this.opponentName = displayName;
                PopTheBalloonsFindOpponentActivity.this.opponentProfilePic = displayPic;

                showOpponentDetails(opponentName, opponentProfilePic);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };
        opponentQuery.addListenerForSingleValueEvent(opponentListener);
    }

    private void showOpponentDetails(String displayName, String photoUri) {

        try {
            Picasso.get().load(photoUri).placeholder(R.mipmap.avatar_default).error(R.mipmap.avatar_default).into(imageViewOpponentProfilePic);
        }
        catch (Exception e) {
            imageViewOpponentProfilePic.setImageResource(R.mipmap.avatar_default);
        }
        textViewOpponentName.setText(displayName);
    }

    /**
     * Starts the 60-second limit for one attempt; any earlier timer is cancelled first, so a new
     * click does not leave two running.
     */
    private void countDownWholeProcess() {
        stopCountDownWholeProcess();
        countDownTimerProcessing = null;

        countDownTimerProcessing = new CountDownTimer(WHOLE_PROCESS_IN_SECONDS * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                stopCountDownWholeProcess();
                // Set before the check below, so every async step still in flight sees the attempt
                // as ended, whether or not a match was found.
                isTimerStopped = true;

                // With no match, this tears down the whole attempt: listeners, the host wait timer
                // and the dialog, followed by a message.
                if (!isMatchFound) {

                    killFirebaseListeners();

                    stopCountDownTimers();

                    dismissDialog(pleaseWaitDialog);

                    showInfoDialog("Can't find an opponent. Try again.");
                }

            }
        }.start();
    }

    private void stopCountDownWholeProcess() {
        if (countDownTimerProcessing != null) {
            countDownTimerProcessing.cancel();
            countDownTimerProcessing = null;
        }
    }

    /**
     * Only dismisses a dialog that is showing, and only while its activity is neither finishing
     * nor destroyed. isDestroyed exists from API level 17 (JELLY_BEAN_MR1), so older devices check
     * isFinishing alone. Dialogs whose base context is not an Activity are dismissed directly.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
                        dismissWithExceptionHandling(dialog);
                } else {
                    if (!((Activity) context).isFinishing())
                        dismissWithExceptionHandling(dialog);
                }
            } else
                dismissWithExceptionHandling(dialog);
        }
    }

    /**
     * Any exception thrown by dismiss is swallowed, so a late dismissal cannot crash the screen.
     */
    public void dismissWithExceptionHandling(Dialog dialog) {
        try {
            dialog.dismiss();
        }
        catch (final Exception ignored) {
            // ignored
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored from prepareForStart onward, so the user cannot leave during the
        // countdown before the game launches.
        if (isBackPressEnabled)
            finish();
    }

    private void chooseRandomMatch(String userId) {
        // nextInt(2) returns 0 or 1 with equal odds: 0 hosts a new node, and 1 searches for one to
        // join.
        if ((new Random().nextInt(2)) == 0) {
            createChildNode(userId);
        }
        else {
            checkTimeDiffSearchOpponent();
        }
    }

    /**
     * Logs a fixed marker line and then starts the given activity; a null intent returns after the
     * log and starts nothing.
     */
    public static void safedkStartActivity(PopTheBalloonsFindOpponentActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/teltezo/coinplix/PopTheBalloonsFindOpponentActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
