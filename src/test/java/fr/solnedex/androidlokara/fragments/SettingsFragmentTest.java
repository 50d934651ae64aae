/*
 * Drives the settings tab of MainActivity under Robolectric after an organisation user has been
 * signed in through the AppTests helpers. The test reads the displayed user id and both link
 * targets, flips the two switches and the author spinner, then starts the activity again to check
 * that these choices were kept. It then presses the disconnect button and switches tab before the
 * sign-out settles. Finally it checks that no user remains, that SignInActivity is started next,
 * and that a later user without an organisation gets no patient spinner in the action bar.
 */
package fr.solnedex.androidlokara.fragments;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.activities.MainActivity;
import fr.solnedex.androidlokara.activities.SignInActivity;

import static fr.solnedex.androidlokara.AppTests.actionBarMenu;
import static fr.solnedex.androidlokara.AppTests.idle;
import static fr.solnedex.androidlokara.AppTests.nextStarted;
import static fr.solnedex.androidlokara.AppTests.orga;
import static fr.solnedex.androidlokara.AppTests.signIn;
import static fr.solnedex.androidlokara.AppTests.start;
import static fr.solnedex.androidlokara.AppTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /** J14: user id, links, persisted switches and author id, sign out to the sign-in screen. */
    @Test
    public void settingsPersistAndSignOutReturnsToSignIn() {
        // signIn returns the new user's id, which the settings screen must show after the "User
        // ID: " prefix.
        String uid = signIn(orga());
        MainActivity main = start(MainActivity.class, new Intent());
        View settings = settingsTab(main);
        assertEquals("User ID: " + uid, text(settings.findViewById(R.id.settings_userID)));
        assertEquals("https://company.example/fr/conditions-utilisation", link(settings, R.id.tosTextView));
        assertEquals("https://company.example/fr/politique-de-confidentialite", link(settings, R.id.policyTextView));
        Switch mac = settings.findViewById(R.id.switch_mac_display);
        Switch online = settings.findViewById(R.id.switch_online_saves);
        Spinner author = settings.findViewById(R.id.spinner_author_id);
        assertFalse(mac.isChecked());
        assertTrue(online.isChecked());
        assertTrue(author.isShown());
        // For an organisation user the spinner starts at position 1; the test moves it to 0 so
        // that the restart shows a change.
        assertEquals(1, author.getSelectedItemPosition());
        mac.performClick();
        online.performClick();
        author.setSelection(0);
        // idle runs the pending main-looper work before the activity is started a second time.
        idle();

        // The fresh activity must show the toggled values: mac display on, online saves off,
        // author at position 0.
        main = start(MainActivity.class, new Intent());
        settings = settingsTab(main);
        assertTrue(((Switch) settings.findViewById(R.id.switch_mac_display)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.switch_online_saves)).isChecked());
        assertEquals(0, ((Spinner) settings.findViewById(R.id.spinner_author_id)).getSelectedItemPosition());

        settings.findViewById(R.id.disconnect_button).performClick();
        // Another tab opened before the sign-out completes.
        main.findViewById(R.id.navigation_records).performClick();
        // Forces the records tab's fragment change to be applied right away, so the sign-out has
        // to finish after a tab switch has already happened.
        main.getFragmentManager().executePendingTransactions();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // nextStarted yields the next intent the app started; its component must be the sign-in
        // activity.
        assertEquals(SignInActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The next user, without an organisation, does not get the previous user's patient menu.
        signIn(null);
        // signIn(null) signs in a user without an organisation, and the spinner item must be
        // hidden on the new activity's action bar.
        assertFalse(actionBarMenu(start(MainActivity.class, new Intent())).findItem(R.id.spinner).isVisible());
    }

    /**
     * Clicks the settings navigation item and idles so the fragment transaction completes. It then
     * returns the fragment container, through which every settings widget is looked up.
     */
    private static View settingsTab(MainActivity main) {
        main.findViewById(R.id.navigation_settings).performClick();
        idle();
        return main.findViewById(R.id.fragment_container);
    }

    /**
     * Returns the URL of the first URLSpan found across the whole of the TextView's text; the text
     * must be Spanned and hold at least one URLSpan, otherwise the cast or the [0] index throws
     * and the test fails.
     */
    private static String link(View settings, int id) {
        CharSequence text = ((TextView) settings.findViewById(id)).getText();
        return ((Spanned) text).getSpans(0, text.length(), URLSpan.class)[0].getURL();
    }
}
