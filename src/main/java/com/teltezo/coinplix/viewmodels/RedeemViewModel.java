/*
 * Keeps the redeem tab's values in LiveData, so a fragment observing after the value was set still
 * receives the latest one; setValue must run on the main thread, so callers set it from there.
 */
package com.teltezo.coinplix.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.teltezo.coinplix.models.RedeemVariables;

/**
 * Activity-scoped holder of the redeem tab's values, set once by MainActivity.
 */
public class RedeemViewModel extends ViewModel {

    private final MutableLiveData<RedeemVariables> redeemVariables = new MutableLiveData<>();

    public void setRedeemVariables(RedeemVariables redeemVariables) {
        this.redeemVariables.setValue(redeemVariables);
    }

    public LiveData<RedeemVariables> getRedeemVariables() {
        return redeemVariables;
    }
}
