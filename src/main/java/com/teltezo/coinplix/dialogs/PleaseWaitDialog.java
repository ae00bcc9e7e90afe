package com.teltezo.coinplix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.teltezo.coinplix.R;

/**
 * Non-cancelable progress dialog shown while a backend call runs; its owner dismisses it.
 */
public class PleaseWaitDialog extends Dialog {

    public PleaseWaitDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_please_wait);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
