/*
 * Shows a list of patients, each row giving the full name and birth date read from a map, and
 * reports a tapped row to a PatientListCallback as a Patient object. The list and the callback
 * come in through the constructor and are read again on every bind and every click.
 */
package fr.solnedex.androidlokara.fragments.list_patients;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.manager.PatientUtils;
import fr.solnedex.androidlokara.manager.data.Patient;

import java.util.ArrayList;
import java.util.HashMap;

public class PatientListAdapter extends RecyclerView.Adapter<PatientListAdapter.PatientViewHolder> {

    private PatientListCallback mCallback;
    private ArrayList mPatientList;
    private View mCell;

    public PatientListAdapter(ArrayList<Patient> patients, PatientListCallback callbackInterface) {
        mPatientList = patients;
        mCallback = callbackInterface;
    }

    @Override
    public PatientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate the item Layout
        mCell = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.patient_list_cell, parent, false);

        return new PatientViewHolder(mCell);
    }

    @Override
    public void onBindViewHolder(PatientViewHolder holder, final int position) {

        // Each element is read as a HashMap under the keys firstname, surname and birthdate; a
        // value that is not a String would fail the cast.
        String patientFirstName = (String) ((HashMap) mPatientList.get(position)).get("firstname");
        String patientSurname = (String) ((HashMap) mPatientList.get(position)).get("surname");
        String patientDob = (String) ((HashMap) mPatientList.get(position)).get("birthdate");

        // Absent values become empty strings, so a row with no first name shows a leading space
        // before the surname rather than the text null.
        if (patientFirstName == null) {
            patientFirstName = "";
        }
        if (patientSurname == null) {
            patientSurname = "";
        }
        if (patientDob == null) {
            patientDob = "";
        }

        ((TextView) holder.itemView.findViewById(R.id.patientName)).setText(patientFirstName + " " + patientSurname);
        ((TextView) holder.itemView.findViewById(R.id.patientDob)).setText(patientDob);

        // The listener keeps the position passed to this bind and converts that same map through
        // PatientUtils.convertMapToPatient only when the row is tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Transmit Patient selected
                mCallback.onPatientSelected(PatientUtils.convertMapToPatient((HashMap) mPatientList.get(position)));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mPatientList.size();
    }

    public static class PatientViewHolder extends RecyclerView.ViewHolder {

        public PatientViewHolder(View v) {
            super(v);
        }
    }
}
