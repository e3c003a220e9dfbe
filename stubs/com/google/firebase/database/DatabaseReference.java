// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-memory tree
// that can be written to, and read like any query.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    /** 64 key characters in ascending ASCII order, so fixed-width keys sort like their numbers. */
    private static final String DIGITS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastTime;
    private static long sequence;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        super(database, path, null, null, 0);
    }

    /** The location at a relative path, which may hold '/'. */
    public DatabaseReference child(String relative) {
        return new DatabaseReference(database, FirebaseDatabase.path(path, relative));
    }

    /** A new child whose key sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(newKey());
    }

    public String getKey() {
        return key();
    }

    public Task<Void> setValue(Object value) {
        return database.write(path, Collections.singletonMap("", FirebaseDatabase.normalize(value)));
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            changes.put(entry.getKey(), FirebaseDatabase.normalize(entry.getValue()));
        }
        return database.write(path, changes);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** 8 characters of milliseconds, 6 of a counter within the millisecond, 6 random. */
    private static synchronized String newKey() {
        long now = Math.max(System.currentTimeMillis(), lastTime);
        sequence = now == lastTime ? sequence + 1 : 0;
        lastTime = now;
        StringBuilder key = new StringBuilder(20);
        appendDigits(key, now, 8);
        appendDigits(key, sequence, 6);
        appendDigits(key, RANDOM.nextLong(), 6);
        return key.toString();
    }

    private static void appendDigits(StringBuilder key, long value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            key.append(DIGITS.charAt((int) (value >>> (6 * i)) & 63));
        }
    }
}
