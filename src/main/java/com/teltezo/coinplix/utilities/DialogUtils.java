package com.teltezo.coinplix.utilities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.LinearLayout;

public class DialogUtils {

    /**
     * Sets the dialog's window to 90% of the screen width, before it is shown.
     */
    public void resizeDialog(Context context, Dialog dialog) {
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);
        dialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Dismisses a showing dialog unless its activity is finishing or destroyed; any exception
     * thrown by dismiss is swallowed.
     */
    public void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if (context instanceof Activity
                    && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()))
                return;
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }
}
