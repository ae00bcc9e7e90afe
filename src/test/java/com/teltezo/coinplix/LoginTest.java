/*
 * Robolectric tests of sign-in and MainActivity: a new user's membership record and launch extras,
 * tab navigation, the launcher sending a signed-in user straight on, the warning shown to an
 * ineligible user, and the lost-connection toast after MainActivity returns from the background.
 */
package com.teltezo.coinplix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.navigation.Navigation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        // Clears backend state, so a user or flag set by one test cannot change the next.
        TestBackend.reset();
    }

    /**
     * A new user's display name is written to the membership record, and MainActivity receives
     * userId, raw1stPlace 50000 and isGCashAvailable2 1 as extras.
     */
    @Test
    public void newUserSignsInAndReachesEveryTab() throws Exception {
        MainActivity main = TestBackend.signIn("u1", "Ana Cruz").get();
        TestBackend.idle();

        assertEquals("Ana Cruz", TestBackend.read("userMembership/u1/displayName"));
        assertEquals("u1", main.getIntent().getStringExtra("userId"));
        assertEquals(50000, main.getIntent().getIntExtra("raw1stPlace", 0));
        assertEquals(1, main.getIntent().getIntExtra("isGCashAvailable2", 0));
        assertTrue(main.findViewById(R.id.fragment_home_button_dig_the_coins).isShown());

        // tabs and shown pair by index: each tab click must reach its own destination and inflate
        // one of that tab's views; home comes last, so the loop ends back where it began.
        int[] tabs = {R.id.navigation_redeem, R.id.navigation_share, R.id.navigation_profile, R.id.navigation_home};
        int[] shown = {R.id.fragment_redeem_button_view_redemption, R.id.fragment_share_textview_code,
                R.id.fragment_profile_name, R.id.fragment_home_button_pop_the_balloons};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            TestBackend.idle();
            assertEquals(tabs[i], Navigation.findNavController(main, R.id.activity_main_nav_host_fragment)
                    .getCurrentDestination().getId());
            assertNotNull(main.findViewById(shown[i]));
        }

        // A signed-in user goes straight on from the launcher.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestBackend.idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ineligibleUserSeesTheVpnWarning() throws Exception {
        // The flag is set before sign-in, so the record read during sign-in already carries it.
        TestBackend.set("userMembership/u2/isNotEligible", 1);
        TestBackend.signIn("u2", "Ben Reyes");
        TestBackend.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_info_textview_message)).getText().toString()
                .startsWith("Our system detects that you are using a VPN/Proxy."));
    }

    @Test
    public void lostConnectionIsToldOnceAfterReturningFromBackground() throws Exception {
        ActivityController<MainActivity> main = TestBackend.signIn("u3", "Cy Tan");
        TestBackend.idle();
        // Two background and foreground cycles come before the broadcast; the count below still
        // expects exactly one new toast.
        for (int i = 0; i < 2; i++)
            main.pause().stop().restart().start().resume();
        // A null active network stands for no connection when the broadcast is handled.
        shadowOf((ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int shown = ShadowToast.shownToastCount();
        main.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestBackend.idle();
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }
}
