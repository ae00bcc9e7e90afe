// Stands in for Firebase Authentication's FirebaseUser: the account that signed in.
package com.google.firebase.auth;

import android.net.Uri;

/**
 * Concrete here, with fields fixed at construction, unlike Firebase's abstract FirebaseUser.
 */
public class FirebaseUser {

    private final String uid, displayName, email, photoUrl;

    FirebaseUser(String uid, String displayName, String email, String photoUrl) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }
}
