/*
 * Drives the share tab end to end on the in-memory backend. A user signs in, sees their code, the
 * referral message and the empty-referrals text, then copies and shares the invite text. Then 45
 * downlines are written and shown newest first, 20 per page, with a load-more row after each page.
 * Before every action's assertions, the looper is idled so that callbacks posted by the stubs and
 * listeners have run.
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

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.coinplix.viewmodels.ShareViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Before
    public void setUp() {
        // Clears the database and the signed-in user that the process-wide singletons keep from
        // earlier tests.
        TestBackend.reset();
    }

    @Test
    public void shareTabShowsCodeMessageAndPagesDownlinesNewestFirst() throws Exception {
        MainActivity main = TestBackend.signIn("u1", "Ana Cruz").get();
        TestBackend.idle();
        openShareTab(main);
        assertEquals("U1", TestBackend.text(main, R.id.fragment_share_textview_code));
        assertTrue(TestBackend.text(main, R.id.fragment_share_textview_message).startsWith("Refer your friends and get 1,000 points"
                + " immediately and additional 100 points when your friends earn their first 5,000 points"));
        // No downlines exist yet, so the empty-referrals text is visible.
        assertTrue(main.findViewById(R.id.fragment_share_textview_no_referrals).isShown());

        main.findViewById(R.id.fragment_share_button_copy).performClick();
        String copied = ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("code U1 to get free 500 points") && copied.endsWith("https://play.example/coinplix"));
        main.findViewById(R.id.fragment_share_button_invite).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a share intent whose text must equal the clipboard text, so copy and
        // invite send the same message.
        assertEquals(copied, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // 45 people sign up with u1's code; keys run opposite to the sign-up order.
        Map<String, Object> downlines = new HashMap<>();
        for (int i = 1; i <= 45; i++) {
            // Each sign-up is one day later than the last, so i = 45 gives 1708776000000, the
            // newest member date, which the date assertion below expects.
            long date = 1704888000000L + i * 86400000L;
            Map<String, Object> d = new HashMap<>();
            d.put("memberDate", date);
            // Negating the date makes ascending order on this field run newest first.
            d.put("reversedCreateDate", -date);
            // i = 1 gets key d99 and i = 45 gets d55.
            downlines.put("d" + (100 - i), d);
            // The name column reads these display names, stored per downline key.
            TestBackend.set("userMembership/d" + (100 - i) + "/displayName", "Friend " + i);
        }
        TestBackend.set("userDownlines/u1", downlines);
        // Leaving the share tab and coming back makes it show the downlines written above.
        main.findViewById(R.id.navigation_home).performClick();
        TestBackend.idle();
        openShareTab(main);

        RecyclerView list = main.findViewById(R.id.fragment_share_recyclerview);
        assertEquals("45", TestBackend.text(main, R.id.fragment_share_textview_referral_count));
        assertEquals(View.GONE, main.findViewById(R.id.fragment_share_textview_no_referrals).getVisibility());
        List<String> names = TestBackend.column(list, R.id.item_referral_textview_name);
        assertEquals(20, names.size());
        assertEquals("Friend 45", names.get(0));
        assertEquals("Friend 26", names.get(19));
        assertEquals("Member since Feb 24, 2024", TestBackend.column(list, R.id.item_referral_textview_date).get(0));
        // 20 referral rows plus the load-more row make 21 items.
        assertEquals(21, list.getAdapter().getItemCount());

        // The share values come again while the tab is open: the first page is not repeated.
        ShareViewModel model = new ViewModelProvider(main).get(ShareViewModel.class);
        // Republishing the same share values must not append the first page again, so the row
        // count stays at 20.
        model.setShareVariables(model.getShareVariables().getValue());
        openShareTab(main);
        assertEquals(20, TestBackend.column(list, R.id.item_referral_textview_name).size());

        // The second page adds Friend 25 down to Friend 6, giving 40 names and 41 items with the
        // load-more row.
        loadMore(list);
        names = TestBackend.column(list, R.id.item_referral_textview_name);
        assertEquals(40, names.size());
        assertEquals("Friend 25", names.get(20));
        assertEquals(41, list.getAdapter().getItemCount());

        // Only 5 remain, so the last page brings the total to 45 and the load-more row is gone,
        // leaving 45 items.
        loadMore(list);
        names = TestBackend.column(list, R.id.item_referral_textview_name);
        assertEquals(45, names.size());
        assertEquals("Friend 1", names.get(44));
        assertEquals(45, list.getAdapter().getItemCount());
    }

    /**
     * Idles three times, because work run in one pass can post more work to the looper.
     */
    private static void openShareTab(MainActivity main) {
        main.findViewById(R.id.navigation_share).performClick();
        TestBackend.idle();
        TestBackend.idle();
        TestBackend.idle();
    }

    private static void loadMore(RecyclerView list) {
        // Lays the list out first so that the load-more row is bound as its last child before it
        // is clicked.
        TestBackend.column(list, R.id.item_load_more_textview_load_more);
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.item_load_more_textview_load_more).performClick();
        TestBackend.idle();
        TestBackend.idle();
    }
}
