/*
 * Keeps the share tab's values in LiveData, so a fragment observing after the value was set still
 * receives the latest one; setValue must run on the main thread, so callers set it from there.
 */
package com.teltezo.coinplix.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.teltezo.coinplix.models.ShareVariables;

/**
 * Activity-scoped holder of the share tab's values, set once by MainActivity.
 */
public class ShareViewModel extends ViewModel {

    private final MutableLiveData<ShareVariables> shareVariables = new MutableLiveData<>();

    public void setShareVariables(ShareVariables shareVariables) {
        this.shareVariables.setValue(shareVariables);
    }

    public LiveData<ShareVariables> getShareVariables() {
        return shareVariables;
    }
}
