/*
 * Stand-in for a Cloud Storage reference: a location in the storage bucket, known by its path.
 */
package com.google.firebase.storage;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path + "/" + pathString);
    }

    /**
     * @return the path from the bucket root, e.g. "/records/{recordID}/imu"; "/" for the root
     */
    public String getPath() { return path.isEmpty() ? "/" : path; }
}
