package com.teltezo.coinplix.listeners;

/**
 * Called when the "load more" row at the end of a paged list is clicked.
 */
public interface LoadMoreClickListener {
    void onLoadMoreClick();
}
