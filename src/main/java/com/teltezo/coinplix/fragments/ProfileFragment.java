/*
 * Profile screen that waits for the activity-scoped ProfileViewModel to deliver the user's id,
 * name and photo, then shows them and wires up the screen's buttons. onCreateView inflates the
 * layout and looks up the views before initialize builds the Google sign-in client and Firebase
 * auth and starts observing. Each emitted ProfileVariables value stores the fields and calls
 * afterInitialization, which hides the loading overlay and binds the listeners. Links open in a
 * browser or an email chooser, while account deletion and logout each go through a confirmation
 * dialog and then finish the activity and start LoginActivity.
 */
package com.teltezo.coinplix.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.teltezo.coinplix.HowToPlayActivity;
import com.teltezo.coinplix.LoginActivity;
import com.teltezo.coinplix.R;
import com.teltezo.coinplix.dialogs.ConfirmDeleteDialog;
import com.teltezo.coinplix.dialogs.ConfirmationDialog;
import com.teltezo.coinplix.dialogs.PleaseWaitDialog;
import com.teltezo.coinplix.listeners.DialogDismissListener;
import com.teltezo.coinplix.models.ProfileVariables;
import com.teltezo.coinplix.utilities.DialogUtils;
import com.teltezo.coinplix.viewmodels.ProfileViewModel;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.squareup.picasso.Picasso;

import java.util.Objects;

public class ProfileFragment extends Fragment {

    private View root;
    private FirebaseAuth mAuth;
    /**
     * Kept only for the logout handler, which signs the Google client out after Firebase.
     */
    private GoogleSignInClient mGoogleSignInClient;

    private TextView buttonTermsAndConditions,buttonPrivacyPolicy,buttonDeleteAccount,buttonLogout;
    private RelativeLayout buttonHowToPlay,buttonContactUs;
    private ImageView imageViewProfilePic;
    private TextView textViewDisplayName;
    private RelativeLayout relativeLayoutLoading;


    /**
     * Copied from the latest ProfileVariables value and read by afterInitialization, so they hold
     * data only after the first observer call.
     */
    private String userId;
    private String displayName;
    private String photoUri;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_profile, container, false);

        imageViewProfilePic=root.findViewById(R.id.fragment_profile_profile_pic);
        textViewDisplayName=root.findViewById(R.id.fragment_profile_name);

        buttonTermsAndConditions= root.findViewById(R.id.fragment_profile_textview_terms_and_conditions);
        buttonPrivacyPolicy=root.findViewById(R.id.fragment_profile_textview_privacy_policy);
        buttonHowToPlay=root.findViewById(R.id.fragment_profile_textview_how_to_play);
        buttonContactUs=root.findViewById(R.id.fragment_profile_textview_contact_us);
        buttonDeleteAccount=root.findViewById(R.id.fragment_profile_textview_delete_account);
        buttonLogout=root.findViewById(R.id.fragment_profile_textview_log_out);
        relativeLayoutLoading=root.findViewById(R.id.fragment_profile_relativelayout_loading);

        // initialize and the callbacks it registers use the view fields, so the lookups above must
        // happen first.
        initialize(root.getContext());

        return root;
    }

    private void initialize(Context context){
        mGoogleSignInClient = GoogleSignIn.getClient(context,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build());
        mAuth = FirebaseAuth.getInstance();

        // The overlay stays visible until the first ProfileVariables value arrives and
        // afterInitialization hides it.
        relativeLayoutLoading.setVisibility(View.VISIBLE);
        // Scoping to requireActivity() shares one view model instance with the activity and with
        // any other fragment that uses the same owner; requireActivity throws if the fragment is
        // not attached.
        ProfileViewModel model = new ViewModelProvider( requireActivity() ).get( ProfileViewModel.class );
        // Using the view lifecycle owner stops delivery once the view is destroyed. Each new value
        // reruns afterInitialization, and setOnClickListener replaces earlier listeners, so
        // rebinding does not stack handlers.
        model.getProfileVariables().observe(getViewLifecycleOwner(), new Observer<ProfileVariables>() {
            @Override
            public void onChanged(ProfileVariables profileVariables) {
                userId=profileVariables.getUserId();
                displayName=profileVariables.getName();
                photoUri=profileVariables.getPhotoUri();
                afterInitialization(context);
            }
        });
    }

    private void afterInitialization(final Context context){

        relativeLayoutLoading.setVisibility(View.GONE);

        // The placeholder shows while loading and the error image after a failed download; the
        // catch covers exceptions thrown while building the request, falling back to the same
        // default avatar.
        try {
            Picasso.get().load(photoUri)
                    .placeholder(R.mipmap.avatar_default)
                    .error(R.mipmap.avatar_default)
                    .into(imageViewProfilePic);
        }catch (Exception ex){
            imageViewProfilePic.setImageResource(R.mipmap.avatar_default);
        }
        textViewDisplayName.setText(displayName);



        buttonTermsAndConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rewards-site.example/terms-and-conditions"));
                startActivity(browserIntent);
            }
        });
        buttonPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rewards-site.example/privacy-policy"));
                startActivity(browserIntent);
            }
        });
        buttonHowToPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HowToPlayActivity.class);
                startActivity(intent);
            }
        });
        buttonContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // createChooser makes the system show the app picker, and EXTRA_EMAIL pre-fills
                // the recipient field with a one-element address array.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@rewards-site.example" });
                startActivity(Intent.createChooser(intent, "Email us your concern"));
            }
        });
        buttonDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens unless the user confirms; a wait dialog stays up until the call
                // either succeeds or fails.
                ConfirmDeleteDialog dialog=new ConfirmDeleteDialog(context, new DialogDismissListener() {
                    @Override
                    public void onDismiss(boolean isConfirm) {
                        if(isConfirm){
                            final PleaseWaitDialog pleaseWaitDialog=new PleaseWaitDialog(context);
                            pleaseWaitDialog.show();
                            FirebaseFunctions mFunction=FirebaseFunctions.getInstance();
                            // Calls the deleteUser callable function with no payload; the server's
                            // reply is a String that reports the outcome.
                            mFunction.getHttpsCallable("deleteUser")
                                    .call()
                                    .continueWith(new Continuation<HttpsCallableResult, String>() {
                                        @Override
                                        public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                            String output=(String) Objects.requireNonNull(task.getResult().getData());
                                            pleaseWaitDialog.dismiss();
                                            // Only the exact reply "Success" counts as deleted;
                                            // any other string is shown to the user as a toast.
                                            if(output.equals("Success")){
                                                // Finishing the host activity before starting
                                                // LoginActivity takes the profile screen off the
                                                // back stack, so Back does not return to it.
                                                getActivity().finish();
                                                Intent intent=new Intent(context, LoginActivity.class);
                                                startActivity(intent);
                                                Toast.makeText(context,"User account deleted",Toast.LENGTH_SHORT).show();
                                            }else{
                                                Toast.makeText(context,output,Toast.LENGTH_SHORT).show();
                                            }
                                            return output;
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            pleaseWaitDialog.dismiss();
                                            Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();
                                        }
                                    });


                        }
                    }
                });
                new DialogUtils().resizeDialog(context,dialog);
                dialog.show();
            }
        });
        buttonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmationDialog dialog=new ConfirmationDialog(context, "Do you want to logout?", true, new DialogDismissListener() {
                    @Override
                    public void onDismiss(boolean isConfirm) {
                        if(isConfirm){


                            // Both sessions are cleared: the Firebase auth user and the Google
                            // client's signed-in account.
                            mAuth.signOut();
                            mGoogleSignInClient.signOut().addOnCompleteListener(getActivity(),
                                    new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {

                                        }
                                    });

                            // As in account deletion, the host activity is finished so the login
                            // screen replaces it instead of stacking on top.
                            getActivity().finish();
                            Intent intent=new Intent(context, LoginActivity.class);
                            startActivity(intent);

                        }
                    }
                });
                new DialogUtils().resizeDialog(context,dialog);
                dialog.show();
            }
        });
    }
}
