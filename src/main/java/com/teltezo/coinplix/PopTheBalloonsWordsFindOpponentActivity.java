/*
 * Finds an opponent for a two-player word balloon match and hands both players to the game screen.
 * A click re-checks the user's tickets, starts a 60-second budget, measures the device clock's
 * offset from a server time URL, fetches the match words from a cloud function, then picks at
 * random whether to host or to join. A host writes its own node under popTheBalloonsMatchWords2,
 * keyed by its user id, and waits 12 seconds for a joiner to write into it. A joiner scans recent
 * nodes and claims a free one with a transaction, or hosts itself if none is free. Every async
 * step checks the shared isTimerStopped flag, and killFirebaseListeners detaches the previous
 * step's listeners before the next step attaches its own; both roles end in a 3-2-1 countdown that
 * launches PopTheBalloonsWordsGameActivity.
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
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class PopTheBalloonsWordsFindOpponentActivity extends AppCompatActivity {
    /**
     * Overall budget for one attempt: when it runs out, countDownWholeProcess ends the search
     * unless prepareForStart has already fixed a match.
     */
    private final static int WHOLE_PROCESS_IN_SECONDS = 60;
    /**
     * How long a host waits on its own node before it stops listening and searches as a joiner
     * instead.
     */
    private final static int WAIT_FOR_OPPONENT_IN_SECONDS = 12;
    /**
     * Width of the search window: only nodes whose server-side createDate is at most this many
     * seconds old are candidates, see checkTimeDiffSearchOpponent.
     */
    private final static int SEARCH_FOR_OPPONENT_IN_SECONDS = 8;
    /**
     * Upper bound on nodes fetched by one search query; only the first free one in createDate
     * order is used.
     */
    private final static int OPPONENTS_SELECTION_LIMIT = 20;
    private String userId;
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mFirebaseDatabase;
    private CountDownTimer countDownTimerProcessing;
    private CountDownTimer countDownTimerWaitForOpponent;
    private TextView buttonFindAMatch;
    /**
     * Latest ticket count read from userMembership; both the persistent display listener and the
     * one-shot check write it, and the click handler reads it.
     */
    private int tickets;
    /**
     * True while no attempt is running. Starts true, is cleared on each click, and is set again by
     * the 60-second timeout, by prepareForStart and by onDestroy; the async callbacks test it so a
     * late reply after any of these starts nothing.
     */
    private boolean isTimerStopped;
    /**
     * One-shot ticket read of checkUserTickets; this and each Query and listener pair below is
     * detached by killFirebaseListeners.
     */
    private ValueEventListener ticketListener;
    private Query ticketQuery;
    /** The persistent listener of displayTickets, kept apart so the search steps leave it and onDestroy removes it. */
    private ValueEventListener displayTicketListener;
    /**
     * Set by displayTickets, which onCreate always calls, so onDestroy can detach it without a
     * null check.
     */
    private Query displayTicketQuery;
    /**
     * Set by prepareForStart; tells the 60-second timeout that a match has begun and no failure
     * message should appear.
     */
    private boolean isMatchFound;
    private TextView textViewOpponentName;
    private PleaseWaitDialog pleaseWaitDialog;
    /**
     * Joiner side: listens on the claimed node's isMatchStarted flag in waitForMatchStart.
     */
    private ValueEventListener oneVoneMatchListener;
    /**
     * Host side: listens on this user's own opponent field in waitForOpponent.
     */
    private ValueEventListener oneVoneMatch2Listener;
    private Query oneVoneMatchQuery;
    private Query oneVoneMatch2Query;
    /**
     * Shared by the search query and later by the opponent profile read, since
     * displayOpponentDetails reuses these two fields.
     */
    private ValueEventListener opponentListener;
    /**
     * One-shot read-back of a claimed node's opponent field after the join transaction.
     */
    private ValueEventListener opponent2Listener;
    private Query opponentQuery;
    private Query opponent2Query;
    private ImageView imageViewYourProfilePic;
    private ImageView imageViewOpponentProfilePic;
    private String photoUri;
    private Animation zoomInCountDown;
    private Animation zoomInFadeOut;
    private ImageView imageViewCountDown;
    private String opponentName;
    private String opponentProfilePic;
    RequestQueue queue;
    /**
     * Cleared once a match is starting, so the back button cannot leave during the countdown.
     */
    private boolean isBackPressEnabled;
    private int popTheBalloonsPrize;
    private int nonWinnerPoints;
    private String appUrl;
    /**
     * Words returned by the cloud function; passed unchanged to the game screen.
     */
    private String randomWords = "";
    /**
     * Set when the host's start call succeeds; the 12-second wait timer checks it before switching
     * to a search.
     */
    private boolean isOpponentEntered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so the title and fullscreen
        // setup comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_pop_the_balloons_words_find_opponent);
        // Keeps the display awake while this window is shown, covering a search that can last up
        // to 60 seconds plus the countdown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        buttonFindAMatch = findViewById(R.id.activity_pop_the_balloons_words_find_opponent_button_find_a_match);
        textViewOpponentName = findViewById(R.id.activity_pop_the_balloons_words_find_opponent_textview_opponent_name);
        imageViewYourProfilePic = findViewById(R.id.activity_pop_the_balloons_words_find_opponent_imageview_your_profile_pic);
        imageViewOpponentProfilePic = findViewById(R.id.activity_pop_the_balloons_words_find_opponent_imageview_opponent_profile_pic);
        imageViewCountDown = findViewById(R.id.activity_pop_the_balloons_words_find_opponent_imageview_countdown);
        // initialize must run before displayTickets because it sets mFirebaseDatabase and reads
        // userId from the extras.
        initialize();
        displayTickets(userId);

        buttonFindAMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isTimerStopped = false;
                // The local count is only the last snapshot seen, so a positive value merely lets
                // the attempt begin; checkUserTickets reads the count again from the database
                // before anything else starts.
                if (tickets > 0) {
                    pleaseWaitDialog = new PleaseWaitDialog(PopTheBalloonsWordsFindOpponentActivity.this);
                    pleaseWaitDialog.show();
                    // Reset so that a success flag left from an earlier attempt does not stop this
                    // attempt's wait timer from switching to a search.
                    isOpponentEntered = false;
                    checkUserTickets(userId);
                } else {
                    showInfoDialog("Oh no! You don't have tickets available!");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timers and listeners are stopped, and the attempt too so no pending reply starts another
        // step, so no callback reaches this activity after it is destroyed.
        isTimerStopped = true;
        stopCountDownTimers();
        stopCountDownWholeProcess();
        killFirebaseListeners();
        displayTicketQuery.removeEventListener(displayTicketListener);
    }

    /**
     * Detaches each transient listener whose field is set. Steps call this before attaching their
     * own listener, and the timeout calls it too, so a listener of an earlier step cannot fire
     * into a later one; the persistent ticket display listener is not touched.
     */
    private void killFirebaseListeners() {
        if (ticketListener != null) ticketQuery.removeEventListener(ticketListener);
        if (oneVoneMatchListener != null)
            oneVoneMatchQuery.removeEventListener(oneVoneMatchListener);
        if (oneVoneMatch2Listener != null)
            oneVoneMatch2Query.removeEventListener(oneVoneMatch2Listener);
        if (opponentListener != null) opponentQuery.removeEventListener(opponentListener);
        if (opponent2Listener != null) opponent2Query.removeEventListener(opponent2Listener);
    }

    private void initialize() {
        queue = Volley.newRequestQueue(this);
        // No attempt is active until the button is clicked.
        isTimerStopped = true;
        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference();
        zoomInCountDown = AnimationUtils.loadAnimation(PopTheBalloonsWordsFindOpponentActivity.this, R.anim.zoom_in_countdown);
        zoomInFadeOut = AnimationUtils.loadAnimation(PopTheBalloonsWordsFindOpponentActivity.this, R.anim.zoom_in_fade_out);
        isBackPressEnabled = true;
        isMatchFound = false;

        Bundle b = getIntent().getExtras();
        if (b != null) {
            userId = b.getString("userId", "");
            photoUri = b.getString("photoUri", "");
            appUrl = b.getString("appUrl", "");
            nonWinnerPoints = b.getInt("nonWinnerPoints", 0);
            popTheBalloonsPrize = b.getInt("popTheBalloonsPrize", 0);
        }

        // Picasso falls back to the default avatar through placeholder and error; the catch covers
        // exceptions thrown while building the request, such as an empty path, which is the
        // default when the photoUri extra is absent.
        try {
            Picasso.get()
                    .load(photoUri) // Load Profile Pic
                    .placeholder(R.mipmap.avatar_default)
                    .error(R.mipmap.avatar_default)
                    .into(imageViewYourProfilePic);
        } catch (Exception e) {
            imageViewYourProfilePic.setImageResource(R.mipmap.avatar_default);
        }
        buttonFindAMatch.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps tickets current for the whole life of the screen, so the click handler can refuse at
     * once without a network round trip.
     */
    private void displayTickets(String userId) {
        displayTicketQuery = mFirebaseDatabase.child("userMembership").child(userId);
        displayTicketListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                int tickets = 0;
                // A missing tickets child becomes the text "null" through String.valueOf, which
                // fails to parse, so the count stays 0 and the user is treated as having no
                // tickets.
                try {
                    tickets = Integer.parseInt(String.valueOf(dataSnapshot.child("tickets").getValue()));
                } catch (NumberFormatException nfe) {
                    // Do nothing
                }

                PopTheBalloonsWordsFindOpponentActivity.this.tickets = tickets;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Do nothing
            }
        };
        displayTicketQuery.addValueEventListener(displayTicketListener);
    }

    /**
     * One-shot read that re-checks tickets right before an attempt; only a positive count goes on,
     * and the refusing branch closes the wait dialog that the click opened.
     */
    private void checkUserTickets(String userId) {
        ticketQuery = mFirebaseDatabase.child("userMembership").child(userId);
        ticketListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                int tickets = 0;
                try {
                    tickets = Integer.parseInt(String.valueOf(dataSnapshot.child("tickets").getValue()));
                } catch (NumberFormatException nfe) {
                    // Do nothing
                }

                PopTheBalloonsWordsFindOpponentActivity.this.tickets = tickets;
                if (tickets > 0) {
                    isMatchFound = false;
                    // The 60-second budget starts here, so the time request, the cloud call and
                    // every search and wait all count against it.
                    countDownWholeProcess();
                    checkCurrentServerTime();
                } else {
                    dismissDialog(pleaseWaitDialog);
                    showInfoDialog("Oh no! You don't have tickets available!");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Do nothing
            }
        };
        ticketQuery.addListenerForSingleValueEvent(ticketListener);
    }

    /**
     * Estimates how far this device's clock is from the server's, so later search windows can be
     * expressed in server time.
     */
    private void checkCurrentServerTime() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, GlobalVariables.getTimeUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        long curTime = 0;
                        try {
                            // Quotes around the number are stripped before parsing; an unparsable
                            // body leaves curTime at 0, which makes timeDiff equal to the full
                            // local clock reading.
                            curTime = Long.parseLong(response.replaceAll("\"", ""));
                        } catch (NumberFormatException nfe) {
                            // Do nothing
                        }
                        // Example: a local reading of 500,010,000 ms against a server reading of
                        // 500,000,000 ms gives timeDiff 10,000, meaning the device runs 10 seconds
                        // ahead.
                        GlobalVariables.timeDiff = System.currentTimeMillis() - curTime;
                        createPopTheBalloonsUsersWords();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed time request ends the attempt here, before any node is written or
                // searched.
                stopCountDownWholeProcess();
                dismissDialog(pleaseWaitDialog);
                showInfoDialog("Oops! Something went wrong!");
            }
        });

        queue.add(stringRequest);
    }

    private void showInfoDialog(String message) {
        InfoDialog infoDialog = new InfoDialog(PopTheBalloonsWordsFindOpponentActivity.this, message, true, null);
        DialogUtils dialogUtils = new DialogUtils();
        dialogUtils.resizeDialog(this, infoDialog);
        infoDialog.show();
    }

    /**
     * Hosting path: removes this user's node and writes a fresh one whose opponent is "0", the
     * marker searchers look for. waitForOpponent starts only from the write's completion callback,
     * so its listener is attached after the new value is stored.
     */
    private void createChildNode(String userId) {
        mFirebaseDatabase.child("popTheBalloonsMatchWords2").child(userId).removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                DigTheCoinsMatch digTheCoinsMatch = new DigTheCoinsMatch();
                // ServerValue.TIMESTAMP is filled in by the database, so createDate is in server
                // time and comparable with the searchDate built from timeDiff.
                digTheCoinsMatch.setCreateDate(ServerValue.TIMESTAMP);
                digTheCoinsMatch.setOpponent("0");
                mFirebaseDatabase.child("popTheBalloonsMatchWords2").child(userId).setValue(digTheCoinsMatch, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        waitForOpponent();
                    }
                });
            }
        });
    }

    /**
     * Asks the cloud function for this match's words. Its string result is either the words or
     * "Failed", which this code reports as an unfinished game that blocks a new one.
     */
    private void createPopTheBalloonsUsersWords() {
        FirebaseFunctions firebaseFunctions = FirebaseFunctions.getInstance();
        firebaseFunctions.getHttpsCallable("createPopTheBalloonsUsersWords")
                .call()
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // A failed call, or one with no data, shows the error message.
                        if (!task.isSuccessful() || task.getResult().getData() == null) {
                            if (!isTimerStopped) {
                                stopCountDownWholeProcess();
                                dismissDialog(pleaseWaitDialog);
                                showInfoDialog("Oops! Something went wrong!");
                            }
                            return null;
                        }
                        String result = (String) Objects.requireNonNull(task.getResult().getData());
                        // Replies that arrive after the timeout, after a match was fixed or after
                        // onDestroy are ignored here, so no new step starts.
                        if (!isTimerStopped) {
                            if (!result.equals("Failed")) {
                                // Stored before a role is chosen, because both the host and the
                                // joiner pass it to the game screen.
                                randomWords = result;
                                chooseRandomMatch(userId);
                            } else {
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
     * Hosting wait: listens on this user's own opponent field and starts the 12-second wait timer;
     * the isTimerStopped check keeps a late write completion from reopening an attempt that
     * already ended.
     */
    private void waitForOpponent() {
        killFirebaseListeners();
        if (!isTimerStopped) {
            // The node key is this user's id, so for the host the match key equals its own user
            // id.
            oneVoneMatch2Query = mFirebaseDatabase.child("popTheBalloonsMatchWords2").child(userId).child("opponent");
            oneVoneMatch2Listener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    String opponentId = String.valueOf(dataSnapshot.getValue());
                    // "0" marks an unclaimed node, as written by createChildNode. Any other value
                    // is the id a joiner wrote. The wait timer stops here, so no search starts
                    // while the start call is pending.
                    if (!opponentId.equals("0")) {
                        stopCountDownTimers();
                        FirebaseFunctions firebaseFunctions = FirebaseFunctions.getInstance();
                        // The cloud function receives both ids; on "Success" the host starts with
                        // its own id as the match key and the joiner's id as the opponent.
                        Map<String, Object> data = new HashMap<>();
                        data.put("userId", userId);
                        data.put("opponentId", opponentId);
                        firebaseFunctions.getHttpsCallable("setPopTheBalloonsMatchStartWords2")
                                .call(data)
                                .continueWith(new Continuation<HttpsCallableResult, String>() {
                                    @Override
                                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                        String result = (String) Objects.requireNonNull(task.getResult().getData());
                                        // Only an explicit "Success" from the callable, before the
                                        // 60-second timeout and only once, starts the match. Any
                                        // other result leaves the host waiting until the 60-second
                                        // timer runs out.
                                        if (result.equals("Success") && !isTimerStopped) {
                                            isOpponentEntered = true;
                                            prepareForStart(userId, opponentId, true);
                                        }
                                        return result;
                                    }
                                });
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // Do nothing
                }
            };
            oneVoneMatch2Query.addValueEventListener(oneVoneMatch2Listener);
            countDownWaitingForOpponent();
        }
    }

    /**
     * Runs the 12-second host wait; onTick is unused and only onFinish matters. Any earlier wait
     * timer is cancelled first so at most one exists.
     */
    private void countDownWaitingForOpponent() {
        stopCountDownTimers();
        countDownTimerWaitForOpponent = null;
        countDownTimerWaitForOpponent = new CountDownTimer(WAIT_FOR_OPPONENT_IN_SECONDS * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Do nothing
            }

            @Override
            public void onFinish() {
                stopCountDownTimers();
                // If the start call has succeeded, the host is already starting. Otherwise it
                // stops listening and searches as a joiner; its own node is skipped in that search
                // by the key check.
                if (!isOpponentEntered) {
                    killFirebaseListeners();
                    checkTimeDiffSearchOpponent();
                }
            }
        }.start();
    }

    /**
     * Cancels only the 12-second wait timer; the 60-second timer has its own stop method.
     */
    private void stopCountDownTimers() {
        if (countDownTimerWaitForOpponent != null) {
            countDownTimerWaitForOpponent.cancel();
            countDownTimerWaitForOpponent = null;
        }
    }

    /**
     * Converts the local clock to server time and subtracts the 8-second window. Example: local
     * 500,010,000 with timeDiff 10,000 gives server time 500,000,000, so only nodes with
     * createDate from 499,992,000 on are fetched.
     */
    private void checkTimeDiffSearchOpponent() {
        searchForOpponent(System.currentTimeMillis() - GlobalVariables.timeDiff - (SEARCH_FOR_OPPONENT_IN_SECONDS * 1000));
    }

    /**
     * Joining path: looks for a free node created within the window and claims it; with no
     * candidate this user hosts instead.
     */
    private void searchForOpponent(long searchDate) {
        killFirebaseListeners();
        // Searches repeated after a lost claim stop here once the 60-second timeout, or a found
        // match, has set isTimerStopped.
        if (!isTimerStopped) {
            // orderByChild with startAt returns nodes whose createDate is at or after searchDate,
            // lowest first, capped at 20.
            opponentQuery = mFirebaseDatabase.child("popTheBalloonsMatchWords2")
                    .orderByChild("createDate")
                    .startAt(searchDate)
                    .limitToFirst(OPPONENTS_SELECTION_LIMIT);
            opponentListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    String matchKey = "";
                    for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                        // A missing isMatchStarted reads as "null" and fails to parse, so the node
                        // counts as not started.
                        int isMatchStarted = 0;
                        try {
                            isMatchStarted = Integer.parseInt(String.valueOf(dsp.child("isMatchStarted").getValue()));
                        } catch (NumberFormatException nfe) {
                            // Do nothing
                        }
                        String opponent = String.valueOf(dsp.child("opponent").getValue());

                        // A candidate must be unstarted, unclaimed ("0") and not this user's own
                        // node; the first hit in createDate order, the oldest in the window, is
                        // taken.
                        if (isMatchStarted == 0 && opponent.equals("0") && !userId.equals(dsp.getKey())) {
                            matchKey = dsp.getKey();
                            break;
                        }
                    }

                    // No free node in the window: this user hosts instead, which also starts a new
                    // 12-second wait.
                    if (matchKey.isEmpty()) {
                        createChildNode(userId);
                    } else {
                        String finalMatchKey = matchKey;
                        // Joining writes our id into the host's "opponent" field, in a transaction
                        // that writes only while the field is still "0" (or not yet known here), so
                        // of two joiners at the same moment only the first one's claim stands. The
                        // value is read back before we commit to this match.
                        mFirebaseDatabase.child("popTheBalloonsMatchWords2").child(matchKey).child("opponent").runTransaction(new Transaction.Handler() {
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
                            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                                // error is null both when the claim committed and when the handler
                                // aborted because someone else had already claimed the node, so
                                // the outcome is decided by reading the field back rather than by
                                // committed.
                                if (error == null) {
                                    killFirebaseListeners();
                                    // Read once: a field holding this user's id means the claim
                                    // stands.
                                    opponent2Query = mFirebaseDatabase.child("popTheBalloonsMatchWords2").child(finalMatchKey).child("opponent");
                                    opponent2Listener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            String opponentId = String.valueOf(dataSnapshot.getValue());

                                            // If a different id won the claim, this match is lost,
                                            // so a fresh search runs with a new 8-second window.
                                            if (!opponentId.equals(userId)) {
                                                checkTimeDiffSearchOpponent();
                                            } else {
                                                waitForMatchStart(finalMatchKey);
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                            // Do nothing
                                        }
                                    };
                                    opponent2Query.addListenerForSingleValueEvent(opponent2Listener);
                                } else {
                                    // A transaction that fails with an error also falls back to a
                                    // fresh search with a new window.
                                    checkTimeDiffSearchOpponent();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // Do nothing
                }
            };
            opponentQuery.addListenerForSingleValueEvent(opponentListener);
        }
    }

    /**
     * Joiner wait: stays attached until the host's node shows isMatchStarted 1. No wait timer
     * limits this; only the 60-second budget does.
     */
    private void waitForMatchStart(String matchKey) {
        killFirebaseListeners();
        oneVoneMatchQuery = mFirebaseDatabase.child("popTheBalloonsMatchWords2").child(matchKey).child("isMatchStarted");
        oneVoneMatchListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                int isMatchStarted = 0;
                try {
                    isMatchStarted = Integer.parseInt(String.valueOf(dataSnapshot.getValue()));
                } catch (NumberFormatException nfe) {
                    // Do nothing
                }

                // Any other value, including a missing flag that parses to nothing, keeps waiting.
                if (isMatchStarted == 1) {
                    stopCountDownTimers();
                    // The match key is the host's user id, so it also serves as the opponent id;
                    // isHost false tells the game screen that this side joined.
                    prepareForStart(matchKey, matchKey, false);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Do nothing
            }
        };
        oneVoneMatchQuery.addValueEventListener(oneVoneMatchListener);
    }

    /**
     * Common entry for host and joiner. Setting isMatchFound and isTimerStopped first keeps the
     * timeout and any callbacks still in flight from acting on this attempt once the match is
     * fixed.
     */
    private void prepareForStart(String matchKey, String opponentId, boolean isHost) {
        isMatchFound = true;
        isTimerStopped = true;
        stopCountDownWholeProcess();
        stopCountDownTimers();
        dismissDialog(pleaseWaitDialog);
        isBackPressEnabled = false;
        // Fetches the opponent's name and picture asynchronously; the countdown below starts
        // without waiting for that read.
        displayOpponentDetails(opponentId);
        buttonFindAMatch.setVisibility(View.INVISIBLE);
        startMatchGameTimer(matchKey, opponentId, isHost);
    }

    /**
     * Runs 4 seconds with 1-second ticks and flashes a digit by integer-dividing the remaining
     * time: 3,999 ms gives 3, 2,999 gives 2, 1,999 gives 1, anything from 3,000 up also shows 3,
     * and values under 1,000 flash nothing.
     */
    private void startMatchGameTimer(String matchKey, String opponentId, boolean isHost) {
        new CountDownTimer(3000 + 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long secondsLeft = (millisUntilFinished / 1000);

                if (secondsLeft >= 3) {
                    flashCountdown(3);
                } else if (secondsLeft >= 2) {
                    flashCountdown(2);
                } else if (secondsLeft >= 1) {
                    flashCountdown(1);
                }
            }

            @Override
            public void onFinish() {
                launchGame(matchKey, opponentId, isHost);
            }
        }.start();
    }

    /**
     * Shows one countdown digit: the view is hidden, given the digit image, zoomed in, then faded
     * out and hidden again. Both animations are shared fields, so each call replaces their
     * listeners with the same chain.
     */
    private void flashCountdown(int count) {
        imageViewCountDown.setVisibility(View.INVISIBLE);

        if (count == 3) {
            imageViewCountDown.setImageResource(R.mipmap.count_three);
        } else if (count == 2) {
            imageViewCountDown.setImageResource(R.mipmap.count_two);
        } else if (count == 1) {
            imageViewCountDown.setImageResource(R.mipmap.count_one);
        }

        imageViewCountDown.startAnimation(zoomInCountDown);
        zoomInCountDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view becomes visible only when the zoom actually begins, so the new digit
                // does not appear before its animation.
                imageViewCountDown.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Chains the fade-out after the zoom-in; its own listener hides the view when it
                // ends.
                imageViewCountDown.startAnimation(zoomInFadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing
            }
        });

        zoomInFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageViewCountDown.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing
            }
        });
    }

    /**
     * Hands every value the game screen needs through extras and finishes this activity, so this
     * screen is closed once the game screen starts.
     */
    private void launchGame(String matchKey, String opponentId, boolean isHost) {
        Intent i = new Intent(PopTheBalloonsWordsFindOpponentActivity.this, PopTheBalloonsWordsGameActivity.class);
        Bundle b = new Bundle();
        b.putString("appUrl", appUrl);
        b.putString("userId", userId);
        b.putString("matchKey", matchKey);

        b.putString("yourProfilePic", photoUri);
        b.putString("opponentId", opponentId);
        b.putString("opponentName", opponentName);
        b.putString("opponentProfilePic", opponentProfilePic);
        b.putString("randomWords", randomWords);
        b.putInt("popTheBalloonsPrize", popTheBalloonsPrize);
        b.putInt("nonWinnerPoints", nonWinnerPoints);
        b.putBoolean("isHost", isHost);
        i.putExtras(b);
        startActivity(i);
        finish();
    }

    /**
     * One-shot read of the opponent's profile from userMembership, reusing the opponentQuery
     * fields after detaching the search listeners.
     */
    private void displayOpponentDetails(String opponentId) {
        killFirebaseListeners();
        opponentQuery = mFirebaseDatabase.child("userMembership").child(opponentId);
        opponentListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Values pass through String.valueOf, so a missing child becomes the text "null"
                // rather than a null reference.
                String displayName = String.valueOf(dataSnapshot.child("displayName").getValue());
                String photoUri = String.valueOf(dataSnapshot.child("photoUri").getValue());
                opponentName = displayName;
                // Stored for launchGame as well as shown on screen.
                opponentProfilePic = photoUri;
                showOpponentDetails(displayName, opponentProfilePic);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Do nothing
            }
        };
        opponentQuery.addListenerForSingleValueEvent(opponentListener);
    }

    /**
     * Uses the same avatar fallback as the user's own picture: placeholder and error images, plus
     * the catch for a request that cannot be built.
     */
    private void showOpponentDetails(String displayName, String photoUri) {
        try {
            Picasso.get()
                    .load(photoUri) // Load Profile Pic
                    .placeholder(R.mipmap.avatar_default)
                    .error(R.mipmap.avatar_default)
                    .into(imageViewOpponentProfilePic);
        } catch (Exception e) {
            imageViewOpponentProfilePic.setImageResource(R.mipmap.avatar_default);
        }

        textViewOpponentName.setText(displayName);
    }

    /**
     * Starts the 60-second attempt budget, cancelling any previous one first so only one exists
     * per attempt.
     */
    private void countDownWholeProcess() {
        stopCountDownWholeProcess();
        countDownTimerProcessing = null;
        countDownTimerProcessing = new CountDownTimer(WHOLE_PROCESS_IN_SECONDS * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Do nothing
            }

            @Override
            public void onFinish() {
                stopCountDownWholeProcess();
                // Marks the attempt stopped, so pending callbacks and further searches start
                // nothing after this.
                isTimerStopped = true;
                // On failure all transient listeners and the wait timer are removed before the
                // message, so nothing from this attempt fires afterwards.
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
     * Dismisses only when the dialog is showing and, if its base context is an activity, that
     * activity is not finishing or destroyed.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            final ContextWrapper contextWrapper = (ContextWrapper) dialog.getContext();

            final Context dialogContext = contextWrapper.getBaseContext();

            if (dialogContext instanceof Activity) {

                // Activity.isDestroyed exists only from API level 17 (JELLY_BEAN_MR1), so older
                // devices check isFinishing alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Activity activity = (Activity) dialogContext;

                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    } else {
                        dismissWithExceptionHandling(dialog);
                    }

                } else {
                    if (((Activity) dialogContext).isFinishing()) {
                        return;
                    } else {
                        dismissWithExceptionHandling(dialog);
                    }
                }

            } else {
                dismissWithExceptionHandling(dialog);
            }

        }
    }

    /**
     * Any exception from dismiss is caught and ignored, so closing the dialog never stops the step
     * that asked for it.
     */
    public void dismissWithExceptionHandling(final Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (final IllegalArgumentException e) {
            // Do nothing.
        } catch (final Exception e) {
            // Do nothing.
        }
    }

    @Override
    public void onBackPressed() {
        // While searching, back finishes the screen, and onDestroy then stops the timers and
        // listeners; once prepareForStart has disabled it, back is ignored during the countdown.
        if (isBackPressEnabled) finish();
    }

    /**
     * Picks a role with equal chance: nextInt(2) returns 0 or 1; 0 hosts at once, 1 searches first
     * and hosts only if no free node is found.
     */
    private void chooseRandomMatch(String userId) {
        Random random = new Random();
        int index = random.nextInt(2);
        if (index == 0) {
            createChildNode(userId);
        } else {
            checkTimeDiffSearchOpponent();
        }
    }
}
