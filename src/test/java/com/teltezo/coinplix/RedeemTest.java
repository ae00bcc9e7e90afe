/*
 * Robolectric tests cover the redeem tab: a GCash redemption from form to confirmation to stored
 * payout, paging of the payment history, refusal when the balance is too low, and which payout
 * options are visible. Each test opens the tab through openRedeemTab and seeds or changes values
 * at TestBackend paths such as userMembership/u1/balance. It then clicks through the dialogs
 * ShadowDialog reports as latest and reads back both the dialog text and the stored data. message
 * reads a TextView from a dialog. loadMore taps the list's last row so the next history page is
 * added.
 */
package com.teltezo.coinplix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RedeemTest {

    @Before
    public void setUp() {
        TestBackend.reset();
    }

    @Test
    public void gcashRedemptionIsConfirmedPaidAndReportedAsSuccess() throws Exception {
        MainActivity main = openRedeemTab();
        // The user's GCash flag is set to 1 and the balance to 30000 before the 100 PHP GCash
        // option is tapped.
        TestBackend.set("userMembership/u1/isGCashAvailable", 1);
        TestBackend.set("userMembership/u1/balance", 30000);

        main.findViewById(R.id.fragment_redeem_linearlayout_gcash_100php).performClick();
        Dialog redeem = ShadowDialog.getLatestDialog();
        ((EditText) redeem.findViewById(R.id.dialog_redeem_edittext_gcash_account_name)).setText("Ana Cruz");
        ((EditText) redeem.findViewById(R.id.dialog_redeem_edittext_gcash_account_number)).setText("09171234567");
        redeem.findViewById(R.id.dialog_redeem_button_redeem).performClick();
        TestBackend.idle();

        // The confirmation must repeat the amount and the account name and number typed into the
        // form.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("You are requesting to redeem Php100 GCash (Ana Cruz/09171234567). Continue?",
                message(confirm, R.id.dialog_confirmation_textview_message));
        confirm.findViewById(R.id.dialog_confirmation_button_yes).performClick();
        TestBackend.idle();
        // idleFor(1) advances TestBackend once more after idle, and the success dialog is read
        // only after both.
        TestBackend.idleFor(1);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Success! You should receive your payment within 5 business days.",
                message(info, R.id.dialog_info_textview_message));
        // Worked numbers: the balance is 30000 before and 5000 after, so the 100 PHP GCash payout
        // takes 25000 points. The stored value reads back as a Long.
        assertEquals(5000L, TestBackend.read("userMembership/u1/balance"));
        // Exactly one payment is written under userPayments/u1, and the test reads it as the map's
        // only value rather than by a fixed key.
        Map<?, ?> payments = (Map<?, ?>) TestBackend.read("userPayments/u1");
        assertEquals(1, payments.size());
        Map<?, ?> payment = (Map<?, ?>) payments.values().iterator().next();
        assertEquals("gcash", payment.get("modeOfPayment"));
        assertEquals("09171234567", payment.get("mobileNumber"));
        assertEquals("Ana Cruz", payment.get("name"));
        assertEquals(100.0, ((Number) payment.get("amount")).doubleValue(), 0);
    }

    @Test
    public void viewRedemptionsPagesFortyFivePaymentsNewestFirstTwentyAtATime() throws Exception {
        Map<String, Object> payments = new HashMap<>();
        for (int i = 1; i <= 45; i++) {
            // createDate grows with i, so i = 45 is the newest payment and i = 1 the oldest.
            // reversedCreateDate is the negated date, so ascending order on it puts the newest
            // first.
            long createDate = 1704888000000L + i * 60000L;
            Map<String, Object> p = new HashMap<>();
            // The amount equals i, so each row's shown amount tells which payment it is; $45 is
            // the newest. For example, i = 45 gets key p55 and i = 1 gets p99.
            p.put("amount", i);
            p.put("createDate", createDate);
            p.put("reversedCreateDate", -createDate);
            p.put("modeOfPayment", "paypal");
            p.put("paypalEmailAddress", "ana@mail.example");
            p.put("status", 0);
            payments.put("p" + (100 - i), p); // key order opposite to date order
        }
        TestBackend.set("userPayments/u1", payments);
        MainActivity main = openRedeemTab();

        main.findViewById(R.id.fragment_redeem_button_view_redemption).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // PaymentHistoryActivity is built from the intent started by the view-redemption button,
        // and TestBackend.idle is called three times before the list is read.
        PaymentHistoryActivity history = Robolectric.buildActivity(PaymentHistoryActivity.class, intent).setup().get();
        TestBackend.idle();
        TestBackend.idle();
        TestBackend.idle();
        RecyclerView list = history.findViewById(R.id.activity_payment_history_recyclerview);

        List<String> amounts = TestBackend.column(list, R.id.item_payment_history_textview_amount);
        // The first page holds 20 payments, $45 down to $26. An item count of 21 is those rows
        // plus one load-more row.
        assertEquals(20, amounts.size());
        assertEquals("$45", amounts.get(0));
        assertEquals("$26", amounts.get(19));
        assertEquals("PayPal (ana@mail.example)", TestBackend.column(list, R.id.item_payment_history_textview_mode).get(0));
        assertEquals("Pending", TestBackend.column(list, R.id.item_payment_history_textview_status).get(0));
        assertEquals(21, list.getAdapter().getItemCount());

        // The second page adds 20 more rows with $25 at index 20, giving 40 payments and 41 items
        // including the load-more row.
        loadMore(list);
        amounts = TestBackend.column(list, R.id.item_payment_history_textview_amount);
        assertEquals(40, amounts.size());
        assertEquals("$25", amounts.get(20));
        assertEquals(41, list.getAdapter().getItemCount());

        // The third page adds only the 5 left, $5 to $1, giving 45 rows. An item count of 45 and
        // an empty load-more column show that no load-more row remains.
        loadMore(list);
        amounts = TestBackend.column(list, R.id.item_payment_history_textview_amount);
        assertEquals(45, amounts.size());
        assertEquals("$1", amounts.get(44));
        assertEquals(45, list.getAdapter().getItemCount());
        assertEquals(0, TestBackend.column(list, R.id.item_load_more_textview_load_more).size());
    }

    @Test
    public void tooSmallABalanceIsRefusedWithTheNeededPoints() throws Exception {
        MainActivity main = openRedeemTab();
        // 19999 is one point below the 20,000 named in the refusal message.
        TestBackend.set("userMembership/u1/balance", 19999);

        main.findViewById(R.id.fragment_redeem_linearlayout_paypal_2usd).performClick();
        Dialog redeem = ShadowDialog.getLatestDialog();
        ((EditText) redeem.findViewById(R.id.dialog_redeem_edittext_paypal_email_address)).setText("ana@mail.example");
        redeem.findViewById(R.id.dialog_redeem_button_redeem).performClick();
        TestBackend.idle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("You need at least 20,000 points to redeem.", message(info, R.id.dialog_info_textview_message));
        // After idleFor(2), the test checks that no PayPal request and no payment were written and
        // that the balance is unchanged.
        TestBackend.idleFor(2);
        assertNull(TestBackend.read("paymentRequestPaypal/u1"));
        assertNull(TestBackend.read("userPayments/u1"));
        assertEquals(19999L, TestBackend.read("userMembership/u1/balance"));
    }

    @Test
    public void gcashMayaAndLoadShowOnlyWhenTheExtraAndTheUsersFlagAreBothOne() throws Exception {
        // Load is switched off in appSettings before the tab opens, so the load row must stay
        // hidden in every step below.
        TestBackend.set("appSettings/isLoadAvailable", 0);
        MainActivity main = openRedeemTab();
        // The extras say GCash and Maya are on, but the user's own flag is not set yet.
        assertEquals(View.GONE, main.findViewById(R.id.fragment_redeem_linearlayout_gcash).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fragment_redeem_linearlayout_maya).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fragment_redeem_linearlayout_load).getVisibility());

        // No idle follows the set, so the rows are expected to update as soon as the value is
        // written. GCash and Maya both follow this one user flag.
        TestBackend.set("userMembership/u1/isGCashAvailable", 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_redeem_linearlayout_gcash).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_redeem_linearlayout_maya).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fragment_redeem_linearlayout_load).getVisibility());

        // Setting the flag back to 0 must hide GCash again, still without an idle.
        TestBackend.set("userMembership/u1/isGCashAvailable", 0);
        assertEquals(View.GONE, main.findViewById(R.id.fragment_redeem_linearlayout_gcash).getVisibility());
    }

    /** Signs u1 in at LoginActivity and opens the redeem tab. */
    private static MainActivity openRedeemTab() throws Exception {
        MainActivity main = TestBackend.signIn("u1", "Ana Cruz").get();
        TestBackend.idle();
        main.findViewById(R.id.navigation_redeem).performClick();
        TestBackend.idle();
        return main;
    }

    /**
     * Taps the load-more text in the list's last child, then idles so the next page is shown
     * before the caller reads the column again.
     */
    private static void loadMore(RecyclerView list) {
        TestBackend.column(list, R.id.item_load_more_textview_load_more);
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.item_load_more_textview_load_more).performClick();
        TestBackend.idle();
    }

    private static String message(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
