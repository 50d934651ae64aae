package fr.solnedex.androidlokara.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.Settings;
import fr.solnedex.androidlokara.utils.Insoles;
import fr.solnedex.androidlokara.utils.RecordSavedStatus;
import fr.solnedex.androidlokara.utils.ScannedInsoles;
import fr.solnedex.insolestandin.InsoleStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: runs the app as its user does, from Home through scan and calibration to the
 * record screen, with insole stand-ins as the devices and a signed-in user of ORGA.
 */
public class InsoleFlow {
    public static final String USER = "user-1";
    public static final String ORGA = "orga-1";
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> main;
    /** The intent of the screen opened last from Home, whose result Home gets back. */
    private Intent fromHome;
    private Intent last;
    private final Map<InsoleStandIn, String> addresses = new HashMap<>();

    /**
     * Drops what the previous test left in the app's singletons, signs the user in, turns
     * Bluetooth on, grants location and storage and shows MAC addresses in the scan list.
     */
    public InsoleFlow() {
        Insoles.getInstance().disconnect();
        ScannedInsoles.getInstance().flush();
        ScannedInsoles.getInstance().clearListeners();
        RecordSavedStatus.getInstance().reset();
        FirebaseAuth.getInstance().signIn(USER);
        FirebaseFirestore.getInstance().collection("users").document(USER)
                .set(Collections.singletonMap("orgaId", ORGA));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.setMacAddressDisplay(app, true);
    }

    /**
     * A protocol 0 insole of size 40 with 80 % battery, whose MAC address ends with its number.
     */
    public InsoleStandIn insole(int number, boolean right) {
        return insole(number, 40, right, 80);
    }

    public InsoleStandIn insole(int number, int size, boolean right, int battery) {
        String address = String.format("00:11:22:33:%02d:%02d", size, number);
        InsoleStandIn insole = new InsoleStandIn(address, number, size, right, 0, battery);
        addresses.put(insole, address);
        return insole;
    }

    public String address(InsoleStandIn insole) {
        return addresses.get(insole);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper until the condition holds, for work the app does on its own timer
     * threads (calibration, algorithm init).
     */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /**
     * Opens the app on Home.
     */
    public MainActivity home() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Builds and shows the activity the app started last.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> next() throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        last = intent;
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /**
     * Lays the screen out, so lists make their rows.
     */
    public static void layout(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
    }

    /**
     * @return the views with this id under root, in layout order
     */
    public static List<View> find(View root, int id) {
        List<View> found = new ArrayList<>();
        if (root.getId() == id) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    /**
     * @return the scan list's row of the insole with this MAC address
     */
    public View row(Activity scan, InsoleStandIn insole) {
        layout(scan);
        for (View mac : find(scan.getWindow().getDecorView(), R.id.insole_mac_address)) {
            if (((TextView) mac).getText().toString().equals(address(insole))) {
                View list = mac;
                while (!(list instanceof RecyclerView)) list = (View) list.getParent();
                return ((RecyclerView) list).findContainingItemView(mac);
            }
        }
        throw new AssertionError("not listed: " + address(insole));
    }

    /**
     * From Home, taps the record type, ticks the insoles in the scan list, connects them and, unless
     * the type is synchro, calibrates them.
     *
     * @return the record screen
     */
    public ActivityController<RecordActivity> record(int recordTypeButton, InsoleStandIn... insoles) throws Exception {
        if (main == null) home();
        for (InsoleStandIn insole : insoles) insole.advertise();
        ActivityController<ScanAndCalibrateActivity> scan = fromHome(recordTypeButton);
        for (InsoleStandIn insole : insoles) {
            row(scan.get(), insole).performClick();
        }
        click(scan.get(), R.id.button_selection_done);
        if (recordTypeButton != R.id.button_synchro) {
            waitFor(() -> scan.get().findViewById(R.id.button_calibration_done) != null);
            for (int side : new int[]{R.id.left_calibration_button, R.id.right_calibration_button}) {
                View button = scan.get().findViewById(side);
                if (button.getVisibility() == View.VISIBLE) button.performClick();
            }
            waitFor(() -> scan.get().findViewById(R.id.button_calibration_done).isEnabled());
            click(scan.get(), R.id.button_calibration_done);
        }
        return next();
    }

    /**
     * A second later (Home drops taps within 500 ms of the last one), taps this button on Home and
     * shows the screen it opens.
     */
    public <T extends Activity> ActivityController<T> fromHome(int button) throws Exception {
        idleFor(1000);
        click(main.get(), button);
        ActivityController<T> screen = next();
        fromHome = last;
        return screen;
    }

    /**
     * Each insole walks count strides of 1 s, one at a time as time passes.
     */
    public static void walk(int count, float strideLength, InsoleStandIn... insoles) {
        for (int i = 0; i < count; i++) {
            for (InsoleStandIn insole : insoles) insole.sendStrides(1, strideLength, 1000);
            idleFor(1000);
        }
    }

    /**
     * Returns to Home from the record screen, as Android delivers its result.
     */
    public void backHome(ActivityController<RecordActivity> record) {
        record.pause().stop().destroy();
        shadowOf(main.get()).receiveResult(fromHome, Activity.RESULT_CANCELED, null);
        idle();
    }
}
