/*
 * Builds a title-less, transparent-window message dialog whose only button dismisses it. When a
 * listener is given, it is attached as the dialog's dismiss listener, so OK, back and an outside
 * tap (when cancelable) all report the same way.
 */
package com.teltezo.coinplix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.teltezo.coinplix.R;
import com.teltezo.coinplix.listeners.DialogDismissListener;

/**
 * Shows a message with an OK button. The listener, when given, hears every dismissal.
 */
public class InfoDialog extends Dialog {

    public InfoDialog(Context context, String message, boolean cancelable, final DialogDismissListener dialogDismissListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_info);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);

        TextView textViewMessage = findViewById(R.id.dialog_info_textview_message);
        Button buttonOk = findViewById(R.id.dialog_info_button_ok);
        textViewMessage.setText(message);

        // OK only dismisses; the report to the listener comes from the dismiss listener below, not
        // from this click.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // With a null listener no dismiss listener is set and closing reports nothing.
        if (dialogDismissListener != null) {
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Always false, since there is no choice to report, only that the dialog
                    // closed.
                    dialogDismissListener.onDismiss(false);
                }
            });
        }
    }
}
