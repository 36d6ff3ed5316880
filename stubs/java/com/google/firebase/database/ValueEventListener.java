package com.google.firebase.database;

/**
 * Stand-in for ValueEventListener of the Firebase Realtime Database client (firebase-database is not
 * served).
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
