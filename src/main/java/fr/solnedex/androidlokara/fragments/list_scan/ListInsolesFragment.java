/*
 * Hosts the scanned insole list: inflates the fragment layout and, once the view exists, attaches
 * an InsolesAdapter with a vertical LinearLayoutManager to its RecyclerView.
 */
package fr.solnedex.androidlokara.fragments.list_scan;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.solnedex.androidlokara.R;

public class ListInsolesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_insoles, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView rv = view.findViewById(R.id.recycler_view);
        // The adapter takes the activity as its Context so it can read the MAC display setting
        // when it is built.
        rv.setAdapter(new InsolesAdapter(getActivity()));
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

}
