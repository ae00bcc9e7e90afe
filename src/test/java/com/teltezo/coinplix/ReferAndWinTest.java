/*
 * Robolectric tests cover the Refer and Win screen and its winners screen: the user's code and
 * referral count, the prize amounts, the ranked contestants, copying and sharing the invite text,
 * the winners history and the empty states. Data is seeded with contestant and winner, which write
 * under userMembership, referAndWinContestants and referAndWinWinners. openFromHome then signs u1
 * in and builds ReferAndWinActivity from the intent started by the home tab, and openWinners
 * continues from that screen. Referral counts are stored negated and winners carry a negated date.
 * The tests check that the screens still show positive counts, contestants in rank order and
 * winners newest first.
 */
package com.teltezo.coinplix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReferAndWinTest {

    // Noon UTC of Jan 10, Mar 10 and Feb 10, 2024: the same calendar day in any time zone.
    private static final long JAN = 1704888000000L, MAR = 1710072000000L, FEB = 1707566400000L;

    @Before
    public void setUp() {
        TestBackend.reset();
    }

    @Test
    public void referAndWinShowsCodeCountPrizesAndTopReferrersInRankOrder() throws Exception {
        // Key order (a7, u1, z9) differs from rank order (z9 most, then u1, then a7).
        contestant("z9", "Carla Diaz", -12);
        // Stored counts are negative: z9 at -12 ranks first, u1 at -3 second and a7 at -2 third,
        // so ascending order on the stored value gives most referrals first.
        contestant("a7", "Ben Reyes", -2);
        // u1 gets only a contestant entry, and its name in the list is the one passed to signIn.
        TestBackend.set("referAndWinContestants/u1/referrals", -3);
        ReferAndWinActivity screen = openFromHome();

        // u1 is expected to show the code U1 and a count of 3, which is the stored -3 shown
        // without its sign.
        assertEquals("U1", TestBackend.text(screen, R.id.activity_refer_and_win_textview_code));
        assertEquals("3", TestBackend.text(screen, R.id.activity_refer_and_win_textview_referrals));
        assertEquals(Arrays.asList("50,000", "30,000", "20,000", "5,000"), Arrays.asList(
                TestBackend.text(screen, R.id.activity_refer_and_win_textview_1st_place),
                TestBackend.text(screen, R.id.activity_refer_and_win_textview_2nd_place),
                TestBackend.text(screen, R.id.activity_refer_and_win_textview_3rd_place),
                TestBackend.text(screen, R.id.activity_refer_and_win_textview_consolation)));
        RecyclerView list = screen.findViewById(R.id.activity_refer_and_win_recyclerview);
        assertEquals(Arrays.asList("#1", "#2", "#3"), TestBackend.column(list, R.id.item_refer_and_win_contestant_textview_place));
        assertEquals(Arrays.asList("Carla Diaz", "Ana Cruz", "Ben Reyes"),
                TestBackend.column(list, R.id.item_refer_and_win_contestant_textview_name));
        // Once the rows are loaded, both the progress bar and the no-referrers text must be
        // hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.activity_refer_and_win_progressbar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.activity_refer_and_win_textview_no_referrers).getVisibility());

        // The copied text must contain u1's code and end with the store address. The same string
        // is later expected as the shared text.
        screen.findViewById(R.id.activity_refer_and_win_button_copy).performClick();
        String copied = ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("invitation code U1 to get free 500 points")
                && copied.endsWith("https://play.example/coinplix"));
        assertEquals("Invitation code copied to clipboard", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.activity_refer_and_win_button_invite).performClick();
        // The invite button starts a chooser wrapping an ACTION_SEND intent whose EXTRA_TEXT
        // equals what was copied.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(copied, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void winnersListPastWinnersNewestFirst() throws Exception {
        contestant("z9", "Carla Diaz", -12);
        contestant("a7", "Ben Reyes", -2);
        // Key order (w1, w2, w3) differs from date order (w2 newest, then w3, then w1); w4 ties w1's
        // date and keeps its place after w1, as the query gives them.
        winner("w1", "z9", JAN, 50000, 12);
        // Traced: ascending reversedCreateDate gives -MAR, then -FEB, then -JAN, so the order is
        // w2, w3, w1, w4. Names resolve through each winner id: a7 is Ben Reyes, u1 Ana Cruz, z9
        // Carla Diaz, and a7 Ben Reyes again.
        winner("w2", "a7", MAR, 30000, 7);
        winner("w3", "u1", FEB, 5000, 3);
        winner("w4", "a7", JAN, 1000, 2);
        ReferAndWinWinnersActivity winners = openWinners(openFromHome());

        RecyclerView list = winners.findViewById(R.id.activity_refer_and_win_winners_recyclerview);
        assertEquals(Arrays.asList("Ben Reyes", "Ana Cruz", "Carla Diaz", "Ben Reyes"),
                TestBackend.column(list, R.id.item_refer_and_win_winner_textview_name));
        assertEquals(Arrays.asList("Mar 10, 2024", "Feb 10, 2024", "Jan 10, 2024", "Jan 10, 2024"),
                TestBackend.column(list, R.id.item_refer_and_win_winner_textview_date));
        // Prizes are shown with thousands separators in the same row order, for example 30000 as
        // Prize: 30,000.
        assertEquals(Arrays.asList("Prize: 30,000", "Prize: 5,000", "Prize: 50,000", "Prize: 1,000"),
                TestBackend.column(list, R.id.item_refer_and_win_winner_textview_prize));
        // The top row is w2, which stored 7 referrals.
        assertEquals("Referrals: 7", TestBackend.column(list, R.id.item_refer_and_win_winner_textview_referrals).get(0));
        assertEquals(View.GONE, winners.findViewById(R.id.activity_refer_and_win_winners_progressbar).getVisibility());
        assertEquals(View.GONE, winners.findViewById(R.id.activity_refer_and_win_winners_textview_no_winners).getVisibility());
    }

    @Test
    public void withNoContestantsOrWinnersBothScreensSaySoAndStopLoading() throws Exception {
        ReferAndWinActivity screen = openFromHome();
        // u1 has no contestant entry here, yet the count must show 0 rather than staying empty.
        assertEquals("0", TestBackend.text(screen, R.id.activity_refer_and_win_textview_referrals));
        assertTrue(screen.findViewById(R.id.activity_refer_and_win_textview_no_referrers).isShown());
        assertEquals(View.GONE, screen.findViewById(R.id.activity_refer_and_win_progressbar).getVisibility());
        // The list must have no contestant rows at all, not even one for u1.
        assertEquals(0, TestBackend.column(screen.findViewById(R.id.activity_refer_and_win_recyclerview),
                R.id.item_refer_and_win_contestant_textview_name).size());

        ReferAndWinWinnersActivity winners = openWinners(screen);
        assertTrue(winners.findViewById(R.id.activity_refer_and_win_winners_textview_no_winners).isShown());
        assertEquals(View.GONE, winners.findViewById(R.id.activity_refer_and_win_winners_progressbar).getVisibility());
    }

    /** Signs u1 in at LoginActivity and taps Refer and Win on the home tab. */
    private static ReferAndWinActivity openFromHome() throws Exception {
        MainActivity main = TestBackend.signIn("u1", "Ana Cruz").get();
        TestBackend.idle();
        main.findViewById(R.id.fragment_home_button_refer_and_win).performClick();
        // ReferAndWinActivity is built from the intent the home button started. Two idle calls run
        // before the screen is returned, so callers read its views only after both.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ReferAndWinActivity screen = Robolectric.buildActivity(ReferAndWinActivity.class, intent).setup().get();
        TestBackend.idle();
        TestBackend.idle();
        return screen;
    }

    /**
     * Taps the winners button and builds ReferAndWinWinnersActivity from the intent it started,
     * with two idle calls before returning.
     */
    private static ReferAndWinWinnersActivity openWinners(ReferAndWinActivity screen) {
        screen.findViewById(R.id.activity_refer_and_win_button_winners).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        ReferAndWinWinnersActivity winners = Robolectric.buildActivity(ReferAndWinWinnersActivity.class, intent).setup().get();
        TestBackend.idle();
        TestBackend.idle();
        return winners;
    }

    /**
     * Writes a display name under userMembership and a referral count under referAndWinContestants
     * for the same id. Callers pass the count negated, for example -12 for 12 referrals.
     */
    private static void contestant(String id, String name, int referrals) {
        TestBackend.set("userMembership/" + id + "/displayName", name);
        TestBackend.set("referAndWinContestants/" + id + "/referrals", referrals);
    }

    /**
     * Stores one record at referAndWinWinners/key with the winner's user id, the prize and
     * referrals, and the date both as given and negated in reversedCreateDate. The negated date
     * gives newest-first order when sorted ascending.
     */
    private static void winner(String key, String userId, long date, int prize, int referrals) {
        Map<String, Object> w = new HashMap<>();
        w.put("winner", userId);
        w.put("createDate", date);
        w.put("reversedCreateDate", -date);
        w.put("prize", prize);
        w.put("referrals", referrals);
        TestBackend.set("referAndWinWinners/" + key, w);
    }
}
