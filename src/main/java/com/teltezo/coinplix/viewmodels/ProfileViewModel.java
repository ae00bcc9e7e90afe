/*
 * Keeps the profile tab's values in LiveData, so a fragment observing after the value was set
 * still receives the latest one; setValue must run on the main thread, so callers set it from
 * there.
 */
package com.teltezo.coinplix.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.teltezo.coinplix.models.ProfileVariables;

/**
 * Activity-scoped holder of the profile tab's values, set once by MainActivity.
 */
public class ProfileViewModel extends ViewModel {

    private final MutableLiveData<ProfileVariables> profileVariables = new MutableLiveData<>();

    public void setProfileVariables(ProfileVariables profileVariables) {
        this.profileVariables.setValue(profileVariables);
    }

    public LiveData<ProfileVariables> getProfileVariables() {
        return profileVariables;
    }
}
