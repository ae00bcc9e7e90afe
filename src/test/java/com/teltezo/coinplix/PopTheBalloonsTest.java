/*
 * Robolectric tests of the two balloon games, sums and words: opening a find screen from home,
 * hosting or joining a match, the 3-2-1 countdown, popping balloons by typing their answers, and
 * the result after the one-minute match, decided by score and then by the earlier first right
 * answer. The opponent p2 has no device here; its side is played by writing database paths and
 * calling the start function directly. Frames are paused, so balloons rise and time passes only in
 * idleMs's 20 ms steps, and await also sleeps for real while the getTime request runs off the main
 * thread.
 */
package com.teltezo.coinplix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.ServerValue;
import com.google.firebase.functions.FirebaseFunctions;
import com.teltezo.coinplix.dialogs.InfoDialog;
import com.teltezo.coinplix.dialogs.PleaseWaitDialog;
import com.teltezo.coinplix.dialogs.PopTheBalloonsWinnerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PopTheBalloonsTest {

    /**
     * Prefixes of the view id names per screen; id() resolves them by name, so a renamed layout id
     * finds no view.
     */
    private static final String FIND = "activity_pop_the_balloons_find_opponent_", GAME = "activity_pop_the_balloons_",
            WFIND = "activity_pop_the_balloons_words_find_opponent_", WGAME = "activity_pop_the_balloons_words_",
            WIN = "dialog_pop_the_balloons_winner_";

    @Before
    public void setUp() {
        // Clears backend state before each test, so matches and scores from one test never reach
        // the next.
        TestBackend.reset();
    }

    /**
     * u1 hosts a sums match that p2 joins, scores 1 against p2's 0 and wins the 200 prize; the
     * game finishes only after the interstitial.
     */
    @Test
    public void sumsMatchFromHomeAsHostIsWonOnTheHigherScoreAndFinishesAfterTheAd() throws Exception {
        Activity find = openFromHome(R.id.fragment_home_button_pop_the_balloons, PopTheBalloonsFindOpponentActivity.class);
        // p2 has no open match, so whichever way u1's coin flip goes u1 ends up hosting.
        click(find, FIND + "button_find_a_match");
        // The hosted match appears only after the getTime answer, which arrives off the main
        // thread, hence await rather than a fixed idle.
        await("u1 hosts", () -> "0".equals(TestBackend.read("popTheBalloonsMatch2/u1/opponent")));
        // p2 claims the match by writing its id as the opponent, as its device would.
        TestBackend.set("popTheBalloonsMatch2/u1/opponent", "p2");
        idleMs(20);
        assertEquals(1L, TestBackend.read("popTheBalloonsMatch2/u1/isMatchStarted"));
        // Both players started with 3 tickets and were charged one each.
        assertEquals(Arrays.asList(2L, 2L), Arrays.asList(TestBackend.read("userMembership/u1/tickets"), TestBackend.read("userMembership/p2/tickets")));
        Activity game = countdownToGame(find, FIND, PopTheBalloonsGameActivity.class);
        assertTrue(game.getIntent().getBooleanExtra("isHost", false));
        assertEquals("u1", game.getIntent().getStringExtra("matchKey"));

        TextView balloon = risen(game, GAME).get(0);
        // A wrong answer scores nothing and the balloon stays in the sky.
        type(game, "999");                 // no risen balloon has it
        assertEquals("0", text(game, GAME + "textview_score"));
        assertEquals(0L, TestBackend.read("popTheBalloonsMatchPlayers/u1/score"));
        assertSame(game.findViewById(id(GAME + "relativelayout")), balloon.getParent());
        type(game, String.valueOf(answer(balloon)));
        assertEquals("1", text(game, GAME + "textview_score"));
        assertEquals(1L, TestBackend.read("popTheBalloonsMatchPlayers/u1/score"));
        // A popped balloon is removed from the sky, so it has no parent.
        assertNull(balloon.getParent());

        // After the minute the number pad is disabled and a please-wait dialog covers the wait for
        // the result.
        idleMs(60000);
        assertFalse(game.findViewById(id(GAME + "textview_7")).isEnabled());
        assertTrue(ShadowDialog.getLatestDialog() instanceof PleaseWaitDialog);
        idleMs(3100);                      // the host asks for the result after 3 s
        Dialog result = winnerDialog();
        // p2 never uploaded a score, so it counts as 0 and u1's 1 wins.
        assertEquals(Arrays.asList("Congratulations!", "You get: 200", "Score: 1", "Score: 0", "Bob"),
                texts(result, "message", "points", "your_score", "opponent_score", "opponent_name"));
        closeAndFinishAfterTheAd(result, game);
    }

    /**
     * u1 joins p2's words match, scores 1 against p2's 5 and loses; under 10 points it gets no
     * non-winner points.
     */
    @Test
    public void wordsMatchFromHomeAsJoinerIsLostUnderTenPointsWithNoPoints() throws Exception {
        Activity find = openFromHome(R.id.fragment_home_button_pop_the_balloons_words, PopTheBalloonsWordsFindOpponentActivity.class);
        // An open match under p2's id, as a host writes it.
        TestBackend.set("popTheBalloonsMatchWords2/p2", openMatch());
        click(find, WFIND + "button_find_a_match");
        await("u1 joins or hosts", () -> "u1".equals(TestBackend.read("popTheBalloonsMatchWords2/p2/opponent"))
                || "0".equals(TestBackend.read("popTheBalloonsMatchWords2/u1/opponent")));
        if (!"u1".equals(TestBackend.read("popTheBalloonsMatchWords2/p2/opponent"))) {
            // The coin flip made u1 host: p2 opens a fresh match before u1's 12 s wait ends, then u1 searches and joins it.
            idleMs(11000);
            TestBackend.set("popTheBalloonsMatchWords2/p2", openMatch());
            idleMs(1100);
        }
        assertEquals("u1", TestBackend.read("popTheBalloonsMatchWords2/p2/opponent"));
        idleMs(3000);
        assertFalse(find.isFinishing());   // u1 waits for the host to start the match
        // p2 starts the match as host, which sends both players into the countdown.
        call("setPopTheBalloonsMatchStartWords2", "userId", "p2", "opponentId", "u1");
        Activity game = countdownToGame(find, WFIND, PopTheBalloonsWordsGameActivity.class);
        assertFalse(game.getIntent().getBooleanExtra("isHost", true));
        assertEquals("p2", game.getIntent().getStringExtra("matchKey"));
        String[] words = game.getIntent().getStringExtra("randomWords").split(",");
        // Both players get the same 80 words, passed as one comma-joined extra.
        assertEquals(80, words.length);

        TextView balloon = risen(game, WGAME).get(0);
        assertEquals(words[0], text(balloon));
        // The word missing its first letter does not match, so the score stays at 0.
        typeWord(game, words[0].substring(1));
        assertEquals("0", text(game, WGAME + "textview_score"));
        assertEquals(0L, TestBackend.read("popTheBalloonsMatchPlayersWords/u1/score"));
        typeWord(game, words[0]);
        assertEquals("1", text(game, WGAME + "textview_score"));
        assertEquals(1L, TestBackend.read("popTheBalloonsMatchPlayersWords/u1/score"));
        assertNull(balloon.getParent());
        // p2's result as its game would upload it: 5 points, first right answer 4 s in.
        TestBackend.set("popTheBalloonsMatchPlayersWords/p2", scores(5, 4000));

        idleMs(64000);                     // the joiner waits 5 s, not the host's 3
        assertTrue(ShadowDialog.getLatestDialog() instanceof PleaseWaitDialog);
        // 64 s plus 1.1 s passes the joiner's 5 s wait after the 60 s match.
        idleMs(1100);
        Dialog result = winnerDialog();
        assertEquals(Arrays.asList("Nice try", "Score: 1", "Score: 5", "Bob"),
                texts(result, "message", "your_score", "opponent_score", "opponent_name"));
        // The points row is hidden because a loser under 10 points gets nothing.
        assertEquals(View.INVISIBLE, result.findViewById(id(WIN + "linearlayout_points")).getVisibility());
        closeAndFinishAfterTheAd(result, game);
    }

    @Test
    public void noTicketsStopsFindAMatch() throws Exception {
        Activity find = openFromHome(R.id.fragment_home_button_pop_the_balloons, PopTheBalloonsFindOpponentActivity.class, 0).get();
        click(find, FIND + "button_find_a_match");
        // 200 ms covers the ticket read that runs before any search starts.
        idleMs(200);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof InfoDialog && info.isShowing());
        assertEquals("Oh no! You don't have tickets available!", text(info.findViewById(R.id.dialog_info_textview_message)));
        assertNull(TestBackend.read("popTheBalloonsMatch2/u1"));
    }

    @Test
    public void backWhileTheSearchStartsStopsIt() throws Exception {
        ActivityController<? extends Activity> controller = openFromHome(R.id.fragment_home_button_pop_the_balloons, PopTheBalloonsFindOpponentActivity.class, 3);
        Runnable answerGetTime = TestBackend.holdGetTime();
        click(controller.get(), FIND + "button_find_a_match");
        idleMs(20);                        // the tickets are read again and the getTime request goes out
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        answerGetTime.run();
        TestBackend.settle();
        idleMs(30000);
        assertNull(TestBackend.read("popTheBalloonsMatch2/u1"));
    }

    @Test
    public void anAnswerPopsEveryRisenBalloonWithItAndNoneStillWaitingToRise() {
        Activity game = game(PopTheBalloonsGameActivity.class).get();
        List<TextView> all = new ArrayList<>();
        ViewGroup sky = game.findViewById(id(GAME + "relativelayout"));
        for (int i = 0; i < sky.getChildCount(); i++) all.add((TextView) sky.getChildAt(i));
        List<Integer> up = new ArrayList<>();
        for (TextView b : risen(game, GAME)) up.add(answer(b));
        TextView waiting = null;
        // Picks a balloon not yet shown whose answer matches no risen one, so any score could only
        // come from it.
        for (TextView b : all) if (waiting == null && b.getVisibility() != View.VISIBLE && !up.contains(answer(b))) waiting = b;
        type(game, String.valueOf(answer(waiting)));
        assertEquals("0", text(game, GAME + "textview_score"));
        assertSame(sky, waiting.getParent());

        Map<Integer, List<TextView>> byAnswer = new HashMap<>();
        List<TextView> shared = null;
        // Steps 760 ms at a time, up to 79 times (about 60 s), until two or more risen balloons
        // share an answer.
        for (int step = 0; shared == null && step < 79; step++) {
            idleMs(760);
            byAnswer.clear();
            for (TextView b : risen(game, GAME)) byAnswer.computeIfAbsent(answer(b), k -> new ArrayList<>()).add(b);
            for (List<TextView> same : byAnswer.values()) if (same.size() > 1) shared = same;
        }
        int before = risen(game, GAME).size();
        type(game, String.valueOf(answer(shared.get(0))));
        // The score equals the number popped: two risen balloons both worth 6 give a score of 2.
        assertEquals(String.valueOf(shared.size()), text(game, GAME + "textview_score"));
        assertEquals((long) shared.size(), TestBackend.read("popTheBalloonsMatchPlayers/u1/score"));
        for (TextView b : shared) assertNull(b.getParent());
        // Only the matching balloons leave; every other risen one stays.
        assertEquals(before - shared.size(), risen(game, GAME).size());
    }

    @Test
    public void aTieGoesToTheEarlierFirstAnswerAndALoserWithTenPointsGetsTheNonWinnerPoints() {
        for (boolean youFirst : new boolean[]{true, false}) {
            ActivityController<PopTheBalloonsGameActivity> controller = game(PopTheBalloonsGameActivity.class);
            Activity game = controller.get();
            // Waiting 10 s makes u1's first right answer land at exactly 10000 ms.
            idleMs(10000);
            while (Integer.parseInt(text(game, GAME + "textview_score")) < 10) type(game, String.valueOf(answer(risen(game, GAME).get(0))));
            long score = (Long) TestBackend.read("popTheBalloonsMatchPlayers/u1/score");
            long yourTime = (Long) TestBackend.read("popTheBalloonsMatchPlayers/u1/firstSolved");
            assertEquals(10000L, yourTime);    // ms from the start to u1's first right answer
            // p2 copies u1's score; 10500 ms makes u1 first, 9500 ms makes p2 first.
            TestBackend.set("popTheBalloonsMatchPlayers/p2", scores(score, youFirst ? 10500 : 9500));
            // 10 s already passed plus 53.2 s gives 63.2 s, past the 60 s match and the host's 3 s
            // wait; times show in seconds with one decimal, 10000 ms as "10.0s".
            idleMs(53200);
            List<String> shown = texts(winnerDialog(), "message", "points", "your_time", "opponent_time");
            assertEquals(youFirst ? Arrays.asList("Congratulations!", "You get: 200", "Time: 10.0s", "Time: 10.5s")
                    : Arrays.asList("Nice try", "You get: 20", "Time: 10.0s", "Time: 9.5s"), shown);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aGameLeftBeforeTheMinuteEndsShowsNothingAfterwards() {
        for (Class<? extends Activity> gameClass : Arrays.asList(PopTheBalloonsGameActivity.class, PopTheBalloonsWordsGameActivity.class)) {
            ActivityController<? extends Activity> controller = game(gameClass);
            idleMs(1000);
            controller.pause().stop().destroy();
            TestBackend.idleFor(65);
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    // ----- steps -----

    /** Signs u1 in at LoginActivity (p2 "Bob" exists) and opens a balloon game's find screen from home. */
    private static Activity openFromHome(int entry, Class<? extends Activity> screen) throws Exception {
        // Three tickets by default, enough for the start to take one.
        return openFromHome(entry, screen, 3).get();
    }

    private static ActivityController<? extends Activity> openFromHome(int entry, Class<? extends Activity> screen, int tickets) throws Exception {
        MainActivity main = TestBackend.signIn("u1", "Ann").get();
        // Frames are paused before any screen shows balloons or a countdown.
        pauseFrames();
        Map<String, Object> p2 = new HashMap<>();
        p2.put("displayName", "Bob");
        p2.put("photoUri", "");
        p2.put("tickets", 3);
        // p2 exists with a name and tickets, so its name can show and the start can charge it.
        TestBackend.set("userMembership/p2", p2);
        TestBackend.set("userMembership/u1/tickets", tickets);
        main.findViewById(entry).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // MainActivity passes the prize on as an extra, 200 here.
        assertEquals(200, intent.getIntExtra("popTheBalloonsPrize", 0));
        ActivityController<? extends Activity> find = Robolectric.buildActivity(screen, intent).setup();
        idleMs(20);                        // the cached ticket count arrives
        return find;
    }

    /** The opponent's name shows, 3-2-1 counts down, and the game starts with the opponent's name. */
    private static Activity countdownToGame(Activity find, String prefix, Class<? extends Activity> gameClass) {
        // One step lets the opponent's name reach the find screen.
        idleMs(20);
        assertEquals("Bob", text(find, prefix + "textview_opponent_name"));
        List<Integer> counts = new ArrayList<>();
        // Samples the countdown image once a second: three, two, one; the game starts after a
        // fourth second.
        for (int second = 0; second < 3; second++) {
            counts.add(countdown(find, prefix));
            idleMs(1000);
        }
        assertEquals(Arrays.asList(R.mipmap.count_three, R.mipmap.count_two, R.mipmap.count_one), counts);
        assertFalse(find.isFinishing());
        idleMs(1000);
        Intent intent = shadowOf(find).getNextStartedActivity();
        assertEquals(gameClass.getName(), intent.getComponent().getClassName());
        assertTrue(find.isFinishing());
        assertEquals("Bob", intent.getStringExtra("opponentName"));
        assertEquals("p2", intent.getStringExtra("opponentId"));
        Activity game = Robolectric.buildActivity(gameClass, intent).setup().get();
        idleMs(20);                        // the first balloon rises
        return game;
    }

    /** A balloon game (words: 80 of one word) as the host u1 against p2 "Bob", built directly. */
    private static <T extends Activity> ActivityController<T> game(Class<T> gameClass) {
        pauseFrames();
        // The game reads u1's match with p2 as opponent, so the entry is written before the game
        // is built.
        TestBackend.set("popTheBalloonsMatch2/u1/opponent", "p2");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), gameClass)
                .putExtra("userId", "u1").putExtra("opponentId", "p2").putExtra("matchKey", "u1").putExtra("opponentName", "Bob")
                .putExtra("popTheBalloonsPrize", 200).putExtra("nonWinnerPoints", 20).putExtra("isHost", true)
                .putExtra("randomWords", String.join(",", Collections.nCopies(80, "pop")));
        return Robolectric.buildActivity(gameClass, intent).setup();
    }

    /** Else the rising balloons' frames advance the clock and a whole match passes in one idle. */
    private static void pauseFrames() {
        ShadowChoreographer.setPaused(true);
        // One step lets the paused frame state settle before anything is built.
        idleMs(20);
    }

    private static void closeAndFinishAfterTheAd(Dialog result, Activity game) {
        // The home button starts the interstitial; the game finishes only when it closes.
        result.findViewById(id(WIN + "relativelayout_home")).performClick();
        assertFalse(game.isFinishing());
        idleMs(20);                        // the interstitial shows and closes
        assertTrue(game.isFinishing());
    }

    private static Dialog winnerDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be the winner dialog and still showing.
        assertTrue(dialog instanceof PopTheBalloonsWinnerDialog && dialog.isShowing());
        return dialog;
    }

    /** Types digits on the pad, then Go. */
    private static void type(Activity game, String digits) {
        // Each key's id ends in its digit: "12" taps textview_1, then textview_2.
        for (char c : digits.toCharArray()) click(game, GAME + "textview_" + c);
        click(game, GAME + "textview_go");
        idleMs(20);
    }

    /** Types letters on the built keyboard (keys show capitals), then Go. */
    private static void typeWord(Activity game, String word) {
        List<View> keys = new ArrayList<>();
        for (String row : new String[]{"top_keys", "middle_keys", "bottom_keys"}) {
            ViewGroup keyRow = game.findViewById(id(WGAME + "linearlayout_" + row));
            for (int i = 0; i < keyRow.getChildCount(); i++) keys.add(keyRow.getChildAt(i));
        }
        for (char c : word.toCharArray()) {
            // Every key whose capital matches the letter is tapped; a letter with no key is
            // skipped without failing.
            for (View key : keys) if (text(key).equals(String.valueOf(c).toUpperCase())) assertTrue(shadowOf(key).checkedPerformClick());
        }
        click(game, WGAME + "textview_go");
        idleMs(20);
    }

    /** Balloons in the sky that have risen (still there and shown). */
    private static List<TextView> risen(Activity game, String prefix) {
        ViewGroup sky = game.findViewById(id(prefix + "relativelayout"));
        List<TextView> up = new ArrayList<>();
        // Invisible children are balloons still waiting to rise, so they are left out.
        for (int i = 0; i < sky.getChildCount(); i++) if (sky.getChildAt(i).getVisibility() == View.VISIBLE) up.add((TextView) sky.getChildAt(i));
        return up;
    }

    /** Works a balloon's sum ("a+b", "a-b", "axb", "a/b") out from its text. */
    private static int answer(TextView balloon) {
        String q = text(balloon);
        // "12x3" splits into 12 and 3, giving 36; "/" uses integer division, so "7/2" gives 3.
        String[] p = q.split("[-+x/]");
        int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[1]);
        return q.contains("+") ? a + b : q.contains("-") ? a - b : q.contains("x") ? a * b : a / b;
    }

    private static int countdown(Activity find, String prefix) {
        // The resource the countdown image was loaded from, compared with R.mipmap ids.
        return shadowOf(((ImageView) find.findViewById(id(prefix + "imageview_countdown"))).getDrawable()).getCreatedFromResId();
    }

    private static Map<String, Object> openMatch() {
        Map<String, Object> match = new HashMap<>();
        // A server-set createDate and "0" as opponent mark the match as open.
        match.put("createDate", ServerValue.TIMESTAMP);
        match.put("opponent", "0");
        return match;
    }

    /** A player's entry as its game uploads it; firstSolved is ms from the start to the first right answer. */
    private static Map<String, Object> scores(long score, long firstSolved) {
        Map<String, Object> player = new HashMap<>();
        // Longs, to match the Long values the tests read back from the database.
        player.put("score", score);
        player.put("firstSolved", firstSolved);
        return player;
    }

    private static void call(String name, Object... pairs) {
        Map<String, Object> data = new HashMap<>();
        // The arguments alternate key and value; an odd count throws on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) data.put((String) pairs[i], pairs[i + 1]);
        FirebaseFunctions.getInstance().getHttpsCallable(name).call(data);
        idleMs(20);
    }

    /** Steps the looper while the getTime request runs on Volley's thread. */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms simulated time and 10 ms real sleep, about 10 s simulated,
        // before failing with the given label.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idleMs(20);
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Idles in 20 ms steps: with the Choreographer paused a shown dialog leaves a traversal barrier on
     * the looper that only the next frame lifts, as on a device.
     */
    private static void idleMs(long ms) {
        // Requests round up to whole 20 ms steps: 3100 ms runs 155 steps.
        for (long t = 0; t < ms; t += 20) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static List<String> texts(Dialog dialog, String... names) {
        List<String> texts = new ArrayList<>();
        // Each name maps to dialog_pop_the_balloons_winner_textview_<name>.
        for (String name : names) texts.add(text(dialog.findViewById(id(WIN + "textview_" + name))));
        return texts;
    }

    private static void click(Activity activity, String name) {
        View view = activity.findViewById(id(name));
        assertTrue(name + " clickable", shadowOf(view).checkedPerformClick());
    }

    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.teltezo.coinplix");
    }

    private static String text(Activity activity, String name) {
        return text(activity.findViewById(id(name)));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
