/*
 * Stand-in for a Cloud Firestore document reference: the path of a document in the in-memory
 * database of FirebaseFirestore, with its reads and writes.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        synchronized (FirebaseFirestore.DOCUMENTS) {
            return Tasks.forResult(new DocumentSnapshot(getId(), FirebaseFirestore.DOCUMENTS.get(path)));
        }
    }

    /**
     * Replaces the whole document with the data (a map, or an object stored as the map of its
     * getters), creating it if needed.
     */
    public Task<Void> set(Object data) {
        synchronized (FirebaseFirestore.DOCUMENTS) {
            FirebaseFirestore.DOCUMENTS.put(path, toMap(data));
        }
        return Tasks.forResult(null);
    }

    /**
     * Merges the data into the document, creating it if needed; nested maps are merged too and
     * fields not in the data are kept. SetOptions.merge() is the only option.
     */
    public Task<Void> set(Object data, SetOptions options) {
        synchronized (FirebaseFirestore.DOCUMENTS) {
            Map<String, Object> document = FirebaseFirestore.DOCUMENTS.get(path);
            if (document == null) {
                document = new HashMap<>();
                FirebaseFirestore.DOCUMENTS.put(path, document);
            }
            merge(document, toMap(data));
        }
        return Tasks.forResult(null);
    }

    /**
     * Replaces the given top-level fields; the task fails when the document does not exist.
     */
    public Task<Void> update(Map<String, Object> data) {
        synchronized (FirebaseFirestore.DOCUMENTS) {
            Map<String, Object> document = FirebaseFirestore.DOCUMENTS.get(path);
            if (document == null) {
                return Tasks.forException(new IllegalStateException("NOT_FOUND: no document to update: " + path));
            }
            document.putAll(data);
        }
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object old = into.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) {
                Map<String, Object> merged = new HashMap<>((Map<String, Object>) old);
                merge(merged, (Map<String, Object>) e.getValue());
                into.put(e.getKey(), merged);
            } else {
                into.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * @return a copy of the map, or for any other object its getters' values, getFoo() and for a
     * boolean isFoo() giving the field foo
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toMap(Object data) {
        if (data instanceof Map) {
            return new HashMap<>((Map<String, Object>) data);
        }
        Map<String, Object> map = new HashMap<>();
        for (Method m : data.getClass().getMethods()) {
            String name = m.getName();
            int prefix = name.startsWith("get") ? 3
                    : name.startsWith("is") && m.getReturnType() == boolean.class ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || m.getParameterTypes().length > 0
                    || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) {
                continue;
            }
            try {
                map.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), m.invoke(data));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot read " + name + " of " + data, e);
            }
        }
        return map;
    }
}
