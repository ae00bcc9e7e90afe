/*
 * Holds one referred member for display: name, type, join time and photo, each null or 0 until
 * set.
 */
package com.teltezo.coinplix.models;

/**
 * One downline of the user, as listed by ShareFragment.
 */
public class UserReferral {
    private String name;
    private String type;
    /**
     * A long, so it can hold a millisecond timestamp without overflow.
     */
    private long dateMember;
    private String photoUri;

    public UserReferral() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getDateMember() {
        return dateMember;
    }

    public void setDateMember(long dateMember) {
        this.dateMember = dateMember;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }
}
