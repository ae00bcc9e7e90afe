/*
 * Shows the user's referral contest screen: their invitation code, their referral count, the prize
 * amounts and a ranked list of top referrers. onCreate binds the views and then calls initialize,
 * which sets up Firebase, the adapter and the values passed in the launching Intent. Only after
 * that do the two loads start, since both read fields that initialize fills. getReferralCount
 * reads one database value once. getTopReferrers calls a cloud function for an ordered list of
 * user ids, then reads each user's profile separately and merges the results into the shared
 * contestantsList in place order; the copy and invite buttons share one invitation message built
 * from the Intent values.
 */
package com.teltezo.coinplix;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.coinplix.adapters.ReferAndWinContestantAdapter;
import com.teltezo.coinplix.models.Contestant;
import com.teltezo.coinplix.utilities.StringUtils;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class ReferAndWinActivity extends AppCompatActivity {
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mFirebaseDatabase;
    ClipboardManager clipboardManager;
    /**
     * Reward points go into the invitation text and prize amounts go into the place labels; all
     * are filled from Intent extras in initialize and stay 0 when the extras are absent.
     */
    private int rewardUplinePoints;
    private int raw1stPlace, raw2ndPlace, raw3rdPlace, rawConsolation;
    private String userId, referralCode, appUrl;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView textViewNoReferrers, textViewCode, textViewReferrals, buttonInvite, buttonCopy, buttonWinners;
    private TextView textView1stPlaceMessage, textView2ndPlaceMessage, textView3rdPlaceMessage, textViewConsolationPlaceMessage;
    /**
     * Backing list shared with the adapter; each profile read in getTopReferrers appends to it,
     * re-sorts it and then notifies the adapter.
     */
    private List<Contestant> contestantsList;
    private ReferAndWinContestantAdapter referAndWinContestantAdapter;
    /**
     * Kept as fields so onDestroy can detach them from the matching queries below.
     */
    private ValueEventListener referralListener, userMembershipListener;
    private Query referralQuery, userMembershipQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise the framework throws
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_refer_and_win);

        recyclerView = findViewById(R.id.activity_refer_and_win_recyclerview);
        progressBar = findViewById(R.id.activity_refer_and_win_progressbar);
        textViewNoReferrers = findViewById(R.id.activity_refer_and_win_textview_no_referrers);
        textView1stPlaceMessage = findViewById(R.id.activity_refer_and_win_textview_1st_place);
        textView2ndPlaceMessage = findViewById(R.id.activity_refer_and_win_textview_2nd_place);
        textView3rdPlaceMessage = findViewById(R.id.activity_refer_and_win_textview_3rd_place);
        textViewConsolationPlaceMessage = findViewById(R.id.activity_refer_and_win_textview_consolation);
        textViewCode = findViewById(R.id.activity_refer_and_win_textview_code);
        textViewReferrals = findViewById(R.id.activity_refer_and_win_textview_referrals);
        buttonInvite = findViewById(R.id.activity_refer_and_win_button_invite);
        buttonCopy = findViewById(R.id.activity_refer_and_win_button_copy);
        buttonWinners = findViewById(R.id.activity_refer_and_win_button_winners);

        // Order matters: initialize reads userId from the Intent, which getReferralCount uses as a
        // database path key, and it creates the database reference that both loads use.
        initialize();
        getReferralCount(userId);
        getTopReferrers();

        // Built after initialize so that referralCode, appUrl and rewardUplinePoints hold the
        // Intent values; the local is effectively final, which lets both click listeners below
        // capture it.
        String invitationMessage = "I'm earning real cash from "+ getString(R.string.app_name) +", the HIGH PAYING Reward App! You can also earn money by entering my invitation code "+referralCode+" to get free "+StringUtils.formatStr(rewardUplinePoints, "#,###")+" points.\n\nDownload "+ getString(R.string.app_name) +" now to earn big rewards! "+appUrl;

        buttonCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipData clipData = ClipData.newPlainText("text", invitationMessage);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(ReferAndWinActivity.this, "Invitation code copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        });

        buttonInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no app URL in the Intent, the button does nothing and no share sheet opens.
                if (!appUrl.isEmpty()) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    i.putExtra(Intent.EXTRA_TEXT, invitationMessage);
                    // The chooser offers any app that accepts plain text, and its title repeats
                    // the code.
                    startActivity(Intent.createChooser(i, "My Referral Code: " + referralCode));
                }
            }
        });

        buttonWinners.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ReferAndWinActivity.this, ReferAndWinWinnersActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Wires up Firebase, the clipboard and the list before any load runs, and puts the screen in
     * its loading state with "--" as the placeholder count. If the Intent has no extras at all,
     * the String fields stay null and the numbers stay 0.
     */
    private void initialize(){
        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference();
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        progressBar.setVisibility(View.VISIBLE);
        textViewNoReferrers.setVisibility(View.GONE);
        textViewReferrals.setText("--");

        contestantsList = new ArrayList<>();
        referAndWinContestantAdapter = new ReferAndWinContestantAdapter(contestantsList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(referAndWinContestantAdapter);

        // Each key falls back to an empty string or 0 when the launching Intent omitted it.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getString("userId", "");
            referralCode = extras.getString("referralCode", "");
            appUrl = extras.getString("appUrl", "");
            rewardUplinePoints = extras.getInt("rewardUplinePoints", 0);
            raw1stPlace = extras.getInt("raw1stPlace", 0);
            raw2ndPlace = extras.getInt("raw2ndPlace", 0);
            raw3rdPlace = extras.getInt("raw3rdPlace", 0);
            rawConsolation = extras.getInt("rawConsolation", 0);
        }

        textViewCode.setText(referralCode);
        textView1stPlaceMessage.setText(StringUtils.formatStr(raw1stPlace, "#,###"));
        textView2ndPlaceMessage.setText(StringUtils.formatStr(raw2ndPlace, "#,###"));
        textView3rdPlaceMessage.setText(StringUtils.formatStr(raw3rdPlace, "#,###"));
        textViewConsolationPlaceMessage.setText(StringUtils.formatStr(rawConsolation, "#,###"));
    }

    /**
     * Reads referAndWinContestants/<userId>/referrals once and shows the result in
     * textViewReferrals.
     */
    private void getReferralCount(String userId){
        referralQuery = mFirebaseDatabase.child("referAndWinContestants").child(userId).child("referrals");
        referralListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                int resultCount;
                try {
                    // A missing node gives the string "null", which fails to parse and is treated
                    // as 0, as is any non-integer value. Example: a stored -12 parses to -12 and
                    // is shown after negation as 12.
                    resultCount = Integer.parseInt(String.valueOf(dataSnapshot.getValue()));
                }catch(NumberFormatException e){
                    resultCount = 0;
                }

                // The stored count is negative so that it sorts in descending order
                textViewReferrals.setText(StringUtils.formatStr(-resultCount, "#,###"));
            }

            // A cancelled read leaves the placeholder "--" in place.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };
        referralQuery.addListenerForSingleValueEvent(referralListener);
    }

    /**
     * Calls the getTopReferrers cloud function with no arguments and expects a String: either the
     * literal "No referrers" or a comma-separated list of user ids, which the code ranks from
     * first place down.
     */
    private void getTopReferrers(){
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        mFunctions.getHttpsCallable("getTopReferrers")
                .call()
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        String result = (String) Objects.requireNonNull(task.getResult().getData());

                        // Only an exact match counts as empty; any other text is treated as an id
                        // list.
                        if(result.equals("No referrers")){
                            progressBar.setVisibility(View.GONE);
                            textViewNoReferrers.setVisibility(View.VISIBLE);
                        }
                        else {
                            // The regex also strips whitespace around each comma, so "a, b ,c"
                            // becomes ["a", "b", "c"], which get places 1, 2 and 3.
                            List<String> items = Arrays.asList(result.split("\\s*,\\s*"));
                            for(int i=0;i<items.size();i++) {
                                // Copied into an effectively final local so the anonymous listener
                                // can capture this entry's index.
                                int finalI = i;
                                // Each id gets its own one-time profile read, and these reads can
                                // complete in any order.
                                userMembershipQuery = mFirebaseDatabase.child("userMembership").child(items.get(i));
                                userMembershipListener = new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        Contestant contestant = new Contestant();
                                        contestant.setName(String.valueOf(dataSnapshot.child("displayName").getValue()));
                                        DataSnapshot photoUri = dataSnapshot.child("photoUri");
                                        if(photoUri.exists()){
                                            contestant.setPhotoUri(String.valueOf(photoUri.getValue()));
                                        }
                                        else {
                                            // A missing photoUri becomes an empty string rather
                                            // than the text "null" that String.valueOf would give.
                                            contestant.setPhotoUri("");
                                        }
                                        contestant.setPlace(finalI +1);

                                        // The spinner is hidden as soon as the first profile
                                        // arrives, while others may still be loading.
                                        progressBar.setVisibility(View.GONE);

                                        contestantsList.add(contestant);
                                        // Re-sorting after every insertion keeps the list in place
                                        // order whichever read finishes first, e.g. places
                                        // arriving 3, 1, 2 still display as 1, 2, 3.
                                        Collections.sort(contestantsList, new Comparator<Contestant>() {
                                            @Override
                                            public int compare(Contestant o1, Contestant o2) {
                                                return (o1.getPlace() > o2.getPlace() ? 1 : -1);
                                            }
                                        });
                                        referAndWinContestantAdapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {
                                        Toast.makeText(ReferAndWinActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                };
                                userMembershipQuery.addListenerForSingleValueEvent(userMembershipListener);
                            }
                        }
                        return result;
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Runs when the callable fails or the continuation throws, for instance a
                        // null payload rejected by requireNonNull or a non-String result failing
                        // the cast.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ReferAndWinActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Detaches the listeners from their queries. userMembershipListener is only assigned when the
     * function returned referrers, hence its null check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(referralListener!=null){
            referralQuery.removeEventListener(referralListener);
        }
        if(userMembershipListener!=null){
            userMembershipQuery.removeEventListener(userMembershipListener);
        }
    }
}
