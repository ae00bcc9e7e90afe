/*
 * Builds one redemption form in which the mode string picks three things: the visible section, the
 * title and the fields the Redeem handler returns. The constructor loads the layout and fills
 * every field from the shared preferences. It then shows one section and formats the amount and
 * the points. The click handlers read only the current mode's fields and pass them to the listener
 * after closing the dialog. A new mode must be added to all three branches, or it falls into the
 * mobile-number path in each of them.
 */
package com.teltezo.coinplix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltezo.coinplix.R;
import com.teltezo.coinplix.listeners.RedeemDialogListener;
import com.teltezo.coinplix.utilities.StringUtils;

/**
 * Asks for the account a redemption goes to: a PayPal email ("paypal"), a GCash or Maya account
 * name and number ("gcash", "maya") or a mobile number (any other mode, i.e. "load"). The fields
 * start with what RedeemFragment saved in the preferences on the last request. Redeem passes the
 * entered values to the listener, Cancel passes false; both close the dialog.
 */
public class RedeemDialog extends Dialog {

    /**
     * mode must be non-null because every branch calls mode.equals on it. points and amount are
     * only shown, never returned, and the listener gets exactly one call per button press.
     */
    public RedeemDialog(final Context context, final String mode, int points, int amount, final RedeemDialogListener redeemDialogListener) {
        super(context);
        // Has to run before setContentView, because Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Replaces the default dialog background, so only what the layout draws is visible around
        // the form.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_redeem);

        TextView textViewTitle = findViewById(R.id.dialog_redeem_textview_title);
        TextView textViewPoints = findViewById(R.id.dialog_redeem_textview_points);
        LinearLayout linearLayoutPaypal = findViewById(R.id.dialog_redeem_linearlayout_paypal);
        LinearLayout linearLayoutGCash = findViewById(R.id.dialog_redeem_linearlayout_gcash);
        LinearLayout linearLayoutMaya = findViewById(R.id.dialog_redeem_linearlayout_maya);
        LinearLayout linearLayoutLoad = findViewById(R.id.dialog_redeem_linearlayout_load);
        final EditText editTextPaypalEmailAddress = findViewById(R.id.dialog_redeem_edittext_paypal_email_address);
        final EditText editTextGCashAccountName = findViewById(R.id.dialog_redeem_edittext_gcash_account_name);
        final EditText editTextGCashAccountNumber = findViewById(R.id.dialog_redeem_edittext_gcash_account_number);
        final EditText editTextMayaAccountName = findViewById(R.id.dialog_redeem_edittext_maya_account_name);
        final EditText editTextMayaAccountNumber = findViewById(R.id.dialog_redeem_edittext_maya_account_number);
        final EditText editTextMobileNumber = findViewById(R.id.dialog_redeem_edittext_mobile_number);
        Button buttonRedeem = findViewById(R.id.dialog_redeem_button_redeem);
        Button buttonCancel = findViewById(R.id.dialog_redeem_button_cancel);

        // The same preferences and keys RedeemFragment writes when it sends a request.
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        // Every field is filled, not just the current mode's, so each field shows its last saved
        // value whichever mode opens the dialog. A missing key gives an empty field.
        editTextPaypalEmailAddress.setText(prefs.getString("paypalEmailAddress", ""));
        editTextGCashAccountName.setText(prefs.getString("gcashAccountName", ""));
        editTextGCashAccountNumber.setText(prefs.getString("gcashAccountNumber", ""));
        editTextMayaAccountName.setText(prefs.getString("mayaAccountName", ""));
        editTextMayaAccountNumber.setText(prefs.getString("mayaAccountNumber", ""));
        editTextMobileNumber.setText(prefs.getString("mobileNumber", ""));

        // Exactly one section is visible. The load section takes every mode that is not "paypal",
        // "gcash" or "maya", whether that is "load" or any unknown value.
        linearLayoutPaypal.setVisibility(mode.equals("paypal") ? View.VISIBLE : View.GONE);
        linearLayoutGCash.setVisibility(mode.equals("gcash") ? View.VISIBLE : View.GONE);
        linearLayoutMaya.setVisibility(mode.equals("maya") ? View.VISIBLE : View.GONE);
        linearLayoutLoad.setVisibility(!mode.equals("paypal") && !mode.equals("gcash") && !mode.equals("maya") ? View.VISIBLE : View.GONE);

        // PayPal titles use a dollar sign and every other mode uses Php. The points line below is
        // grouped with the same "#,###" pattern.
        String amountText = StringUtils.formatStr(amount, "#,###");
        if (mode.equals("paypal")) {
            textViewTitle.setText("Redeem $" + amountText + " via PayPal");
        } else if (mode.equals("gcash")) {
            textViewTitle.setText("Redeem Php" + amountText + " via GCash");
        } else if (mode.equals("maya")) {
            textViewTitle.setText("Redeem Php" + amountText + " via Maya");
        } else {
            textViewTitle.setText("Redeem Php" + amountText + " prepaid load");
        }
        textViewPoints.setText(StringUtils.formatStr(points, "#,###") + " points");

        buttonRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every value starts as an empty string, so the listener always gets non-null
                // arguments, with only the current mode's values filled in.
                String paypalEmailAddress = "", gcashAccountName = "", gcashAccountNumber = "";
                String mayaAccountName = "", mayaAccountNumber = "", mobileNumber = "";
                if (mode.equals("paypal")) {
                    // Entered values are trimmed, so a field of only spaces comes back empty.
                    // Nothing here checks that a field was actually filled.
                    paypalEmailAddress = editTextPaypalEmailAddress.getText().toString().trim();
                } else if (mode.equals("gcash")) {
                    gcashAccountName = editTextGCashAccountName.getText().toString().trim();
                    gcashAccountNumber = editTextGCashAccountNumber.getText().toString().trim();
                } else if (mode.equals("maya")) {
                    mayaAccountName = editTextMayaAccountName.getText().toString().trim();
                    mayaAccountNumber = editTextMayaAccountNumber.getText().toString().trim();
                } else {
                    mobileNumber = editTextMobileNumber.getText().toString().trim();
                }

                // The dialog is dismissed before the listener runs, here and for Cancel alike, so
                // the callback never sees this dialog still showing.
                dismiss();
                redeemDialogListener.onDismiss(true, gcashAccountName, gcashAccountNumber, mobileNumber, paypalEmailAddress,
                        mayaAccountName, mayaAccountNumber);
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Sends false with six empty strings, in the same argument order as the Redeem
                // call.
                redeemDialogListener.onDismiss(false, "", "", "", "", "", "");
            }
        });
    }
}
