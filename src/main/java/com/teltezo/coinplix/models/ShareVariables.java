/*
 * Holds the share tab's user id, referral code, app url and the refer and earn numbers. Each value
 * is kept exactly as set; strings start null and ints 0.
 */
package com.teltezo.coinplix.models;

/**
 * What the share tab needs from MainActivity's launch extras.
 */
public class ShareVariables {

    private String userId;
    private String referralCode;
    private String appUrl;
    private int rewardUplinePoints;
    /**
     * An int flag, 0 until set.
     */
    private int isReferAndEarnAvailable;
    /**
     * The three refer and earn amounts are stored as given; no bounds or relation between them are
     * enforced here.
     */
    private int referAndEarnPoints;
    private int referAndEarnAddPoints;
    private int referAndEarnFirstMinReq;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setRewardUplinePoints(int rewardUplinePoints) {
        this.rewardUplinePoints = rewardUplinePoints;
    }

    public int getRewardUplinePoints() {
        return rewardUplinePoints;
    }

    public void setIsReferAndEarnAvailable(int isReferAndEarnAvailable) {
        this.isReferAndEarnAvailable = isReferAndEarnAvailable;
    }

    public int getIsReferAndEarnAvailable() {
        return isReferAndEarnAvailable;
    }

    public void setReferAndEarnPoints(int referAndEarnPoints) {
        this.referAndEarnPoints = referAndEarnPoints;
    }

    public int getReferAndEarnPoints() {
        return referAndEarnPoints;
    }

    public void setReferAndEarnAddPoints(int referAndEarnAddPoints) {
        this.referAndEarnAddPoints = referAndEarnAddPoints;
    }

    public int getReferAndEarnAddPoints() {
        return referAndEarnAddPoints;
    }

    public void setReferAndEarnFirstMinReq(int referAndEarnFirstMinReq) {
        this.referAndEarnFirstMinReq = referAndEarnFirstMinReq;
    }

    public int getReferAndEarnFirstMinReq() {
        return referAndEarnFirstMinReq;
    }
}
