/*
 * Shows a user's payment requests newest first, 20 per page, in a RecyclerView, loaded through a
 * chain of one-time database reads. getTotalItems counts the entries under userPayments/<userId>,
 * backfilling a negated createDate as reversedCreateDate where that field is absent, and builds
 * the adapter. getStartDate then finds the smallest reversedCreateDate, and getPaymentHistory
 * fetches a page from there. Each page asks for one extra entry whose reversedCreateDate becomes
 * nextStartDate, and onLoadMoreClick, the LoadMoreClickListener callback of this activity handed
 * to the adapter, uses it to fetch the next page into the same shared list.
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

import com.teltezo.coinplix.adapters.PaymentHistoryAdapter;
import com.teltezo.coinplix.listeners.LoadMoreClickListener;
import com.teltezo.coinplix.models.PaymentHistory;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class PaymentHistoryActivity extends AppCompatActivity implements LoadMoreClickListener {

    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mFirebaseDatabase;
    /**
     * Owned here and passed to the adapter at construction; getPaymentHistory appends each page to
     * it and then notifies the adapter.
     */
    private List<PaymentHistory> paymentHistoryList;
    private RecyclerView recyclerView;
    private PaymentHistoryAdapter paymentAdapter;
    private ProgressBar progressBar;
    private String userId;
    private TextView textViewNoPayments;
    /**
     * reversedCreateDate at which the next page starts; it ends at 0 after any page that returned
     * LIMIT entries or fewer.
     */
    private long nextStartDate;
    /**
     * Page size; each page query asks for LIMIT + 1 entries.
     */
    private static final int LIMIT = 20;

    /**
     * Each field holds only the most recent query and listener for its step, which onDestroy
     * detaches.
     */
    private Query startDateQuery, totalItemsQuery, paymentHistoryQuery;
    private ValueEventListener startDateListener, totalItemsListener, paymentHistoryListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_payment_history);

        recyclerView = findViewById(R.id.activity_payment_history_recyclerview);
        progressBar = findViewById(R.id.activity_payment_history_progressbar);
        textViewNoPayments = findViewById(R.id.activity_payment_history_textview_no_payment_requests);

        initialize();
        // Must follow initialize, which sets userId and mFirebaseDatabase used by the query.
        getTotalItems(userId);
    }

    private void initialize() {
        Bundle extras = getIntent().getExtras();
        // userId stays null when the Intent has no extras.
        if (extras != null)
            userId = extras.getString("userId", "");

        progressBar.setVisibility(View.VISIBLE);
        textViewNoPayments.setVisibility(View.GONE);

        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference();

        paymentHistoryList = new ArrayList<>();
        paymentHistoryList.clear();

        // Hidden until getTotalItems attaches the adapter and makes it visible.
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each listener is assigned together with its query, so a non-null listener means the
        // matching query is set.
        if (totalItemsListener != null)
            totalItemsQuery.removeEventListener(totalItemsListener);

        if (startDateListener != null)
            startDateQuery.removeEventListener(startDateListener);

        if (paymentHistoryListener != null)
            paymentHistoryQuery.removeEventListener(paymentHistoryListener);
    }


    private void getTotalItems(String userId) {
        totalItemsQuery = mFirebaseDatabase.child("userPayments").child(userId);
        totalItemsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                int totalItems;
                for (DataSnapshot ds : dataSnapshot.getChildren()) {

                    long createDate = 0;
                    try {
                        createDate = Long.parseLong(String.valueOf(ds.child("createDate").getValue()));
                    } catch (NumberFormatException ignored) {}

                    long reversedCreateDate = 0;
                    try {
                        reversedCreateDate = Long.parseLong(String.valueOf(ds.child("reversedCreateDate").getValue()));
                    } catch (NumberFormatException ignored) {}

                    // A value of 0 also covers a missing or unparsable field. Example: createDate
                    // 1500 is stored as -1500 and a newer 1600 as -1600, so ascending order on
                    // this field lists newest first.
                    if (reversedCreateDate == 0) {
                        long createDateNegative = createDate * -1;
                        // The write is started but not awaited; the count below and the later
                        // getStartDate query run without waiting for it.
                        mFirebaseDatabase.child("userPayments").child(userId).child(ds.getKey()).child("reversedCreateDate").setValue(createDateNegative);
                    }
                }

                // Counts every child, whether or not its dates parsed.
                totalItems = (int)dataSnapshot.getChildrenCount();

                // The adapter gets this activity as both context and click listener, the shared
                // list (still empty here) and the total count.
                paymentAdapter = new PaymentHistoryAdapter(PaymentHistoryActivity.this, PaymentHistoryActivity.this, userId, paymentHistoryList, totalItems);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(PaymentHistoryActivity.this);
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.setAdapter(paymentAdapter);
                recyclerView.setVisibility(View.VISIBLE);

                // With no entries the empty-state text is shown and no page is requested.
                if (totalItems == 0) {
                    progressBar.setVisibility(View.GONE);
                    textViewNoPayments.setVisibility(View.VISIBLE);
                }
                else {
                    getStartDate();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(PaymentHistoryActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        totalItemsQuery.addListenerForSingleValueEvent(totalItemsListener);
    }

    private void getStartDate() {
        // Ascending order on reversedCreateDate with limitToFirst(1) returns the most negative
        // value, which is the newest createDate.
        startDateQuery = mFirebaseDatabase.child("userPayments").child(userId).orderByChild("reversedCreateDate").limitToFirst(1);
        startDateListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                nextStartDate = 0;
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    try {
                        nextStartDate = Long.parseLong(String.valueOf(ds.child("reversedCreateDate").getValue()));
                        // At most one child arrives, so the first page is requested at most once;
                        // an unparsable value skips the request.
                        getPaymentHistory(userId, LIMIT, nextStartDate);
                    } catch (NumberFormatException | NullPointerException ignored) {}
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(PaymentHistoryActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        startDateQuery.addListenerForSingleValueEvent(startDateListener);
    }

    private void getPaymentHistory(String userId, int limit, long startDate) {
        // startAt is inclusive and limitToFirst(limit + 1) fetches one entry beyond the page.
        // Example with 45 entries: page 1 gets 1–21, shows 1–20, and entry 21 sets nextStartDate;
        // page 2 starts at 21 and shows 21–40; page 3 shows 41–45 and leaves nextStartDate at 0.
        paymentHistoryQuery = mFirebaseDatabase.child("userPayments").child(userId).orderByChild("reversedCreateDate").startAt(startDate).limitToFirst(limit + 1);
        paymentHistoryListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                int count = 0;
                for (DataSnapshot ds : dataSnapshot.getChildren()) {

                    // The check uses the LIMIT constant rather than the limit parameter; every
                    // call in this class passes LIMIT, so they agree.
                    count++;
                    // The extra item only marks where the next page starts
                    if (count == LIMIT + 1) {
                        try {
                            nextStartDate = Long.parseLong(String.valueOf(ds.child("reversedCreateDate").getValue()));
                        } catch (NumberFormatException ignored) {}
                        continue;
                    }

                    // Reset for each displayed entry, so nextStartDate is nonzero only when the
                    // extra entry arrived as the last child.
                    nextStartDate = 0;

                    PaymentHistory p = new PaymentHistory();

                    long createDate = 0;
                    try {
                        createDate = Long.parseLong(String.valueOf(ds.child("createDate").getValue()));
                    } catch (NumberFormatException ignored) {}

                    double amountRequested = 0;
                    try {
                        amountRequested = Double.parseDouble(String.valueOf(ds.child("amount").getValue()));
                    } catch (NumberFormatException ignored) {}

                    int status = 0;
                    try {
                        status = Integer.parseInt(String.valueOf(ds.child("status").getValue()));
                    } catch (NumberFormatException ignored) {}

                    int isAudited = 0;
                    try {
                        isAudited = Integer.parseInt(String.valueOf(ds.child("isAudited").getValue()));
                    } catch (NumberFormatException ignored) {}

                    // Missing text fields become the literal string "null" through String.valueOf.
                    p.setRemarks(String.valueOf(ds.child("remarks").getValue()));
                    p.setStatus(status);
                    p.setIsAudited(isAudited);
                    p.setAmountRequested(amountRequested);
                    p.setCreateDate(createDate);
                    p.setKey(ds.getKey());
                    p.setPaypalEmailAddress(String.valueOf(ds.child("paypalEmailAddress").getValue()));
                    p.setModeOfPayment(String.valueOf(ds.child("modeOfPayment").getValue()));
                    p.setName(String.valueOf(ds.child("name").getValue()));
                    p.setMobileNumber(String.valueOf(ds.child("mobileNumber").getValue()));
                    paymentHistoryList.add(p);
                }

                progressBar.setVisibility(View.GONE);
                // The list only grows across pages, so the adapter sees all pages loaded so far.
                paymentAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(PaymentHistoryActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        paymentHistoryQuery.addListenerForSingleValueEvent(paymentHistoryListener);
    }

    @Override
    public void onLoadMoreClick() {
        // Requests the page beginning at the marker left by the previous page.
        getPaymentHistory(userId, LIMIT, nextStartDate);
    }

}
