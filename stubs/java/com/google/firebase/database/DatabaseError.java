package com.google.firebase.database;

/**
 * Stand-in for DatabaseError of the Firebase Realtime Database client (firebase-database is not
 * served). The in-memory stand-in has no network and never cancels a listener.
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public Exception toException() {
        return new RuntimeException(message);
    }
}
