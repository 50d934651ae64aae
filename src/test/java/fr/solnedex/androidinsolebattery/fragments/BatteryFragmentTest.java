/*
 * Checks BatteryFragment in a plain host activity under Robolectric. A level set before the view
 * exists still shows once the fragment is attached. Levels of 10 or less get the alert icon with
 * an alert tint, and the tint clears above 10. Each icon band is tested at both of its ends. The
 * table test calls the static getDrawableId directly, so it needs no view.
 */
package fr.solnedex.androidinsolebattery.fragments;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;

import fr.solnedex.androidinsolebattery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * L11: the battery fragment in a plain host activity, and its level thresholds.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryFragmentTest {

    @Test
    public void showsIconForLevelAndAlertTintAtTenOrLess() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BatteryFragment fragment = new BatteryFragment();
        // A level given before the view exists is shown once it does.
        fragment.updateLevel(55);
        // commitNow attaches the fragment at once, so its view and the icon looked up next exist
        // right after this line.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ImageView icon = host.findViewById(R.id.insolebatteryapi_battery);
        // getCreatedFromResId tells which drawable resource the icon was built from; 55 lies in
        // the 51 to 60 band, hence the 60 icon.
        assertEquals(R.drawable.ic_battery_60_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertNull(icon.getColorFilter());

        fragment.updateLevel(10);
        assertEquals(R.drawable.ic_battery_alert_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(new PorterDuffColorFilter(BatteryFragment.getBatteryColorAlert(), PorterDuff.Mode.SRC_ATOP),
                icon.getColorFilter());
        // The tint goes once the level is above 10 again.
        fragment.updateLevel(45);
        assertEquals(R.drawable.ic_battery_50_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertNull(icon.getColorFilter());
    }

    @Test
    public void levelThresholdsPickTheIcon() {
        // Each row pairs a level with its expected icon; rows sit on both edges of every band, and
        // -1 and 101 lie outside 0 to 100, so they give the unknown icon.
        int[][] levels = {
                {-1, R.drawable.ic_battery_unknown_black_24dp}, {101, R.drawable.ic_battery_unknown_black_24dp},
                {0, R.drawable.ic_battery_alert_black_24dp}, {10, R.drawable.ic_battery_alert_black_24dp},
                {11, R.drawable.ic_battery_20_black_24dp}, {20, R.drawable.ic_battery_20_black_24dp},
                {21, R.drawable.ic_battery_30_black_24dp}, {30, R.drawable.ic_battery_30_black_24dp},
                {31, R.drawable.ic_battery_50_black_24dp}, {50, R.drawable.ic_battery_50_black_24dp},
                {51, R.drawable.ic_battery_60_black_24dp}, {60, R.drawable.ic_battery_60_black_24dp},
                {61, R.drawable.ic_battery_80_black_24dp}, {80, R.drawable.ic_battery_80_black_24dp},
                {81, R.drawable.ic_battery_90_black_24dp}, {90, R.drawable.ic_battery_90_black_24dp},
                {91, R.drawable.ic_battery_full_black_24dp}, {100, R.drawable.ic_battery_full_black_24dp}};
        for (int[] level : levels) {
            // The message names the level, since every row runs inside this one test.
            assertEquals("level " + level[0], level[1], BatteryFragment.getDrawableId(level[0]));
        }
    }
}
