/*
 * Shows records grouped by day: each row holds a day label and its own vertical RecyclerView
 * driven by a RecordAdapter. newData replaces the map from day key to files, sorts the keys in
 * descending numeric order and redraws; rows read the sorted key array by position and hand that
 * key's list to the inner adapter.
 */
package fr.solnedex.androidlokara.fragments.list_records;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.solnedex.androidlokara.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class RecordsAdapter extends RecyclerView.Adapter<RecordsAdapter.ViewHolder> {

    private String[] sortedKeys;
    private HashMap<String, ArrayList<File>> files;

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.record_section_adapter, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        String key = sortedKeys[i];
        viewHolder.recordDay.setText(key);
        viewHolder.recordAdapter.setFiles(files.get(key));
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public void newData(HashMap<String, ArrayList<File>> files) {
        this.files = files;
        // Keys must form an int once their slashes are removed, or Integer.parseInt throws
        // NumberFormatException; for example 9/15 becomes 915 and 10/2 becomes 102, and i2 - i1
        // puts 915 first.
        sortedKeys = files.keySet().toArray(new String[0]);
        Arrays.sort(sortedKeys, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                int i1 = Integer.parseInt(o1.replaceAll("/", ""));
                int i2 = Integer.parseInt(o2.replaceAll("/", ""));
                return i2 - i1;
            }
        });
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView recordDay;
        RecordAdapter recordAdapter;

        ViewHolder(View itemView) {
            super(itemView);
            recordDay = itemView.findViewById(R.id.record_date);
            // Each created row gets one inner adapter and reuses it across binds, swapping its
            // files through setFiles.
            recordAdapter = new RecordAdapter();

            RecyclerView rv = itemView.findViewById(R.id.list_records_same_day);
            rv.setAdapter(recordAdapter);
            rv.setHasFixedSize(true);
            rv.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        }
    }

}
