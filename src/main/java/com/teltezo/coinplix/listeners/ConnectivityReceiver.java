/*
 * Shows a short toast when a connectivity broadcast arrives while there is no connected active
 * network. It stays silent unless the user id is non-empty.
 */
package com.teltezo.coinplix.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * Registered by MainActivity for connectivity changes; tells the signed-in user when the
 * connection is lost.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Fixed at construction. A null or empty id means the receiver never shows the toast.
     */
    private final String userId;

    public ConnectivityReceiver(String userId) {
        this.userId = userId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means there is no active network and counts as offline, the same as a
        // network that exists but is not connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (userId != null && !userId.isEmpty() && (networkInfo == null || !networkInfo.isConnected()))
            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
    }
}
