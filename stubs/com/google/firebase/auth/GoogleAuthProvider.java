// Stands in for Firebase Authentication's GoogleAuthProvider. Only the ID token is used: the user
// comes from its claims.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
