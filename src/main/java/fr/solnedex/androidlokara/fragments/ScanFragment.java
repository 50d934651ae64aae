/*
 * Runs the insole scan step. A BluetoothButton child starts scans through a ScanManager built on
 * attach, and each insole found is added to the shared ScannedInsoles list that a
 * ListInsolesFragment child displays. The next-step button is enabled through the Insoles pair
 * listener whenever the pair has an insole. Pressing it stops the scan, starts connecting, and
 * notifies the host activity, which must implement NextStepScanListener. onAttach builds
 * scanManager before onCreate builds scanButton, whose ready callback calls startScan. onDetach
 * clears the pair listener and the host. If nothing has been scanned yet, the view triggers a scan
 * itself.
 */
package fr.solnedex.androidlokara.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.fragments.list_scan.ListInsolesFragment;
import fr.solnedex.androidlokara.utils.Insoles;
import fr.solnedex.androidlokara.utils.ScannedInsoles;
import fr.solnedex.bluetoothbuttonapi.fragments.BluetoothButton;
import fr.solnedex.bluetoothbuttonapi.interfaces.BluetoothInterface;
import fr.solnedex.insoleapi.managers.ScanManager;
import fr.solnedex.insoleapi.models.Insole;

public class ScanFragment extends Fragment {

    private BluetoothButton scanButton;
    private ProgressBar progressBar;
    private Button nextStepButton;
    /**
     * Host callback, set in commonOnAttach and cleared on detach. Next-step clicks are ignored
     * while it is null.
     */
    private NextStepScanListener listener = null;
    private ScanManager scanManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The button update is posted to the UI thread in setNextStepButtonState, so it works
        // whichever thread calls onUpdate.
        Insoles.getInstance().setPairListener(new Insoles.updatePairListener() {
            @Override
            public void onUpdate() {
                setNextStepButtonState(Insoles.getInstance().getPair().hasInsole());
            }
        });

        // Built in onCreate rather than with the view, so it outlives view rebuilds; the isAdded
        // check in onViewCreated relies on that.
        scanButton = new BluetoothButton();

        Bundle args = new Bundle();
        args.putString("text", getString(R.string.button_scan));
        scanButton.setArguments(args);
        scanButton.setBluetoothInterface(new BluetoothInterface() {
            @Override
            public void onReady() {
                startScan();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.scan_progress);
        nextStepButton = view.findViewById(R.id.button_selection_done);

        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // listener and scanManager are both assigned in commonOnAttach, so a non-null
                    // listener means scanManager exists.
                    scanManager.stop();
                    Insoles.getInstance().startConnectionProcess(getActivity());
                    listener.onNextStepScan();
                }
            }
        });

        // A fresh list fragment is built on each view creation, but it is attached only in the
        // same transaction as the first add of scanButton.
        Fragment listInsolesFragment = new ListInsolesFragment();
        // The children stay added when only this view is rebuilt, so they are added once.
        if (!scanButton.isAdded()) {
            getChildFragmentManager()
                .beginTransaction()
                .add(R.id.list_insoles_container, listInsolesFragment)
                .add(R.id.start_scan_button_container, scanButton)
                .commit();
        }

        // The scan starts automatically only when the shared list is empty; with earlier results
        // present, the user starts it from the button.
        if(ScannedInsoles.getInstance().getInsoles().isEmpty()) {
            scanButton.manualClick();
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // Both overloads route to commonOnAttach, because older platforms call only the Activity
        // version.
        commonOnAttach(activity);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        commonOnAttach(context);
    }

    private void commonOnAttach(Context context){

        // Fails fast on attach if the host cannot receive the next-step callback.
        if (!(context instanceof NextStepScanListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement ScanFragment.NextStepScanListener");
        }

        listener = (NextStepScanListener) context;

        scanManager = new ScanManager(context, new ScanManager.ScanInterface() {
            @Override
            public void onStart() {
                setProgressBarVisibility(View.VISIBLE);
            }

            @Override
            public void newInsole(Insole insole) {
                Log.d("DEBUG", "new insole: " + insole.getMacAddress() );
                // Each insole reported by the scan is appended to the shared list that the list
                // fragment reads.
                ScannedInsoles.getInstance().add(insole);
            }

            @Override
            public void onStop() {
                setProgressBarVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Clears the pair listener so Insoles no longer calls into this fragment once it has left
        // its activity.
        Insoles.getInstance().setPairListener(null);
        listener = null;
    }

    public interface NextStepScanListener {
        void onNextStepScan();
    }

    private void setProgressBarVisibility(int visibility){
        // Scan callbacks can arrive before onViewCreated has found the progress bar; until then
        // the change is skipped.
        if(progressBar == null){
            return;
        }

        progressBar.setVisibility(visibility);
    }

    private void setNextStepButtonState(final boolean enabled){
        Activity activity = getActivity();
        if(activity == null || nextStepButton == null){
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nextStepButton.setEnabled(enabled);
            }
        });
    }

    private void startScan(){
        if(scanManager != null){
            scanManager.start();
            scanButton.disable();
            // The Handler is bound to the calling thread's looper. The button stays disabled for
            // 2000 ms after a start, so repeated taps cannot restart the scan straight away.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(scanButton != null){
                        scanButton.enable();
                    }
                }
            }, 2000);
        }
    }
}
