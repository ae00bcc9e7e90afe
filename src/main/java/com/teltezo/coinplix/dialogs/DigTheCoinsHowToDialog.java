package com.teltezo.coinplix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.teltezo.coinplix.R;

/**
 * The rules of Dig the Coins, shown on the first visit and from the how-to button. The close
 * button dismisses it.
 */
public class DigTheCoinsHowToDialog extends Dialog {

    public DigTheCoinsHowToDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_dig_the_coins_how_to);

        Button buttonClose = findViewById(R.id.dialog_dig_the_coins_how_to_button_close);

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
