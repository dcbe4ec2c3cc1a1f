/*
 * Stand-in for the Firebase Realtime Database, client and server in one: a single in-memory tree of
 * values for the process, addressed by '/'-separated paths. No network.
 */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps values only in this process's memory, never synced anywhere.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    final Map<String, Object> root = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
