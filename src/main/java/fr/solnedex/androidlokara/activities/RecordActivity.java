/*
 * Runs one insole recording session: it waits until the insole pair is ready, then lets the user
 * start, pause and resume a record of the type held in RecordWrapper.recordType. An insole data
 * listener feeds strides, distance, battery, connection and synchro events into the record and the
 * on-screen metrics, but only while isInPlay is true. A record ends by a manual save, the end of a
 * countdown, a distance threshold or the end of a synchro process. Each ending goes through
 * saveRecord, which pauses, stops the record with the organisation and patient ids and closes the
 * screen.
 */
package fr.solnedex.androidlokara.activities;

import android.support.v7.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.solnedex.androidinsolebattery.fragments.BatteryFragment;
import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.Settings;
import fr.solnedex.androidlokara.app.SolneDexApplication;
import fr.solnedex.androidlokara.fragments.metrics.DistanceMetric;
import fr.solnedex.androidlokara.fragments.metrics.StrideLengthMetric;
import fr.solnedex.androidlokara.fragments.metrics.VelocityMetric;
import fr.solnedex.androidlokara.manager.FetchUserCallback;
import fr.solnedex.androidlokara.manager.data.Patient;
import fr.solnedex.androidlokara.utils.AuthorID;
import fr.solnedex.androidlokara.utils.CrashlyticsWrapper;
import fr.solnedex.androidlokara.utils.Insoles;
import fr.solnedex.androidlokara.utils.RecordSavedStatus;
import fr.solnedex.androidlokara.utils.RecordWrapper;
import fr.solnedex.androidproductdios.models.DiosStride;
import fr.solnedex.androidproductdios.utils.RecordTypes;
import fr.solnedex.androidproductdios.utils.StrideFlags;
import fr.solnedex.androidproductdios.utils.SynchroWrapper;
import fr.solnedex.insoleapi.endpoints.requests.Synchro;
import fr.solnedex.insoleapi.models.Insole;

import java.io.IOException;
import java.util.Locale;

public class RecordActivity extends AppCompatActivity {
    private static final String TAG = "RecordActivity";
    /**
     * Patient id passed to stop when an organisation id is known but no patient is selected.
     */
    private static final String UNKNOWN_PATIENT_ID = "UNKNOWN_PATIENT_ID";

    /**
     * Battery fragments are created in onCreate only for the insoles present in the pair, so
     * either may stay null.
     */
    private BatteryFragment leftBattery;
    private TextView leftDisconnectMsg;
    private BatteryFragment rightBattery;
    private TextView rightDisconnectMsg;
    /**
     * Set once by startRecord and never cleared; it switches the play button from starting a
     * record to pausing and resuming it, and freezes the ready-state UI.
     */
    private boolean mHasStartedRecord = false;

    /**
     * Created only for non-synchro records by setMetricsFragments; they stay null in synchro mode.
     */
    private VelocityMetric velocityMetric;
    private StrideLengthMetric strideLengthMetric;
    private DistanceMetric distanceMetric;

    private Chronometer chronometer;
    private TextView countDownTimerText;
    /**
     * Rebuilt on every resume from the remaining time, because a cancelled CountDownTimer cannot
     * be restarted where it stopped.
     */
    private CountDownTimer countDownTimer;

    private ProgressBar mProgressWaitReady;
    private ProgressBar mProgressSynchroTotal;
    private ProgressBar mProgressSynchroLeft;
    private ProgressBar mProgressSynchroRight;
    private ProgressBar mProgressSynchroLeftBatch;
    private ProgressBar mProgressSynchroRightBatch;
    private FloatingActionButton playPauseButton;
    private Button saveRecordButton;

    /**
     * Shown when leaving a record that has at least one stride; built once in onCreate.
     */
    private AlertDialog saveAndQuitDialog;

    /**
     * True while data is being recorded; every stride, distance and miss callback is ignored while
     * it is false.
     */
    private boolean isInPlay=false;
    /**
     * Set only by startRecord for SYNCHRO records; it selects the synchro stride path and the
     * cleanup in onDestroy.
     */
    private boolean mIsSynchro = false;

    /**
     * Holds the negative of the elapsed chronometer time in ms, so adding it to the current clock
     * gives the base to resume from.
     */
    private long chronometerTimePassed=0;
    /**
     * Remaining countdown time in ms, starting at 360000 (six minutes) and updated on each tick so
     * a resume continues from it.
     */
    private long countDownTimerMilliSecondsRemaining=360000;

    /**
     * Null until the first start, which is how back and up navigation tell that nothing was
     * recorded.
     */
    private RecordWrapper record=null;
    /**
     * Returned by startSynchroProcess and used by onStride to collect synchro strides.
     */
    private SynchroWrapper mSynchroWrapper;

    /**
     * Filled asynchronously by the getOrgaId callback; it stays null if that call fails or the
     * user saves first.
     */
    private String mOrgaId;
    /**
     * Read at the same time as the organisation id, so it is also null until the callback
     * succeeds.
     */
    private Patient mSelectedPatient;

    /**
     * Builds the screen for the current record type: battery fragments for the insoles present, a
     * countdown or a chronometer, synchro progress bars or metric fragments, then the patient
     * label, buttons, data listener and save-and-quit dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        setTitle(R.string.app_name);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (Insoles.getInstance().getPair().hasLeftInsole()) {
            leftBattery = new BatteryFragment();
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.left_battery, leftBattery)
                    .commit();

            // Shows the last known charge at once instead of waiting for the next battery event.
            leftBattery.updateLevel(Insoles.getInstance().getLeftLastSOC());
        }

        if (Insoles.getInstance().getPair().hasRightInsole()) {
            rightBattery = new BatteryFragment();
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.right_battery, rightBattery)
                    .commit();

            rightBattery.updateLevel(Insoles.getInstance().getRightLastSOC());
        }

        leftDisconnectMsg = findViewById(R.id.left_disconnect_msg);
        rightDisconnectMsg = findViewById(R.id.right_disconnect_msg);
        chronometer = findViewById(R.id.chronometer_widget);
        countDownTimerText = findViewById(R.id.text_countdown);

        // Duration-based records show the countdown text in place of the chronometer.
        if (RecordTypes.isDurationBased(RecordWrapper.recordType)){
            chronometer.setVisibility(View.INVISIBLE);
            countDownTimerText.setVisibility(View.VISIBLE);
        }

        // Synchro records show progress bars instead of metrics, so setMetricsFragments is skipped
        // and the metric fields stay null.
        if (RecordWrapper.recordType == RecordTypes.SYNCHRO){
            mProgressSynchroTotal = findViewById(R.id.progress_synchro_total);
            mProgressSynchroLeft = findViewById(R.id.progress_synchro_left);
            mProgressSynchroRight = findViewById(R.id.progress_synchro_right);
            mProgressSynchroLeftBatch = findViewById(R.id.progress_synchro_left_batch);
            mProgressSynchroRightBatch = findViewById(R.id.progress_synchro_right_batch);
            mProgressSynchroTotal.setVisibility(View.VISIBLE);
            mProgressSynchroLeft.setVisibility(View.VISIBLE);
            mProgressSynchroRight.setVisibility(View.VISIBLE);
            mProgressSynchroLeftBatch.setVisibility(View.VISIBLE);
            mProgressSynchroRightBatch.setVisibility(View.VISIBLE);
        } else {
            setMetricsFragments();
        }

        setRecordTypeText();

        // The organisation id and the selected patient arrive together; until this callback runs,
        // saveRecord takes the path for a missing organisation.
        SolneDexApplication.getInstance().getFirestoreManager().getOrgaId(new FetchUserCallback() {
            @Override
            public void onSuccess(String orgaId) {
                mOrgaId = orgaId;
                mSelectedPatient = SolneDexApplication.getInstance().getCurrentSelectedPatient();
                String selectedPatientName = getString(R.string.no_patient);

                // The label defaults to the no-patient text and is replaced by the full name only
                // when a patient is both present and marked as selected.
                if (mSelectedPatient != null && mSelectedPatient.getIsSelected()) {
                    selectedPatientName = mSelectedPatient.getFirstname() + " " + mSelectedPatient.getLastname();
                    ((TextView) findViewById(R.id.patient_name)).setText(String.format(getString(R.string.selected_patient), selectedPatientName));
                }

                ((TextView) findViewById(R.id.patient_name)).setText(String.format(getString(R.string.selected_patient), selectedPatientName));
            }

            @Override
            public void onFailed() {}
        });

        mProgressWaitReady = findViewById(R.id.progress_wait_ready);
        playPauseButton = findViewById(R.id.button_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press starts the record; after that the same button toggles between
                // pause and resume.
                if (mHasStartedRecord) {
                    if (isInPlay){
                        pauseRecord();
                    } else {
                        resumeRecord();
                    }
                } else {
                    startRecord();
                }
            }
        });

        saveRecordButton = findViewById(R.id.save_record);
        saveRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRecord(true);
            }
        });

        // Registering here routes all insole events to this activity; onDestroy removes it.
        Insoles.getInstance().setInsolesDataListener(getInsolesDataListener());

        // Dialog for leaving with unsaved strides: yes saves, no resumes, and any other dismissal
        // also resumes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.text_dialog_confirm_save_and_quit)
                .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        saveRecord(true);
                    }
                })
                .setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismissing the dialog also fires the dismiss listener, whose second
                        // resumeRecord returns at once because isInPlay is already true.
                        if (saveAndQuitDialog != null) {
                            resumeRecord();
                            saveAndQuitDialog.dismiss();
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Any dismissal, including back or an outside touch, resumes recording,
                        // unless the record was just saved and the screen is closing.
                        if (!isFinishing()) {
                            resumeRecord();
                        }
                    }
                });

        saveAndQuitDialog = builder.create();
        // Hides the play button and shows the waiting spinner until the pair reports ready.
        updateUIReadyInsoles();

        // The author label is shown when switching is allowed or the stored author index is not
        // the default.
        if (AuthorID.canSwitch() || !AuthorID.isDefaultIndex(Settings.getAuthorIdIndex(this))) {
            TextView authorIDText = findViewById(R.id.text_author_id);
            authorIDText.setVisibility(View.VISIBLE);
            authorIDText.setText(getString(R.string.text_author_id_display, AuthorID.getName(Settings.getAuthorIdIndex(this))));
        }
    }

    /**
     * Cleans the synchro handlers of every insole if a synchro was started, detaches the data
     * listener and cancels any running countdown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mIsSynchro){
            for (Insole insole : Insoles.getInstance().getPair().getInsoles()){
                insole.getRequestHandler().getHandlerSynchro().clean();
            }
        }

        Insoles.getInstance().setInsolesDataListener(null);
        // A record left without saving may still be counting down; its end must not save it.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onBackPressed(){
        // With no record or no strides the record is dismissed and the screen closes; with strides
        // the user is asked whether to save.
        if(record!=null && record.getRecord()!=null) {
            if (record.getRecord().getCounters().getStrideCounter().getValue() > 0){
                pauseRecord();
                saveAndQuitDialog.show();
            }else{
                // A failed dismiss is only logged, and the screen closes anyway.
                try {
                    record.getRecord().dismiss(RecordActivity.this);
                } catch (IOException e) {
                    CrashlyticsWrapper.logException(TAG, e);
                }
                super.onBackPressed();
            }
        }else{
            super.onBackPressed();
        }
    }

    /**
     * The up arrow follows the same rules as the back key but closes with finish().
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if(record!=null && record.getRecord()!=null) {
                    if (record.getRecord().getCounters().getStrideCounter().getValue() > 0){
                        pauseRecord();
                        saveAndQuitDialog.show();
                    }else{
                        try {
                            record.getRecord().dismiss(RecordActivity.this);
                        } catch (IOException e) {
                            CrashlyticsWrapper.logException(TAG, e);
                        }
                        finish();
                    }
                }else{
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Order matters: managers and metrics are reset, a fresh record is started, then resumeRecord
     * runs while isInPlay is still false so it does not return early.
     */
    private void startRecord() {
        if (RecordWrapper.recordType == RecordTypes.SYNCHRO) {
            mIsSynchro = true;
        }

        // Resets the stride processing state so nothing from an earlier session carries into this
        // record.
        Insoles.getInstance().resetProductDiosManagers();
        if (!mIsSynchro) {
            // Metric fragments exist only outside synchro mode, hence the guard.
            velocityMetric.resetMetric();
            strideLengthMetric.resetMetric();
            distanceMetric.resetMetric();
        }

        chronometerTimePassed = 0;
        // Each start makes a new record and resets the chronometer offset to zero.
        record = new RecordWrapper(this);
        record.getRecord().start();
        resumeRecord();

        mHasStartedRecord = true;
        isInPlay=true;

        if (mIsSynchro) {
            // The synchro process starts only after recording is active, so its strides are not
            // dropped by the isInPlay check.
            mSynchroWrapper = Insoles.getInstance().startSynchroProcess();
        }
    }

    /**
     * Returns early when already recording, which makes repeated calls from the dialog harmless.
     */
    private void resumeRecord(){
        if (isInPlay){
            return;
        }
        // Flushes pending stride data so what was buffered before the pause is handled before
        // recording goes on.
        Insoles.getInstance().flushProductDiosManagers();

        isInPlay=true;

        updateUISaveButton(View.INVISIBLE);
        updateUIPlayPauseButton(false);

        // In synchro mode the play button is disabled once running, so the user cannot pause; the
        // end comes from onSynchroDone.
        if (RecordWrapper.recordType == RecordTypes.SYNCHRO) {
            playPauseButton.setEnabled(false);
        } else if (RecordTypes.isDurationBased(RecordWrapper.recordType)) {
            countDownTimer = createCountDownTimer();
            countDownTimer.start();
        } else {
            // Example: paused after 5000 ms, the offset is -5000, so the base is set 5000 ms in
            // the past and the display resumes at 00:05.
            chronometer.setBase(SystemClock.elapsedRealtime()+chronometerTimePassed);
            chronometer.start();
        }
    }

    /**
     * Returns early when not recording, so saveRecord can call it after the dialog has already
     * paused.
     */
    private void pauseRecord(){
        if (!isInPlay){
            return;
        }

        Insoles.getInstance().flushProductDiosManagers();
        isInPlay=false;

        // The save button appears only when at least one stride was counted and the record is not
        // a synchro.
        if (record.getRecord().getCounters().getStrideCounter().getValue() > 0 && !mIsSynchro) {
            updateUISaveButton(View.VISIBLE);
        }
        updateUIPlayPauseButton(true);

        if (RecordTypes.isDurationBased(RecordWrapper.recordType)) {
            countDownTimer.cancel();
        } else {
            // Base minus now is the negative elapsed time; with base 1000 and now 6000 this stores
            // -5000 for resumeRecord.
            chronometerTimePassed=chronometer.getBase() - SystemClock.elapsedRealtime();
            chronometer.stop();
        }
    }

    /**
     * Ends the record; isManualRecord is false for the countdown end, a reached distance and a
     * finished synchro, and it picks the vibration and the saved-status counter.
     */
    private void saveRecord(boolean isManualRecord){
        // Automatic endings vibrate for one second; API 26 and above use VibrationEffect, older
        // versions the plain duration call.
        if (!isManualRecord) {
            // Vibrate for 1 second
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if(vibrator != null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(1000);
                }
            }
        }

        // Flushes and pauses before stopping, so the last strides reach the record and no timer
        // keeps running.
        Insoles.getInstance().flushProductDiosManagers();
        pauseRecord();
        chronometerTimePassed=0;

        // Adds the insoles' connection times to the record before it is stopped.
        Insoles.getInstance().pushConnectionTimes(record.getRecord());

        // Without an organisation id the record is stopped with empty ids and the screen closes
        // without counting a saved record.
        if (mOrgaId == null || mOrgaId.isEmpty()) {
            try {
                record.getRecord().stop(this,"","");
            } catch (IOException e) {
                CrashlyticsWrapper.logException(TAG, e);
            }
            RecordActivity.this.finish();
            return;
        }

        try {
            // The patient id is used only for a selected patient; otherwise the record is filed
            // under UNKNOWN_PATIENT_ID.
            if (mSelectedPatient != null && mSelectedPatient.getIsSelected()) {
                record.getRecord().stop(this, mOrgaId, mSelectedPatient.getId());
            } else {
                record.getRecord().stop(this, mOrgaId, UNKNOWN_PATIENT_ID);
            }
        } catch (IOException e) {
            CrashlyticsWrapper.logException(TAG, e);
        }

        // Each save is counted once as manual or automatic before the screen closes.
        if (isManualRecord) {
            RecordSavedStatus.getInstance().newManualRecord();
        } else {
            RecordSavedStatus.getInstance().newAutomaticRecord();
        }

        RecordActivity.this.finish();
    }

    /**
     * Builds the listener that turns insole events into record data and UI updates; the UI changes
     * go through runOnUiThread.
     */
    private Insoles.insolesDataListener getInsolesDataListener(){
        return new Insoles.insolesDataListener() {
            @Override
            public void onStride(DiosStride stride) {
                // Strides that arrive while paused are dropped.
                if (isInPlay){
                    if (mIsSynchro) {
                        // Each stride uses the synchro handler of its own side: its timestamp is
                        // mapped to client time, the stride is added to the current batch, and the
                        // handler is told that side's batch count.
                        boolean isRightStride = stride.isRightSide();
                        Synchro handlerSync = Insoles.getInstance().getPair().getSide(isRightStride).getRequestHandler().getHandlerSynchro();
                        stride.updateClientTimestamp(handlerSync.getInsoleSynchroTimestamp(), handlerSync.getClientSynchroTimestamp());
                        mSynchroWrapper.newDiosStrides(stride);
                        handlerSync.strideReceived(mSynchroWrapper.getNbStridesCurrentBatch(isRightStride));
                    } else if (StrideFlags.isDefault(stride, Insoles.getInstance().getPair().getSide(stride.isRightSide()).getProtocolVersion())) {
                        updateUIStride(stride);
                    }
                }
            }

            @Override
            public void onDistance(double distance) {
                // Distance feeds the display and then the threshold check that can end
                // distance-based records.
                if (isInPlay && !mIsSynchro) {
                    updateUIDistance(distance);
                    checkDistance(distance);
                }
            }

            @Override
            public void onPostProcessedStride(DiosStride stride){
                // Post-processed strides are written to the record in both modes; a write error is
                // logged and recording continues.
                if (isInPlay){
                    try {
                        record.getRecord().newDiosStride(stride, RecordActivity.this);
                    } catch (IOException e) {
                        CrashlyticsWrapper.logException(TAG, e);
                    }
                }
            }

            @Override
            public void onMissMetric(boolean isRightStride) {
                // Miss counts are kept per side and only for non-synchro records.
                if (isInPlay && !mIsSynchro){
                    if (isRightStride){
                        record.getRecord().getCounters().getRightMetricMissCounter().inc();
                    } else {
                        record.getRecord().getCounters().getLeftMetricMissCounter().inc();
                    }
                }
            }

            @Override
            public void onBattery(int soc, boolean isRightInsole) {
                updateUIBattery(soc, isRightInsole);
            }

            @Override
            public void onDisconnect(boolean isRightInsole) {
                updateUIDisconnect(isRightInsole);
            }

            @Override
            public void onConnect(boolean isRightInsole) {
                // Refreshes the ready state first, which only has an effect before the record is
                // started.
                updateUIReadyInsoles();
                updateUIConnect(isRightInsole);
            }

            @Override
            public void onSynchroDone() {
                // A finished synchro ends the record as an automatic save.
                saveRecord(false);
            }

            @Override
            public void onSynchroProgress(int progressInsoleL, int progressInsoleR, int progressTotal) {
                updateUISynchroProgress(progressInsoleL, progressInsoleR, progressTotal);
            }

            @Override
            public void onSynchroBatchProgress(int progress, boolean isRightSide) {
                updateUISynchroBatchProgress(progress, isRightSide);
            }
        };
    }

    // Distance-based records (10 m, 400 m, 25 ft) are saved once the distance is reached
    private void checkDistance(double distance){
        // Thresholds are in metres and the test is strictly greater than. 25 ft is 7.62 m.
        if ((RecordWrapper.recordType == RecordTypes.TEN_METERS && distance > 10.0) ||
            (RecordWrapper.recordType == RecordTypes.FOUR_HUNDRED_METERS && distance > 400.0) ||
            (RecordWrapper.recordType == RecordTypes.TWENTY_FIVE_FOOT && distance > 7.62)) {

            // The save runs on the UI thread because it changes views and closes the activity.
            RecordActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    saveRecord(false);
                }
            });
        }
    }

    private CountDownTimer createCountDownTimer(){
        // Counts down from the stored remaining time with a tick every 1000 ms.
        return new CountDownTimer(countDownTimerMilliSecondsRemaining, 1000){
            @Override
            public void onTick(long millisUntilFinished){
                countDownTimerMilliSecondsRemaining=millisUntilFinished;
                // Minutes are whole minutes and seconds the remainder; 125000 ms shows as 02:05.
                countDownTimerText.setText(String.format(Locale.US,"%02d:%02d",
                        millisUntilFinished / 60000,
                        millisUntilFinished % 60000 / 1000));
            }
            @Override
            public void onFinish(){
                // When time runs out the record is saved as automatic.
                saveRecord(false);
            }
        };
    }

    /**
     * Adds the three metric fragments in one transaction into their containers.
     */
    private void setMetricsFragments(){
        distanceMetric = new DistanceMetric();
        strideLengthMetric = new StrideLengthMetric();
        velocityMetric = new VelocityMetric();

        getFragmentManager()
                .beginTransaction()
                .add(R.id.metric_distance_container, distanceMetric)
                .add(R.id.metric_stride_length_container, strideLengthMetric)
                .add(R.id.metric_velocity_container, velocityMetric)
                .commit();
    }

    /**
     * Each known type fills the shared record-type string with that type's label.
     */
    private void setRecordTypeText(){
        String recordTypeText = "";
        // Any other value leaves the text empty.
        switch (RecordWrapper.recordType) {
            case RecordTypes.STANDARD:
                recordTypeText = getString(R.string.text_Record_types, getString(R.string.text_Standard));
                break;
            case RecordTypes.SIX_MIN:
                recordTypeText = getString(R.string.text_Record_types, getString(R.string.button_6_minutes));
                break;
            case RecordTypes.TEN_METERS:
                recordTypeText = getString(R.string.text_Record_types, getString(R.string.button_10_meters));
                break;
            case RecordTypes.FOUR_HUNDRED_METERS:
                recordTypeText = getString(R.string.text_Record_types, getString(R.string.button_400_meters));
                break;
            case RecordTypes.TWENTY_FIVE_FOOT:
                recordTypeText = getString(R.string.text_Record_types, getString(R.string.button_25_foot));
                break;
            case RecordTypes.SYNCHRO:
                recordTypeText = getString(R.string.text_Record_types, getString(R.string.text_Synchro));
                break;
        }
        TextView textRecordType = findViewById(R.id.text_record_type);
        textRecordType.setText(recordTypeText);
    }

    /**
     * Each event updates only the gauge of the side it came from.
     */
    private void updateUIBattery(final int soc, final boolean isRightInsole) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isRightInsole) {
                    rightBattery.updateLevel(soc);
                } else {
                    leftBattery.updateLevel(soc);
                }
            }
        });
    }

    /**
     * Shows the play button when the pair is ready and the spinner otherwise, but only before the
     * first start.
     */
    private void updateUIReadyInsoles() {
        // After the start, readiness changes such as a reconnect no longer hide the play button.
        if (mHasStartedRecord) return;
        // Readiness is read on the calling thread, and only the view change is posted to the UI
        // thread.
        final boolean isReady = Insoles.getInstance().isPairReady();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isReady) {
                    playPauseButton.show();
                    mProgressWaitReady.setVisibility(View.INVISIBLE);
                } else {
                    playPauseButton.hide();
                    mProgressWaitReady.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void updateUIConnect(final boolean isRightInsole) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isRightInsole) {
                    rightDisconnectMsg.setVisibility(View.INVISIBLE);
                } else {
                    leftDisconnectMsg.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void updateUIDisconnect(final boolean isRightInsole) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isRightInsole) {
                    rightDisconnectMsg.setVisibility(View.VISIBLE);
                } else {
                    leftDisconnectMsg.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Velocity and stride length come from the same stride and are updated together.
     */
    private void updateUIStride(final DiosStride stride) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                velocityMetric.updateMetric(stride.getVelocity());
                strideLengthMetric.updateMetric(stride.getStrideLength());
            }
        });
    }

    private void updateUIDistance(final double distance) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                distanceMetric.updateMetric(distance);
            }
        });
    }

    private void updateUISaveButton(final int visibility){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                saveRecordButton.setVisibility(visibility);
            }
        });
    }

    private void updateUISynchroProgress(final int progressInsoleL, final int progressInsoleR, final int progressTotal) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressSynchroTotal.setProgress(progressTotal);
                mProgressSynchroLeft.setProgress(progressInsoleL);
                mProgressSynchroRight.setProgress(progressInsoleR);
            }
        });
    }

    private void updateUISynchroBatchProgress(final int progress, final boolean isRightSide) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isRightSide) {
                    mProgressSynchroRightBatch.setProgress(progress);
                } else {
                    mProgressSynchroLeftBatch.setProgress(progress);
                }
            }
        });
    }

    /**
     * play true shows the play icon, meaning recording is paused; false shows the pause icon while
     * recording.
     */
    private void updateUIPlayPauseButton(final boolean play) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (play) {
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
                } else {
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_white_24dp));
                }
            }
        });
    }
}
