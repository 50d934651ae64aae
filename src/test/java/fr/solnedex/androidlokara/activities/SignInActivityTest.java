/*
 * Robolectric tests of sign-in. The first test follows a signed-out launch through MainActivity,
 * SignInActivity and the sign-in screen it starts for result, then on to MainActivity. The second
 * checks the messages shown when that screen returns a cancel or an error. Since activities are
 * only created, the test fills the screen's edit field, presses its button and then hands the
 * screen's result back to SignInActivity itself.
 */
package fr.solnedex.androidlokara.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.firebase.ui.auth.AuthUIStandInActivity;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import fr.solnedex.androidlokara.R;

import java.util.List;

import static fr.solnedex.androidlokara.AppTests.follow;
import static fr.solnedex.androidlokara.AppTests.nextStarted;
import static fr.solnedex.androidlokara.AppTests.snackbar;
import static fr.solnedex.androidlokara.AppTests.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    /** J1: launcher, sign-in screen, crash reports tagged, main screen. */
    @Test
    public void signedOutUserSignsInAndReachesMainScreen() {
        // Signing out first makes MainActivity, started from the launch intent, finish and start
        // the sign-in screen.
        FirebaseAuth.getInstance().signOut();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = start(MainActivity.class, launch);
        assertTrue(launcher.isFinishing());

        SignInActivity signIn = follow(SignInActivity.class, nextStarted());
        // The intent SignInActivity starts for result is kept so the result can be delivered
        // against the same request.
        ShadowActivity.IntentForResult forResult = shadowOf(signIn).getNextStartedActivityForResult();
        AuthUIStandInActivity screen = follow(AuthUIStandInActivity.class, forResult.intent);
        ((EditText) screen.findViewById(android.R.id.edit)).setText("j1@example.com");
        screen.findViewById(android.R.id.button1).performClick();
        assertTrue(screen.isFinishing());
        // Robolectric does not route a finished activity's result back on its own, so the screen's
        // result code and intent are passed to SignInActivity explicitly.
        shadowOf(signIn).receiveResult(forResult.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        // A user exists after that result. The uid must appear in the latest Crashlytics log
        // message, showing that crash reports are tagged with the signed-in user.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertTrue(signIn.isFinishing());
        Crashlytics.logException(new Exception("j1"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Crashlytics");
        assertTrue(logs.get(logs.size() - 1).msg.contains(uid));

        // SignInActivity finishes and starts MainActivity, which this time stays open with its
        // navigation view.
        MainActivity main = follow(MainActivity.class, nextStarted());
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.navigation));
    }

    /** Leaving the sign-in screen, and each failure, shows its message and opens nothing. */
    @Test
    public void leftOrFailedSignInShowsItsMessage() {
        FirebaseAuth.getInstance().signOut();
        // A null intent stands for leaving the screen. The next two carry named error codes, and
        // the last carries 42, which must show auth_unknown_response.
        Intent[] results = {
                null,
                new Intent().putExtra(IdpResponse.EXTRA_ERROR_CODE, ErrorCodes.NO_NETWORK),
                new Intent().putExtra(IdpResponse.EXTRA_ERROR_CODE, ErrorCodes.UNKNOWN_ERROR),
                new Intent().putExtra(IdpResponse.EXTRA_ERROR_CODE, 42)};
        // Kept in step with results by index: entry i is the snackbar text expected for
        // results[i].
        int[] messages = {R.string.auth_cancelled, R.string.auth_no_network,
                R.string.auth_unknown_error, R.string.auth_unknown_response};
        for (int i = 0; i < results.length; i++) {
            // A fresh SignInActivity per case, so each message is read from a screen that has
            // shown no other.
            SignInActivity signIn = start(SignInActivity.class, new Intent());
            Intent authIntent = shadowOf(signIn).getNextStartedActivityForResult().intent;
            // All four results come back as RESULT_CANCELED, and only the intent differs between
            // them.
            shadowOf(signIn).receiveResult(authIntent, Activity.RESULT_CANCELED, results[i]);
            assertEquals(signIn.getString(messages[i]), snackbar(signIn));
            assertFalse(signIn.isFinishing());
            // The last screen started is still the sign-in screen, not the main one.
            assertEquals(authIntent, nextStarted());
        }
    }
}
