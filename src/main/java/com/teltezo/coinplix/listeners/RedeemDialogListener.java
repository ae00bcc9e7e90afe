package com.teltezo.coinplix.listeners;

/**
 * Called by RedeemDialog when it closes. redeem is true for Redeem and false for Cancel; the
 * fields the mode does not use come back empty.
 */
public interface RedeemDialogListener {
    void onDismiss(boolean redeem, String gcashAccountName, String gcashAccountNumber, String mobileNumber, String paypalEmailAddress,
                   String mayaAccountName, String mayaAccountNumber);
}
