/*
 * Keeps the home tab's values in LiveData, so an observer attached after the value was set still
 * receives the latest one; setValue must run on the main thread, so callers set it from there.
 */
package com.teltezo.coinplix.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.teltezo.coinplix.models.HomeVariables;

/**
 * Activity-scoped holder of the home tab's values, set once by MainActivity.
 */
public class HomeViewModel extends ViewModel {

    private final MutableLiveData<HomeVariables> homeVariables = new MutableLiveData<>();

    public void setHomeVariables(HomeVariables homeVariables) {
        this.homeVariables.setValue(homeVariables);
    }

    public LiveData<HomeVariables> getHomeVariables() {
        return homeVariables;
    }
}
