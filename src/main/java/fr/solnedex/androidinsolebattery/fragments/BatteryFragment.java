/*
 * Shows a battery charge percentage in one ImageView as one of several battery icons, and tints it
 * red when the charge is low. updateLevel always stores the level, but draws it only once the
 * ImageView has been looked up. Until then, onViewCreated draws the stored level when the view is
 * built. The static helpers map a level to an icon and give the alert tint, and need no instance.
 */
package fr.solnedex.androidinsolebattery.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.solnedex.androidinsolebattery.R;

public class BatteryFragment extends Fragment {
    private ImageView battery;
    /**
     * -1 means no level has been received yet, so onViewCreated draws nothing.
     */
    private int SOC = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_battery, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        battery = view.findViewById(R.id.insolebatteryapi_battery);

        if (SOC != -1) {
            updateDisplay(SOC);
        }
    }

    public void updateLevel(int newSOC) {
        SOC = newSOC;

        // Before onViewCreated the ImageView is still null; the stored level is drawn later by
        // onViewCreated.
        if(battery == null) {
            return;
        }

        updateDisplay(newSOC);
    }

    private void updateDisplay(int mSOC) {
        battery.setImageResource(getDrawableId(mSOC));
        // Uses the same threshold of 10 as the alert icon, so the red tint comes with that icon.
        if(mSOC <= 10) {
            battery.setColorFilter(getBatteryColorAlert());
        } else {
            battery.clearColorFilter();
        }
    }

    public static int getBatteryColorAlert() {
        return Color.argb(255, 213,0,0);
    }

    public static int getDrawableId(int mSOC) {
        // Bands are upper-inclusive: 10 gives the alert icon, 11 to 20 the 20 icon, 45 the 50 icon
        // and 95 the full icon. Anything outside 0 to 100, such as the initial -1, gives the
        // unknown icon.
        if (mSOC < 0 || mSOC > 100) {
            return R.drawable.ic_battery_unknown_black_24dp;
        } else if (mSOC <= 10) {
            return R.drawable.ic_battery_alert_black_24dp;
        } else if (mSOC <= 20) {
            return R.drawable.ic_battery_20_black_24dp;
        } else if (mSOC <= 30) {
            return R.drawable.ic_battery_30_black_24dp;
        } else if (mSOC <= 50) {
            return R.drawable.ic_battery_50_black_24dp;
        } else if (mSOC <= 60) {
            return R.drawable.ic_battery_60_black_24dp;
        } else if (mSOC <= 80) {
            return R.drawable.ic_battery_80_black_24dp;
        } else if (mSOC <= 90) {
            return R.drawable.ic_battery_90_black_24dp;
        } else {
            return R.drawable.ic_battery_full_black_24dp;
        }
    }
}
