/*
 * Holds one payment request: its key, creation time, requested amount, mode of payment, payout
 * details, status, audit flag and remarks. Strings start null and numbers start 0 until their
 * setters run.
 */
package com.teltezo.coinplix.models;

/**
 * One payment request under userPayments/<userId>, as listed by PaymentHistoryActivity.
 */
public class PaymentHistory {
    private String key;
    /**
     * A long count such as milliseconds fits here, where an int would overflow.
     */
    private long createDate;
    /**
     * A double, so fractional amounts such as 2.5 are kept rather than truncated.
     */
    private double amountRequested;
    private String modeOfPayment;
    private String paypalEmailAddress;
    private String name;
    private String mobileNumber;
    /**
     * An int status code; this class gives no meaning to its values.
     */
    private int status;
    private int isAudited;
    private String remarks;

    /**
     * The no-argument constructor lets an empty instance be built first and filled through the
     * setters.
     */
    public PaymentHistory() {
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public double getAmountRequested() {
        return amountRequested;
    }

    public void setAmountRequested(double amountRequested) {
        this.amountRequested = amountRequested;
    }

    public String getModeOfPayment() {
        return modeOfPayment;
    }

    public void setModeOfPayment(String modeOfPayment) {
        this.modeOfPayment = modeOfPayment;
    }

    public String getPaypalEmailAddress() {
        return paypalEmailAddress;
    }

    public void setPaypalEmailAddress(String paypalEmailAddress) {
        this.paypalEmailAddress = paypalEmailAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setIsAudited(int isAudited) {
        this.isAudited = isAudited;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
