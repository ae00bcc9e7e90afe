/*
 * Fills one row layout per winner record: the day it was recorded, the name, the prize and
 * referral counts, and a photo through Picasso. The list is kept by reference and read at bind
 * time, so each position shows the record at that index when the adapter is notified.
 */
package com.teltezo.coinplix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.coinplix.R;
import com.teltezo.coinplix.models.ReferAndWinWinners;
import com.teltezo.coinplix.utilities.StringUtils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of past Refer and Win winners: date, photo, name, prize and referrals, in the caller's
 * list order.
 */
public class ReferAndWinWinnersAdapter extends RecyclerView.Adapter<ReferAndWinWinnersAdapter.ViewHolder> {

    /**
     * Each position binds the record at the same index; there are no extra rows.
     */
    private List<ReferAndWinWinners> referAndWinWinnersList;

    public ReferAndWinWinnersAdapter(List<ReferAndWinWinners> referAndWinWinnersList) {
        this.referAndWinWinnersList = referAndWinWinnersList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_refer_and_win_winner, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ReferAndWinWinners winner = referAndWinWinnersList.get(position);

        // createDate is epoch milliseconds; only the day is shown, as month abbreviation, day and
        // year, in the device's time zone.
        holder.textViewDate.setText(new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(new Date(winner.getCreateDate())));
        holder.textViewName.setText(winner.getName());
        // The "#,###" pattern asks for thousands grouping and no decimal places, for both prize
        // and referrals.
        holder.textViewPrize.setText("Prize: " + StringUtils.formatStr(winner.getPrize(), "#,###"));
        holder.textViewReferrals.setText("Referrals: " + StringUtils.formatStr(winner.getReferrals(), "#,###"));
        // If the load call throws, as it does for an empty path, the catch sets the default avatar
        // directly.
        try {
            // The placeholder covers the load time and error covers a failed download, both with
            // the default avatar.
            Picasso.get().load(winner.getPhotoUri())
                    .placeholder(R.mipmap.avatar_default)
                    .error(R.mipmap.avatar_default)
                    .into(holder.imageViewPhoto);
        } catch (Exception ex) {
            holder.imageViewPhoto.setImageResource(R.mipmap.avatar_default);
        }
    }

    @Override
    public int getItemCount() {
        // Count is the list size alone, since this adapter has no footer row.
        return referAndWinWinnersList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewDate, textViewName, textViewPrize, textViewReferrals;
        ImageView imageViewPhoto;

        ViewHolder(View itemView) {
            super(itemView);
            textViewDate = itemView.findViewById(R.id.item_refer_and_win_winner_textview_date);
            textViewName = itemView.findViewById(R.id.item_refer_and_win_winner_textview_name);
            textViewPrize = itemView.findViewById(R.id.item_refer_and_win_winner_textview_prize);
            textViewReferrals = itemView.findViewById(R.id.item_refer_and_win_winner_textview_referrals);
            imageViewPhoto = itemView.findViewById(R.id.item_refer_and_win_winner_imageview_photo);
        }
    }
}
