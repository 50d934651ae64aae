/*
 * Lists patients fetched from the app's Firestore manager in a RecyclerView and returns the one
 * chosen to the calling activity. Search text of three or more characters asks for patients by
 * name, while shorter text, an empty query and the first load fetch every patient. Each load is
 * numbered in mLastRequest, so only the latest answer stops the spinner or changes the list.
 * Picking a row marks the patient selected, stores it as the app's current patient and finishes
 * the activity with RESULT_OK.
 */
package fr.solnedex.androidlokara.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.app.SolneDexApplication;
import fr.solnedex.androidlokara.fragments.list_patients.PatientListAdapter;
import fr.solnedex.androidlokara.fragments.list_patients.PatientListCallback;
import fr.solnedex.androidlokara.manager.data.Patient;

import java.util.ArrayList;

public class ChoosePatientFragment extends Fragment implements PatientListCallback {

    private RecyclerView patientListRecycler;
    private SearchView mSearchView;
    private SwipeRefreshLayout mRefreshLayout;
    /** Number of the latest request; only its answer is shown. */
    private int mLastRequest = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_patient, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        patientListRecycler = v.findViewById(R.id.patientListRecycler);
        mRefreshLayout = v.findViewById(R.id.refreshLayout);
        mSearchView = v.findViewById(R.id.searchView);

        // The list and listeners are set up before the first load of all patients, and the search
        // field is then opened with onActionViewExpanded.
        initUI();
        initListener();
        loadData(null);
        mSearchView.onActionViewExpanded();
    }

    private void initListener() {
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh passes the current query text as it is, without the three-character
                // minimum of the text listener, so any non-empty text, even one character, is
                // searched by name.
                loadData(mSearchView.getQuery().toString());
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query under three characters starts no request. Returning false
                // leaves the default handling to the SearchView.
                if (query.length() >= 3) {
                    loadData(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Example: typing "Du" loads all patients, and the next letter making "Dup" starts
                // a name search; from three characters on, each change starts a new request.
                if (newText.length() >= 3) {
                    loadData(newText);
                } else {
                    loadData(null);
                }
                return false;
            }
        });
    }

    private void loadData(@Nullable String query) {
        // The spinner is turned on per request and off on completion of the latest one, whether or
        // not it succeeded. A failed request keeps the previous adapter, and an older request that
        // completes later is ignored.
        mRefreshLayout.setRefreshing(true);
        // Example: requests 1 and 2 are in flight, so mLastRequest is 2; if request 1 completes
        // later, it returns at once without touching the spinner or the list.
        final int request = ++mLastRequest;
        if (query == null || query.isEmpty()) {
            // The task's raw ArrayList is cast to a list of Patient when it is handed to the
            // adapter.
            SolneDexApplication.getInstance().getFirestoreManager().getAllPatients().addOnCompleteListener(new OnCompleteListener<ArrayList>() {
                @Override
                public void onComplete(@NonNull Task<ArrayList> task) {
                    if (request != mLastRequest) return;
                    mRefreshLayout.setRefreshing(false);
                    if (task.isSuccessful()) {
                        // Each successful result of the latest request replaces the adapter.
                        patientListRecycler.setAdapter(new PatientListAdapter((ArrayList<Patient>) task.getResult(), ChoosePatientFragment.this));
                    }
                }
            });
        } else {
            SolneDexApplication.getInstance().getFirestoreManager().searchPatientByName(query).addOnCompleteListener(new OnCompleteListener<ArrayList>() {
                @Override
                public void onComplete(@NonNull Task<ArrayList> task) {
                    if (request != mLastRequest) return;
                    mRefreshLayout.setRefreshing(false);
                    if (task.isSuccessful()) {
                        patientListRecycler.setAdapter(new PatientListAdapter((ArrayList<Patient>) task.getResult(), ChoosePatientFragment.this));
                    }
                }
            });
        }
    }

    private void initUI() {
        // The RecyclerView's own size does not depend on its adapter contents, so item changes
        // skip a full relayout.
        patientListRecycler.setHasFixedSize(true);
        // use a linear layout manager
        patientListRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        DividerItemDecoration divider = new DividerItemDecoration(
                patientListRecycler.getContext(), DividerItemDecoration.VERTICAL);
        patientListRecycler.addItemDecoration(divider);
    }

    @Override
    public void onPatientSelected(Patient patient) {
        // The patient is flagged and stored on the application object before the activity closes,
        // so the caller reads it from there after RESULT_OK.
        patient.setIsSelected(true);
        SolneDexApplication.getInstance().setCurrentSelectedPatient(patient);
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
}
