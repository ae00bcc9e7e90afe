/*
 * Hosts the app for tests. reset gives each test a fresh database, no signed-in user, a new
 * getTime server and Picasso's provider. signIn drives LoginActivity with a Google result built
 * from a uid and name and returns the MainActivity it launched. The stubs post their callbacks to
 * the main looper, so tests call idle, idleFor or settle after each action. holdGetTime swaps in a
 * server that answers only when its returned step runs, and text and column read what the screens
 * show.
 */
package com.teltezo.coinplix;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.GetTimeServer;
import com.squareup.picasso.PicassoProvider;
import com.teltezo.coinplix.utilities.GlobalVariables;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Base64;

/** Test-side host: a fresh backend, sign-in through LoginActivity as a new user, looper idling. */
public class TestBackend {

    public static void reset() {
        FirebaseDatabase.reset();
        FirebaseAuth.getInstance().signOut();
        // getTimeUrl and timeDiff are static, so both are set again here; otherwise a held server
        // or a clock offset from an earlier test would carry over.
        GlobalVariables.getTimeUrl = GetTimeServer.start();
        GlobalVariables.timeDiff = 0;
        // Picasso.get() takes its context from this provider, so it must be set up before screens
        // load images.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    public static void set(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        // Idling after the write lets listeners fired by it run before set returns.
        idle();
    }

    public static Object read(String path) {
        return FirebaseDatabase.getInstance().read(path);
    }

    public static void idle() {
        // Runs only tasks already due. idleFor also moves the looper clock forward, so delayed
        // posts run too.
        shadowOf(getMainLooper()).idle();
    }

    public static void idleFor(long seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // Idles the looper while worker threads (Volley, the getTime server) finish.
    public static void settle() throws InterruptedException {
        // 40 rounds of 25 ms give worker threads about a second, draining the results they post
        // after each round.
        for (int i = 0; i < 40; i++) {
            idle();
            Thread.sleep(25);
        }
    }

    /** Points getTime at a server that holds its answer until the returned step sends it, as a slow network would. */
    public static Runnable holdGetTime() throws IOException {
        // Port 0 picks a free port, and binding to loopback keeps the server local.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        GlobalVariables.getTimeUrl = "http://127.0.0.1:" + server.getLocalPort() + "/getTime";
        return () -> {
            // Both sockets close after one request, so the returned step answers a single getTime
            // call; accept blocks until the app connects.
            try (ServerSocket held = server; Socket client = held.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                // Skips the request headers up to the blank line that ends them; the body is never
                // read.
                while (!request.readLine().isEmpty()) { }
                // The answer is the current time in milliseconds as a quoted JSON string.
                String body = "\"" + System.currentTimeMillis() + "\"";
                client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                        + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lays the list out tall enough to bind every row and returns the text of one view per row. */
    public static List<String> column(RecyclerView list, int id) {
        // An exact 1080 by 100000 size makes the RecyclerView bind every row as a child, since it
        // only creates views for the area it fills.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            // Rows lacking that view are skipped, so reading names leaves out the load-more row.
            if (view != null)
                texts.add(view.getText().toString());
        }
        return texts;
    }

    /** Signs a Google account in on LoginActivity and returns the MainActivity it started. */
    public static ActivityController<MainActivity> signIn(String uid, String name) throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.activity_login_button_sign_in).performClick();
        ShadowActivity shadow = shadowOf(login.get());
        // The sign-in click starts Google's sign-in for a result; the intent it started is taken
        // from the shadow.
        Intent signInIntent = shadow.getNextStartedActivityForResult().intent;
        shadow.getNextStartedActivity(); // the same start, also listed among the started activities
        // Hands the account back as a successful result, as Google's sign-in screen would.
        shadow.receiveResult(signInIntent, Activity.RESULT_OK, accountResult(uid, name));
        idle();
        // Builds the MainActivity from the intent LoginActivity started after handling the result.
        return Robolectric.buildActivity(MainActivity.class, shadow.getNextStartedActivity()).setup();
    }

    /** The sign-in result Google hands back: an account whose ID token carries the user's claims. */
    static Intent accountResult(String uid, String name) throws Exception {
        JSONObject claims = new JSONObject().put("sub", uid).put("name", name).put("email", uid + "@mail.example");
        // The token is header.payload.signature; only the payload matters, because the
        // FirebaseAuth stub decodes just the second part into claims.
        String idToken = "h." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".s";
        JSONObject account = new JSONObject().put("id", uid).put("tokenId", idToken).put("displayName", name)
                .put("email", uid + "@mail.example").put("expirationTime", "4102444800")
                .put("obfuscatedIdentifier", uid).put("grantedScopes", new org.json.JSONArray());
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zab(account.toString()))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }
}
