/*
 * Binds each Contestant to one row layout: its place prefixed by "#", its name, and a photo loaded
 * by Picasso. One view type is used for every row, and the list is read at bind time, so the rows
 * follow whatever the list holds when the adapter is notified.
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
import com.teltezo.coinplix.models.Contestant;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Rows of the current top referrers: place, photo and name. It shows the caller's list as it is,
 * so the caller adds to the same list and calls notifyDataSetChanged.
 */
public class ReferAndWinContestantAdapter extends RecyclerView.Adapter<ReferAndWinContestantAdapter.ViewHolder> {

    /**
     * Its order is the order on screen; the place text comes from each Contestant, not from the
     * row position.
     */
    private List<Contestant> contestantsList;

    public ReferAndWinContestantAdapter(List<Contestant> contestantsList) {
        this.contestantsList = contestantsList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent but not attached, since RecyclerView attaches rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_refer_and_win_contestant, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Contestant contestant = contestantsList.get(position);

        // A place of 1 shows as "#1".
        holder.textViewPlace.setText("#" + contestant.getPlace());
        holder.textViewName.setText(contestant.getName());
        // An empty photoUri makes Picasso throw, and the catch shows the default avatar.
        try {
            // Placeholder and error are both the default avatar, so a recycled row shows the
            // avatar rather than the previous contestant's photo while the new one loads or if it
            // fails.
            Picasso.get().load(contestant.getPhotoUri())
                    .placeholder(R.mipmap.avatar_default)
                    .error(R.mipmap.avatar_default)
                    .into(holder.imageViewPhoto);
        } catch (Exception ex) {
            holder.imageViewPhoto.setImageResource(R.mipmap.avatar_default);
        }
    }

    @Override
    public int getItemCount() {
        // No header or footer rows, so the count is exactly the list size.
        return contestantsList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewPlace, textViewName;
        ImageView imageViewPhoto;

        ViewHolder(View itemView) {
            super(itemView);
            textViewPlace = itemView.findViewById(R.id.item_refer_and_win_contestant_textview_place);
            textViewName = itemView.findViewById(R.id.item_refer_and_win_contestant_textview_name);
            imageViewPhoto = itemView.findViewById(R.id.item_refer_and_win_contestant_imageview_photo);
        }
    }
}
