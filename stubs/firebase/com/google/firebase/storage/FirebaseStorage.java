/*
 * Stand-in for Cloud Storage: gives references to locations in the storage bucket. Nothing is
 * stored.
 */
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() { return INSTANCE; }

    /**
     * @return the reference to the bucket root
     */
    public StorageReference getReference() { return new StorageReference(""); }
}
