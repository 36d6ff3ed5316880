/*
 * Keeps one in-memory tree per URL with no network; each write replaces the value at a path and
 * posts snapshots to overlapping listeners.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for FirebaseDatabase of the Firebase Realtime Database client (firebase-database is not
 * served). One in-memory tree per database URL, no network: values written under a path are kept,
 * and the listeners on that path, its parents and its children get their value on the main thread.
 */
public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Map.Entry<String, ValueEventListener>> listeners = new ArrayList<>();
    private Object tree;

    public static synchronized FirebaseDatabase getInstance(String url) {
        FirebaseDatabase database = instances.get(url);
        if (database == null) {
            database = new FirebaseDatabase();
            instances.put(url, database);
        }
        return database;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized void write(String path, Object value) {
        tree = with(tree, keys(path), 0, value);
        for (Map.Entry<String, ValueEventListener> listener : listeners) {
            String at = listener.getKey();
            // Each overlapping listener is called again even when its value is unchanged, unlike
            // the Firebase client, which fires only on a change.
            if (at.isEmpty() || path.isEmpty() || at.equals(path)
                    || at.startsWith(path + "/") || path.startsWith(at + "/")) {
                deliver(listener);
            }
        }
    }

    synchronized void listen(String path, ValueEventListener listener) {
        Map.Entry<String, ValueEventListener> entry = new AbstractMap.SimpleEntry<>(path, listener);
        listeners.add(entry);
        deliver(entry);
    }

    private void deliver(Map.Entry<String, ValueEventListener> listener) {
        Object node = tree;
        for (String key : keys(listener.getKey())) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        final DataSnapshot snapshot = new DataSnapshot(node);
        mainHandler.post(() -> listener.getValue().onDataChange(snapshot));
    }

    private static String[] keys(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** A copy of node with value put under keys[i..]; null for an empty tree. */
    private static Object with(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            if (!(value instanceof Map)) return value;
            Object copy = null;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy = with(copy, new String[]{String.valueOf(entry.getKey())}, 0, entry.getValue());
            }
            return copy;
        }
        Map<String, Object> map = new HashMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) map.put((String) entry.getKey(), entry.getValue());
        }
        Object child = with(map.get(keys[i]), keys, i + 1, value);
        if (child == null) map.remove(keys[i]); else map.put(keys[i], child);
        return map.isEmpty() ? null : map;
    }
}
