// Stands in for Firebase Realtime Database's DatabaseException (invalid paths or data, and
// DatabaseError.toException()).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
