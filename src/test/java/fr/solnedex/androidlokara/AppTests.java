package fr.solnedex.androidlokara;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import fr.solnedex.androidlokara.activities.MainActivity;
import fr.solnedex.androidlokara.utils.RecordWrapper;
import fr.solnedex.androidpaliosrecord.Record;
import fr.solnedex.androidproductdios.models.DiosStride;
import fr.solnedex.androidproductdios.models.DiosStride1;
import fr.solnedex.insoleapi.datastream.InsoleDataStream;
import fr.solnedex.insoleapi.models.MetricFrame;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the app's screen tests: a signed-in user seeded in the Firestore stand-in,
 * activities started as Android starts them, and record files written by the app's own writer.
 */
public final class AppTests {

    private AppTests() {}

    /** Runs what the app and its Task listeners posted on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** @return a new organisation id */
    public static String orga() {
        return "orga-" + UUID.randomUUID();
    }

    /**
     * Signs in a new user; a non-null orgaId is stored in users/{uid} as the app reads it.
     * @return the uid
     */
    public static String signIn(String orgaId) {
        String uid = "user-" + UUID.randomUUID();
        FirebaseAuth.getInstance().signIn(uid);
        if (orgaId != null) {
            Map<String, Object> user = new HashMap<>();
            user.put("orgaId", orgaId);
            FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
        }
        return uid;
    }

    /** Stores a patient of the organisation the way the app stores one. */
    public static void addPatient(String orgaId, String id, String firstname, String surname) {
        Map<String, Object> patient = new HashMap<>();
        patient.put("firstname", firstname);
        patient.put("surname", surname);
        patient.put("birthdate", "1980-01-02");
        patient.put("gender", "other");
        FirebaseFirestore.getInstance().collection("organisations").document(orgaId)
                .collection("patients").document(id).set(patient);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity of an intent the app started, checking it is of this type. */
    public static <T extends Activity> T follow(Class<T> type, Intent started) {
        assertEquals(type.getName(), started.getComponent().getClassName());
        return start(type, started);
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The action bar's menu of an AppCompat activity. */
    public static Menu actionBarMenu(Activity activity) {
        idle();
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** @return the text of the snackbar shown in the activity, or null */
    public static String snackbar(Activity activity) {
        idle();
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Texts of the shown TextViews under view, in layout order. */
    public static ArrayList<String> texts(View view) {
        ArrayList<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            texts.add(text(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Opens the main screen's Records tab. */
    public static View recordsTab() {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.navigation_records).performClick();
        idle();
        return main.findViewById(R.id.fragment_container);
    }

    /** The folder the app saves its records in, emptied. */
    public static File recordsFolder() {
        File folder = InsoleDataStream.getDirectoryFile(RecordWrapper.directoryName);
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            assertTrue(f.delete());
        }
        return folder;
    }

    /**
     * Saves a record as the record screen does (online storage off), then gives its file the
     * name of a record started at time, e.g. "2026-03-01_15-30-00".
     */
    public static File saveRecord(String time, int recordType, DiosStride... strides) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File folder = InsoleDataStream.getDirectoryFile(RecordWrapper.directoryName);
        ArrayList<String> before = new ArrayList<>(Arrays.asList(folder.list()));
        Settings.setUseOnlineStorage(context, false);
        RecordWrapper.recordType = recordType;
        Record record = new RecordWrapper(context).getRecord();
        record.start();
        for (DiosStride stride : strides) {
            record.newDiosStride(stride, context);
        }
        record.stop(context, "", "");
        ArrayList<String> after = new ArrayList<>(Arrays.asList(folder.list()));
        after.removeAll(before);
        assertEquals(1, after.size());
        File file = new File(folder, time + "_metrics.csv");
        assertTrue(new File(folder, after.get(0)).renameTo(file));
        return file;
    }

    /**
     * A stride as the insole sends it (protocol 1), heel strike, toe off and next heel strike in
     * ms on the client clock after 940000.
     */
    public static DiosStride1 stride(String side, float length, int heelStrike, int toeOff, int nextHeelStrike, int flag) {
        ByteBuffer metrics = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        metrics.putShort((short) 60000).putShort((short) 0).putFloat(length).putFloat(0.1f)
                .putShort((short) heelStrike).putShort((short) nextHeelStrike).putShort((short) toeOff)
                .put((byte) 3).put((byte) flag);
        ByteBuffer capa = ByteBuffer.allocate(20);
        ByteBuffer cop = ByteBuffer.allocate(18);
        DiosStride1 stride = new DiosStride1(new ArrayList<>(Arrays.asList(
                new MetricFrame(1, (ByteBuffer) metrics.rewind()),
                new MetricFrame(2, capa), new MetricFrame(3, cop))), side);
        // Insole time 60000 is client time 1000000, as after a synchro.
        stride.updateClientTimestamp(60000, 1000000);
        return stride;
    }
}
