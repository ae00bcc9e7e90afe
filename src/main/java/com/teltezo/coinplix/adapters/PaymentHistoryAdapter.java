/*
 * Shows a paged list of payment requests in a RecyclerView, with a footer row while more remain.
 * The caller's list is held by reference and total is fixed at construction, so getItemCount,
 * getItemViewType and hasLoadMore all read the list as it is at that moment. onCreateViewHolder
 * picks the layout from the view type, and onBindViewHolder either wires the footer click or
 * formats one request's date, amount, payment mode and status.
 */
package com.teltezo.coinplix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.coinplix.R;
import com.teltezo.coinplix.listeners.LoadMoreClickListener;
import com.teltezo.coinplix.models.PaymentHistory;
import com.teltezo.coinplix.utilities.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the user's payment requests: date, amount, mode and account, status. While fewer rows
 * than total are loaded, a last "Load more" row asks the listener for the next page.
 */
public class PaymentHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_LOAD_MORE = 1;

    private Context context;
    private LoadMoreClickListener loadMoreClickListener;
    private String userId;
    private List<PaymentHistory> paymentHistoryList;
    /**
     * Count of all requests, compared with the loaded list size to decide whether the footer row
     * exists.
     */
    private int total;

    public PaymentHistoryAdapter(Context context, LoadMoreClickListener loadMoreClickListener, String userId, List<PaymentHistory> paymentHistoryList, int total) {
        this.context = context;
        this.loadMoreClickListener = loadMoreClickListener;
        this.userId = userId;
        this.paymentHistoryList = paymentHistoryList;
        this.total = total;
    }

    /**
     * An empty list never shows the footer, even when total is above zero. With 10 of 25 loaded
     * the footer shows; with 25 of 25 it does not.
     */
    private boolean hasLoadMore() {
        return !paymentHistoryList.isEmpty() && paymentHistoryList.size() < total;
    }

    @Override
    public int getItemViewType(int position) {
        // The position just past the last request is the footer: with 10 rows loaded, position 10
        // is TYPE_LOAD_MORE. When no footer is counted, getItemCount ends before that position, so
        // it is never asked for.
        return position == paymentHistoryList.size() ? TYPE_LOAD_MORE : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each view type gets its own layout and holder, and onBindViewHolder tells them apart by
        // holder class.
        if (viewType == TYPE_LOAD_MORE) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_load_more, parent, false);
            return new LoadMoreViewHolder(view);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.item_payment_history, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The footer only forwards the click; the listener decides what page to fetch and when to
        // notify.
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
        PaymentHistory paymentHistory = paymentHistoryList.get(position);
        // Lowercased with Locale.US so the comparisons below match regardless of stored case or
        // the device's locale.
        String mode = paymentHistory.getModeOfPayment().toLowerCase(Locale.US);

        // createDate is epoch milliseconds, shown in the device's time zone as month abbreviation,
        // day, year and 12-hour time with AM or PM.
        itemViewHolder.textViewDate.setText(new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US).format(new Date(paymentHistory.getCreateDate())));

        String amount = StringUtils.formatStr(paymentHistory.getAmountRequested(), "#,##0.##");
        // PayPal amounts get a dollar sign; every other mode is shown in Php.
        itemViewHolder.textViewAmount.setText(mode.equals("paypal") ? "$" + amount : "Php" + amount);

        String modeAndAccount;
        // Any mode other than paypal, gcash or maya falls to prepaid load, which shows only the
        // mobile number.
        if (mode.equals("paypal")) {
            modeAndAccount = "PayPal (" + paymentHistory.getPaypalEmailAddress() + ")";
        } else if (mode.equals("gcash")) {
            modeAndAccount = "GCash (" + paymentHistory.getName() + "/" + paymentHistory.getMobileNumber() + ")";
        } else if (mode.equals("maya")) {
            modeAndAccount = "Maya (" + paymentHistory.getName() + "/" + paymentHistory.getMobileNumber() + ")";
        } else {
            modeAndAccount = "Prepaid load (" + paymentHistory.getMobileNumber() + ")";
        }
        itemViewHolder.textViewMode.setText(modeAndAccount);

        String status;
        // Status 0 shows as Pending, 1 as Paid, and any other value as Declined.
        if (paymentHistory.getStatus() == 0) {
            status = "Pending";
        } else if (paymentHistory.getStatus() == 1) {
            status = "Paid";
        } else {
            status = "Declined";
        }
        itemViewHolder.textViewStatus.setText(status);
    }

    @Override
    public int getItemCount() {
        // The added one is the footer row.
        return paymentHistoryList.size() + (hasLoadMore() ? 1 : 0);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView textViewDate, textViewAmount, textViewMode, textViewStatus;

        ItemViewHolder(View itemView) {
            super(itemView);
            textViewDate = itemView.findViewById(R.id.item_payment_history_textview_date);
            textViewAmount = itemView.findViewById(R.id.item_payment_history_textview_amount);
            textViewMode = itemView.findViewById(R.id.item_payment_history_textview_mode);
            textViewStatus = itemView.findViewById(R.id.item_payment_history_textview_status);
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
