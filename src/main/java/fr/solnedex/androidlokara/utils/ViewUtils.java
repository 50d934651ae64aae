/*
 * Replaces the fragment in a container of an activity and does nothing when the activity is null.
 * The commit is scheduled, not run at once.
 */
package fr.solnedex.androidlokara.utils;

import android.app.Activity;
import android.app.Fragment;

public class ViewUtils {
    public static void changeFragment(int containerViewId, Fragment fragment, Activity activity) {
        if (activity == null) {
            return;
        }
        activity.getFragmentManager().beginTransaction()
                .replace(containerViewId, fragment)
                .commit();
    }
}
