// Stands in for the AppLovin MAX SDK's AppLovinSdk (ads service, not rebuilt): initializes at
// once and reports it on the main looper.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    // Both settings only label traffic for AppLovin's servers, which this stand-in never calls.
    public void setMediationProvider(String mediationProvider) {
    }

    public void setUserIdentifier(String userIdentifier) {
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration();
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(configuration));
    }
}
