// Stands in for Firebase Authentication (com.google.firebase:firebase-auth). Signing in with a
// Google credential reads the user from the claims of the Google ID token (a JWT: sub, name,
// email, picture); the signed-in user lasts for the process until signOut.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.AppBackend;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class FirebaseAuth {

    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            FirebaseUser user;
            try {
                user = userFromIdToken(credential.idToken);
            } catch (Exception e) {
                source.setException(new IllegalArgumentException("The supplied auth credential is malformed", e));
                return;
            }
            // The first sign-in of an account (no membership record yet) runs the backend's
            // user-created trigger.
            if (FirebaseDatabase.getInstance().read("userMembership/" + user.getUid()) == null) {
                AppBackend.onUserCreated(user);
            }
            synchronized (this) {
                currentUser = user;
            }
            source.setResult(new AuthResult());
        });
        return source.getTask();
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private static FirebaseUser userFromIdToken(String idToken) throws Exception {
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) throw new IllegalArgumentException("not a JWT");
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        String uid = claims.optString("sub", "");
        if (uid.isEmpty()) throw new IllegalArgumentException("token has no subject");
        return new FirebaseUser(uid, claims.optString("name", null), claims.optString("email", null),
                claims.optString("picture", null));
    }
}
