/*
 * Gets the signed-in user either from FirebaseAuth at start or through the Google sign-in screen,
 * whose result in onActivityResult is exchanged for a Firebase credential. Both paths meet in
 * openMain, which chains two single reads, appSettings first and then the user's userMembership
 * record, filling one Intent that is started only inside the second callback. The activity
 * finishes right after starting MainActivity, so going back does not return to this screen.
 */
package com.teltezo.coinplix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Launcher. Signs in with Google, then FirebaseAuth (the pair ProfileFragment signs out of),
 * reads the app settings and the user's membership record, and starts MainActivity with them as
 * extras. A user who is already signed in goes straight on.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Request code that tags the Google sign-in intent, so onActivityResult handles only that
     * result.
     */
    private static final int RC_SIGN_IN = 9001;

    private FirebaseAuth mAuth;
    private GoogleSignInClient mGoogleSignInClient;
    private DatabaseReference mFirebaseDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mAuth = FirebaseAuth.getInstance();
        mFirebaseDatabase = FirebaseDatabase.getInstance().getReference();
        // The ID token is requested for the web client ID because onActivityResult turns that
        // token into a Firebase credential.
        mGoogleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build());

        Button buttonSignIn = findViewById(R.id.activity_login_button_sign_in);
        buttonSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
            }
        });

        // Checked after the button is wired: a returning user skips the Google screen and goes
        // straight to openMain, while this layout stays up until both reads finish.
        if (mAuth.getCurrentUser() != null)
            openMain(mAuth.getCurrentUser());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored.
        if (requestCode != RC_SIGN_IN)
            return;
        try {
            // getResult throws ApiException when Google sign-in failed or was cancelled, which
            // lands in the catch below.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            // The Google ID token becomes a Firebase credential; the second argument is the access
            // token, passed as null.
            mAuth.signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null))
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // Only a successful Firebase sign-in moves on, and getCurrentUser is
                            // then the user just signed in.
                            if (task.isSuccessful())
                                openMain(mAuth.getCurrentUser());
                            else
                                Toast.makeText(LoginActivity.this, "Sign in failed", Toast.LENGTH_SHORT).show();
                        }
                    });
        } catch (ApiException e) {
            Toast.makeText(this, "Sign in failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every appSettings value becomes an extra under its own key (whole numbers as ints), then
     * the user's own values are added.
     */
    private void openMain(final FirebaseUser user) {
        // The membership read starts inside this callback, so the Intent already holds every
        // settings extra before the user's own values are added.
        mFirebaseDatabase.child("appSettings").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot settings) {
                final Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                for (DataSnapshot setting : settings.getChildren()) {
                    Object value = setting.getValue();
                    // Realtime Database returns whole numbers as Long; they are narrowed with
                    // intValue, which keeps only the low 32 bits of a value beyond int range.
                    // Anything else, such as a decimal, boolean or nested value, is stored as its
                    // string form, e.g. 2.5 becomes "2.5".
                    if (value instanceof Long)
                        intent.putExtra(setting.getKey(), ((Long) value).intValue());
                    else
                        intent.putExtra(setting.getKey(), String.valueOf(value));
                }
                // Keyed by the Firebase uid. These values are put after the settings, so a setting
                // that shares a key such as userId or displayName is overwritten.
                mFirebaseDatabase.child("userMembership").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot membership) {
                        intent.putExtra("userId", user.getUid());
                        // String.valueOf turns a missing child into the text "null" rather than
                        // leaving the extra out.
                        intent.putExtra("displayName", String.valueOf(membership.child("displayName").getValue()));
                        intent.putExtra("photoUri", String.valueOf(membership.child("photoUri").getValue()));
                        intent.putExtra("emailAddress", String.valueOf(membership.child("emailAddress").getValue()));
                        intent.putExtra("referralCode", String.valueOf(membership.child("referralCode").getValue()));
                        // finish comes after startActivity so the login screen is removed from the
                        // back stack.
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }
}
