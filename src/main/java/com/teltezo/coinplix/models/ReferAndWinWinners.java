/*
 * Holds one past winner for display: name, photo, creation time, prize and referral count. Values
 * start null or 0 until the setters fill them.
 */
package com.teltezo.coinplix.models;

/**
 * A past Refer and Win winner, as listed by ReferAndWinWinnersActivity.
 */
public class ReferAndWinWinners {
    private String name;
    private String photoUri;
    /**
     * createDate and reversedCreateDate are separate fields; nothing here derives one from the
     * other, so both must be set.
     */
    private long createDate;
    private long reversedCreateDate;
    /**
     * Prize and referrals are plain ints, stored and returned without checks.
     */
    private int prize;
    private int referrals;

    public ReferAndWinWinners() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getReversedCreateDate() {
        return reversedCreateDate;
    }

    public void setReversedCreateDate(long reversedCreateDate) {
        this.reversedCreateDate = reversedCreateDate;
    }

    public int getPrize() {
        return prize;
    }

    public void setPrize(int prize) {
        this.prize = prize;
    }

    public int getReferrals() {
        return referrals;
    }

    public void setReferrals(int referrals) {
        this.referrals = referrals;
    }
}
