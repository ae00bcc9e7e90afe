/*
 * Shows a result popup that cannot be cancelled, with a win or lose message and icon and a prize
 * row that appears only when the prize is positive. The constructor does all setup in a fixed
 * order: window features, then the content view, then view lookups and binding. The home button is
 * the one way out and reports true to the given DialogDismissListener.
 */
package com.teltezo.coinplix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltezo.coinplix.R;
import com.teltezo.coinplix.listeners.DialogDismissListener;
import com.teltezo.coinplix.utilities.StringUtils;

public class WinnerDialog extends Dialog {

    public WinnerDialog(Context context,boolean isWinner,double prize, final DialogDismissListener dialogDismissListener){
        super(context);
        // requestWindowFeature must run before setContentView, and the transparent background lets
        // the layout's own shape show without the default dialog frame.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_winner);
        // Back presses and outside touches do not close the dialog, so the home button is the only
        // exit.
        setCancelable(false);
        setCanceledOnTouchOutside(false);


        RelativeLayout buttonHome=findViewById(R.id.dialog_winner_relativelayout_home);
        TextView msg=findViewById(R.id.dialog_winner_textview_message);
        ImageView icon=findViewById(R.id.dialog_winner_imageview_icon);
        LinearLayout linearLayoutPrize=findViewById(R.id.dialog_winner_linearlayout_prize);
        TextView prizeTxt=findViewById(R.id.dialog_winner_textview_prize);


        if(isWinner){
            msg.setText("Congratulations!");
            icon.setImageResource(R.mipmap.congratulations);
        }else{
            msg.setText("Nice try");
            icon.setImageResource(R.drawable.ic_sad_face);
        }

        // For zero or a negative prize the row is made INVISIBLE rather than GONE, so it still
        // takes its space and the layout does not shift.
        if(prize>0){
            linearLayoutPrize.setVisibility(View.VISIBLE);
            prizeTxt.setText("You get: "+StringUtils.formatStr(prize,"#,###"));
        }else{
            linearLayoutPrize.setVisibility(View.INVISIBLE);
            prizeTxt.setText("");
        }


        // The handler only calls the listener with true; it does not call dismiss itself.
        buttonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDismissListener.onDismiss(true);
            }
        });
    }
}
