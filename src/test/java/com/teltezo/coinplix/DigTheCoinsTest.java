/*
 * Robolectric tests that drive Dig the Coins from sign-in to the result: placing three coins on
 * the find screen, hosting or joining a match, the game's turns, digs, turn timer and winner
 * dialog. The second player, B, has no device here: its side is played by writing database paths
 * through TestBackend and calling the backend functions directly. Screens are built either from
 * the intent the previous screen started, so they carry its real extras, or directly from fixed
 * extras by game(). The Choreographer is paused before each game starts, so time advances only
 * through idleMs's 20 ms steps.
 */
package com.teltezo.coinplix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.ServerValue;
import com.google.firebase.functions.FirebaseFunctions;
import com.teltezo.coinplix.dialogs.DigTheCoinsHowToDialog;
import com.teltezo.coinplix.dialogs.InfoDialog;
import com.teltezo.coinplix.dialogs.OpponentDetailsDialog;
import com.teltezo.coinplix.dialogs.WinnerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DigTheCoinsTest {

    /**
     * Prefixes of the view id names; id() resolves them by name through getIdentifier, so a
     * renamed layout id gives 0 and the lookup finds no view.
     */
    private static final String FIND = "activity_1v1_match_find_opponent_", GAME = "activity_coinplix_game_";

    @Before
    public void setUp() {
        // Starts every test from empty backend state, so paths such as userMembership/A written by
        // one test never reach the next.
        TestBackend.reset();
    }

    /**
     * Host path: A (2 tickets) places 5,5,1 and hosts, B joins by writing the opponent field, each
     * player drops to 1 ticket, and A wins by digging B's coins at cell 3 (two coins) and cell 2
     * (one coin).
     */
    @Test
    public void wholeMatchFromHomeAsHostIsWonAndHomeFinishesAfterTheAd() throws Exception {
        // B needs a name for the opponent dialog and tickets for the start to take one from.
        TestBackend.set("userMembership/B", player("Bob", 2));
        OneVOneMatchFindOpponentActivity find = openFromHome(2).get();
        Dialog howTo = ShadowDialog.getLatestDialog();
        assertTrue(howTo instanceof DigTheCoinsHowToDialog && howTo.isShowing());
        howTo.findViewById(R.id.dialog_dig_the_coins_how_to_button_close).performClick();
        // Tapping cell 5 twice stacks two coins there; the same order comes back as the stored
        // placements "5,5,1".
        place(find, 5, 5, 1);

        // B has no open match, so whichever way A's coin flip goes A ends up hosting.
        click(find, FIND + "button_find_a_match");
        TestBackend.settle();
        // An opponent of "0" marks a hosted match that no one has claimed yet.
        assertEquals("0", TestBackend.read("digTheCoinsMatch2/A/opponent"));
        assertEquals("5,5,1", TestBackend.read("digTheCoinsMatchPlayers/A/placements"));
        // Registers B's coins as B's device would: two on cell 3 and one on cell 2, which the digs
        // below depend on.
        call("createDigTheCoinsUsers", "userId", "B", "placements", "2,3,3");
        // Writing B's id into the opponent field is what the waiting host reacts to: it shows the
        // opponent dialog and marks the match started.
        TestBackend.set("digTheCoinsMatch2/A/opponent", "B");
        Dialog found = ShadowDialog.getLatestDialog();
        assertTrue(found instanceof OpponentDetailsDialog && found.isShowing());
        assertEquals("Bob", text(found.findViewById(R.id.dialog_opponent_details_textview_opponent_name)));
        // isMatchStarted 1 and both tickets at 1 (down from 2) show the host started the match and
        // charged each player once.
        assertEquals(1L, TestBackend.read("digTheCoinsMatch2/A/isMatchStarted"));
        assertEquals(Arrays.asList(1L, 1L), Arrays.asList(TestBackend.read("userMembership/A/tickets"),
                TestBackend.read("userMembership/B/tickets")));

        CoinPlixGameActivity game = gameFrom(find);
        // The opponent board is the one B digs and shows A's own coins; cell 5 holds A's two
        // coins, drawn hidden until B finds them.
        assertEquals(R.drawable.ic_two_coins_hidden, image(game, GAME + "imageview_opponent_cell_5"));
        assertEquals("Your turn", text(game, GAME + "textview_turn_label"));
        dig(game, 3);                      // two of B's coins: A keeps the turn
        assertEquals("Remaining: 1", text(game, GAME + "textview_your_coins_remaining"));
        assertEquals("Your turn", text(game, GAME + "textview_turn_label"));
        dig(game, 9);                      // a miss passes the turn
        assertEquals("Opponent's turn", text(game, GAME + "textview_turn_label"));
        // During B's turn A's cells are disabled, so A cannot dig out of turn.
        assertFalse(game.findViewById(id(GAME + "relativelayout_your_cell_2")).isEnabled());
        // matchKey "A" because the match is stored under the host's id, and A hosts here.
        digAsB("A", 1);                    // B's hit arrives through the database and keeps B's turn
        assertEquals(R.drawable.ic_coin, image(game, GAME + "imageview_opponent_cell_1"));
        // B found one of A's three coins, so A has 3 - 1 = 2 left.
        assertEquals("Remaining: 2", text(game, GAME + "textview_opponent_coins_remaining"));
        assertEquals("Opponent's turn", text(game, GAME + "textview_turn_label"));
        digAsB("A", 7);                    // B's miss gives the turn back
        assertEquals("Your turn", text(game, GAME + "textview_turn_label"));
        // Cell 3 held two of B's coins and cell 2 the third, so this hit ends the match.
        dig(game, 2);                      // A's last coin

        Dialog winner = ShadowDialog.getLatestDialog();
        assertTrue(winner instanceof WinnerDialog && winner.isShowing());
        assertEquals("Congratulations!", text(winner.findViewById(R.id.dialog_winner_textview_message)));
        // The prize is the one MainActivity passed on through the find screen's intent.
        assertEquals("You get: 200", text(winner.findViewById(R.id.dialog_winner_textview_prize)));
        winner.findViewById(R.id.dialog_winner_relativelayout_home).performClick();
        // Leaving by the home button does not finish the game at once; it finishes only after the
        // interstitial closes, which here takes one 20 ms step.
        assertFalse(game.isFinishing());
        idleMs(20);                        // the interstitial shows and closes
        assertTrue(game.isFinishing());
    }

    /**
     * A fresh user with no tickets: coins stack per cell up to three in all, reset empties the
     * board, the how-to dialog shows only on the first visit and from its button, and the search
     * stops on zero tickets.
     */
    @Test
    public void coinsStackPerCellResetClearsTheBoardHowToShowsOnceAndOnItsButtonAndNoTicketsStopsTheSearch() throws Exception {
        OneVOneMatchFindOpponentActivity find = openFromHome(0).get();
        // Closes the how-to dialog that the first visit opens on its own.
        ShadowDialog.getLatestDialog().dismiss();
        place(find, 4, 4);
        // Two taps on one cell give the two-coin image; the search button stays disabled until all
        // three coins are down.
        assertEquals(R.drawable.ic_two_coins, image(find, FIND + "imageview_cell_4"));
        assertFalse(find.findViewById(id(FIND + "button_find_a_match")).isEnabled());
        place(find, 8);
        assertEquals(R.drawable.ic_coin, image(find, FIND + "imageview_cell_8"));
        assertTrue(find.findViewById(id(FIND + "button_find_a_match")).isEnabled());
        place(find, 1);                    // a fourth coin is refused
        // image() returns 0 when the cell has no drawable, so the fourth tap left cell 1 empty.
        assertEquals(0, image(find, FIND + "imageview_cell_1"));

        click(find, FIND + "button_find_a_match");
        TestBackend.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof InfoDialog && info.isShowing());
        assertEquals("Oh no! You don't have tickets available!", text(info.findViewById(R.id.dialog_info_textview_message)));
        // No player entry exists, so the ticket check ran before anything was stored.
        assertNull(TestBackend.read("digTheCoinsMatchPlayers/A"));
        info.dismiss();

        click(find, FIND + "button_reset");
        assertEquals(Arrays.asList(0, 0), Arrays.asList(image(find, FIND + "imageview_cell_4"), image(find, FIND + "imageview_cell_8")));
        assertFalse(find.findViewById(id(FIND + "button_find_a_match")).isEnabled());
        // Reset hands back the third coin, shown again in the tray, as well as clearing both
        // cells.
        assertEquals(View.VISIBLE, find.findViewById(id(FIND + "imageview_coin_3")).getVisibility());
        place(find, 2, 2, 2);
        assertEquals(R.drawable.ic_three_coins, image(find, FIND + "imageview_cell_2"));

        // A second visit opens without the how-to dialog; its button still shows it.
        Intent again = new Intent(find.getIntent());
        // A second find screen built from a copy of the same intent stands for a later visit.
        OneVOneMatchFindOpponentActivity second = Robolectric.buildActivity(OneVOneMatchFindOpponentActivity.class, again).setup().get();
        TestBackend.idle();
        // The latest dialog is still one dismissed earlier, so this visit opened no new how-to
        // dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(second, FIND + "button_how_to_play");
        assertTrue(ShadowDialog.getLatestDialog() instanceof DigTheCoinsHowToDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Join path: B has an open match, A claims it (at once, or after hosting for 12 s when its
     * coin flip makes it host), waits for B's start and then plays second.
     */
    @Test
    public void joinerClaimsAnOpenMatchAndPlaysSecondOnceTheHostStartsIt() throws Exception {
        TestBackend.set("userMembership/B", player("Bob", 1));
        OneVOneMatchFindOpponentActivity find = openFromHome(1).get();
        ShadowDialog.getLatestDialog().dismiss();
        place(find, 5, 5, 1);
        // An open match as a host writes it: a server-set createDate and "0" as opponent.
        Map<String, Object> open = new HashMap<>();
        open.put("createDate", ServerValue.TIMESTAMP);
        open.put("opponent", "0");
        TestBackend.set("digTheCoinsMatch2/B", open);
        click(find, FIND + "button_find_a_match");
        TestBackend.settle();
        // Whichever way A's coin flip went, A ends up in B's match, which the assertion below
        // checks.
        if (!"A".equals(TestBackend.read("digTheCoinsMatch2/B/opponent"))) {
            TestBackend.idleFor(13);       // the coin flip made A host; after 12 s A searches and joins B
            TestBackend.settle();
        }
        assertEquals("A", TestBackend.read("digTheCoinsMatch2/B/opponent"));
        TestBackend.idleFor(3);
        // After claiming, the find screen waits; it does not start the game until the host's start
        // arrives.
        assertFalse(find.isFinishing());   // A waits for the host's start

        // B starts the match as host; this shows the opponent dialog and takes the last ticket
        // from each player, 1 to 0.
        call("setDigTheCoinsMatchStart2", "userId", "B", "opponentId", "A");
        assertEquals("Bob", text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_opponent_details_textview_opponent_name)));
        assertEquals(Arrays.asList(0L, 0L), Arrays.asList(TestBackend.read("userMembership/A/tickets"),
                TestBackend.read("userMembership/B/tickets")));
        CoinPlixGameActivity game = gameFrom(find);
        // The match key is the host's id, B; as second player A starts on B's turn with its cells
        // disabled.
        assertEquals("B", game.getIntent().getStringExtra("matchKey"));
        assertEquals("B", game.getIntent().getStringExtra("opponentId"));
        assertEquals("Opponent's turn", text(game, GAME + "textview_turn_label"));
        assertFalse(game.findViewById(id(GAME + "relativelayout_your_cell_1")).isEnabled());
    }

    /**
     * Leaving while the search waits for the server time must leave no hosted match behind, even
     * after the time answer arrives late.
     */
    @Test
    public void backWhileTheSearchStartsStopsIt() throws Exception {
        ActivityController<OneVOneMatchFindOpponentActivity> controller = openFromHome(1);
        OneVOneMatchFindOpponentActivity find = controller.get();
        ShadowDialog.getLatestDialog().dismiss();
        place(find, 5, 5, 1);
        // Holds the getTime answer, so the back press and destroy happen between the request and
        // its reply.
        Runnable answerGetTime = TestBackend.holdGetTime();
        click(find, FIND + "button_find_a_match");
        TestBackend.idle();                // the tickets are read again and the getTime request goes out
        find.onBackPressed();
        controller.pause().stop().destroy();
        answerGetTime.run();
        TestBackend.settle();
        TestBackend.idleFor(30);
        // Even 30 more seconds after the late answer, no match exists under A's id.
        assertNull(TestBackend.read("digTheCoinsMatch2/A"));
    }

    /**
     * Each turn lasts 10 s: still A's at 9.9 s, B's at 10.1 s, and back to A at 20.2 s (10100 +
     * 10100 ms), with A's cells enabled again.
     */
    @Test
    public void theTurnTimerPassesTheTurnEachWay() throws Exception {
        CoinPlixGameActivity game = game(true).get();
        assertEquals("Your turn", text(game, GAME + "textview_turn_label"));
        idleMs(9900);
        assertEquals("Your turn", text(game, GAME + "textview_turn_label"));
        idleMs(200);
        assertEquals("Opponent's turn", text(game, GAME + "textview_turn_label"));
        assertFalse(game.findViewById(id(GAME + "relativelayout_your_cell_1")).isEnabled());
        idleMs(10100);
        assertEquals("Your turn", text(game, GAME + "textview_turn_label"));
        assertTrue(game.findViewById(id(GAME + "relativelayout_your_cell_1")).isEnabled());
    }

    /**
     * A taps just as its turn runs out: the dig is still answered and drawn, since B's coins drop
     * from 3 to 2, but the hit does not give A another turn because the timeout already passed it
     * to B.
     */
    @Test
    public void aDigAnsweredAfterTheTurnRanOutIsDrawnButLeavesTheTurnWithTheOpponent() {
        CoinPlixGameActivity game = game(true).get();
        idleMs(9900);
        // SystemClock.sleep moves the clock 200 ms without running the timer's task first, so the
        // task and the tap's answer are both due when the looper next runs.
        SystemClock.sleep(200);            // the turn runs out as A taps: its end is handled before the dig's answer
        click(game, GAME + "relativelayout_your_cell_2");
        idleMs(1600);
        assertEquals("Remaining: 2", text(game, GAME + "textview_your_coins_remaining"));
        assertEquals("Opponent's turn", text(game, GAME + "textview_turn_label"));
        assertFalse(game.findViewById(id(GAME + "relativelayout_your_cell_1")).isEnabled());
    }

    /**
     * Leaving during the 1.5 s pause after a pick must start no new turn, whichever player picked;
     * the label still shows the turn as it was before the pick.
     */
    @Test
    public void leavingDuringThePauseAfterAPickStartsNoTurn() {
        ActivityController<CoinPlixGameActivity> game = game(false);
        // B misses at cell 7 (A's coins are on 5 and 1), which would pass the turn to A once the
        // pause ends.
        call("checkDigTheCoinsCell2", "userId", "B", "pick", 7, "opponentId", "A", "matchKey", "B");
        game.pause().stop().destroy();
        idleMs(1600);
        assertEquals("Opponent's turn", text(game.get(), GAME + "textview_turn_label"));

        ActivityController<CoinPlixGameActivity> yours = game(true);
        click(yours.get(), GAME + "relativelayout_your_cell_9");   // a miss, answered at once
        idleMs(20);
        yours.pause().stop().destroy();
        idleMs(1600);
        // A's miss at cell 9 would pass the turn to B, yet the label stays "Your turn" after the
        // activity is destroyed.
        assertEquals("Your turn", text(yours.get(), GAME + "textview_turn_label"));
    }

    /**
     * A loses both games. In the first A found none of B's coins, so the prize row is hidden. In
     * the second A found one, at cell 2, so it shows the 20 non-winner points.
     */
    @Test
    public void aLossPaysNonWinnerPointsOnlyIfYouFoundACoin() throws Exception {
        ActivityController<CoinPlixGameActivity> first = game(false);
        // With isFirst false B moves first: two coins at cell 5 and one at cell 1 take all of A's
        // coins in two hits.
        digAsB("B", 5);
        digAsB("B", 1);
        Dialog loss = ShadowDialog.getLatestDialog();
        assertTrue(loss instanceof WinnerDialog && loss.isShowing());
        assertEquals("Nice try", text(loss.findViewById(R.id.dialog_winner_textview_message)));
        assertEquals(View.INVISIBLE, loss.findViewById(R.id.dialog_winner_linearlayout_prize).getVisibility());
        first.pause().stop().destroy();

        CoinPlixGameActivity game = game(false).get();
        // B misses at 7, A hits at 2 and keeps the turn, misses at 9, then B takes cells 5 and 1.
        digAsB("B", 7);
        dig(game, 2);
        dig(game, 9);
        digAsB("B", 5);
        digAsB("B", 1);
        loss = ShadowDialog.getLatestDialog();
        assertEquals("Nice try", text(loss.findViewById(R.id.dialog_winner_textview_message)));
        assertEquals("You get: 20", text(loss.findViewById(R.id.dialog_winner_textview_prize)));
        assertEquals(View.VISIBLE, loss.findViewById(R.id.dialog_winner_linearlayout_prize).getVisibility());
    }

    /** Signs A in at LoginActivity with the given tickets and opens Dig the Coins from home. */
    private static ActivityController<OneVOneMatchFindOpponentActivity> openFromHome(int tickets) throws Exception {
        // Each test gets a fresh MainActivity for A; the tickets are written only after its first
        // idle, so the find screen reads the count passed in.
        MainActivity main = TestBackend.signIn("A", "Ann").get();
        TestBackend.idle();
        TestBackend.set("userMembership/A/tickets", tickets);
        main.findViewById(R.id.fragment_home_button_dig_the_coins).performClick();
        // The home button only starts an intent; building the find screen from it keeps every
        // extra MainActivity put on it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OneVOneMatchFindOpponentActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<OneVOneMatchFindOpponentActivity> find = Robolectric.buildActivity(OneVOneMatchFindOpponentActivity.class, intent).setup();
        TestBackend.idle();
        return find;
    }

    /** The game as the find screen starts it: A placed 5,5,1, B placed 2,3,3 and B hosts unless A is first. */
    private static ActivityController<CoinPlixGameActivity> game(boolean isFirst) {
        // Both players' coins are registered before the game opens, so digs on either board have
        // coins to find.
        call("createDigTheCoinsUsers", "userId", "A", "placements", "5,5,1");
        call("createDigTheCoinsUsers", "userId", "B", "placements", "2,3,3");
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CoinPlixGameActivity.class)
                .putExtra("userId", "A").putExtra("opponentId", "B").putExtra("matchKey", isFirst ? "A" : "B")
                .putExtra("opponentName", "Bob").putExtra("digTheCoinsPrize", 200).putExtra("nonWinnerPoints", 20)
                .putExtra("isFirst", isFirst).putIntegerArrayListExtra("chosenCells", new ArrayList<>(Arrays.asList(5, 5, 1)));
        ShadowChoreographer.setPaused(true);   // else the 1 ms turn-timer ticks drain the timer in one idle
        ActivityController<CoinPlixGameActivity> game = Robolectric.buildActivity(CoinPlixGameActivity.class, intent).setup();
        // One 20 ms step lets the first frame draw and the game's first backend replies arrive.
        idleMs(20);
        return game;
    }

    /** Waits out the opponent dialog and builds the game the find screen started. */
    private static CoinPlixGameActivity gameFrom(OneVOneMatchFindOpponentActivity find) {
        // Two seconds cover the opponent dialog, after which the find screen starts the game and
        // finishes.
        TestBackend.idleFor(2);
        Intent intent = shadowOf(find).getNextStartedActivity();
        assertEquals(CoinPlixGameActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(find.isFinishing());
        // Paused before the game is built, for the same turn-timer reason as in game().
        ShadowChoreographer.setPaused(true);
        CoinPlixGameActivity game = Robolectric.buildActivity(CoinPlixGameActivity.class, intent).setup().get();
        idleMs(20);
        return game;
    }

    /** Taps cells on the find screen, letting each coin land. */
    private static void place(Activity find, int... cells) {
        // Cells are tapped in the order given, so a repeated cell stacks coins: 5,5,1 puts two on
        // 5 and one on 1.
        for (int cell : cells) {
            click(find, FIND + "relativelayout_cell_" + cell);
            TestBackend.idleFor(1);
        }
    }

    /** A digs a cell and the 1.5 s result pause runs out. */
    private static void dig(Activity game, int cell) {
        click(game, GAME + "relativelayout_your_cell_" + cell);
        // 1600 ms is the 1.5 s result pause rounded up to whole 20 ms steps.
        idleMs(1600);
    }

    /** B digs A's board through the function, as B's device would. */
    private static void digAsB(String matchKey, int cell) {
        // Acts as B on A's board; matchKey must be the host's id, "A" when A hosts and "B" when B
        // does.
        call("checkDigTheCoinsCell2", "userId", "B", "pick", cell, "opponentId", "A", "matchKey", matchKey);
        idleMs(1600);
    }

    private static void call(String name, Object... pairs) {
        Map<String, Object> data = new HashMap<>();
        // The arguments alternate key and value: ("userId", "B", "pick", 7) gives {userId=B,
        // pick=7}; an odd count throws on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) data.put((String) pairs[i], pairs[i + 1]);
        // The returned task is not awaited; the 20 ms step that follows lets its callbacks and the
        // database listeners run.
        FirebaseFunctions.getInstance().getHttpsCallable(name).call(data);
        idleMs(20);
    }

    private static Map<String, Object> player(String name, int tickets) {
        // The fields the opponent dialog and ticket checks read: a name, an empty photo and a
        // ticket count.
        Map<String, Object> player = new HashMap<>();
        player.put("displayName", name);
        player.put("photoUri", "");
        player.put("tickets", tickets);
        return player;
    }

    /**
     * Idles in 20 ms steps: with the Choreographer paused a view change leaves a traversal barrier
     * on the looper that only the next frame (16 ms on) lifts, as on a device.
     */
    private static void idleMs(long ms) {
        // Requests round up to whole steps: 1600 ms and 1590 ms both run 80 steps, and 10 ms runs
        // one 20 ms step.
        for (long t = 0; t < ms; t += 20) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void click(Activity activity, String name) {
        View view = activity.findViewById(id(name));
        // checkedPerformClick returns false for a disabled or non-clickable view, so tapping a
        // cell out of turn fails the test instead of passing silently.
        assertTrue(name + " clickable", shadowOf(view).checkedPerformClick());
    }

    private static int id(String name) {
        // Returns 0 for a name the layouts do not define.
        return org.robolectric.RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.teltezo.coinplix");
    }

    private static int image(Activity activity, String name) {
        Drawable drawable = ((ImageView) activity.findViewById(id(name))).getDrawable();
        // 0 means the view has no drawable; otherwise it is the resource the drawable was loaded
        // from, to compare with R.drawable ids.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private static String text(Activity activity, String name) {
        return text(activity.findViewById(id(name)));
    }

    private static String text(View view) {
        // A view that is not a TextView fails here with a ClassCastException.
        return ((TextView) view).getText().toString();
    }
}
