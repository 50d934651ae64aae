/*
 * Builds the scan screen as one row per insole size group, each row holding two InsoleAdapter
 * columns, left and right, in nested RecyclerViews. Rows are counted and read live from the
 * ScannedInsoles singleton. The adapter also listens to ScannedInsoles but reacts only to
 * additions: a new size inserts a row and a new insole redraws its size row.
 */
package fr.solnedex.androidlokara.fragments.list_scan;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.Settings;
import fr.solnedex.androidlokara.utils.ScannedInsoles;


public class InsolesAdapter extends RecyclerView.Adapter<InsolesAdapter.ViewHolder> implements ScannedInsoles.ScannedInsolesInterface {

    private Context context;
    private boolean displayMac;

    InsolesAdapter(Context context) {
        ScannedInsoles.getInstance().addListener(this);
        // The constructor's context is used only to read the MAC display setting; the one used for
        // strings is taken later in onCreateViewHolder.
        this.displayMac = Settings.getMacAddressDisplay(context);
    }

    @Override
    public void onAdd(int size, boolean isRightSide, int position, int sizeIndex) {
        // The row at index sizeIndex is redrawn. The inner columns handle the insertion
        // through their own onAdd.
        this.notifyItemChanged(sizeIndex);
    }

    @Override
    public void onAddNewSize(int sizeIndex) {
        // A new size group becomes a new row at index sizeIndex.
        this.notifyItemInserted(sizeIndex);
    }

    @Override
    public void onUpdateBatteryScanInfo(int size, boolean isRightSide, int position) {
        // nothing
    }

    @Override
    public void onUpdateUnselect(int size, boolean isRightSide) {
        // nothing
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.insoles_adapter, parent, false);
        // The holder starts its inner adapters with size 0; the real size is set on each bind.
        return new ViewHolder(v, 0);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Retrieve size
        int size = ScannedInsoles.checkSize(ScannedInsoles.getInstance().getInsoles().get(position));
        holder.leftInsoleAdapter.setSize(size);
        holder.rightInsoleAdapter.setSize(size);
        holder.insolesSize.setText(context.getString(R.string.text_Insole_size, size));
    }

    @Override
    public int getItemCount() {
        return ScannedInsoles.getInstance().getInsoles().size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView insolesSize;
        InsoleAdapter leftInsoleAdapter;
        InsoleAdapter rightInsoleAdapter;

        ViewHolder(View itemView, int size) {
            super(itemView);
            // Each created row builds two inner adapters, and each of them registers itself as a
            // ScannedInsoles listener in its constructor.
            leftInsoleAdapter = new InsoleAdapter(size, false, displayMac);
            rightInsoleAdapter = new InsoleAdapter(size, true, displayMac);

            setUpRecyclerView(itemView, R.id.left_list_insoles, leftInsoleAdapter);
            setUpRecyclerView(itemView, R.id.right_list_insoles, rightInsoleAdapter);

            insolesSize = itemView.findViewById(R.id.insoles_size);
        }

        private void setUpRecyclerView(View itemView, int id, InsoleAdapter adapter) {
            RecyclerView rv = itemView.findViewById(id);

            rv.setAdapter(adapter);
            rv.setHasFixedSize(true);
            rv.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        }
    }
}
