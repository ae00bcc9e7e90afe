/*
 * Holds the user id, several int switches and a message for the redeem tab. Every int is 0 and
 * every string null until its setter runs, so a reader sees 0 for any switch that was never set.
 */
package com.teltezo.coinplix.models;

/**
 * What the redeem tab needs from MainActivity's launch extras.
 */
public class RedeemVariables {

    private String userId;
    /**
     * Plain int switches whose values are only stored and returned; no range is checked here.
     */
    private int disableLoad20;
    private int disablePaypal2;
    private int paymentProcess;
    /**
     * Availability flags for GCash, Maya and load are ints rather than booleans, so readers must
     * compare against a value.
     */
    private int isGCashAvailable;
    private int isMayaAvailable;
    private int isLoadAvailable;
    /**
     * Free text that is null until set.
     */
    private String paymentMessage;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setDisableLoad20(int disableLoad20) {
        this.disableLoad20 = disableLoad20;
    }

    public int getDisableLoad20() {
        return disableLoad20;
    }

    public void setDisablePaypal2(int disablePaypal2) {
        this.disablePaypal2 = disablePaypal2;
    }

    public int getDisablePaypal2() {
        return disablePaypal2;
    }

    public void setPaymentProcess(int paymentProcess) {
        this.paymentProcess = paymentProcess;
    }

    public int getPaymentProcess() {
        return paymentProcess;
    }

    public void setIsGCashAvailable(int isGCashAvailable) {
        this.isGCashAvailable = isGCashAvailable;
    }

    public int getIsGCashAvailable() {
        return isGCashAvailable;
    }

    public void setIsMayaAvailable(int isMayaAvailable) {
        this.isMayaAvailable = isMayaAvailable;
    }

    public int getIsMayaAvailable() {
        return isMayaAvailable;
    }

    public void setIsLoadAvailable(int isLoadAvailable) {
        this.isLoadAvailable = isLoadAvailable;
    }

    public int getIsLoadAvailable() {
        return isLoadAvailable;
    }

    public void setPaymentMessage(String paymentMessage) {
        this.paymentMessage = paymentMessage;
    }

    public String getPaymentMessage() {
        return paymentMessage;
    }
}
