/*
 * Stand-in for FirebaseUI Auth: builds the Intent of a plain email sign-in screen
 * (AuthUIStandInActivity) and signs the user out of FirebaseAuth.
 */
package com.firebase.ui.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() { return INSTANCE; }

    public SignInIntentBuilder createSignInIntentBuilder() { return new SignInIntentBuilder(); }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    /**
     * A sign-in provider. The plain screen signs in by email whatever the providers, so a config
     * carries nothing.
     */
    public static class IdpConfig {

        private IdpConfig() {}

        public static class GoogleBuilder {
            public IdpConfig build() { return new IdpConfig(); }
        }

        public static class EmailBuilder {
            public IdpConfig build() { return new IdpConfig(); }
        }
    }

    /**
     * The plain screen shows no logo, smart lock nor terms, so these settings are left unused.
     */
    public static class SignInIntentBuilder {

        private SignInIntentBuilder() {}

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) { return this; }

        public SignInIntentBuilder setLogo(int logo) { return this; }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) { return this; }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            return this;
        }

        /**
         * @return the Intent starting AuthUIStandInActivity in the application
         */
        public Intent build() {
            return new Intent(ActivityThread.currentApplication(), AuthUIStandInActivity.class);
        }
    }
}
