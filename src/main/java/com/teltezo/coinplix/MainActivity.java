/*
 * Hosts the bottom-navigation screen and turns the launch Intent's extras into four variable
 * holders for the home, redeem, share and profile ViewModels. After that setup it starts three
 * independent background flows. One is a one-time read of the user's membership record that can
 * raise a blocking VPN/proxy dialog. Another is AppLovin SDK initialization keyed to the user ID.
 * The third is a Play Integrity check whose request hash comes from, and whose token goes back to,
 * Firebase callable functions. A connectivity receiver built in initialize is registered and
 * unregistered with the resume/pause cycle, so initialize (run from onCreate) must come before
 * onResume; dismissing the warning dialog or pressing back ends the process.
 */
package com.teltezo.coinplix;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.teltezo.coinplix.dialogs.InfoDialog;
import com.teltezo.coinplix.listeners.ConnectivityReceiver;
import com.teltezo.coinplix.listeners.DialogDismissListener;
import com.teltezo.coinplix.models.HomeVariables;
import com.teltezo.coinplix.models.ProfileVariables;
import com.teltezo.coinplix.models.RedeemVariables;
import com.teltezo.coinplix.models.ShareVariables;
import com.teltezo.coinplix.utilities.DialogUtils;
import com.teltezo.coinplix.utilities.GlobalVariables;
import com.teltezo.coinplix.viewmodels.HomeViewModel;
import com.teltezo.coinplix.viewmodels.ProfileViewModel;
import com.teltezo.coinplix.viewmodels.RedeemViewModel;
import com.teltezo.coinplix.viewmodels.ShareViewModel;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    private FirebaseDatabase mFirebaseInstance;
    /**
     * Root reference of the default database; checkEligibility builds its membership query from
     * it, so it must be set before that call.
     */
    private DatabaseReference mFirebaseDatabase;

    /**
     * Filled from launch extras in initialize; an empty string when a key is missing, but null
     * when the Intent carries no extras at all.
     */
    private String userId,
            appUrl,
            referralCode,
            photoUri,
            displayName,
            emailAddress,
            emailOptInForm,
            emailOptInFormWW,
            paymentMessage;

    /**
     * Flags and amounts from launch extras; the per-key default is 0 except hasUpline, which
     * defaults to 1, and all stay 0 when there are no extras.
     */
    private int versionCode,
            hasUpline,
            isDailyRewardsAvailable,
            rewardUplinePoints,
            nonWinnerPoints,
            hourlyTickets,
            disableLoad20,
            disablePaypal2,
            referAndEarnPoints,
            paymentProcess,
            raw1stPlace,
            raw2ndPlace,
            raw3rdPlace,
            rawConsolation,
            isAdgemAvailable,
            isAdGateAvailable,
            isDigTheCoinsAvailable,
            isReferAndWinAvailable,
            isTheoremReachAvailable,
            isFyberAvailable,
            digTheCoinsPrize,
            popTheBalloonsPrize,
            isHourlyTicketAvailable,
            isReferAndEarnAvailable,
            isGCashAvailable,
            isMayaAvailable,
            isLoadAvailable,
            askForEmailUpdates,
            pointsCount,
            referAndEarnAddPoints,
            referAndEarnFirstMinReq;

    private boolean isNewUser;

    /**
     * Kept as fields together with the listener below so onDestroy can detach the listener from
     * the same query it was added to.
     */
    private Query eligibilityQuery;
    private ValueEventListener eligibilityListener;

    /**
     * Created once in initialize and reused; checkEligibility only shows it when it is not already
     * showing, and its dismiss callback exits the process.
     */
    InfoDialog warningDialog;

    /**
     * Built in initialize with the user ID; onResume and onPause register and unregister this same
     * instance.
     */
    private ConnectivityReceiver connectivityReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navView = findViewById(R.id.activity_main_bottom_nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_redeem, R.id.navigation_share,
                R.id.navigation_profile)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.activity_main_nav_host_fragment);
        // Links the action bar to the destinations while the bar still exists; the bar is hidden
        // only afterwards, so the navigation wiring is in place before it disappears.
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
        // A null tint list keeps the menu icons in their drawable colours instead of the
        // selected/unselected tint.
        navView.setItemIconTintList(null);

        // requireNonNull throws here if the theme supplies no support action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();

        initialize();
    }

    private void initialize() {
        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference();

        // Without extras every field keeps its Java default (null strings, 0, false), and those
        // defaults are what the holders below receive.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getString("userId", "");
            appUrl = extras.getString("appUrl", "");
            referralCode = extras.getString("referralCode", "");
            photoUri = extras.getString("photoUri", "");
            displayName = extras.getString("displayName", "");
            emailAddress = extras.getString("emailAddress", "");
            versionCode = extras.getInt("versionCode", 0);
            hasUpline = extras.getInt("hasUpline", 1);
            isDailyRewardsAvailable = extras.getInt("isDailyRewardsAvailable");
            rewardUplinePoints = extras.getInt("rewardUplinePoints", 0);
            nonWinnerPoints = extras.getInt("nonWinnerPoints", 0);
            digTheCoinsPrize = extras.getInt("digTheCoinsPrize", 0);
            popTheBalloonsPrize = extras.getInt("popTheBalloonsPrize", 0);
            isHourlyTicketAvailable = extras.getInt("isHourlyTicketAvailable", 0);
            hourlyTickets = extras.getInt("hourlyTickets", 0);
            disableLoad20 = extras.getInt("disableLoad20", 0);
            disablePaypal2 = extras.getInt("disablePaypal2", 0);
            isReferAndEarnAvailable = extras.getInt("isReferAndEarnAvailable", 0);
            referAndEarnPoints = extras.getInt("referAndEarnPoints", 0);
            // The static global takes the isGCashAvailable key, while the isGCashAvailable field
            // used by the redeem holder is read from isGCashAvailable2 further down.
            GlobalVariables.isGCashAvailable = extras.getInt("isGCashAvailable", 0);
            isNewUser = extras.getBoolean("isNewUser", false);
            paymentProcess = extras.getInt("paymentProcess", 0);
            isDigTheCoinsAvailable = extras.getInt("isDigTheCoinsAvailable", 0);
            isReferAndWinAvailable = extras.getInt("isReferAndWinAvailable", 0);
            raw1stPlace = extras.getInt("raw1stPlace", 0);
            raw2ndPlace = extras.getInt("raw2ndPlace", 0);
            raw3rdPlace = extras.getInt("raw3rdPlace", 0);
            rawConsolation = extras.getInt("rawConsolation", 0);
            isTheoremReachAvailable = extras.getInt("isTheoremReachAvailable", 0);
            isAdgemAvailable = extras.getInt("isAdgemAvailable", 0);
            isAdGateAvailable = extras.getInt("isAdGateAvailable", 0);
            isFyberAvailable = extras.getInt("isFyberAvailable", 0);
            isGCashAvailable = extras.getInt("isGCashAvailable2", 0);
            isMayaAvailable = extras.getInt("isMayaAvailable", 0);
            isLoadAvailable = extras.getInt("isLoadAvailable", 0);
            // The key read here is askForEmailUpdates2, stored in askForEmailUpdates for the home
            // holder.
            askForEmailUpdates = extras.getInt("askForEmailUpdates2", 0);
            emailOptInForm = extras.getString("emailOptInForm", "");
            emailOptInFormWW = extras.getString("emailOptInFormWW", "");
            pointsCount = extras.getInt("pointsCount", 0);
            paymentMessage = extras.getString("paymentMessage", "");
            referAndEarnAddPoints = extras.getInt("referAndEarnAddPoints", 0);
            referAndEarnFirstMinReq = extras.getInt("referAndEarnFirstMinReq", 0);
        }

        HomeVariables homeVariables = new HomeVariables();
        homeVariables.setUserId(userId);
        homeVariables.setRewardUplinePoints(rewardUplinePoints);
        homeVariables.setNonWinnerPoints(nonWinnerPoints);
        homeVariables.setDigTheCoinsPrize(digTheCoinsPrize);
        homeVariables.setPopTheBalloonsPrize(popTheBalloonsPrize);
        homeVariables.setIsHourlyTicketAvailable(isHourlyTicketAvailable);
        homeVariables.setHourlyTickets(hourlyTickets);
        homeVariables.setDisplayName(displayName);
        homeVariables.setVersionCode(versionCode);
        homeVariables.setHasUpline(hasUpline);
        homeVariables.setPhotoUri(photoUri);
        homeVariables.setAppUrl(appUrl);
        homeVariables.setNewUser(isNewUser);
        homeVariables.setReferralCode(referralCode);
        homeVariables.setIsDigTheCoinsAvailable(isDigTheCoinsAvailable);
        homeVariables.setIsReferAndWinAvailable(isReferAndWinAvailable);
        homeVariables.setRaw1stPlace(raw1stPlace);
        homeVariables.setRaw2ndPlace(raw2ndPlace);
        homeVariables.setRaw3rdPlace(raw3rdPlace);
        homeVariables.setRawConsolation(rawConsolation);
        homeVariables.setIsTheoremReachAvailable(isTheoremReachAvailable);
        homeVariables.setIsAdgemAvailable(isAdgemAvailable);
        homeVariables.setIsAdGateAvailable(isAdGateAvailable);
        homeVariables.setIsFyberAvailable(isFyberAvailable);
        homeVariables.setPointsCount(pointsCount);
        homeVariables.setAskForEmailUpdates(askForEmailUpdates);
        homeVariables.setEmailOptInForm(emailOptInForm);
        homeVariables.setEmailOptInFormWW(emailOptInFormWW);

        // ViewModelProvider(this) scopes each ViewModel to this activity, so the separate provider
        // objects below still return per-activity instances; every onCreate builds fresh holders
        // and passes them in again.
        ViewModelProvider homeProvider = new ViewModelProvider(this);
        HomeViewModel homeViewModel = homeProvider.get(HomeViewModel.class);
        homeViewModel.setHomeVariables(homeVariables);



        RedeemVariables redeemVariables = new RedeemVariables();
        redeemVariables.setUserId(userId);
        redeemVariables.setDisableLoad20(disableLoad20);
        redeemVariables.setDisablePaypal2(disablePaypal2);
        redeemVariables.setPaymentProcess(paymentProcess);
        redeemVariables.setIsGCashAvailable(isGCashAvailable);
        redeemVariables.setIsMayaAvailable(isMayaAvailable);
        redeemVariables.setIsLoadAvailable(isLoadAvailable);
        redeemVariables.setPaymentMessage(paymentMessage);

        ViewModelProvider redeemProvider = new ViewModelProvider(this);
        RedeemViewModel redeemViewModel = redeemProvider.get(RedeemViewModel.class);
        redeemViewModel.setRedeemVariables(redeemVariables);



        ShareVariables shareVariables = new ShareVariables();
        shareVariables.setUserId(userId);
        shareVariables.setReferralCode(referralCode);
        shareVariables.setAppUrl(appUrl);
        shareVariables.setRewardUplinePoints(rewardUplinePoints);
        shareVariables.setIsReferAndEarnAvailable(isReferAndEarnAvailable);
        shareVariables.setReferAndEarnPoints(referAndEarnPoints);
        shareVariables.setReferAndEarnAddPoints(referAndEarnAddPoints);
        shareVariables.setReferAndEarnFirstMinReq(referAndEarnFirstMinReq);

        ViewModelProvider shareViewModelProvider = new ViewModelProvider(this);
        ShareViewModel shareViewModel = shareViewModelProvider.get(ShareViewModel.class);
        shareViewModel.setShareVariables(shareVariables);



        // The profile holder receives only the name, user ID and photo URI.
        ProfileVariables profileVariables = new ProfileVariables();
        profileVariables.setName(displayName);
        profileVariables.setUserId(userId);
        profileVariables.setPhotoUri(photoUri);

        ViewModelProvider profileProvider = new ViewModelProvider(this);
        ProfileViewModel profileViewModel = profileProvider.get(ProfileViewModel.class);
        profileViewModel.setProfileVariables(profileVariables);

        // The listener ignores its willUpdateAppVersion argument; any dismissal ends the whole
        // process.
        warningDialog = new InfoDialog(MainActivity.this, "Our system detects that you are using a VPN/Proxy." +
                " In order to use our service without having this issue, you may try to connect to other network and refrain from using a VPN/Proxy." +
                " Thank you!", false, new DialogDismissListener() {
            @Override
            public void onDismiss(boolean willUpdateAppVersion) {
                System.exit(0);
            }
        });

        // Runs after mFirebaseDatabase and warningDialog are assigned above, since the eligibility
        // callback uses both.
        checkEligibility(userId);
        // Mediation provider and user identifier are set on the SDK instance before initializeSdk
        // is called.
        AppLovinSdk.getInstance(this).setMediationProvider("max");
        AppLovinSdk.getInstance(this).setUserIdentifier(userId);
        AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {

            }
        });

        // Only created here. It is registered in onResume and unregistered in onPause.
        connectivityReceiver = new ConnectivityReceiver(userId);
        // Started last; it runs asynchronously and does not block the rest of startup.
        verifyApp();
    }

    private void verifyApp() {
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        mFunctions.getHttpsCallable("requestHash").call().continueWith(task -> {
            // The requestHash result is cast to String and used as the integrity request hash;
            // requireNonNull throws inside this continuation if the function returned null data.
            String result = (String)Objects.requireNonNull(task.getResult().getData());
            StandardIntegrityManager integrityManager = IntegrityManagerFactory.createStandard(MainActivity.this);
            // Prepares a token provider for the given cloud project number; a token is requested
            // only after this preparation succeeds.
            integrityManager.prepareIntegrityToken(
                    StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                            .setCloudProjectNumber(123456789012L)
                            .build())
                    .addOnSuccessListener(response -> {
                        response.request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                                        .setRequestHash(result)
                                        .build())
                                .addOnSuccessListener(new OnSuccessListener<StandardIntegrityManager.StandardIntegrityToken>() {
                                    @Override
                                    public void onSuccess(StandardIntegrityManager.StandardIntegrityToken integrityToken) {
                                        // The integrity token is sent to validateToken under the
                                        // key "token".
                                        Map<String, Object> tokenArg = new HashMap<>();
                                        tokenArg.put("token", integrityToken.token());
                                        mFunctions.getHttpsCallable("validateToken").call(tokenArg).continueWith(validationTask -> (String)Objects.requireNonNull(validationTask.getResult().getData()));
                                    }
                                })
                                .addOnFailureListener(e -> {
                                });
                    })
                    .addOnFailureListener(e -> {
                    });
            // The outer continuation returns an empty string as soon as preparation has been
            // started, before the nested requests finish.
            return "";
        });
    }

    /**
     * checkEligibility assigns eligibilityQuery and eligibilityListener together, so a non-null
     * listener means the query is also set.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (eligibilityListener != null)
            eligibilityQuery.removeEventListener(eligibilityListener);
    }

    /**
     * Balances the registration made in onResume; the receiver is non-null once initialize has
     * run.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (connectivityReceiver != null)
            unregisterReceiver(connectivityReceiver);
    }

    /**
     * Runs the default back handling and then terminates the process, rather than only finishing
     * the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        System.exit(0);
    }

    /**
     * Registers for CONNECTIVITY_ACTION broadcasts on every resume; each registration is undone in
     * the next onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);
    }

    private void checkEligibility(String userId) {
        // Points at userMembership/<userId>.
        eligibilityQuery = mFirebaseDatabase.child("userMembership").child(userId);
        eligibilityListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                int isNotEligible = 0;
                try {
                    // A missing child gives a null value, String.valueOf turns it into "null",
                    // parseInt throws and the value stays 0, so a missing or non-numeric field
                    // counts as eligible.
                    isNotEligible = Integer.parseInt(String.valueOf(dataSnapshot.child("isNotEligible").getValue()));
                } catch (NumberFormatException ignored) {}

                // Example: a stored 1 shows the dialog unless it is already up; 0, 2 or a missing
                // value takes the else branch and asks DialogUtils to dismiss it.
                if (isNotEligible == 1) {
                    if (!warningDialog.isShowing())
                        showWarningMessage();
                }
                else
                    new DialogUtils().dismissDialog(warningDialog);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        // A single-value read, so later changes to the membership record are not observed by this
        // listener.
        eligibilityQuery.addListenerForSingleValueEvent(eligibilityListener);
    }

    private void showWarningMessage() {
        // The dialog is 90% of the screen width, e.g. a 1080 px wide screen gives (int)(1080 *
        // 0.9) = 972 px, with height wrapping its content.
        int width = (int)(getResources().getDisplayMetrics().widthPixels*0.9);
        warningDialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        warningDialog.show();
    }

}
