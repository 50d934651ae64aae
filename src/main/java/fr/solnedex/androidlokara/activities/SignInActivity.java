/*
 * Signs the user in through FirebaseUI. onCreate immediately opens the provider picker, offering
 * Google and email accounts, and onActivityResult handles its result under RC_SIGN_IN. On success,
 * the Firebase user id is set as the crash-report identifier, MainActivity starts, and this screen
 * finishes. On failure, the screen stays and a snackbar explains why.
 */
package fr.solnedex.androidlokara.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.utils.CrashlyticsWrapper;

import java.util.Arrays;
import java.util.List;

public class SignInActivity extends AppCompatActivity {

    /**
     * Request code that ties the result in onActivityResult to the sign-in intent started in
     * onCreate.
     */
    private static final int RC_SIGN_IN = 123;

    // Choose authentication providers
    List<AuthUI.IdpConfig> providers = Arrays.asList(
            new AuthUI.IdpConfig.GoogleBuilder().build(),
            new AuthUI.IdpConfig.EmailBuilder().build());

    /**
     * Anchor for the error snackbars; it is looked up before the sign-in flow starts, so it is set
     * by the time a result arrives.
     */
    CoordinatorLayout coordinatorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_in);
        setTitle(R.string.app_name);

        coordinatorLayout = findViewById(R.id.root);

        // Create and launch sign-in intent
        startActivityForResult(AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setLogo(R.drawable.logo_margin)
                .setIsSmartLockEnabled(false)
                .setTosAndPrivacyPolicyUrls(
                        "https://company.example/fr/conditions-utilisation",
                        "https://company.example/fr/politique-de-confidentialite")
                .build(),
                RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            // Successfully signed in
            if (resultCode == RESULT_OK) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // A success result with no current user returns without navigating, leaving this
                // screen open and showing no message.
                if (user == null) {
                    return;
                }

                CrashlyticsWrapper.setIdentifier(user.getUid());

                // Start MainActivity
                startActivity(new Intent(SignInActivity.this, MainActivity.class));
                // Finishing removes the sign-in screen from the back stack, so pressing back from
                // MainActivity does not return here.
                finish();
            } else {
                // Sign in failed
                if (response == null) {
                    // User cancelled the sign-in flow
                    showSnackBar(R.string.auth_cancelled);
                    return;
                }

                // A failure response with no error object is reported the same way as an
                // unrecognised error code.
                if (response.getError() == null) {
                    showSnackBar(R.string.auth_unknown_response);
                    return;
                }

                if (response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
                    showSnackBar(R.string.auth_no_network);
                    return;
                }

                if (response.getError().getErrorCode() == ErrorCodes.UNKNOWN_ERROR) {
                    showSnackBar(R.string.auth_unknown_error);
                    return;
                }

                showSnackBar(R.string.auth_unknown_response);
            }
        }
    }

    @MainThread
    private void showSnackBar(int errorMessageRes) {
        Snackbar.make(coordinatorLayout, errorMessageRes, Snackbar.LENGTH_LONG).show();
    }
}
