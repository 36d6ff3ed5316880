package com.google.firebase.database;

/**
 * Stand-in for DataSnapshot of the Firebase Realtime Database client (firebase-database is not
 * served): the value at a path when a listener is told.
 */
public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
