/*
 * Builds the settings screen. It shows the signed-in Firebase user's uid, makes links in the terms
 * and policy texts tappable, binds two switches and, where allowed, an author-id spinner to values
 * kept through Settings, and offers sign-out. Each listener looks up the activity again when its
 * event fires and does nothing if the fragment is detached. Sign-out disconnects the Firestore
 * manager, signs out through AuthUI, clears the crash-report identifier, then opens the sign-in
 * screen and finishes the current activity.
 */
package fr.solnedex.androidlokara.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.Settings;
import fr.solnedex.androidlokara.activities.SignInActivity;
import fr.solnedex.androidlokara.app.SolneDexApplication;
import fr.solnedex.androidlokara.utils.AuthorID;
import fr.solnedex.androidlokara.utils.CrashlyticsWrapper;

public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView textView = view.findViewById(R.id.settings_userID);

        // Needs a signed-in user, because FirebaseAuth.getCurrentUser returns null when there is
        // none.
        textView.setText(getString(R.string.text_settings_userID, FirebaseAuth.getInstance().getCurrentUser().getUid()));
        textView.setVisibility(View.VISIBLE);

        TextView tosTextView = view.findViewById(R.id.tosTextView);
        // LinkMovementMethod makes link spans in the text react to taps.
        tosTextView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView policyTextView = view.findViewById(R.id.policyTextView);
        policyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        Button disconnectButton = view.findViewById(R.id.disconnect_button);
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Activity activity = getActivity();
                if(activity == null){
                    return;
                }

                // The Firestore side is disconnected first, before the asynchronous AuthUI
                // sign-out starts.
                SolneDexApplication.getInstance().getFirestoreManager().disconnectUser();

                AuthUI.getInstance()
                        .signOut(activity)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        CrashlyticsWrapper.clearIdentifier();
                        // activity was captured at click time, so the sign-in screen opens once the
                        // task completes, whether or not it succeeded, even if this fragment is
                        // detached by then.
                        activity.startActivity(new Intent(activity, SignInActivity.class));
                        activity.finish();
                    }
                });
            }
        });

        setMacSwitch(view);
        setOnlineStorage(view);
        // The spinner is set up only when AuthorID.canSwitch allows it; otherwise author_id_layout
        // keeps the visibility given by the layout.
        if(AuthorID.canSwitch()) {
            setAuthorIDSpinner(view);
        }
    }

    private void setAuthorIDSpinner(View view){
        final Activity activity = getActivity();
        if(activity == null){
            return;
        }

        view.findViewById(R.id.author_id_layout).setVisibility(View.VISIBLE);

        Spinner spinner = view.findViewById(R.id.spinner_author_id);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                activity,
                android.R.layout.simple_spinner_item,
                AuthorID.getNames()
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        int authorIdIndex = Settings.getAuthorIdIndex(getActivity());
        // A stored index above the default index is clamped to the default. For example, with a
        // default of 2, a stored 5 shows item 2 and a stored 1 shows item 1.
        spinner.setSelection(authorIdIndex > AuthorID.defaultIDIndex() ? AuthorID.defaultIDIndex() : authorIdIndex);

        // Spinner reports its initial selection to this listener once it is laid out, so a clamped
        // index is written back to Settings.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                final Activity activity = getActivity();

                if(activity == null){
                    return;
                }

                // The position is stored as is, as an index into the order of AuthorID.getNames.
                Settings.setAuthorIdIndex(activity, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    private void setMacSwitch(View view){
        final Activity activity = getActivity();

        if(activity == null){
            return;
        }

        Switch switchMac = view.findViewById(R.id.switch_mac_display);
        // The checked state is set before the listener is attached, so loading the stored value
        // does not write it back.
        switchMac.setChecked(Settings.getMacAddressDisplay(activity));

        switchMac.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                final Activity activity = getActivity();

                if(activity == null){
                    return;
                }

                Settings.setMacAddressDisplay(activity, checked);
            }
        });
    }

    private void setOnlineStorage(View view){
        final Activity activity = getActivity();

        if(activity == null){
            return;
        }

        Switch switchSaves = view.findViewById(R.id.switch_online_saves);
        // As with the MAC switch, the stored value is applied before the listener exists, so only
        // user toggles are saved.
        switchSaves.setChecked(Settings.getUseOnlineStorage(activity));

        switchSaves.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                final Activity activity = getActivity();

                if(activity == null){
                    return;
                }

                Settings.setUseOnlineStorage(activity, checked);
            }
        });
    }
}
