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

import com.squareup.picasso.Picasso;
import com.teltezo.coinplix.R;
import com.teltezo.coinplix.listeners.DialogDismissListener;
import com.teltezo.coinplix.utilities.StringUtils;

/**
 * Non-cancelable result of a Pop the Balloons match: both players' photos, names, scores and
 * times to the first right answer, and the points won. Its only exit is the home button, which
 * passes true to the listener; the listener owns what follows (the ad, then finish).
 */
public class PopTheBalloonsWinnerDialog extends Dialog {

    public PopTheBalloonsWinnerDialog(Context context, boolean isWinner, int points, int yourScore, long yourTime, int opponentScore, long opponentTime, String yourPic, String opponentPic, String opponentName, final DialogDismissListener dialogDismissListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_pop_the_balloons_winner);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        RelativeLayout buttonHome = findViewById(R.id.dialog_pop_the_balloons_winner_relativelayout_home);
        TextView msg = findViewById(R.id.dialog_pop_the_balloons_winner_textview_message);
        ImageView yourPicImage = findViewById(R.id.dialog_pop_the_balloons_winner_imageview_your_pic);
        ImageView opponentPicImage = findViewById(R.id.dialog_pop_the_balloons_winner_imageview_opponent_pic);
        TextView opponentNameTxt = findViewById(R.id.dialog_pop_the_balloons_winner_textview_opponent_name);
        TextView yourScoreTxt = findViewById(R.id.dialog_pop_the_balloons_winner_textview_your_score);
        TextView opponentScoreTxt = findViewById(R.id.dialog_pop_the_balloons_winner_textview_opponent_score);
        TextView yourTimeTxt = findViewById(R.id.dialog_pop_the_balloons_winner_textview_your_time);
        TextView opponentTimeTxt = findViewById(R.id.dialog_pop_the_balloons_winner_textview_opponent_time);
        LinearLayout linearLayoutPoints = findViewById(R.id.dialog_pop_the_balloons_winner_linearlayout_points);
        TextView pointsTxt = findViewById(R.id.dialog_pop_the_balloons_winner_textview_points);

        msg.setText(isWinner ? "Congratulations!" : "Nice try");

        loadPic(yourPic, yourPicImage);
        loadPic(opponentPic, opponentPicImage);
        opponentNameTxt.setText(opponentName);

        yourScoreTxt.setText("Score: " + StringUtils.formatStr(yourScore, "#,###"));
        opponentScoreTxt.setText("Score: " + StringUtils.formatStr(opponentScore, "#,###"));
        // Times are ms from the start to the first right answer (60000 when there was none).
        yourTimeTxt.setText("Time: " + StringUtils.formatStr(yourTime / 1000.0, "0.0") + "s");
        opponentTimeTxt.setText("Time: " + StringUtils.formatStr(opponentTime / 1000.0, "0.0") + "s");

        // As in WinnerDialog: no points hides the row but keeps its space.
        if (points > 0) {
            linearLayoutPoints.setVisibility(View.VISIBLE);
            pointsTxt.setText("You get: " + StringUtils.formatStr(points, "#,###"));
        } else {
            linearLayoutPoints.setVisibility(View.INVISIBLE);
            pointsTxt.setText("");
        }

        buttonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDismissListener.onDismiss(true);
            }
        });
    }

    private void loadPic(String pic, ImageView imageView) {
        // Picasso throws on an empty path; the catch falls back to the default avatar.
        try {
            Picasso.get().load(pic).placeholder(R.mipmap.avatar_default).error(R.mipmap.avatar_default).into(imageView);
        } catch (Exception e) {
            imageView.setImageResource(R.mipmap.avatar_default);
        }
    }
}
