// Stand-in for Firebase Realtime Database's ValueEventListener: receives the whole value at a query.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
