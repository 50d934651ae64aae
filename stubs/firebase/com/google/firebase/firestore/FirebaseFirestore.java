/*
 * Stand-in for Cloud Firestore: a database kept in memory for the whole process. Documents are
 * keyed by their full path, e.g. "records/{recordID}/dios/{strideID}". Writes are applied at once
 * and their tasks are already complete.
 */
package com.google.firebase.firestore;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /**
     * Fields of each existing document by path, sorted so a collection lists its documents in id
     * order. Guarded by itself, as writes come from several threads.
     */
    static final Map<String, Map<String, Object>> DOCUMENTS = new TreeMap<>();

    public static FirebaseFirestore getInstance() { return INSTANCE; }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    public WriteBatch batch() { return new WriteBatch(); }
}
