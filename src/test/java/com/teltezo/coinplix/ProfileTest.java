/*
 * Robolectric tests drive MainActivity's profile tab through the delete-account and logout
 * confirmations, then check both what the screen does and what TestBackend holds. Each test
 * reaches the tab through openProfileTab, clicks a profile action and answers the dialog that
 * ShadowDialog reports as latest. It then calls TestBackend.idle before asserting. Delete and
 * logout both finish by passing the started intent to assertLoginWaitsForSignIn, which consumes
 * it. Only delete is expected to remove userMembership/u1.
 */
package com.teltezo.coinplix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() {
        TestBackend.reset();
    }

    @Test
    public void deleteAccountAsksThenDeletesAndReturnsToLogin() throws Exception {
        MainActivity main = openProfileTab();
        // The name check confirms the tab is showing u1's profile before any action is taken.
        assertEquals("Ana Cruz", ((TextView) main.findViewById(R.id.fragment_profile_name)).getText().toString());

        main.findViewById(R.id.fragment_profile_textview_delete_account).performClick();
        // Cancel is answered first, and nothing may change: the membership and the signed-in user
        // remain, and getNextStartedActivity returning null shows no screen was started.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_delete_button_cancel).performClick();
        TestBackend.idle();
        assertNotNull(TestBackend.read("userMembership/u1"));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The same confirmation is opened again, and this time Delete must remove u1's membership,
        // sign the user out, finish MainActivity and show the toast.
        main.findViewById(R.id.fragment_profile_textview_delete_account).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_delete_button_delete).performClick();
        TestBackend.idle();
        assertNull(TestBackend.read("userMembership/u1"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(main.isFinishing());
        assertEquals("User account deleted", ShadowToast.getTextOfLatestToast());
        assertLoginWaitsForSignIn(main);
    }

    @Test
    public void failedDeleteClosesTheWaitAndSaysWhy() throws Exception {
        MainActivity main = openProfileTab();
        FirebaseAuth.getInstance().signOut(); // the session ends, so the backend refuses the call
        main.findViewById(R.id.fragment_profile_textview_delete_account).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_delete_button_delete).performClick();
        TestBackend.idle();
        // After the refused call, the latest dialog must no longer be showing, and the toast must
        // carry the error text containing UNAUTHENTICATED.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("UNAUTHENTICATED"));
        // Nothing is deleted, and the user stays on MainActivity.
        assertNotNull(TestBackend.read("userMembership/u1"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void logoutAsksThenSignsOutAndLoginWaitsForSignIn() throws Exception {
        MainActivity main = openProfileTab();

        main.findViewById(R.id.fragment_profile_textview_log_out).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to logout?",
                ((TextView) confirm.findViewById(R.id.dialog_confirmation_textview_message)).getText().toString());
        confirm.findViewById(R.id.dialog_confirmation_button_yes).performClick();
        TestBackend.idle();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Unlike delete, logout keeps u1's membership record.
        assertNotNull(TestBackend.read("userMembership/u1"));
        assertTrue(main.isFinishing());
        assertLoginWaitsForSignIn(main);
    }

    /** Signs u1 in at LoginActivity and opens the profile tab. */
    private static MainActivity openProfileTab() throws Exception {
        MainActivity main = TestBackend.signIn("u1", "Ana Cruz").get();
        TestBackend.idle();
        main.findViewById(R.id.navigation_profile).performClick();
        TestBackend.idle();
        return main;
    }

    /** The started LoginActivity shows its sign-in button and does not go straight on. */
    private static void assertLoginWaitsForSignIn(MainActivity main) {
        // getNextStartedActivity consumes the intent, so the caller must not have read it
        // beforehand.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // LoginActivity is built from the very intent MainActivity started and then idled, so this
        // checks that a signed-out user sees the sign-in button, stays on the screen and starts
        // nothing further.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        TestBackend.idle();
        assertTrue(login.findViewById(R.id.activity_login_button_sign_in).isShown());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }
}
