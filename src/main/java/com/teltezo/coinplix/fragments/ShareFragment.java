/*
 * Shows the signed-in user's referral code, an earning message and a paged list of the users they
 * referred, read from Firebase Realtime Database. Setup values arrive through an activity-scoped
 * ShareViewModel, and each emission triggers afterInitialization. That in turn chains
 * getTotalItems, getStartDate and loadDownlines, each waiting on a single-value read before the
 * next starts. Every downline entry then triggers a separate read of its userMembership record to
 * build a list row. Pagination state lives in nextStartDate, which the adapter's load-more click
 * feeds back into loadDownlines. Copy and invite buttons share one invitation text built from the
 * view-model values.
 */
package com.teltezo.coinplix.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.coinplix.R;
import com.teltezo.coinplix.adapters.ReferralAdapter;
import com.teltezo.coinplix.listeners.LoadMoreClickListener;
import com.teltezo.coinplix.models.ShareVariables;
import com.teltezo.coinplix.models.UserReferral;
import com.teltezo.coinplix.utilities.StringUtils;
import com.teltezo.coinplix.viewmodels.ShareViewModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class ShareFragment extends Fragment {

    /**
     * Database handles; mFirebaseDatabase is the root reference that every query below starts
     * from.
     */
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mFirebaseDatabase;
    /**
     * Each field holds only the most recently created listener of its kind, which is the one
     * onDestroy detaches.
     */
    private ValueEventListener totalItemsListener, userMembershipListener, downlinesListener, startDateListener;
    private Query totalItemsQuery, downlinesQuery, userMembershipQuery, startDateQuery;
    /**
     * Set from ShareVariables before any query runs, since every query path is built with it.
     */
    private String userId;
    ClipboardManager clipboardManager;
    private RecyclerView recyclerView;
    private ReferralAdapter referralAdapter;
    private TextView textViewCode, textViewMessage, buttonCopy, buttonInvite, textViewReferralCount,
            textViewReferralCountLabel, textViewNoReferrals;
    private ProgressBar progressBar;
    private RelativeLayout relativeLayoutLoading;
    /**
     * Backing list handed to ReferralAdapter; rows are appended as membership reads complete.
     */
    private List<UserReferral> userReferralList;
    private View root;
    /**
     * The reversedCreateDate of the first entry of the next page, or 0 when the last read found no
     * further entry.
     */
    private long nextStartDate;
    private String referralCode, appUrl;
    /**
     * Copied from ShareVariables; isReferAndEarnAvailable is compared with 1 to pick the message
     * text.
     */
    private int isReferAndEarnAvailable, referAndEarnPoints, referAndEarnAddPoints, referAndEarnFirstMinReq, rewardUplinePoints;

    /**
     * Page size for loadDownlines; one extra entry is read past it only to find where the next
     * page starts.
     */
    private static final int LIMIT = 20;

    /**
     * Binds every view before initialize runs, because initialize and the later callbacks touch
     * these fields directly.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_share, container, false);
        recyclerView = root.findViewById(R.id.fragment_share_recyclerview);
        progressBar = root.findViewById(R.id.fragment_share_progressbar);
        textViewNoReferrals = root.findViewById(R.id.fragment_share_textview_no_referrals);
        textViewMessage = root.findViewById(R.id.fragment_share_textview_message);
        textViewCode = root.findViewById(R.id.fragment_share_textview_code);
        buttonInvite = root.findViewById(R.id.fragment_share_button_invite);
        buttonCopy = root.findViewById(R.id.fragment_share_button_copy);
        textViewReferralCount = root.findViewById(R.id.fragment_share_textview_referral_count);
        textViewReferralCountLabel = root.findViewById(R.id.fragment_share_textview_label);
        relativeLayoutLoading = root.findViewById(R.id.fragment_share_relativelayout_loading);

        initialize(root.getContext());

        return root;
    }

    /**
     * Puts the screen into its loading state, then waits for the view model to supply user data
     * before any database query is made.
     */
    private void initialize (Context context) {

        textViewReferralCountLabel.setVisibility(View.GONE);
        textViewReferralCount.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        textViewNoReferrals.setVisibility(View.GONE);

        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference();

        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        userReferralList = new ArrayList<>();

        userReferralList.clear();

        relativeLayoutLoading.setVisibility(View.VISIBLE);

        // Scoped to the activity, so the ShareVariables are the ones published by the host
        // activity rather than a copy owned by this fragment.
        ShareViewModel shareViewModel = new ViewModelProvider(requireActivity()).get(ShareViewModel.class);
        // Tied to the view lifecycle, so no updates arrive after the view is destroyed; each new
        // ShareVariables value reruns afterInitialization and rebuilds the list.
        shareViewModel.getShareVariables().observe(getViewLifecycleOwner(), new Observer<ShareVariables>() {
            @Override
            public void onChanged(ShareVariables shareVariables) {
                userId = shareVariables.getUserId();
                referralCode = shareVariables.getReferralCode();
                appUrl = shareVariables.getAppUrl();
                rewardUplinePoints = shareVariables.getRewardUplinePoints();
                isReferAndEarnAvailable = shareVariables.getIsReferAndEarnAvailable();
                referAndEarnPoints = shareVariables.getReferAndEarnPoints();
                referAndEarnAddPoints = shareVariables.getReferAndEarnAddPoints();
                referAndEarnFirstMinReq = shareVariables.getReferAndEarnFirstMinReq();

                afterInitialization(context);
            }
        });
    }

    /**
     * Runs only once the view-model fields are filled, because the texts, the invitation message
     * and the queries all read them.
     */
    private void afterInitialization(Context context) {

        relativeLayoutLoading.setVisibility(View.GONE);
        textViewCode.setText(referralCode); // get referral code

        // Default text used whenever isReferAndEarnAvailable is anything other than 1.
        String message = "You will get 20% commission for every task completed by your referral.";
        if(isReferAndEarnAvailable==1) {
            // Each number goes through the "#,###" pattern, so for example 1500 points reads as
            // 1,500.
            message = "Refer your friends and get "+ StringUtils.formatStr(referAndEarnPoints, "#,###")+" points immediately and additional "+
                    StringUtils.formatStr(referAndEarnAddPoints, "#,###") +" points when your friends earn their first "+ StringUtils.formatStr(referAndEarnFirstMinReq, "#,###")+
                    " points from completing offers after entering your code. You will also get 20% commission for every task completed by your friends.";
        }

        textViewMessage.setText(message); // get message
        // Starts the read chain that leads to the first page of referrals.
        getTotalItems(context);

        // message to be copied to click board and shared
        String msg = "I'm earning real cash from "+getString(R.string.app_name)+", the HIGH PAYING Reward App! You can also earn money by entering my invitation "+
                        "code "+referralCode+" to get free "+StringUtils.formatStr(rewardUplinePoints, "#,###")+" points.\n\nDownload "+getString(R.string.app_name)+" now to earn big rewards! "+appUrl;

        // copy the message to click board when "COPY" button is clicked
        buttonCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured msg is fixed at the time the listener was set, so later changes to
                // the fields do not alter the copied text.
                ClipData clipData = ClipData.newPlainText("text",msg);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(context,"Invitation code copied to clipboard",Toast.LENGTH_SHORT).show();
            }
        });

        // share the message when "INVITE FRIENDS" button is clicked
        buttonInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending is skipped while appUrl is empty, so the shared text never ends without
                // a download link.
                if(!appUrl.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    intent.putExtra(Intent.EXTRA_TEXT, msg);
                    startActivity(Intent.createChooser(intent, "My Referral Code: "+referralCode));
                }
            }
        });
    }

    /**
     * Detaches whichever listeners were last registered; the checks skip kinds whose reads were
     * never started, such as the start-date read when there are no referrals.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(totalItemsListener!=null) {
            totalItemsQuery.removeEventListener(totalItemsListener);
        }

        if(startDateListener!=null) {
            startDateQuery.removeEventListener(startDateListener);
        }

        if(downlinesListener!=null) {
            downlinesQuery.removeEventListener(downlinesListener);
        }

        if(userMembershipListener!=null) {
            userMembershipQuery.removeEventListener(userMembershipListener);
        }
    }

    /**
     * Counts every child under userDownlines/userId to size the adapter and decide between the
     * empty state and loading the first page.
     */
    private void getTotalItems(final Context context) {

        totalItemsQuery = mFirebaseDatabase.child("userDownlines").child(userId);
        totalItemsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // getChildrenCount returns a long, and the cast narrows it to the int the adapter
                // takes.
                final int totalItems = (int) dataSnapshot.getChildrenCount();

                // Clearing before building a new adapter keeps a repeated emission from stacking
                // rows from the earlier run.
                userReferralList.clear();
                referralAdapter = new ReferralAdapter(context, new LoadMoreClickListener() {
                    @Override
                    public void onLoadMoreClick() {
                        // Load-more reuses nextStartDate, which the latest loadDownlines set from
                        // the first entry past the page.
                        loadDownlines(context, userId, nextStartDate);
                    }
                }, userReferralList, totalItems);

                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(referralAdapter);

                // With zero referrals the spinner is hidden and no further query runs, so the
                // count views stay hidden.
                if(totalItems==0) {
                    progressBar.setVisibility(View.GONE);
                    textViewNoReferrals.setVisibility(View.VISIBLE);
                } else {
                    textViewReferralCount.setText(String.valueOf(totalItems));  // disp number of referrals

                    getStartDate(context);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        totalItemsQuery.addListenerForSingleValueEvent(totalItemsListener);
    }

    /**
     * Reads the children ordered by reversedCreateDate only to take the lowest value, which
     * becomes the starting point of the first page.
     */
    private void getStartDate(Context context) {
        // retrieve the first record in user downlines
        startDateQuery = mFirebaseDatabase.child("userDownlines").child(userId).orderByChild("reversedCreateDate");
        startDateListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The loop body runs at most once because of the break, so only the first ordered
                // child is used.
                for(DataSnapshot ds : dataSnapshot.getChildren()) {
                    // Reset before parsing so that a missing or non-numeric value, which
                    // String.valueOf turns into text that fails parsing, leaves the start at 0.
                    nextStartDate = 0;

                    try {
                        nextStartDate = Long.parseLong(String.valueOf(ds.child("reversedCreateDate").getValue()));
                    } catch(NumberFormatException nfe) { }

                    // load child
                    loadDownlines(context, userId, nextStartDate);

                    break;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };

        startDateQuery.addListenerForSingleValueEvent(startDateListener);
    }

    /**
     * Reads entries ordered by reversedCreateDate from startDate onward, builds rows for the first
     * LIMIT of them and records where the next page begins.
     */
    private void loadDownlines (final Context context, String userId, long startDate) {
        downlinesQuery = mFirebaseDatabase.child("userDownlines").child(userId).orderByChild("reversedCreateDate").startAt(startDate);
        downlinesListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                int count = 0;

                for (final DataSnapshot ds : dataSnapshot.getChildren()) {
                    // On the 21st entry its date becomes nextStartDate and the loop stops. With 45
                    // referrals, pages cover entries 1 to 20 and 21 to 40, each later page
                    // starting at the saved entry, and the last page 41 to 45 leaves nextStartDate
                    // at 0.
                    if(++count==(LIMIT+1)) {
                        nextStartDate = 0;

                        try {
                            nextStartDate = Long.parseLong(String.valueOf(ds.child("reversedCreateDate").getValue()));
                        } catch(NumberFormatException nfe) { }

                        break;
                    }

                    // Cleared for each entry added to the page, so nextStartDate keeps a nonzero
                    // value only when the LIMIT+1 entry was reached.
                    nextStartDate = 0;

                    // The downline entry's key is used as the user id whose membership record
                    // supplies the row's name, type and photo.
                    userMembershipQuery = mFirebaseDatabase.child("userMembership").child(ds.getKey());
                    userMembershipListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            UserReferral userReferral = new UserReferral();

                            // A missing field becomes the text "null" through String.valueOf
                            // rather than a Java null.
                            String name = String.valueOf(dataSnapshot.child("displayName").getValue());
                            String type = String.valueOf(dataSnapshot.child("membershipType").getValue());
                            long dateMember = 0;

                            try {
                                // The member date comes from the downline entry ds captured from
                                // the outer loop, not from the membership snapshot; a missing
                                // value stays 0.
                                dateMember = Long.parseLong(String.valueOf(ds.child("memberDate").getValue()));
                            } catch (NumberFormatException nfe) {

                            }

                            userReferral.setType(type);
                            userReferral.setName(name);
                            userReferral.setDateMember(dateMember);
                            DataSnapshot photoUri = dataSnapshot.child("photoUri");

                            // An absent photoUri is stored as an empty string, so the row never
                            // holds a null photo value.
                            if (photoUri.exists()) {
                                userReferral.setPhotoUri(String.valueOf(photoUri.getValue()));
                            } else {
                                userReferral.setPhotoUri("");
                            }

                            // add it to the list
                            progressBar.setVisibility(View.GONE);
                            textViewReferralCount.setVisibility(View.VISIBLE);
                            textViewReferralCountLabel.setVisibility(View.VISIBLE);

                            // Rows are added one at a time as each membership read returns, and
                            // the adapter is refreshed after every addition.
                            userReferralList.add(userReferral);
                            referralAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    };

                    userMembershipQuery.addListenerForSingleValueEvent(userMembershipListener);
                }
            }

            // A failed page read hides the spinner and shows the database error message.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        downlinesQuery.addListenerForSingleValueEvent(downlinesListener);
    }
}
