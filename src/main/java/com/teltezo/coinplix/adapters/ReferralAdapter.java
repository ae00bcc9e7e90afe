/*
 * Shows the user's downlines page by page, with a footer row that asks for more while loaded rows
 * are fewer than total. The list is held by reference and total is fixed at construction, so
 * getItemCount, getItemViewType and hasLoadMore all read the list as it currently stands.
 * onCreateViewHolder picks the row or footer layout by view type, and onBindViewHolder either
 * wires the footer click or fills one referral's photo, name, type and member date.
 */
package com.teltezo.coinplix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.coinplix.R;
import com.teltezo.coinplix.listeners.LoadMoreClickListener;
import com.teltezo.coinplix.models.UserReferral;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the user's downlines: photo, name, membership type and member date. While fewer rows
 * than total are loaded, a last "Load more" row asks the listener for the next page.
 */
public class ReferralAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_LOAD_MORE = 1;

    private Context context;
    private LoadMoreClickListener loadMoreClickListener;
    private List<UserReferral> userReferralList;
    /**
     * Count of all downlines, compared with the loaded list size to decide whether the footer
     * exists.
     */
    private int total;

    public ReferralAdapter(Context context, LoadMoreClickListener loadMoreClickListener, List<UserReferral> userReferralList, int total) {
        this.context = context;
        this.loadMoreClickListener = loadMoreClickListener;
        this.userReferralList = userReferralList;
        this.total = total;
    }

    /**
     * An empty list never shows the footer. With 20 of 45 loaded the footer shows; at 45 of 45 it
     * is gone.
     */
    private boolean hasLoadMore() {
        return !userReferralList.isEmpty() && userReferralList.size() < total;
    }

    @Override
    public int getItemViewType(int position) {
        // The slot just past the last referral is the footer: with 20 loaded, position 20. Without
        // a footer, getItemCount ends before it.
        return position == userReferralList.size() ? TYPE_LOAD_MORE : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOAD_MORE) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_load_more, parent, false);
            return new LoadMoreViewHolder(view);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.item_referral, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The footer only forwards the click; fetching and notifying belong to the listener.
        if (holder instanceof LoadMoreViewHolder) {
            ((LoadMoreViewHolder) holder).textViewLoadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadMoreClickListener.onLoadMoreClick();
                }
            });
            return;
        }

        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        UserReferral userReferral = userReferralList.get(position);

        itemViewHolder.textViewName.setText(userReferral.getName());
        // The membership type is shown exactly as stored.
        itemViewHolder.textViewType.setText(userReferral.getType());
        // getDateMember is epoch milliseconds, shown as month abbreviation, day and year in the
        // device's time zone.
        itemViewHolder.textViewDate.setText("Member since " + new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(new Date(userReferral.getDateMember())));
        // An empty photoUri makes Picasso throw, and the catch shows the default avatar.
        try {
            // Placeholder and error are both the default avatar, so a recycled row shows the
            // avatar rather than a previous downline's photo.
            Picasso.get().load(userReferral.getPhotoUri())
                    .placeholder(R.mipmap.avatar_default)
                    .error(R.mipmap.avatar_default)
                    .into(itemViewHolder.imageViewPhoto);
        } catch (Exception ex) {
            itemViewHolder.imageViewPhoto.setImageResource(R.mipmap.avatar_default);
        }
    }

    @Override
    public int getItemCount() {
        // The added one is the footer row.
        return userReferralList.size() + (hasLoadMore() ? 1 : 0);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView textViewName, textViewType, textViewDate;
        ImageView imageViewPhoto;

        ItemViewHolder(View itemView) {
            super(itemView);
            imageViewPhoto = itemView.findViewById(R.id.item_referral_imageview_photo);
            textViewName = itemView.findViewById(R.id.item_referral_textview_name);
            textViewType = itemView.findViewById(R.id.item_referral_textview_type);
            textViewDate = itemView.findViewById(R.id.item_referral_textview_date);
        }
    }

    static class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        TextView textViewLoadMore;

        LoadMoreViewHolder(View itemView) {
            super(itemView);
            textViewLoadMore = itemView.findViewById(R.id.item_load_more_textview_load_more);
        }
    }
}
