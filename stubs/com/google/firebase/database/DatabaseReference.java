// Stands in for Firebase Realtime Database's DatabaseReference: a path in FirebaseDatabase's
// in-memory tree that can be written, removed and listened to.
package com.google.firebase.database;

import java.util.List;
import java.util.Random;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, null, null, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, FirebaseDatabase.append(path, pathString));
    }

    /** A child with a new chronologically ordered key, as Firebase's push ids are. */
    public DatabaseReference push() {
        return child(nextPushId());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void setValue(Object value) {
        db.write(path, value, null, this);
    }

    public void setValue(Object value, CompletionListener listener) {
        db.write(path, value, listener, this);
    }

    public void removeValue() {
        db.write(path, null, null, this);
    }

    public void removeValue(CompletionListener listener) {
        db.write(path, null, listener, this);
    }

    /** Runs the handler on the current value and writes its result, with no write in between. */
    public void runTransaction(Transaction.Handler handler) {
        db.transact(path, handler, this);
    }

    static void checkKey(String key) {
        if (key.isEmpty() || key.matches(".*[.#$\\[\\]].*")) {
            throw new DatabaseException("Invalid Firebase Database path: " + key
                    + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
        }
    }

    /** 8 characters of time then 12 random ones, bumped when two ids share a millisecond. */
    private static synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(id);
    }
}
