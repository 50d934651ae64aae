/*
 * Lists saved recording files from the InsoleDataStream directory named by
 * RecordWrapper.directoryName, grouped by day. Each file name is read as a yyyy-MM-dd_HH-mm-ss
 * timestamp once "_metrics" and ".csv" are removed, and the file is put under its year/month/day
 * key. Each day's list is kept newest first, and the map is passed to a RecordsAdapter. An empty
 * or unreadable directory shows a warning text instead.
 */
package fr.solnedex.androidlokara.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.fragments.list_records.RecordsAdapter;
import fr.solnedex.androidlokara.utils.RecordWrapper;
import fr.solnedex.insoleapi.datastream.InsoleDataStream;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ListRecordsFragment extends Fragment {
        private HashMap<String, ArrayList<File>> files ;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_list_records, container, false);
        }

        @Override
        public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {

            super.onViewCreated(v, savedInstanceState);
            boolean recordsExist ;
            File recordsDirectory = InsoleDataStream.getDirectoryFile(RecordWrapper.directoryName);
            // listFiles returns null when the path is not a readable directory, so both null and
            // zero entries count as no records.
            recordsExist = (recordsDirectory.listFiles() != null && recordsDirectory.listFiles().length !=0);
            if (!recordsExist)
                v.findViewById(R.id.no_records_warning_text).setVisibility(View.VISIBLE);
            else {
                // The map is created only when there are files; addNewFile expects it to exist.
                files   = new HashMap<>();
                for (File f : recordsDirectory.listFiles()) {
                    addNewFile(f);
                }

                RecyclerView list = v.findViewById(R.id.list_records);
                RecordsAdapter adapter = new RecordsAdapter();

                list.setAdapter(adapter);
                list.setLayoutManager(new LinearLayoutManager(getActivity()));
                adapter.newData(files);
            }
            }


        private void addNewFile(final File f){
            // Files whose names do not parse get "unknown" and are skipped.
            String key = formatDateFromFilename(f.getName(), "yyy/MM/dd");
            // A name without a record's date and time is no record, so it is not listed.
            if (key.equals("unknown")) return;

            if ( files.containsKey(key) ){
                // Times compare as numbers made from HHmmss. Example: "142530" becomes 142530,
                // which is greater than 091005, so it is inserted before that file; the list stays
                // newest first, and an equal time goes after the existing file.
                Long hour = Long.valueOf( formatDateFromFilename(f.getName(), "HHmmss") );
                for (int i =0 ; i < files.get(key).size(); i++){
                    Long compare = Long.valueOf( formatDateFromFilename(files.get(key).get(i).getName(), "HHmmss"));
                    if (hour > compare) {
                        files.get(key).add(i, f);
                        return;
                    }
                }
                // A file older than every file already listed for its day goes at the end.
                files.get(key).add(f);
            }
            else
                files.put(key, new ArrayList<File>() {{
                    add(f);
                }} );
        }

    public static String formatDateFromFilename(String fileName, String outPattern){
        // Every name must match this input pattern once the suffixes are removed.
        String inPattern =  "yyyy-MM-dd_HH-mm-ss";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inPattern,  Locale.US);
        SimpleDateFormat outputFormat;
        Date aDate = null;

        try {
            // The "_metrics" and ".csv" suffixes are removed before parsing; a ParseException
            // gives "unknown", which addNewFile treats as not a record.
            aDate = inputFormat.parse(fileName.replaceAll("_metrics", "").replaceAll(".csv", ""));
        } catch (ParseException e) {
            return "unknown";
        }
        // The same parsed time is formatted with the caller's pattern, for example the day key or
        // HHmmss for sorting.
        outputFormat = new SimpleDateFormat(outPattern, Locale.US);
        return outputFormat.format(aDate);
    }
}
