/*
 * Lists the records of one day, each row showing a time taken from the file's name and a record
 * type read from inside the file; tapping a row opens RecordDisplayActivity for that file. The
 * file list arrives through setFiles, which RecordsAdapter calls when it binds a day row, so
 * setFiles must run before getItemCount, which reads the list's size.
 */
package fr.solnedex.androidlokara.fragments.list_records;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.activities.RecordDisplayActivity;
import fr.solnedex.androidlokara.fragments.ListRecordsFragment;
import fr.solnedex.androidproductdios.datastream.DiosDataStreamReader;
import fr.solnedex.androidproductdios.utils.RecordTypes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.ViewHolder> {

    private ArrayList<File> files;

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.record_adapter, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        File file = files.get(i);
        // Kept on the holder so a click opens the file most recently bound to this row.
        viewHolder.file = file;
        // The time is parsed out of the filename by ListRecordsFragment and only its hour, minute
        // and second part is shown.
        viewHolder.recordHour.setText(ListRecordsFragment.formatDateFromFilename(file.getName(), "HH:mm:ss"));
        String type = "";
        try {
            // A reader is opened on every bind to get the type; a type matching none of the cases,
            // or an IOException reported to Crashlytics, leaves type as the empty string.
            DiosDataStreamReader reader = new DiosDataStreamReader(file.getAbsolutePath());
            switch (reader.readRecordType()) {
                case RecordTypes.STRING_STANDARD:
                    type = "Standard";
                    break;
                case RecordTypes.STRING_SIX_MIN:
                    type = "6 min";
                    break;
                case RecordTypes.STRING_TEN_METERS:
                    type = "10 m";
                    break;
                case RecordTypes.STRING_FOUR_HUNDRED_METERS:
                    type = "400 m";
                    break;
                case RecordTypes.STRING_TWENTY_FIVE_FOOT:
                    type = "25 foot";
                    break;
                case RecordTypes.STRING_SYNCHRO:
                    type = "Synchro";
                    break;
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
        // Set whatever the reading gave, so a recycled row never keeps the previous record's type.
        viewHolder.recordType.setText(type);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    void setFiles(ArrayList<File> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView recordHour;
        TextView recordType;
        File file;

        ViewHolder(View itemView) {
            super(itemView);
            recordHour = itemView.findViewById(R.id.record_hour);
            recordType = itemView.findViewById(R.id.record_type);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = this.getAdapterPosition();

            // NO_POSITION is returned while the row is being removed or before a pending layout,
            // so such clicks are ignored.
            if (position == RecyclerView.NO_POSITION)
                return;

            Intent intent = new Intent(view.getContext(), RecordDisplayActivity.class);
            // With FLAG_ACTIVITY_NO_HISTORY the display activity is dropped from the back stack
            // once the user leaves it.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("record-filename", file.getAbsolutePath());
            // The type is sent as the text the row shows, so a record whose type could not be read
            // is sent with an empty type.
            intent.putExtra("record-type", recordType.getText());
            view.getContext().startActivity(intent);
        }
    }
}
