// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of the data at a
// location (or of a query's result) when an event was raised.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    /** Null, a leaf, or a map nobody changes: a node of the tree or a query's ordered window. */
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /** The snapshot at a relative path, which may hold '/'; exists() is false when nothing is there. */
    public DataSnapshot child(String relative) {
        String[] parts = FirebaseDatabase.path(new String[0], relative);
        return new DataSnapshot(parts.length == 0 ? key : parts[parts.length - 1],
                FirebaseDatabase.nodeAt(value, parts));
    }

    /** The children in the order of the query that made this snapshot (by key otherwise). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** Null, a String, Boolean, Long, Double, or a fresh map of String keys to such values. */
    public Object getValue() {
        return plain(value);
    }

    /**
     * The value as type: Object gives the same as getValue(); a model class is made with its
     * no-arg constructor and each child goes to its setter (setXxx for child "xxx") or else to the
     * field of the child's name; children with neither are ignored.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(value, type);
    }

    private static Object plain(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            copy.put((String) entry.getKey(), plain(entry.getValue()));
        }
        return copy;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == String.class) {
            return String.valueOf(plain(value));
        }
        if ((type == boolean.class || type == Boolean.class) && value instanceof Boolean) {
            return value;
        }
        if ((type.isPrimitive() || Number.class.isAssignableFrom(type)) && value instanceof Number) {
            Object number = number((Number) value, type);
            if (number != null) {
                return number;
            }
        }
        Object plain = plain(value);
        if (type.isInstance(plain)) {
            return plain;
        }
        if (value instanceof Map && !type.isPrimitive() && !type.isInterface()) {
            return fill((Map<?, ?>) value, type);
        }
        throw new IllegalArgumentException("Cannot convert " + plain + " to " + type.getName());
    }

    private static Object number(Number value, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return value.intValue();
        } else if (type == long.class || type == Long.class) {
            return value.longValue();
        } else if (type == double.class || type == Double.class) {
            return value.doubleValue();
        }
        return null;
    }

    private static Object fill(Map<?, ?> children, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object model = constructor.newInstance();
            for (Map.Entry<?, ?> child : children.entrySet()) {
                setProperty(model, (String) child.getKey(), child.getValue());
            }
            return model;
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(type.getName() + " needs a no-arg constructor", e);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("Could not fill " + type.getName(), e.getCause());
        }
    }

    private static void setProperty(Object model, String name, Object value)
            throws IllegalAccessException, InvocationTargetException {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Class<?> type = model.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(setter) && method.getParameterTypes().length == 1
                        && !Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    method.invoke(model, convert(value, method.getParameterTypes()[0]));
                    return;
                }
            }
        }
        for (Class<?> type = model.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(model, convert(value, field.getType()));
                    return;
                }
            }
        }
    }
}
