/*
 * Builds a title-less dialog with a transparent window in its constructor and reports the choice
 * through DialogDismissListener.onDismiss. Cancelling is not restricted, so back or an outside tap
 * closes it without calling the listener.
 */
package com.teltezo.coinplix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.teltezo.coinplix.R;
import com.teltezo.coinplix.listeners.DialogDismissListener;

/**
 * Asks the user to confirm deleting the account. Delete passes true to the listener, Cancel
 * passes false; both close the dialog.
 */
public class ConfirmDeleteDialog extends Dialog {

    public ConfirmDeleteDialog(Context context, final DialogDismissListener dialogDismissListener) {
        super(context);
        // Must come before setContentView, because window features are fixed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own shape show without the default
        // frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_confirm_delete);

        Button buttonDelete = findViewById(R.id.dialog_confirm_delete_button_delete);
        Button buttonCancel = findViewById(R.id.dialog_confirm_delete_button_cancel);

        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the listener runs, so anything the callback opens does not find
                // this dialog still showing.
                dismiss();
                dialogDismissListener.onDismiss(true);
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                dialogDismissListener.onDismiss(false);
            }
        });
    }
}
