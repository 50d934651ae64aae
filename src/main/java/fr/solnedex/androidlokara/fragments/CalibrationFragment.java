/*
 * Drives the insole calibration screen, using the Insoles singleton to learn which sides of the
 * pair exist. It shows each side's status, calibration button and calibrated message, and
 * registers as the singleton's init listener to react to connect, disconnect and calibrated
 * events. A missing side counts as calibrated from the start, so the next-step button and done
 * message are turned on when each present side has reported calibrated. Pressing a side's
 * calibrate button clears that side's flag and turns the next step off until its calibrated
 * callback arrives again. The host context must implement NextStepCalibrationListener, and the
 * listener registration is dropped in onDetach.
 */
package fr.solnedex.androidlokara.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.utils.Insoles;

public class CalibrationFragment extends Fragment {

    /**
     * Per-side calibration flags, written from button clicks and from onCalibrated callbacks; the
     * both-true check in onCalibrated is what enables the next step.
     */
    private boolean leftCalibrated;
    private boolean rightCalibrated;

    private TextView calibrationDoneMessage;

    private TextView leftStatusMessage;
    private TextView rightStatusMessage;

    private TextView leftCalibratedMessage;
    private TextView rightCalibratedMessage;

    private Button leftCalibrationButton;
    private Button rightCalibrationButton;

    private Button nextStepButton;

    /**
     * The host activity, set in commonOnAttach and cleared in onDetach; while it is null the
     * next-step click only requests versions.
     */
    private NextStepCalibrationListener listener = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calibration, container, false);
    }

    @Override
    public void onViewCreated(final View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // A side with no insole starts as calibrated. Example: with only a left insole,
        // rightCalibrated starts true, so a single left onCalibrated is enough to call
        // calibrationReady.
        leftCalibrated = (!Insoles.getInstance().getPair().hasLeftInsole());
        rightCalibrated = (!Insoles.getInstance().getPair().hasRightInsole());

        nextStepButton = v.findViewById(R.id.button_calibration_done);
        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Versions are requested on every click, before the listener check. With a host
                // attached, the button is disabled so it cannot fire twice, the insoles are marked
                // calibrated, and then the host moves on.
                Insoles.getInstance().requestVersions();
                if (CalibrationFragment.this.listener != null){
                    nextStepButton.setEnabled(false);
                    Insoles.getInstance().setInsolesCalibratedStatus();
                    listener.onNextStepCalibration();
                }
            }
        });

        leftStatusMessage = v.findViewById(R.id.left_status_message);
        rightStatusMessage = v.findViewById(R.id.right_status_message);

        // A missing side's status text is made INVISIBLE, so it keeps its place in the layout.
        if (!Insoles.getInstance().getPair().hasLeftInsole())
            leftStatusMessage.setVisibility(View.INVISIBLE);
        if (!Insoles.getInstance().getPair().hasRightInsole())
            rightStatusMessage.setVisibility(View.INVISIBLE);

        leftCalibratedMessage = v.findViewById(R.id.left_calibrated_message);
        rightCalibratedMessage =  v.findViewById(R.id.right_calibrated_message);

        // Must run before the insoleConnected calls below, which read the button fields it
        // assigns.
        setCalibrationButtons(v);

        // Insoles that are already ready when the view is built get the connected display at once
        // instead of waiting for an onConnect callback.
        if (Insoles.getInstance().getPair().hasLeftInsole() && Insoles.getInstance().getPair().getLeftInsole().isReady())
            insoleConnected(false);
        if (Insoles.getInstance().getPair().hasRightInsole() && Insoles.getInstance().getPair().getRightInsole().isReady())
            insoleConnected(true);

        // Found before the listener is registered, because calibrationReady, reached only from
        // onCalibrated, reads this view.
        calibrationDoneMessage = v.findViewById(R.id.calibration_done_instruction_message);

        // Replaces whatever listener the singleton held before. Every view change in these
        // callbacks is posted with runOnUiThread.
        Insoles.getInstance().setInitInsolesListener(new Insoles.initInsolesListener() {
            @Override
            public void onConnect(boolean rightside) {
                insoleConnected(rightside);
            }

            @Override
            public void onDisconnect(boolean rightside) {
                // On disconnect the status text shows the disconnected message again and the
                // side's button is hidden; the side's calibration flag is left as it was.
                final TextView statusView;
                final Button calibrationButton;
                if (rightside){
                    statusView = rightStatusMessage;
                    calibrationButton = rightCalibrationButton;
                }
                else{
                    statusView = leftStatusMessage;
                    calibrationButton = leftCalibrationButton;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusView.setText(R.string.text_insole_disconnected);
                        statusView.setVisibility(View.VISIBLE);
                        calibrationButton.setVisibility(View.INVISIBLE);
                    }
                });
            }

            @Override
            public void onCalibrated(boolean rightside) {
                final TextView msgCalibrated;
                if (rightside) {
                    msgCalibrated = rightCalibratedMessage;
                    // The flag is set right away, before the UI post, so the both-sides check
                    // below already sees it.
                    rightCalibrated = true;
                } else {
                    msgCalibrated = leftCalibratedMessage;
                    leftCalibrated = true;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        msgCalibrated.setVisibility(View.VISIBLE);
                    }
                });
                // This check runs on the callback's own thread; calibrationReady posts its own UI
                // update.
                if (rightCalibrated && leftCalibrated){
                    calibrationReady();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        commonOnAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        commonOnAttach(context);
    }

    /**
     * Shared by both onAttach overloads. A host that does not implement the interface makes
     * attaching throw ClassCastException.
     */
    private void commonOnAttach(Context context){
        if (context instanceof NextStepCalibrationListener) {
            listener = (NextStepCalibrationListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement CalibrationFragment.NextStepCalibrationListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the singleton's listener stops later insole events from reaching this
        // fragment's views.
        Insoles.getInstance().setInitInsolesListener(null);
        listener = null;
    }

    /**
     * Update the display when an insole connects
     * @param rightside : true if right insole, false if left insole
     */
    private void insoleConnected(boolean rightside){
        // Picks the side's views, then hides the status text with GONE, which frees its layout
        // space, unlike the INVISIBLE used for a missing side, and shows the calibration button.
        final TextView statusView;
        final Button calibrationButton;
        if (rightside){
            statusView = rightStatusMessage;
            calibrationButton = rightCalibrationButton;
        }
        else{
            statusView = leftStatusMessage;
            calibrationButton = leftCalibrationButton;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setVisibility(View.GONE);
                calibrationButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /*****************************
     * Insoles' calibration part *
     *****************************/

    /**
     * Set right and left calibration buttons listeners.
     * @param v : view
     */
    private void setCalibrationButtons(View v){
        leftCalibrationButton = v.findViewById(R.id.left_calibration_button);
        // False selects the left side and true the right, as in getSide.
        setCalibrationButton(leftCalibrationButton, false);

        rightCalibrationButton = v.findViewById(R.id.right_calibration_button);
        setCalibrationButton(rightCalibrationButton, true);
    }

    /**
     * Update the view to specify that calibration is not done for all launched insole sides
     */
    private void calibrationNotReady() {

        // Called on each calibrate click, so the next step is turned off while any side is
        // recalibrating.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nextStepButton.setEnabled(false);
                calibrationDoneMessage.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Update the view to specify that insole(s) are calibrated.
     */
    private void calibrationReady() {

        // Reached only when both flags are true, which makes the done message visible and enables
        // the next-step button.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nextStepButton.setEnabled(true);
                calibrationDoneMessage.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Set the calibration button listener for a specified side.
     * @param button : button
     * @param rightSide : if button is the right calibration button, else, this button is the left calibration one
     */
    private void setCalibrationButton(final Button button, final boolean rightSide) {

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts calibration on the side chosen by rightSide, then resets that side's
                // display state.
                Insoles.getInstance().getPair().getSide(rightSide).calibrate();
                calibrationNotReady();
                // The button stays disabled for 5000 ms to block repeated calibration requests;
                // the Handler, created here during the click, posts the re-enable back to the same
                // thread.
                button.setEnabled(false);
                if (rightSide){
                    // Clearing the flag and hiding the message keeps the next step off until
                    // onCalibrated arrives for this side.
                    rightCalibrated = false;
                    rightCalibratedMessage.setVisibility(View.INVISIBLE);
                }
                else{
                    leftCalibrated = false;
                    leftCalibratedMessage.setVisibility(View.INVISIBLE);
                }
                // Re-enable the button after 5 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        button.setEnabled(true);
                    }
                }, 5000);
            }
        });
    }

    /*****************
     * Listener part *
     *****************/
    public interface NextStepCalibrationListener {
        /**
         * Called from the next-step click after versions are requested and the insoles are marked
         * calibrated.
         */
        void onNextStepCalibration();
    }
}
