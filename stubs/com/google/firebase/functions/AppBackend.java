// Stands in for the app's own Cloud Functions code (server side, not in this repo): the callable
// functions that FirebaseFunctions runs, the auth user-created trigger and the payment-request
// database trigger. Each reads and writes the in-memory FirebaseDatabase; the caller's uid is
// FirebaseAuth's current user.
package com.google.firebase.functions;

import android.net.Uri;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppBackend {

    private static final int TOP_REFERRERS = 10;
    private static final int WORDS_PER_MATCH = 80;
    private static final int USD_CONVERSION = 10000;
    private static final int PHP_CONVERSION = 250;

    private static final SecureRandom random = new SecureRandom();
    private static final Set<String> issuedNonces = new HashSet<>();
    private static List<String> words;

    private AppBackend() {
    }

    // ----- callable functions -----

    static Object call(String name, Object data) throws Exception {
        Map<?, ?> args = data instanceof Map ? (Map<?, ?>) data : Collections.emptyMap();
        switch (name) {
            case "requestHash":
                return requestHash();
            case "validateToken":
                return validateToken(String.valueOf(args.get("token")));
            case "getTopReferrers":
                return getTopReferrers();
            case "createDigTheCoinsUsers":
                return createDigTheCoinsUsers(id(args, "userId"), id(args, "placements"));
            case "setDigTheCoinsMatchStart2":
                return setMatchStart("digTheCoinsMatch2", id(args, "userId"), id(args, "opponentId"));
            case "setPopTheBalloonsMatchStart2":
                return setMatchStart("popTheBalloonsMatch2", id(args, "userId"), id(args, "opponentId"));
            case "setPopTheBalloonsMatchStartWords2":
                return setMatchStart("popTheBalloonsMatchWords2", id(args, "userId"), id(args, "opponentId"));
            case "checkDigTheCoinsCell2":
                return checkDigTheCoinsCell(String.valueOf(args.get("pick")), id(args, "opponentId"));
            case "createPopTheBalloonsUsers":
                ref("popTheBalloonsMatchPlayers/" + callerUid()).removeValue();
                return "Success";
            case "createPopTheBalloonsUsersWords":
                ref("popTheBalloonsMatchPlayersWords/" + callerUid()).removeValue();
                return randomWords();
            case "setPopTheBalloonsWinner2":
                return winner("popTheBalloonsMatch2", "popTheBalloonsMatchPlayers", id(args, "matchKey"));
            case "setPopTheBalloonsWinnerWords2":
                return winner("popTheBalloonsMatchWords2", "popTheBalloonsMatchPlayersWords", id(args, "matchKey"));
            case "deleteUser":
                ref("userMembership/" + callerUid()).removeValue();
                FirebaseAuth.getInstance().signOut(); // the account is gone with its record
                return "Success";
            default:
                throw new Exception("NOT_FOUND: no function named " + name);
        }
    }

    /** A fresh nonce, to be carried by a Play Integrity token as its request hash. */
    private static synchronized String requestHash() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        issuedNonces.add(nonce);
        return nonce;
    }

    /** "Success" when the token carries a nonce that requestHash issued and no token has used yet. */
    private static synchronized String validateToken(String token) {
        try {
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8));
            return issuedNonces.remove(payload.optString("requestHash")) ? "Success" : "Failed";
        } catch (Exception e) {
            return "Failed";
        }
    }

    /** Ids of the contestants with the most referrals (stored negative), most first, joined by ",". */
    private static String getTopReferrers() {
        List<Map.Entry<String, Long>> ranked = new ArrayList<>();
        for (Map.Entry<?, ?> e : children("referAndWinContestants").entrySet()) {
            Long referrals = asLong(child(e.getValue(), "referrals"));
            if (referrals != null && referrals < 0) ranked.add(Map.entry((String) e.getKey(), referrals));
        }
        if (ranked.isEmpty()) return "No referrers";
        ranked.sort(Map.Entry.<String, Long>comparingByValue().thenComparing(Map.Entry.comparingByKey()));
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Long> e : ranked.subList(0, Math.min(TOP_REFERRERS, ranked.size()))) ids.add(e.getKey());
        return String.join(",", ids);
    }

    private static String createDigTheCoinsUsers(String userId, String placements) {
        ref("digTheCoinsMatchPlayers/" + userId + "/placements").setValue(placements);
        ref("digTheCoinsMatchPlayers/" + userId + "/opponent").removeValue();
        return "Success";
    }

    /** Starts the host's match once it names opponentId, taking one ticket from each player. */
    private static String setMatchStart(String matchRoot, String hostId, String opponentId) {
        String match = matchRoot + "/" + hostId;
        if (!opponentId.equals(read(match + "/opponent")) || Long.valueOf(1).equals(asLong(read(match + "/isMatchStarted")))) {
            return "Failed";
        }
        ref(match + "/isMatchStarted").setValue(1);
        takeTicket(hostId);
        takeTicket(opponentId);
        return "Success";
    }

    private static void takeTicket(String userId) {
        Long tickets = asLong(read("userMembership/" + userId + "/tickets"));
        if (tickets != null && tickets > 0) ref("userMembership/" + userId + "/tickets").setValue(tickets - 1);
    }

    /** Digs a cell of the opponent's board and tells the opponent through its "opponent" node. */
    private static String checkDigTheCoinsCell(String pickText, String opponentId) {
        int pick;
        try {
            pick = Integer.parseInt(pickText);
        } catch (NumberFormatException e) {
            return "Invalid 1";
        }
        if (pick < 1 || pick > 9) return "Invalid 1";
        int frequency = 0;
        for (String cell : String.valueOf(read("digTheCoinsMatchPlayers/" + opponentId + "/placements")).split("\\s*,\\s*")) {
            if (cell.equals(String.valueOf(pick))) frequency++;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("isCorrect", frequency > 0 ? 1 : 0);
        result.put("frequency", frequency);
        result.put("pick", pick);
        ref("digTheCoinsMatchPlayers/" + opponentId + "/opponent").setValue(result);
        return frequency > 0 ? "Pick success " + frequency : "Pick failed";
    }

    private static String randomWords() throws Exception {
        List<String> pool = new ArrayList<>(wordList());
        Collections.shuffle(pool, random);
        return String.join(",", pool.subList(0, WORDS_PER_MATCH));
    }

    /**
     * The id of the match's better player (host = matchKey, joiner = its opponent): the higher
     * score, then the earlier first solve (smaller firstSolved); a full tie goes to the host.
     */
    private static String winner(String matchRoot, String playersRoot, String matchKey) {
        Object joiner = read(matchRoot + "/" + matchKey + "/opponent");
        if (!(joiner instanceof String) || joiner.equals("0")) return "Failed";
        String joinerId = (String) joiner;
        long hostScore = orDefault(asLong(read(playersRoot + "/" + matchKey + "/score")), 0);
        long joinerScore = orDefault(asLong(read(playersRoot + "/" + joinerId + "/score")), 0);
        if (hostScore != joinerScore) return hostScore > joinerScore ? matchKey : joinerId;
        long hostTime = orDefault(asLong(read(playersRoot + "/" + matchKey + "/firstSolved")), Long.MAX_VALUE);
        long joinerTime = orDefault(asLong(read(playersRoot + "/" + joinerId + "/firstSolved")), Long.MAX_VALUE);
        return joinerTime < hostTime ? joinerId : matchKey;
    }

    // ----- triggers -----

    /** Auth trigger: the first sign-in of an account creates its membership record. */
    public static void onUserCreated(FirebaseUser user) {
        String uid = user.getUid();
        String code = uid.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
        Uri photo = user.getPhotoUrl();
        Map<String, Object> record = new HashMap<>();
        record.put("displayName", user.getDisplayName());
        record.put("photoUri", photo == null ? null : photo.toString());
        record.put("emailAddress", user.getEmail());
        record.put("referralCode", code.substring(0, Math.min(6, code.length())));
        record.put("memberDate", ServerValue.TIMESTAMP);
        record.put("membershipType", "Member");
        ref("userMembership/" + uid).setValue(record);
    }

    /**
     * Database trigger, called after every write: a payment request under
     * paymentRequest{Paypal,GCash,Maya,Load}/<uid>/<points>/... takes the points from the user's
     * balance, adds a userPayments/<uid> entry and clears the request. A request the balance does
     * not cover is cleared without payment.
     */
    public static void onWrite(String path) {
        String[] parts = path.split("/");
        if (parts.length < 2) return;
        String mode;
        switch (parts[0]) {
            case "paymentRequestPaypal": mode = "paypal"; break;
            case "paymentRequestGCash": mode = "gcash"; break;
            case "paymentRequestMaya": mode = "maya"; break;
            case "paymentRequestLoad": mode = "load"; break;
            default: return;
        }
        String uid = parts[1];
        String requestPath = parts[0] + "/" + uid;
        for (Map.Entry<?, ?> request : children(requestPath).entrySet()) {
            Long points = asLong(request.getKey());
            if (points == null || points <= 0) continue;
            Long balance = asLong(read("userMembership/" + uid + "/balance"));
            if (balance == null || balance < points) continue;
            ref("userMembership/" + uid + "/balance").setValue(balance - points);
            ref("userPayments/" + uid).push().setValue(payment(mode, points, request.getValue()));
        }
        if (read(requestPath) != null) ref(requestPath).removeValue();
    }

    private static Map<String, Object> payment(String mode, long points, Object details) {
        long now = System.currentTimeMillis();
        String name = "", mobileNumber = "", paypalEmailAddress = "";
        if (mode.equals("paypal")) {
            paypalEmailAddress = String.valueOf(child(details, "paypalEmailAddress"));
        } else if (mode.equals("load")) {
            mobileNumber = String.valueOf(child(details, "mobileNumber"));
        } else if (details instanceof Map && !((Map<?, ?>) details).isEmpty()) {
            // GCash / Maya: <accountNumber>/name = account name
            Map.Entry<?, ?> account = ((Map<?, ?>) details).entrySet().iterator().next();
            mobileNumber = String.valueOf(account.getKey());
            name = String.valueOf(child(account.getValue(), "name"));
        }
        Map<String, Object> payment = new HashMap<>();
        payment.put("amount", mode.equals("paypal") ? points / (double) USD_CONVERSION : points / (double) PHP_CONVERSION);
        payment.put("createDate", now);
        payment.put("reversedCreateDate", -now);
        payment.put("modeOfPayment", mode);
        payment.put("status", 0);
        payment.put("isAudited", 0);
        payment.put("remarks", "");
        payment.put("name", name);
        payment.put("mobileNumber", mobileNumber);
        payment.put("paypalEmailAddress", paypalEmailAddress);
        return payment;
    }

    // ----- helpers -----

    private static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    private static Object read(String path) {
        return FirebaseDatabase.getInstance().read(path);
    }

    private static Map<?, ?> children(String path) {
        Object value = read(path);
        return value instanceof Map ? (Map<?, ?>) value : Collections.emptyMap();
    }

    private static Object child(Object node, String key) {
        return node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
    }

    private static Long asLong(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static long orDefault(Long value, long fallback) {
        return value == null ? fallback : value;
    }

    /** A required id argument; a callable given none fails as Firebase's INVALID_ARGUMENT. */
    private static String id(Map<?, ?> args, String key) {
        Object value = args.get(key);
        if (value == null || String.valueOf(value).isEmpty()) throw new IllegalArgumentException("INVALID_ARGUMENT: " + key);
        return String.valueOf(value);
    }

    private static String callerUid() throws Exception {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) throw new Exception("UNAUTHENTICATED");
        return user.getUid();
    }

    private static synchronized List<String> wordList() throws Exception {
        if (words == null) {
            List<String> list = new ArrayList<>();
            try (InputStream in = AppBackend.class.getResourceAsStream("/words.txt")) {
                if (in == null) throw new IllegalStateException("words.txt is not on the classpath");
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) list.add(line.trim());
                }
            }
            words = list;
        }
        return words;
    }
}
