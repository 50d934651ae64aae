/*
 * Stand-in for Firebase Auth: holds the signed-in user of the process. The sign-in screen
 * stand-in (com.firebase.ui.auth.AuthUIStandInActivity), or a test, signs a user in with signIn.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() { return INSTANCE; }

    /**
     * @return the signed-in user, or null when signed out
     */
    public FirebaseUser getCurrentUser() { return currentUser; }

    /**
     * Makes a user with this uid the current one.
     */
    public void signIn(String uid) { currentUser = new FirebaseUser(uid); }

    public void signOut() { currentUser = null; }
}
