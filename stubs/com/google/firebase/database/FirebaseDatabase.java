// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory tree per process. A
// write takes effect at once; listener events and task completions are posted to the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Keeps the whole database in one in-memory tree with no server, so unlike the real Firebase
 * client no write can be rejected and no listener is ever cancelled.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /**
     * Null, a leaf (String, Boolean, Long or Double) or a non-empty TreeMap of children. A map is
     * never changed once it is in the tree: a write copies the maps along its path, so snapshots
     * can share the nodes they were made from.
     */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    /** Sets each change (keyed by a path relative to base, "" for base itself) and notifies listeners. */
    synchronized Task<Void> write(String[] base, Map<String, Object> changes) {
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            root = put(root, path(base, change.getKey()), 0, change.getValue());
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            if (!registration.once) {
                refresh(registration);
            }
        }
        // The task always succeeds, posted to the main thread after the write, whereas the real
        // client completes it only once the server accepts the write and fails it when the server
        // refuses.
        final TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        post(() -> done.setResult(null));
        return done.getTask();
    }

    synchronized void listen(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
        Registration registration = new Registration(query, value, child, once);
        registration.lastNode = nodeAt(root, query.path);
        registration.lastResult = query.apply(registration.lastNode);
        registrations.add(registration);
        if (child != null) {
            childEvents(registration, Collections.<String, Object>emptyMap(), asMap(registration.lastResult));
        } else {
            valueEvent(registration, registration.lastResult);
        }
    }

    /** Removes the listener from every query on the path. */
    synchronized void unlisten(String[] path, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (Arrays.equals(registration.query.path, path)
                    && (registration.value == listener || registration.child == listener)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    private synchronized void remove(Registration registration) {
        registration.active = false;
        registrations.remove(registration);
    }

    private void refresh(Registration registration) {
        Object node = nodeAt(root, registration.query.path);
        if (node == registration.lastNode) {
            return;
        }
        registration.lastNode = node;
        Object result = registration.query.apply(node);
        if (registration.child != null) {
            childEvents(registration, asMap(registration.lastResult), asMap(result));
        } else if (!Objects.equals(result, registration.lastResult)) {
            valueEvent(registration, result);
        }
        registration.lastResult = result;
    }

    private void valueEvent(final Registration registration, Object result) {
        final DataSnapshot snapshot = new DataSnapshot(registration.query.key(), result);
        post(() -> {
            if (registration.active) {
                if (registration.once) {
                    remove(registration);
                }
                registration.value.onDataChange(snapshot);
            }
        });
    }

    /** Posts the child events that turn the window before into the window now. */
    private void childEvents(final Registration registration, Map<String, Object> before, Map<String, Object> now) {
        // Only removed, added and changed events are raised; unlike the real client, onChildMoved
        // is never called, even when a change reorders a child in an ordered query.
        final ChildEventListener listener = registration.child;
        for (Map.Entry<String, Object> entry : before.entrySet()) {
            if (!now.containsKey(entry.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                fire(registration, () -> listener.onChildRemoved(snapshot));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> entry : now.entrySet()) {
            final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
            final String previousName = previous;
            if (!before.containsKey(entry.getKey())) {
                fire(registration, () -> listener.onChildAdded(snapshot, previousName));
            } else if (!before.get(entry.getKey()).equals(entry.getValue())) {
                fire(registration, () -> listener.onChildChanged(snapshot, previousName));
            }
            previous = entry.getKey();
        }
    }

    private static void fire(final Registration registration, final Runnable event) {
        post(() -> {
            if (registration.active) {
                event.run();
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    /** A copy of node with value at path; maps left empty are dropped. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] path, int depth, Object value) {
        if (depth == path.length) {
            return value;
        }
        if (!(node instanceof Map) && value == null) {
            return node;
        }
        TreeMap<String, Object> copy = node instanceof Map
                ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = put(copy.get(path[depth]), path, depth + 1, value);
        if (child == null) {
            copy.remove(path[depth]);
        } else {
            copy.put(path[depth], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    static Object nodeAt(Object node, String[] path) {
        for (String name : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(name);
        }
        return node;
    }

    /** base followed by the non-empty '/'-separated segments of relative. */
    static String[] path(String[] base, String relative) {
        List<String> parts = new ArrayList<>(Arrays.asList(base));
        for (String part : relative.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }

    /** A stored copy of a written value: nested TreeMaps (null for empty), String, Boolean, Long, Double. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Map) {
            TreeMap<String, Object> copy = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    copy.put(String.valueOf(entry.getKey()), child);
                }
            }
            return copy.isEmpty() ? null : copy;
        }
        // Unlike the real client, which also stores Lists and maps other objects through their
        // getters and public fields, any type not listed above is refused with this exception.
        throw new IllegalArgumentException("Cannot store a " + value.getClass().getName()
                + "; use a Map, String, Boolean, Number or null");
    }

    /** One listener on one query, with the node and result it last saw. */
    private static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean once;
        volatile boolean active = true;
        Object lastNode;
        Object lastResult;

        Registration(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
            this.query = query;
            this.value = value;
            this.child = child;
            this.once = once;
        }
    }
}
