/*
 * Lists past referral contest winners in ascending reversedCreateDate order. onCreate shows the
 * loading state, sets up the adapter over referAndWinWinnersList and starts getWinners. getWinners
 * reads up to LIMIT winner records once, then reads each winner's userMembership profile
 * separately. Each profile arrival adds one entry to the shared list, re-sorts it and refreshes
 * the adapter, so the list fills in gradually.
 */
package com.teltezo.coinplix;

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

import com.teltezo.coinplix.adapters.ReferAndWinWinnersAdapter;
import com.teltezo.coinplix.models.ReferAndWinWinners;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReferAndWinWinnersActivity extends AppCompatActivity {
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mFirebaseDatabase;
    private List<ReferAndWinWinners> referAndWinWinnersList;
    ReferAndWinWinnersAdapter referAndWinWinnersAdapter;
    RecyclerView recyclerView;
    TextView textViewNoWinners;
    ProgressBar progressBar;
    private ValueEventListener winnersListener, userMembershipListener;
    private Query winnersQuery, userMembershipQuery;
    /**
     * Caps the query at the first 500 records in reversedCreateDate order; any further records are
     * never fetched.
     */
    private static final int LIMIT = 500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_refer_and_win_winners);

        recyclerView = findViewById(R.id.activity_refer_and_win_winners_recyclerview);
        progressBar = findViewById(R.id.activity_refer_and_win_winners_progressbar);
        textViewNoWinners = findViewById(R.id.activity_refer_and_win_winners_textview_no_winners);

        progressBar.setVisibility(View.VISIBLE);
        textViewNoWinners.setVisibility(View.GONE);

        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference();

        referAndWinWinnersList = new ArrayList<>();
        referAndWinWinnersAdapter = new ReferAndWinWinnersAdapter(referAndWinWinnersList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(referAndWinWinnersAdapter);

        getWinners();
    }

    /**
     * Detaches both listeners; userMembershipListener stays null unless at least one winner record
     * was found.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(winnersListener!=null){
            winnersQuery.removeEventListener(winnersListener);
        }
        if(userMembershipListener!=null){
            userMembershipQuery.removeEventListener(userMembershipListener);
        }
    }

    private void getWinners(){
        // orderByChild together with limitToFirst takes the LIMIT entries with the smallest
        // reversedCreateDate values, in ascending order.
        winnersQuery = mFirebaseDatabase.child("referAndWinWinners").orderByChild("reversedCreateDate").limitToFirst(LIMIT);
        winnersListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // With no winner records at all, the spinner is hidden and the empty message is
                // shown instead of the list.
                if(dataSnapshot.exists()){
                    long createDate;
                    long reversedCreateDate;
                    int prize;
                    int referrals;
                    String userId;

                    for(DataSnapshot snapshot :dataSnapshot.getChildren()){
                        // A missing winner child yields the string "null", which is then used as
                        // the path key for the profile read.
                        userId = String.valueOf(snapshot.child("winner").getValue());

                        // Every numeric field falls back to 0 when it is missing or can't be
                        // parsed, since String.valueOf(null) gives "null". For example, a record
                        // with no prize child gets prize 0 but keeps its other values.
                        try {
                            createDate = Long.parseLong(String.valueOf(snapshot.child("createDate").getValue()));
                        }catch(NumberFormatException e){
                            createDate = 0;
                        }

                        try {
                            reversedCreateDate = Long.parseLong(String.valueOf(snapshot.child("reversedCreateDate").getValue()));
                        }catch(NumberFormatException e){
                            reversedCreateDate = 0;
                        }

                        try {
                            prize = Integer.parseInt(String.valueOf(snapshot.child("prize").getValue()));
                        }catch(NumberFormatException e){
                            prize = 0;
                        }

                        try {
                            referrals = Integer.parseInt(String.valueOf(snapshot.child("referrals").getValue()));
                        }catch(NumberFormatException e){
                            referrals = 0;
                        }

                        // Copied into effectively final locals because the anonymous listener
                        // below captures them, while the loop variables are reassigned on each
                        // pass.
                        long finalCreateDate = createDate;
                        long finalReversedCreateDate = reversedCreateDate;
                        int finalPrize = prize;
                        int finalReferrals = referrals;

                        // One independent profile read per winner; the results can arrive in any
                        // order.
                        userMembershipQuery = mFirebaseDatabase.child("userMembership").child(userId);
                        userMembershipListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                ReferAndWinWinners referAndWinWinners = new ReferAndWinWinners();
                                referAndWinWinners.setName(String.valueOf(dataSnapshot.child("displayName").getValue()));
                                DataSnapshot photoUri = dataSnapshot.child("photoUri");
                                if(photoUri.exists()){
                                    referAndWinWinners.setPhotoUri(String.valueOf(photoUri.getValue()));
                                }
                                else {
                                    // A missing photoUri is stored as an empty string rather than
                                    // the text "null".
                                    referAndWinWinners.setPhotoUri("");
                                }
                                referAndWinWinners.setCreateDate(finalCreateDate);
                                referAndWinWinners.setPrize(finalPrize);
                                referAndWinWinners.setReferrals(finalReferrals);
                                referAndWinWinners.setReversedCreateDate(finalReversedCreateDate);

                                // Hidden when the first profile arrives, not after all of them.
                                progressBar.setVisibility(View.GONE);

                                referAndWinWinnersList.add(referAndWinWinners);
                                // Re-sorting by reversedCreateDate after each insertion restores
                                // the query's order whatever the arrival order. For example,
                                // values 30, 10, 20 arriving in that sequence end up as 10, 20,
                                // 30.
                                Collections.sort(referAndWinWinnersList, new Comparator<ReferAndWinWinners>() {
                                    @Override
                                    public int compare(ReferAndWinWinners o1, ReferAndWinWinners o2) {
                                        return Long.compare(o1.getReversedCreateDate(), o2.getReversedCreateDate());
                                    }
                                });
                                referAndWinWinnersAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                Toast.makeText(ReferAndWinWinnersActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        };
                        userMembershipQuery.addListenerForSingleValueEvent(userMembershipListener);
                    }
                }
                else {
                    progressBar.setVisibility(View.GONE);
                    textViewNoWinners.setVisibility(View.VISIBLE);
                }
            }

            // If the winners query itself fails, the spinner is cleared so the screen does not
            // stay in its loading state, and the error text is shown.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ReferAndWinWinnersActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        winnersQuery.addListenerForSingleValueEvent(winnersListener);
    }
}
