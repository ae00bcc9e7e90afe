package com.teltezo.coinplix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.teltezo.coinplix.R;

/**
 * Shows both players once a match is found. It has no button: it stays up until the game screen
 * takes over.
 */
public class OpponentDetailsDialog extends Dialog {

    public OpponentDetailsDialog(Context context, String yourPic, String opponentName, String opponentPic) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_opponent_details);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        ImageView imageViewYourPic = findViewById(R.id.dialog_opponent_details_imageview_your_pic);
        ImageView imageViewOpponentPic = findViewById(R.id.dialog_opponent_details_imageview_opponent_pic);
        TextView textViewOpponentName = findViewById(R.id.dialog_opponent_details_textview_opponent_name);

        textViewOpponentName.setText(opponentName);

        // If the load call throws (an empty path does), the default avatar is set directly.
        try {
            Picasso.get().load(yourPic)
                    .placeholder(R.mipmap.avatar_default)
                    .error(R.mipmap.avatar_default).into(imageViewYourPic);
        } catch (Exception e) {
            imageViewYourPic.setImageResource(R.mipmap.avatar_default);
        }

        try {
            Picasso.get().load(opponentPic)
                    .placeholder(R.mipmap.avatar_default)
                    .error(R.mipmap.avatar_default).into(imageViewOpponentPic);
        } catch (Exception e) {
            imageViewOpponentPic.setImageResource(R.mipmap.avatar_default);
        }
    }
}
