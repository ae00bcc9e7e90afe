/*
 * Builds a title-less, transparent-window dialog with the caller's message and reports Yes or No
 * through DialogDismissListener.onDismiss. When cancelable is true, back or an outside tap closes
 * it without calling the listener; only the two buttons report.
 */
package com.teltezo.coinplix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.teltezo.coinplix.R;
import com.teltezo.coinplix.listeners.DialogDismissListener;

/**
 * Asks a yes/no question; the listener hears true for Yes and false for No.
 */
public class ConfirmationDialog extends Dialog {

    public ConfirmationDialog(Context context, String message, boolean cancelable, final DialogDismissListener dialogDismissListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_confirmation);
        // One flag drives both back-button and outside-touch cancelling, so a false argument
        // leaves Yes and No as the only ways out.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);

        TextView textViewMessage = findViewById(R.id.dialog_confirmation_textview_message);
        Button buttonYes = findViewById(R.id.dialog_confirmation_button_yes);
        Button buttonNo = findViewById(R.id.dialog_confirmation_button_no);
        textViewMessage.setText(message);

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the listener runs, so the callback sees this dialog already
                // closed.
                dismiss();
                dialogDismissListener.onDismiss(true);
            }
        });
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                dialogDismissListener.onDismiss(false);
            }
        });
    }
}
