/*
 * Stand-in for a Cloud Firestore collection reference: the path of a collection in the in-memory
 * database of FirebaseFirestore.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CollectionReference {

    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    /**
     * @return a reference to a new document with a unique random id
     */
    public DocumentReference document() {
        return document(UUID.randomUUID().toString().replace("-", ""));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(path + "/" + documentPath);
    }

    /**
     * Writes the data (a map, or an object stored as the map of its getters) to a new document.
     */
    public Task<DocumentReference> add(Object data) {
        DocumentReference reference = document();
        reference.set(data);
        return Tasks.forResult(reference);
    }

    /**
     * @return the existing documents directly in this collection, in id order
     */
    public Task<QuerySnapshot> get() {
        String prefix = path + "/";
        List<DocumentSnapshot> documents = new ArrayList<>();
        synchronized (FirebaseFirestore.DOCUMENTS) {
            for (Map.Entry<String, Map<String, Object>> e : FirebaseFirestore.DOCUMENTS.entrySet()) {
                String key = e.getKey();
                if (key.startsWith(prefix) && key.indexOf('/', prefix.length()) < 0) {
                    documents.add(new DocumentSnapshot(key.substring(prefix.length()), e.getValue()));
                }
            }
        }
        return Tasks.forResult(new QuerySnapshot(documents));
    }
}
