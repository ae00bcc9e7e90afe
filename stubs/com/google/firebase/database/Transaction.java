// Stands in for Firebase Realtime Database's Transaction: a handler reads a node's current value
// and either writes a new one (success) or leaves it as it is (abort), with no other write between.
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean success;
        final Object value;

        Result(boolean success, Object value) {
            this.success = success;
            this.value = value;
        }
    }

    public static Result success(MutableData data) {
        return new Result(true, data.getValue());
    }

    public static Result abort() {
        return new Result(false, null);
    }
}
