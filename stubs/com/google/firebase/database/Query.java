// Stand-in for Firebase Realtime Database's Query: a path, optionally narrowed by orderByChild,
// endAt and limitToLast, that listeners can be added to.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase database;
    final String[] path;
    private final String[] orderBy;   // child path to order by, or null to order by key
    private final String endAt;       // inclusive upper bound, or null
    private final int limit;          // keep the last this many, or 0 for all

    Query(FirebaseDatabase database, String[] path, String[] orderBy, String endAt, int limit) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.endAt = endAt;
        this.limit = limit;
    }

    /**
     * A second ordering silently replaces the first here, whereas the real client throws when two
     * orderBy calls are combined on one query.
     */
    public Query orderByChild(String childPath) {
        return new Query(database, path, FirebaseDatabase.path(new String[0], childPath), endAt, limit);
    }

    public Query endAt(String value) {
        return new Query(database, path, orderBy, value, limit);
    }

    /**
     * Unlike the real client, which throws for a limit below one or for a second limit, any value
     * is kept and 0 means no limit.
     */
    public Query limitToLast(int limit) {
        return new Query(database, path, orderBy, endAt, limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, null, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, null, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unlisten(path, listener);
    }

    String key() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    /**
     * What this query sees of the node at its path: the node itself when unfiltered, otherwise its
     * chosen children in query order (null when none).
     */
    @SuppressWarnings("unchecked")
    Object apply(Object node) {
        if (orderBy == null && endAt == null && limit == 0) {
            return node;
        }
        if (!(node instanceof Map)) {
            return null;
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
            if (endAt == null || compare(orderValue(entry), endAt) <= 0) {
                entries.add(entry);
            }
        }
        if (orderBy != null) {
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int byValue = Query.compare(orderValue(a), orderValue(b));
                    return byValue != 0 ? byValue : a.getKey().compareTo(b.getKey());
                }
            });
        }
        int from = limit == 0 ? 0 : Math.max(0, entries.size() - limit);
        LinkedHashMap<String, Object> window = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries.subList(from, entries.size())) {
            window.put(entry.getKey(), entry.getValue());
        }
        return window.isEmpty() ? null : window;
    }

    private Object orderValue(Map.Entry<String, Object> entry) {
        // Keys compare as plain strings, whereas the real client puts keys that parse as 32-bit
        // integers first and sorts them by number.
        return orderBy == null ? entry.getKey() : FirebaseDatabase.nodeAt(entry.getValue(), orderBy);
    }

    /** Orders missing values first, then booleans, numbers, strings and maps. */
    private static int compare(Object a, Object b) {
        int byRank = Integer.compare(rank(a), rank(b));
        if (byRank != 0 || a == null || a instanceof Map) {
            return byRank;
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((String) a).compareTo((String) b);
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2
                : value instanceof String ? 3 : 4;
    }
}
