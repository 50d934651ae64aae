/*
 * Collects a new patient's first name, surname, date of birth and gender, and saves the patient
 * through the app's Firestore manager. On the create click the patient is built with an empty id,
 * every field is checked, and a non-cancelable progress dialog stays up while createPatient runs.
 * On success the returned string becomes the patient's id, and the patient is marked selected,
 * stored as the current patient and the activity finishes with RESULT_OK; on failure a long toast
 * shows a generic error.
 */
package fr.solnedex.androidlokara.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.app.SolneDexApplication;
import fr.solnedex.androidlokara.customview.DateFormatView;
import fr.solnedex.androidlokara.manager.data.Patient;

public class CreatePatientFragment extends Fragment {
    private EditText mFirstname;
    private EditText mSurname;
    private DateFormatView mDateFormatView;
    private TextInputLayout mDobLayout;
    private TextInputLayout mFirstnameLayout;
    private TextInputLayout mSurnameLayout;
    private RadioGroup mRadioGroup;
    private ProgressDialog mProgressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_patient, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mFirstname = v.findViewById(R.id.input_firstname);
        mSurname = v.findViewById(R.id.input_lastname);
        mDobLayout = v.findViewById(R.id.input_dob_layout);
        mFirstnameLayout = v.findViewById(R.id.input_firstname_layout);
        mSurnameLayout = v.findViewById(R.id.input_lastname_layout);
        mRadioGroup = v.findViewById(R.id.genderGroup);
        mDateFormatView = v.findViewById(R.id.dateFormatView);

        v.findViewById(R.id.createButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click with no host activity does nothing.
                if (getActivity() == null) return;

                // The patient is built from the raw fields before validation; its empty id is
                // replaced by the id that createPatient returns.
                final Patient patient = new Patient("",
                        mFirstname.getText().toString(),
                        mSurname.getText().toString(),
                        mDateFormatView.getDate(), getGender());
                if (isFormValid()) {
                    mDobLayout.setErrorEnabled(false);
                    showProgressDialog();
                    SolneDexApplication.getInstance().getFirestoreManager().createPatient(patient).addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // Dismissed for success and failure alike; this is the dialog created
                            // by showProgressDialog for this request.
                            mProgressDialog.dismiss();
                            if (task.isSuccessful()) {
                                // The new patient is stored as the current selection even when the
                                // fragment has been detached in the meantime.
                                patient.setId(task.getResult());
                                patient.setIsSelected(true);
                                SolneDexApplication.getInstance().setCurrentSelectedPatient(patient);
                                // A fragment detached meanwhile (rotation, leaving) has no screen
                                // to update.
                                if (getActivity() == null) return;
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog closes with the screen even while the create request is still pending.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private Boolean isFirstnameValid() {
        // At least two characters are needed, so "Al" passes and "A" fails; spaces count too.
        // setError shows the message, and setErrorEnabled(false) clears it on a later valid check.
        if (mFirstname.getText().length() >= 2) {
            mFirstnameLayout.setErrorEnabled(false);
            return true;
        } else {
            mFirstnameLayout.setError(getString(R.string.firstname_format_error));
            return false;
        }
    }

    private Boolean isSurnameValid() {
        if (mSurname.getText().length() >= 2) {
            mSurnameLayout.setErrorEnabled(false);
            return true;
        } else {
            mSurnameLayout.setError(getString(R.string.surname_format_error));
            return false;
        }
    }

    private Boolean isDateValid() {
        // Validity is decided by DateFormatView, and this method only shows or clears the error
        // text.
        if (mDateFormatView.isDateValid()) {
            mDobLayout.setErrorEnabled(false);
            return true;
        } else {
            mDobLayout.setError(getString(R.string.date_format_error));
            return false;
        }
    }

    private Boolean isGenderValid() {
        // -1 is RadioGroup's value for no checked button; unlike the other checks, no error text
        // is shown here.
        return mRadioGroup.getCheckedRadioButtonId() != -1;
    }

    private Boolean isFormValid() {
        // Every check runs so that all field errors are shown at once
        Boolean dateValid = isDateValid();
        Boolean firstnameValid = isFirstnameValid();
        Boolean surnameValid = isSurnameValid();
        Boolean genderValid = isGenderValid();
        // The Boolean results unbox to a single boolean, which is true only when all four checks
        // pass.
        return dateValid && firstnameValid && surnameValid && genderValid;
    }

    private void showProgressDialog() {
        // A new dialog is created for each create request and replaces the field's previous value.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.patient_creation_please_wait));
        // Not cancelable, so it closes only in the create request's onComplete or in onDestroy.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private String getGender() {
        // Maps the checked button to the gender string stored on the patient. "unknown" is
        // returned only when no button is checked, and isFormValid then rejects the form.
        switch (mRadioGroup.getCheckedRadioButtonId()) {
            case R.id.femaleButton:
                return "female";
            case R.id.maleButton:
                return "male";
            case R.id.otherButton:
                return "other";
            default:
                return "unknown";
        }
    }
}
