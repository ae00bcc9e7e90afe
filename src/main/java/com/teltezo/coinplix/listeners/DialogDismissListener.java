package com.teltezo.coinplix.listeners;

/**
 * Tells a dialog's owner how the dialog was closed: true for the confirming button.
 */
public interface DialogDismissListener {
    void onDismiss(boolean isConfirm);
}
