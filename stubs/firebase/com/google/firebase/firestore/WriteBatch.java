/*
 * Stand-in for a Cloud Firestore write batch: the documents set through it are all written
 * together when it is committed.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch {

    private final List<DocumentReference> references = new ArrayList<>();
    private final List<Map<String, Object>> data = new ArrayList<>();

    WriteBatch() {}

    /**
     * Queues replacing the document with the data, read now.
     */
    public WriteBatch set(DocumentReference documentRef, Object data) {
        references.add(documentRef);
        this.data.add(DocumentReference.toMap(data));
        return this;
    }

    public Task<Void> commit() {
        synchronized (FirebaseFirestore.DOCUMENTS) {
            for (int i = 0; i < references.size(); i++) {
                references.get(i).set(data.get(i));
            }
        }
        return Tasks.forResult(null);
    }
}
