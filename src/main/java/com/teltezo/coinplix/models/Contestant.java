/*
 * Plain holder for one ranked contestant: a name and photo to display and an int place. Each field
 * is null or 0 until its setter runs.
 */
package com.teltezo.coinplix.models;

/**
 * One of the current top referrers shown by ReferAndWinActivity.
 */
public class Contestant {
    private String name;
    private String photoUri;
    private int place;

    public Contestant() {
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

    public int getPlace() {
        return place;
    }

    public void setPlace(int place) {
        this.place = place;
    }
}
