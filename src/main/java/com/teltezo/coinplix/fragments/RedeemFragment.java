/*
 * Lets a signed-in user trade points for a payout, then watches the database to tell whether the
 * request was taken up. Settings arrive through a RedeemViewModel shared with the host activity,
 * and each update calls afterInitialization. That method lays out the screen and gives each amount
 * button a handler that opens a RedeemDialog. If the user goes on, redeemPayment reads the balance
 * once and asks for confirmation, and one of four sendPaymentRequest methods writes the request
 * under its own node. A matching poller then checks every second for the paymentSuccessful flag,
 * which a live listener on the user's payment records sets.
 */
package com.teltezo.coinplix.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.teltezo.coinplix.PaymentHistoryActivity;
import com.teltezo.coinplix.R;
import com.teltezo.coinplix.dialogs.ConfirmationDialog;
import com.teltezo.coinplix.dialogs.InfoDialog;
import com.teltezo.coinplix.dialogs.PleaseWaitDialog;
import com.teltezo.coinplix.dialogs.RedeemDialog;
import com.teltezo.coinplix.listeners.DialogDismissListener;
import com.teltezo.coinplix.listeners.RedeemDialogListener;
import com.teltezo.coinplix.models.RedeemVariables;
import com.teltezo.coinplix.utilities.DialogUtils;
import com.teltezo.coinplix.utilities.GlobalVariables;
import com.teltezo.coinplix.utilities.StringUtils;
import com.teltezo.coinplix.viewmodels.RedeemViewModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

/**
 * Screen state is kept in fields, so the tap handlers, the balance callback and the pollers all
 * read and write the same pointsEquivalent, paymentSuccessful and pleaseWaitDialog values. The
 * values seen are whichever were set last.
 */
public class RedeemFragment extends Fragment {

    /**
     * Inflated layout. showInfoDialog takes its context from here, so this must be set before any
     * info dialog is shown.
     */
    private View root;
    /**
     * Comes only from the view model and is the child key in every database path used here. It
     * stays null until the first onChanged call.
     */
    private String userId;
    /**
     * Private preferences file named after the app_name string. Each send method stores the payout
     * details the user last entered under fixed keys.
     */
    private SharedPreferences prefs;
    private FirebaseDatabase mFirebaseInstance;
    /**
     * Root reference of the Realtime Database. Every path in this class is built from it with
     * child calls.
     */
    private DatabaseReference mFirebaseDatabase;
    /**
     * The send methods replace this with a new instance. The pollers and the balance callback
     * dismiss whatever instance the field holds when they run.
     */
    private PleaseWaitDialog pleaseWaitDialog;
    /**
     * One-shot read of the user's membership node. It is kept in a field only so onDestroy can
     * remove its listener.
     */
    private Query checkBalanceQuery;
    private ValueEventListener checkBalanceListener;
    /**
     * Live query on the newest entry of the user's payments. Its listener is what flips
     * paymentSuccessful.
     */
    private Query userPaymentQuery;
    private ValueEventListener userPaymentListener;
    /**
     * Live query on the user's isGCashAvailable value. It drives the shared flag in
     * GlobalVariables.
     */
    private Query userMembershipQuery;
    private ValueEventListener userMembershipListener;
    /**
     * Overlay that stays visible from initialize until the view model first delivers its values.
     */
    private RelativeLayout relativeLayoutLoading;
    private LinearLayout linearLayoutGCash, linearLayoutMaya, linearLayoutLoad;
    private TextView buttonViewRedemption, textViewStep1Message, textViewPaymentMessage;
    private LinearLayout buttonPaypal2Usd, buttonPaypal5Usd, buttonPaypal10Usd, buttonPaypal20Usd;
    private LinearLayout buttonPaypal25Usd, buttonGCash100Php, buttonGCash250Php, buttonGCash500Php;
    private LinearLayout buttonLoad50Php, buttonLoad100Php, buttonLoad250Php, buttonLoad500Php, buttonLoad20Php;
    private LinearLayout buttonMaya50Php, buttonMaya100Php, buttonMaya250Php, buttonMaya500Php;
    /**
     * Points per peso. For example, a 100 Php payout costs 100 × 250 = 25,000 points.
     */
    private static final int PHP_CONVERSION = 250;
    /**
     * Points per US dollar. For example, a 2 USD payout costs 2 × 10,000 = 20,000 points.
     */
    private static final int USD_CONVERSION = 10000;
    /**
     * Cost in points of the amount tapped last. It is reset to 0 on each refresh and read later by
     * the async balance and confirmation callbacks, not captured at tap time.
     */
    private int pointsEquivalent;
    /**
     * A value of 1 hides the smallest button of its kind; any other value shows it.
     */
    private int disablePaypal2;
    private int disableLoad20;
    /**
     * Business days quoted in the step-one text and in the success message.
     */
    private int paymentProcess;
    /**
     * Set true by every data event on userPaymentQuery, including the first one fired when the
     * listener attaches. Send methods reset it to false before writing, so only a later change
     * counts. A poller resets it again after reporting success.
     */
    private boolean paymentSuccessful = false;
    /**
     * Per-channel availability from the view model. A section shows only when its flag and the
     * shared GlobalVariables flag both equal 1.
     */
    private int isGCashAvailable;
    private int isMayaAvailable;
    private int isLoadAvailable;
    /**
     * Optional notice text. A blank or whitespace-only value hides its view.
     */
    private String paymentMessage;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.fragment_redeem, container, false);

        buttonViewRedemption = root.findViewById(
                R.id.fragment_redeem_button_view_redemption);
        linearLayoutGCash = root.findViewById(R.id.fragment_redeem_linearlayout_gcash);
        linearLayoutMaya = root.findViewById(R.id.fragment_redeem_linearlayout_maya);
        linearLayoutLoad = root.findViewById(R.id.fragment_redeem_linearlayout_load);
        textViewStep1Message = root.findViewById(R.id.fragment_redeem_step_1_message);
        textViewPaymentMessage = root.findViewById(R.id.fragment_redeem_special_message);
        buttonPaypal2Usd = root.findViewById(R.id.fragment_redeem_linearlayout_paypal_2usd);
        buttonPaypal5Usd = root.findViewById(R.id.fragment_redeem_linearlayout_paypal_5usd);
        buttonPaypal10Usd = root.findViewById(R.id.fragment_redeem_linearlayout_paypal_10usd);
        buttonPaypal20Usd = root.findViewById(R.id.fragment_redeem_linearlayout_paypal_20usd);
        buttonPaypal25Usd = root.findViewById(R.id.fragment_redeem_linearlayout_paypal_25usd);
        buttonGCash100Php = root.findViewById(R.id.fragment_redeem_linearlayout_gcash_100php);
        buttonGCash250Php = root.findViewById(R.id.fragment_redeem_linearlayout_gcash_250php);
        buttonGCash500Php = root.findViewById(R.id.fragment_redeem_linearlayout_gcash_500php);
        buttonMaya50Php = root.findViewById(R.id.fragment_redeem_linearlayout_maya_50php);
        buttonMaya100Php = root.findViewById(R.id.fragment_redeem_linearlayout_maya_100php);
        buttonMaya250Php = root.findViewById(R.id.fragment_redeem_linearlayout_maya_250php);
        buttonMaya500Php = root.findViewById(R.id.fragment_redeem_linearlayout_maya_500php);
        buttonLoad20Php = root.findViewById(R.id.fragment_redeem_linearlayout_load_20php);
        buttonLoad50Php = root.findViewById(R.id.fragment_redeem_linearlayout_load_50php);
        buttonLoad100Php = root.findViewById(R.id.fragment_redeem_linearlayout_load_100php);
        buttonLoad250Php = root.findViewById(R.id.fragment_redeem_linearlayout_load_250php);
        buttonLoad500Php = root.findViewById(R.id.fragment_redeem_linearlayout_load_500php);
        relativeLayoutLoading = root.findViewById(R.id.fragment_redeem_relativelayout_loading);

        // This view context is passed down and captured by every handler and dialog created later.
        Context context = root.getContext();
        initialize(context);
        return root;
    }

    private void initialize(final Context context) {
        // Reads and writes go to one private file keyed by the app name string resource.
        prefs = context.getSharedPreferences(context.getString(R.string.app_name),
                Context.MODE_PRIVATE);
        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference();

        // Stays visible until afterInitialization hides it. If the view model never emits, the
        // overlay covers the screen for good.
        relativeLayoutLoading.setVisibility(View.VISIBLE);

        // Scoped to requireActivity, so this fragment shares the instance its activity holds. The
        // fragment must be attached when this runs.
        RedeemViewModel redeemViewModel = new ViewModelProvider(requireActivity()).get(RedeemViewModel.class);
        // Observing with the view lifecycle stops delivery once the view is destroyed. If a value
        // is already set, LiveData delivers it on start, and each later update runs the whole
        // setup again.
        redeemViewModel.getRedeemVariables().observe(getViewLifecycleOwner(), new Observer<RedeemVariables>() {
            @Override
            public void onChanged(RedeemVariables redeemVariables) {
                userId = redeemVariables.getUserId();
                disableLoad20 = redeemVariables.getDisableLoad20();
                disablePaypal2 = redeemVariables.getDisablePaypal2();
                paymentProcess = redeemVariables.getPaymentProcess();
                isGCashAvailable = redeemVariables.getIsGCashAvailable();
                isMayaAvailable = redeemVariables.getIsMayaAvailable();
                isLoadAvailable = redeemVariables.getIsLoadAvailable();
                paymentMessage = redeemVariables.getPaymentMessage();
                // Called only after every field is copied, because afterInitialization and the
                // handlers it wires read these fields.
                afterInitialization(context);
            }
        });
    }

    private void afterInitialization(final Context context) {
        relativeLayoutLoading.setVisibility(View.GONE);
        // For example, a paymentProcess of 5 gives "1. Please wait up to 5 business days ...".
        textViewStep1Message.setText("1. Please wait up to "+ paymentProcess +" business days to process your request. Saturdays, Sundays, and holidays are not included.");

        // Trimming makes a message of only spaces count as empty, so the view is hidden instead of
        // showing blank space.
        if (!paymentMessage.trim().isEmpty()) {
            textViewPaymentMessage.setText(paymentMessage);
        }
        else {
            textViewPaymentMessage.setVisibility(View.GONE);
        }

        // Built once per refresh for the balance check. The send methods later create their own.
        pleaseWaitDialog = new PleaseWaitDialog(context);

        // All three sections also depend on the one shared global flag. For example, with the
        // global flag at 1 and isMayaAvailable at 0, the maya section hides while the gcash
        // section may still show. checkGCashAvailability reapplies these rules whenever the
        // database value changes.
        linearLayoutGCash.setVisibility(GlobalVariables.isGCashAvailable == 1 && isGCashAvailable == 1 ? View.VISIBLE : View.GONE);
        linearLayoutMaya.setVisibility(GlobalVariables.isGCashAvailable == 1 && isMayaAvailable == 1 ? View.VISIBLE : View.GONE);
        linearLayoutLoad.setVisibility(GlobalVariables.isGCashAvailable == 1 && isLoadAvailable == 1 ? View.VISIBLE : View.GONE);
        // Cleared so no amount from an earlier refresh is carried into the next balance check.
        pointsEquivalent = 0;

        // Hiding the button also removes any way to tap it, so its handler below is only reachable
        // when the flag is not 1.
        buttonLoad20Php.setVisibility(disableLoad20 == 1 ? View.GONE : View.VISIBLE);
        buttonPaypal2Usd.setVisibility(disablePaypal2 == 1 ? View.GONE : View.VISIBLE);

        // Both methods first remove the listener they registered before, so repeated refreshes
        // leave one live listener each.
        triggerUserPaymentChanges(userId);
        checkGCashAvailability(userId);

        // The history screen receives the current userId in a Bundle under the key "userId".
        buttonViewRedemption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PaymentHistoryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("userId", userId);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Every amount button below follows the same pattern. It sets pointsEquivalent, opens a
        // RedeemDialog with a fixed mode string and the points and face value, and sends only a
        // positive dismissal on to redeemPayment. setOnClickListener replaces the handler set on
        // an earlier refresh.
        buttonPaypal2Usd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 2 × 10,000 = 20,000 points.
                pointsEquivalent = 2 * USD_CONVERSION;
                // The fourth argument turns points back into the face value: 20,000 / 10,000 = 2.
                // The dialog returns six detail fields, and redeemPayment uses only those that
                // belong to this mode.
                RedeemDialog redeemDialog = new RedeemDialog(context, "paypal", pointsEquivalent, pointsEquivalent / USD_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean redeem, String gcashAccountName, String gcashAccountNumber, String mobileNumber, String paypalEmailAddress,
                                          String mayaAccountName, String mayaAccountNumber) {
                        // A false value means the user backed out, and nothing is read or written.
                        if (redeem) {
                            redeemPayment(context, "paypal", gcashAccountName, gcashAccountNumber, mobileNumber, paypalEmailAddress, mayaAccountName, mayaAccountNumber);
                        }
                    }
                });
                // The dialog is resized before show so its first layout already has the intended
                // size.
                new DialogUtils().resizeDialog(context, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonPaypal5Usd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 5 × 10,000 = 50,000 points; the dialog shows 50,000 / 10,000 = 5.
                pointsEquivalent = 5 * USD_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(context, "paypal", pointsEquivalent, pointsEquivalent / USD_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean redeem, String gcashAccountName, String gcashAccountNumber, String mobileNumber, String paypalEmailAddress,
                                          String mayaAccountName, String mayaAccountNumber) {
                        if (redeem) {
                            redeemPayment(context, "paypal", gcashAccountName, gcashAccountNumber, mobileNumber, paypalEmailAddress, mayaAccountName, mayaAccountNumber);
                        }
                    }
                });
                new DialogUtils().resizeDialog(context, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonPaypal10Usd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 10 × 10,000 = 100,000 points.
                pointsEquivalent = 10 * USD_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(context, "paypal", pointsEquivalent, pointsEquivalent / USD_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean redeem, String gcashAccountName, String gcashAccountNumber, String mobileNumber, String paypalEmailAddress,
                                          String mayaAccountName, String mayaAccountNumber) {
                        if (redeem) {
                            redeemPayment(context, "paypal", gcashAccountName, gcashAccountNumber,  mobileNumber, paypalEmailAddress, mayaAccountName, mayaAccountNumber);
                        }
                    }
                });
                new DialogUtils().resizeDialog(context, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonPaypal20Usd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 20 × 10,000 = 200,000 points.
                pointsEquivalent = 20 * USD_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(context, "paypal", pointsEquivalent, pointsEquivalent / USD_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean redeem, String gcashAccountName, String gcashAccountNumber, String mobileNumber, String paypalEmailAddress,
                                          String mayaAccountName, String mayaAccountNumber) {
                        if (redeem) {
                            redeemPayment(context, "paypal", gcashAccountName, gcashAccountNumber, mobileNumber, paypalEmailAddress, mayaAccountName, mayaAccountNumber);
                        }
                    }
                });
                new DialogUtils().resizeDialog(context, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonPaypal25Usd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 25 × 10,000 = 250,000 points, the largest amount offered here.
                pointsEquivalent = 25 * USD_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(context, "paypal", pointsEquivalent, pointsEquivalent / USD_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean redeem, String gcashAccountName, String gcashAccountNumber, String mobileNumber, String paypalEmailAddress,
                                          String mayaAccountName, String mayaAccountNumber) {
                        if (redeem) {
                            redeemPayment(context, "paypal", gcashAccountName, gcashAccountNumber, mobileNumber, paypalEmailAddress, mayaAccountName, mayaAccountNumber);
                        }
                    }
                });
                new DialogUtils().resizeDialog(context, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonGCash100Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 100 × 250 = 25,000 points; the dialog shows 25,000 / 250 = 100.
                pointsEquivalent = 100 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(context, "gcash", pointsEquivalent, pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean redeem, String gcashAccountName, String gcashAccountNumber, String mobileNumber, String paypalEmailAddress,
                                          String mayaAccountName, String mayaAccountNumber) {
                        if (redeem) {
                            redeemPayment(context, "gcash", gcashAccountName, gcashAccountNumber, mobileNumber, paypalEmailAddress, mayaAccountName, mayaAccountNumber);
                        }
                    }
                });
                new DialogUtils().resizeDialog(context, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonGCash250Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 250 × 250 = 62,500 points.
                pointsEquivalent = 250 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(context, "gcash", pointsEquivalent, pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean redeem, String gcashAccountName, String gcashAccountNumber, String mobileNumber, String paypalEmailAddress,
                                          String mayaAccountName, String mayaAccountNumber) {
                        if (redeem) {
                            redeemPayment(context, "gcash", gcashAccountName, gcashAccountNumber,  mobileNumber, paypalEmailAddress, mayaAccountName, mayaAccountNumber);
                        }
                    }
                });
                new DialogUtils().resizeDialog(context, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonGCash500Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 500 × 250 = 125,000 points.
                pointsEquivalent = 500 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(context, "gcash", pointsEquivalent, pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean redeem, String gcashAccountName, String gcashAccountNumber, String mobileNumber, String paypalEmailAddress,
                                          String mayaAccountName, String mayaAccountNumber) {
                        if (redeem) {
                            redeemPayment(context, "gcash", gcashAccountName, gcashAccountNumber, mobileNumber, paypalEmailAddress, mayaAccountName, mayaAccountNumber);
                        }
                    }
                });
                new DialogUtils().resizeDialog(context, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonMaya50Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 50 × 250 = 12,500 points, the smallest "maya" amount.
                pointsEquivalent = 50 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(context, "maya", pointsEquivalent, pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean redeem, String gcashAccountName, String gcashAccountNumber, String mobileNumber, String paypalEmailAddress,
                                          String mayaAccountName, String mayaAccountNumber) {
                        if (redeem) {
                            redeemPayment(context, "maya", gcashAccountName, gcashAccountNumber, mobileNumber, paypalEmailAddress, mayaAccountName, mayaAccountNumber);
                        }
                    }
                });
                new DialogUtils().resizeDialog(context, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonMaya100Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 100 × 250 = 25,000 points, the same cost as the 100 Php "gcash" button.
                pointsEquivalent = 100 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(context, "maya", pointsEquivalent, pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean redeem, String gcashAccountName, String gcashAccountNumber, String mobileNumber, String paypalEmailAddress,
                                          String mayaAccountName, String mayaAccountNumber) {
                        if (redeem) {
                            redeemPayment(context, "maya", gcashAccountName, gcashAccountNumber,  mobileNumber, paypalEmailAddress, mayaAccountName, mayaAccountNumber);
                        }
                    }
                });
                new DialogUtils().resizeDialog(context, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonMaya250Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 250 × 250 = 62,500 points.
                pointsEquivalent = 250 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(context, "maya", pointsEquivalent, pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean redeem, String gcashAccountName, String gcashAccountNumber, String mobileNumber, String paypalEmailAddress,
                                          String mayaAccountName, String mayaAccountNumber) {
                        if (redeem) {
                            redeemPayment(context, "maya", gcashAccountName, gcashAccountNumber, mobileNumber, paypalEmailAddress, mayaAccountName, mayaAccountNumber);
                        }
                    }
                });
                new DialogUtils().resizeDialog(context, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonMaya500Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 500 × 250 = 125,000 points.
                pointsEquivalent = 500 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(context, "maya", pointsEquivalent, pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean redeem, String gcashAccountName, String gcashAccountNumber, String mobileNumber, String paypalEmailAddress,
                                          String mayaAccountName, String mayaAccountNumber) {
                        if (redeem) {
                            redeemPayment(context, "maya", gcashAccountName, gcashAccountNumber, mobileNumber, paypalEmailAddress, mayaAccountName, mayaAccountNumber);
                        }
                    }
                });
                new DialogUtils().resizeDialog(context, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonLoad20Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 20 × 250 = 5,000 points, the cheapest amount on the screen.
                pointsEquivalent = 20 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(context, "load", pointsEquivalent, pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean redeem, String gcashAccountName, String gcashAccountNumber, String mobileNumber, String paypalEmailAddress,
                                          String mayaAccountName, String mayaAccountNumber) {
                        if (redeem) {
                            redeemPayment(context, "load", gcashAccountName, gcashAccountNumber,  mobileNumber, paypalEmailAddress, mayaAccountName, mayaAccountNumber);
                        }
                    }
                });
                new DialogUtils().resizeDialog(context, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonLoad50Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 50 × 250 = 12,500 points.
                pointsEquivalent = 50 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(context, "load", pointsEquivalent, pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean redeem, String gcashAccountName, String gcashAccountNumber, String mobileNumber, String paypalEmailAddress,
                                          String mayaAccountName, String mayaAccountNumber) {
                        if (redeem) {
                            redeemPayment(context, "load", gcashAccountName, gcashAccountNumber, mobileNumber, paypalEmailAddress, mayaAccountName, mayaAccountNumber);
                        }
                    }
                });
                new DialogUtils().resizeDialog(context, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonLoad100Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 100 × 250 = 25,000 points.
                pointsEquivalent = 100 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(context, "load", pointsEquivalent, pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean redeem, String gcashAccountName, String gcashAccountNumber, String mobileNumber, String paypalEmailAddress,
                                          String mayaAccountName, String mayaAccountNumber) {
                        if (redeem) {
                            redeemPayment(context, "load", gcashAccountName, gcashAccountNumber,  mobileNumber, paypalEmailAddress, mayaAccountName, mayaAccountNumber);
                        }
                    }
                });
                new DialogUtils().resizeDialog(context, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonLoad250Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 250 × 250 = 62,500 points.
                pointsEquivalent = 250 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(context, "load", pointsEquivalent, pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean redeem, String gcashAccountName, String gcashAccountNumber, String mobileNumber, String paypalEmailAddress,
                                          String mayaAccountName, String mayaAccountNumber) {
                        if (redeem) {
                            redeemPayment(context, "load", gcashAccountName, gcashAccountNumber, mobileNumber, paypalEmailAddress, mayaAccountName, mayaAccountNumber);
                        }
                    }
                });
                new DialogUtils().resizeDialog(context, redeemDialog);
                redeemDialog.show();
            }
        });

        buttonLoad500Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 500 × 250 = 125,000 points.
                pointsEquivalent = 500 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(context, "load", pointsEquivalent, pointsEquivalent / PHP_CONVERSION, new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean redeem, String gcashAccountName, String gcashAccountNumber, String mobileNumber, String paypalEmailAddress,
                                          String mayaAccountName, String mayaAccountNumber) {
                        if (redeem) {
                            redeemPayment(context, "load", gcashAccountName, gcashAccountNumber, mobileNumber, paypalEmailAddress, mayaAccountName, mayaAccountNumber);
                        }
                    }
                });
                new DialogUtils().resizeDialog(context, redeemDialog);
                redeemDialog.show();
            }
        });
    }

    /**
     * Reads the balance once and compares it with pointsEquivalent as it stands when the read
     * returns. With enough points, it builds a mode-specific confirmation that quotes only the
     * details for that mode. After a yes, it hands off to the matching send method.
     */
    private void redeemPayment(final Context context, final String modeOfPayment, final String gcashAccountName, final String gcashAccountNumber,
                               final String mobileNumber, final String paypalEmailAddress, final String mayaAccountName, final String mayaAccountNumber) {
        // Shown while the read is pending; both callbacks dismiss it.
        pleaseWaitDialog.show();
        // Same membership node that checkGCashAvailability watches, but here only its balance
        // child is used.
        checkBalanceQuery = mFirebaseDatabase.child("userMembership").child(userId);
        checkBalanceListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                int currentBalance;
                try {
                    // A missing balance becomes the string "null" through String.valueOf, and
                    // parseInt throws on it. A decimal such as "12.5" or a number beyond int range
                    // throws as well.
                    currentBalance = Integer.parseInt(String.valueOf(snapshot.child("balance").getValue()));
                }
                catch (NumberFormatException ignored) {
                    // Falling back to 0 means any unreadable balance ends in the "need at least"
                    // message, never in a request.
                    currentBalance = 0;
                }
                new DialogUtils().dismissDialog(pleaseWaitDialog);
                // An equal balance is enough: 25,000 points against a 25,000 cost passes.
                if (currentBalance >= pointsEquivalent) {
                    String message;
                    // Exact string matches. Any mode other than "gcash", "maya" or "paypal" falls
                    // to the prepaid load wording.
                    if (modeOfPayment.equals("gcash")) {
                        // Integer division recovers the face value, for example 62,500 / 250 =
                        // 250, shown as "Php250".
                        message = "You are requesting to redeem Php" + StringUtils.formatStr((pointsEquivalent / PHP_CONVERSION), "#,###")
                                + " GCash (" + gcashAccountName + "/" + gcashAccountNumber + "). Continue?";
                    } else if (modeOfPayment.equals("maya")) {
                        message = "You are requesting to redeem Php" + StringUtils.formatStr((pointsEquivalent / PHP_CONVERSION), "#,###")
                                + " Maya (" + mayaAccountName + "/" + mayaAccountNumber + "). Continue?";
                    } else if (modeOfPayment.equals("paypal")) {
                        // For example, 50,000 / 10,000 = 5 gives "$5".
                        message = "You are requesting to redeem $" + StringUtils.formatStr((pointsEquivalent / USD_CONVERSION), "#,###")
                                + " PayPal (" + paypalEmailAddress + "). Continue?";
                    }
                    else {
                        message = "You are requesting to redeem Php" + StringUtils.formatStr((pointsEquivalent / PHP_CONVERSION), "#,###")
                                + " prepaid load (" + mobileNumber + "). Continue?";
                    }

                    // Only a true dismissal sends anything. The dispatch repeats the mode checks
                    // above, and pointsEquivalent is read again at this moment.
                    ConfirmationDialog confirmationDialog = new ConfirmationDialog(context, message, true, new DialogDismissListener() {
                        @Override
                        public void onDismiss(boolean isTrue) {
                            if (isTrue) {
                                if (modeOfPayment.equals("paypal")) {
                                    sendPaymentRequestPaypal(context, userId, pointsEquivalent, paypalEmailAddress);
                                }
                                else if (modeOfPayment.equals("gcash")) {
                                    sendPaymentRequestGCash(context, userId, pointsEquivalent, gcashAccountNumber, gcashAccountName);
                                }
                                else if (modeOfPayment.equals("maya")) {
                                    sendPaymentRequestMaya(context, userId, pointsEquivalent, mayaAccountNumber, mayaAccountName);
                                }
                                else {
                                    sendPaymentRequestLoad(context, userId, pointsEquivalent, mobileNumber);
                                }
                            }
                        }
                    });

                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    // Ninety percent of the screen width, for example 1080 px gives 972 px. The
                    // layout is set before show.
                    int dialogWidth = (int)(displayMetrics.widthPixels * 0.9);
                    confirmationDialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                    confirmationDialog.show();
                }
                else {
                    // The message states the full cost in points, not how many more the user
                    // needs.
                    showInfoDialog("You need at least " + StringUtils.formatStr(pointsEquivalent, "#,###") + " points to redeem.");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A failed or denied read only closes the wait dialog and shows a toast, with no
                // retry.
                new DialogUtils().dismissDialog(pleaseWaitDialog);
                Toast.makeText(context, "Oops! Something went wrong!", Toast.LENGTH_LONG).show();
            }
        };
        // A single-value listener fires once and is then detached. The field keeps it only for
        // onDestroy.
        checkBalanceQuery.addListenerForSingleValueEvent(checkBalanceListener);

    }

    /**
     * Remembers the address, clears the user's earlier request, and writes the new one. It starts
     * polling only after the server confirms the write.
     */
    private void sendPaymentRequestPaypal(final Context context, final String userId, final int pointsEquivalent, final String paypalEmailAddress) {
        prefs.edit().putString("paypalEmailAddress", paypalEmailAddress).apply();
        // Cleared so the first snapshot delivered to the payments listener, or an older payment,
        // is not taken as confirmation of this request.
        paymentSuccessful = false;

        // A fresh wait dialog replaces the field's old one, and the poller will dismiss this new
        // instance.
        pleaseWaitDialog = new PleaseWaitDialog(context);
        pleaseWaitDialog.show();

        // Deletes everything under this user's node, so the node ends up holding only the amount
        // written next. The delete is not awaited.
        mFirebaseDatabase.child("paymentRequestPaypal").child(userId).removeValue();

        // For example, a 5 USD request writes the address at
        // paymentRequestPaypal/{userId}/50000/paypalEmailAddress, keyed by points rather than
        // dollars.
        mFirebaseDatabase.child("paymentRequestPaypal").child(userId).child(String.valueOf(pointsEquivalent)).child("paypalEmailAddress")
            .setValue(paypalEmailAddress, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                    // A null error means the server accepted the write, so polling starts at count
                    // 0.
                    if (error == null) {
                        checkUserPaymentChangesPaypal(0);
                    }
                    else {
                        // No poll is started after a failed write, so the toast is the only
                        // result.
                        new DialogUtils().dismissDialog(pleaseWaitDialog);
                        Toast.makeText(context, "Oops! Something went wrong!", Toast.LENGTH_LONG).show();
                    }
                }
            });
    }

    // Checks once a second, up to 15 times, whether a new payment has shown up.
    private void checkUserPaymentChangesPaypal(final int count) {
        // Each step is a one-shot timer whose onFinish runs after one second, and it starts the
        // next step itself. Counts 0 through 14 check the flag at about 1 to 15 seconds; count 15,
        // at about 16 seconds, reports failure.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                if (count < 15) {
                    if (paymentSuccessful) {
                        new DialogUtils().dismissDialog(pleaseWaitDialog);
                        showInfoDialog("Success! You should receive your payment within " + paymentProcess + " business days.");
                        // Reset so a later data event is needed before any further request reports
                        // success.
                        paymentSuccessful = false;
                    }
                    else {
                        checkUserPaymentChangesPaypal(count+1);
                    }
                }
                else {
                    // The timeout only changes what the user sees; the request written earlier
                    // stays in the database.
                    new DialogUtils().dismissDialog(pleaseWaitDialog);
                    showInfoDialog("Something went wrong. Please try again.");
                }
            }
        }.start();
    }

    /**
     * Same flow as the PayPal variant, but it stores two preference keys and nests the account
     * number as a key. For example, 250 Php writes the name at
     * paymentRequestGCash/{userId}/62500/{accountNumber}/name.
     */
    private void sendPaymentRequestGCash(final Context context, final String userId, final int pointsEquivalent, final String gcashAccountNumber, final String gcashAccountName) {
        prefs.edit().putString("gcashAccountName", gcashAccountName).apply();
        prefs.edit().putString("gcashAccountNumber", gcashAccountNumber).apply();
        paymentSuccessful = false;

        pleaseWaitDialog = new PleaseWaitDialog(context);
        pleaseWaitDialog.show();

        // Clears all earlier requests on this user's node, like the other send methods.
        mFirebaseDatabase.child("paymentRequestGCash").child(userId).removeValue();

        mFirebaseDatabase.child("paymentRequestGCash").child(userId).child(String.valueOf(pointsEquivalent)).child(gcashAccountNumber).child("name")
            .setValue(gcashAccountName, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                    if (error == null) {
                        // Starts this channel's poller, which behaves the same as the PayPal one.
                        checkUserPaymentChangesGCash(0);
                    }
                    else {
                        new DialogUtils().dismissDialog(pleaseWaitDialog);
                        Toast.makeText(context, "Oops! Something went wrong!", Toast.LENGTH_LONG).show();
                    }
                }
            });
    }

    /**
     * One-second steps, up to count 15; success shows the paymentProcess days, and a timeout shows
     * a retry message.
     */
    private void checkUserPaymentChangesGCash(final int count) {
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (count < 15) {
                    if (paymentSuccessful) {
                        new DialogUtils().dismissDialog(pleaseWaitDialog);
                        showInfoDialog("Success! You should receive your payment within " + paymentProcess + " business days.");
                        paymentSuccessful = false;
                    } else {
                        checkUserPaymentChangesGCash(count + 1);
                    }
                } else {
                    new DialogUtils().dismissDialog(pleaseWaitDialog);
                    showInfoDialog("Something went wrong. Please try again.");
                }
            }
        }.start();
    }

    /**
     * Stores the account name and number, then writes the name at
     * paymentRequestMaya/{userId}/{points}/{accountNumber}/name. For example, 50 Php gives a
     * points key of 12500.
     */
    private void sendPaymentRequestMaya(final Context context, final String userId, final int pointsEquivalent, final String mayaAccountNumber, final String mayaAccountName) {
        prefs.edit().putString("mayaAccountName", mayaAccountName).apply();
        prefs.edit().putString("mayaAccountNumber", mayaAccountNumber).apply();
        paymentSuccessful = false;

        pleaseWaitDialog = new PleaseWaitDialog(context);
        pleaseWaitDialog.show();

        // Clears any earlier request on this user's node before the new write.
        mFirebaseDatabase.child("paymentRequestMaya").child(userId).removeValue();

        mFirebaseDatabase.child("paymentRequestMaya").child(userId).child(String.valueOf(pointsEquivalent)).child(mayaAccountNumber).child("name")
            .setValue(mayaAccountName, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                    if (error == null) {
                        checkUserPaymentChangesMaya(0);
                    }
                    else {
                        new DialogUtils().dismissDialog(pleaseWaitDialog);
                        Toast.makeText(context, "Oops! Something went wrong!", Toast.LENGTH_LONG).show();
                    }
                }
            });
    }

    /**
     * Same one-second, count-to-15 polling as the other channels, reading the shared
     * paymentSuccessful flag.
     */
    private void checkUserPaymentChangesMaya(final int count) {
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (count < 15) {
                    if (paymentSuccessful) {
                        new DialogUtils().dismissDialog(pleaseWaitDialog);
                        showInfoDialog("Success! You should receive your payment within " + paymentProcess + " business days.");
                        paymentSuccessful = false;
                    } else {
                        checkUserPaymentChangesMaya(count + 1);
                    }
                } else {
                    new DialogUtils().dismissDialog(pleaseWaitDialog);
                    showInfoDialog("Something went wrong. Please try again.");
                }
            }
        }.start();
    }

    /**
     * Stores the number and writes it at paymentRequestLoad/{userId}/{points}/mobileNumber. For
     * example, 20 Php gives a points key of 5000.
     */
    private void sendPaymentRequestLoad(final Context context, final String userId, final int pointsEquivalent, final String mobileNumber) {
        prefs.edit().putString("mobileNumber", mobileNumber).apply();
        paymentSuccessful = false;

        pleaseWaitDialog = new PleaseWaitDialog(context);
        pleaseWaitDialog.show();

        // Clears any earlier request on this user's node before the new write.
        mFirebaseDatabase.child("paymentRequestLoad").child(userId).removeValue();

        mFirebaseDatabase.child("paymentRequestLoad").child(userId).child(String.valueOf(pointsEquivalent)).child("mobileNumber")
                .setValue(mobileNumber, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                        if (error == null) {
                            checkUserPaymentChangesLoad(0);
                        }
                        else {
                            new DialogUtils().dismissDialog(pleaseWaitDialog);
                            Toast.makeText(context, "Oops! Something went wrong!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Same polling as the other channels; the flag is shared, so an event from any source counts
     * as success.
     */
    private void checkUserPaymentChangesLoad(final int count) {
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                if (count < 15) {
                    if (paymentSuccessful) {
                        new DialogUtils().dismissDialog(pleaseWaitDialog);
                        showInfoDialog("Success! You should receive your payment within " + paymentProcess + " business days.");
                        paymentSuccessful = false;
                    }
                    else {
                        checkUserPaymentChangesLoad(count+1);
                    }
                }
                else {
                    new DialogUtils().dismissDialog(pleaseWaitDialog);
                    showInfoDialog("Something went wrong. Please try again.");
                }
            }
        }.start();
    }

    /**
     * Watches only the newest entry under userPayments/{userId}. onDataChange fires once on attach
     * and again whenever that entry changes, even with no data, and it does not look at the
     * snapshot. The pollers treat any such event after a send as success.
     */
    private void triggerUserPaymentChanges(String userId) {
        // The old listener is detached before the query field is overwritten, so a refresh does
        // not leave two listeners flipping the flag.
        if (userPaymentListener != null)
            userPaymentQuery.removeEventListener(userPaymentListener);
        userPaymentQuery = mFirebaseDatabase.child("userPayments").child(userId).limitToLast(1);
        userPaymentListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                paymentSuccessful = true;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) { }
        };
        userPaymentQuery.addValueEventListener(userPaymentListener);
    }

    /**
     * Takes its context from root. The null listener means nothing runs when the dialog closes.
     */
    private void showInfoDialog(String info) {
        InfoDialog infoDialog = new InfoDialog(root.getContext(), info, true, null);
        new DialogUtils().resizeDialog(root.getContext(), infoDialog);
        infoDialog.show();
    }

    /**
     * Keeps a live listener on the user's isGCashAvailable value and writes it to the static field
     * in GlobalVariables, which any other code that reads that field will also see. A missing or
     * non-integer value gives 0, which hides all three sections.
     */
    private void checkGCashAvailability(String userId) {
        if (userMembershipListener != null)
            userMembershipQuery.removeEventListener(userMembershipListener);
        userMembershipQuery = mFirebaseDatabase.child("userMembership").child(userId).child("isGCashAvailable");
        userMembershipListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                try {
                    GlobalVariables.isGCashAvailable = Integer.parseInt(String.valueOf(snapshot.getValue()));
                }
                catch (NumberFormatException ignored) {
                    GlobalVariables.isGCashAvailable = 0;
                }
                // Reapplies the same rules as afterInitialization, so sections appear or disappear
                // as soon as the database value changes.
                linearLayoutGCash.setVisibility(GlobalVariables.isGCashAvailable == 1 && isGCashAvailable == 1 ? View.VISIBLE : View.GONE);
                linearLayoutMaya.setVisibility(GlobalVariables.isGCashAvailable == 1 && isMayaAvailable == 1 ? View.VISIBLE : View.GONE);
                linearLayoutLoad.setVisibility(GlobalVariables.isGCashAvailable == 1 && isLoadAvailable == 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        userMembershipQuery.addValueEventListener(userMembershipListener);
    }

    /**
     * Detaches the three listeners held in fields. The null checks cover a fragment whose observer
     * never fired, and a balance check that never ran.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (checkBalanceListener != null) {
            checkBalanceQuery.removeEventListener(checkBalanceListener);
        }
        if (userPaymentListener != null) {
            userPaymentQuery.removeEventListener(userPaymentListener);
        }
        if (userMembershipListener != null) {
            userMembershipQuery.removeEventListener(userMembershipListener);
        }
    }
}
