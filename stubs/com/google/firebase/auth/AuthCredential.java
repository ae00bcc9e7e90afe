// Stands in for Firebase Authentication's AuthCredential (here always a Google credential).
package com.google.firebase.auth;

public class AuthCredential {

    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
