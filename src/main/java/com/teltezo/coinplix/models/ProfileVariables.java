/*
 * Holds the profile tab's name, user id and photo uri, each null until its setter is called.
 */
package com.teltezo.coinplix.models;

/**
 * What the profile tab needs from MainActivity's launch extras.
 */
public class ProfileVariables {

    private String name;
    private String userId;
    private String photoUri;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public String getPhotoUri() {
        return photoUri;
    }
}
