/*
 * Stand-in for a Cloud Firestore document snapshot: a copy of a document's fields when it was
 * read from the in-memory database of FirebaseFirestore.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {

    private final String id;
    private final Map<String, Object> data;

    /**
     * @param data the document's fields, or null when it does not exist
     */
    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data == null ? null : new HashMap<>(data);
    }

    public String getId() { return id; }

    public boolean exists() { return data != null; }

    /**
     * @return the fields, or null when the document does not exist
     */
    public Map<String, Object> getData() { return data == null ? null : new HashMap<>(data); }

    public Object get(String field) { return data == null ? null : data.get(field); }

    public String getString(String field) { return (String) get(field); }
}
