/*
 * Stand-in for Cloud Firestore set options: only merge(), which makes DocumentReference.set
 * merge into the document instead of replacing it.
 */
package com.google.firebase.firestore;

public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {}

    public static SetOptions merge() { return MERGE; }
}
