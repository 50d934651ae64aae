/*
 * Lists the scanned insoles of one size and one side, marks those in the current working pair with
 * a radio button, and lets a tap add an insole to the pair or take it out. Rows are read live from
 * the ScannedInsoles singleton by size and side, so the count and contents follow that store. Each
 * instance registers itself as a ScannedInsoles listener when built and receives events for every
 * size and side, acting only on those matching its own. previousPositionClick records the row last
 * tapped so an unselect event can redraw just that row.
 */
package fr.solnedex.androidlokara.fragments.list_scan;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import fr.solnedex.androidinsolebattery.fragments.BatteryFragment;
import fr.solnedex.androidlokara.R;
import fr.solnedex.androidlokara.utils.Insoles;
import fr.solnedex.androidlokara.utils.ScannedInsoles;
import fr.solnedex.insoleapi.models.Insole;

public class InsoleAdapter extends RecyclerView.Adapter<InsoleAdapter.ViewHolder> implements ScannedInsoles.ScannedInsolesInterface {

    /**
     * -1 means no remembered row; onAdd resets it because an inserted row can shift the remembered
     * index.
     */
    private int previousPositionClick = -1;
    private int size;
    private boolean isRightSide;
    private boolean displayMac;

    /**
     * displayMac is set only here, which is why binding only ever hides the MAC view and never has
     * to make it visible again.
     */
    InsoleAdapter(int size, boolean isRightSide, boolean displayMac) {
        this.size = size;
        this.isRightSide = isRightSide;
        this.displayMac = displayMac;

        ScannedInsoles.getInstance().addListener(this);
    }

    public void setSize(int size) {
        this.size = size;
        // The remembered click row belonged to the previous size group.
        this.previousPositionClick = -1;
        this.notifyDataSetChanged();
    }

    @Override
    public void onAdd(int size, boolean isRightSide, int position, int sizeIndex) {
        if (this.size == size && this.isRightSide == isRightSide) {
            this.previousPositionClick = -1;
            this.notifyItemInserted(position);
        }
    }

    @Override
    public void onAddNewSize(int sizeIndex) {
    }

    @Override
    public void onUpdateUnselect(int size, boolean isRightSide) {
        if (this.size == size && this.isRightSide == isRightSide) {
            // position of the modified item unknown: refresh everything
            if (previousPositionClick == -1)
                this.notifyDataSetChanged();
            else
                this.notifyItemChanged(previousPositionClick);
        }
    }

    @Override
    public void onUpdateBatteryScanInfo(int size, boolean isRightSide, int position) {
        if (this.size == size && this.isRightSide == isRightSide) {
            this.notifyItemChanged(position);
        }
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.insole_adapter, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Looked up by position in the same size and side list that getItemCount measures.
        Insole insole = ScannedInsoles.getInstance().getInsolesBySizeSide(this.size, this.isRightSide).get(position);
        if (this.displayMac) {
            holder.insoleMac.setText(insole.getMacAddress());
        } else {
            holder.insoleMac.setVisibility(View.GONE);
        }
        holder.insoleName.setText(String.valueOf(insole.getNumber()));
        holder.radioButton.setChecked(Insoles.getInstance().getPair().hasInsole(insole));
        holder.updateBattery(insole.getBatteryScanInfo());
    }

    @Override
    public int getItemCount() {
        return ScannedInsoles.getInstance().getInsolesBySizeSide(this.size, isRightSide).size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView insoleName;
        TextView insoleMac;
        RadioButton radioButton;
        ImageView batteryImage;

        ViewHolder(View itemView) {
            super(itemView);
            insoleName = itemView.findViewById(R.id.insole_device_name);
            insoleMac = itemView.findViewById(R.id.insole_mac_address);
            radioButton = itemView.findViewById(R.id.insole_radio);
            batteryImage = itemView.findViewById(R.id.battery_display);
            itemView.setOnClickListener(this);
        }

        /**
         * Levels outside 0 to 100 make the icon INVISIBLE, keeping its space, yet the drawable
         * from BatteryFragment.getDrawableId and the tint are still applied. At or below 10 the
         * alert colour filter is set, otherwise it is cleared so a recycled row does not keep the
         * tint. For example 42 shows an untinted icon, 7 a tinted one, and -1 nothing.
         */
        void updateBattery(int batteryLevel) {
            // Update battery info
            if (batteryLevel < 0 || batteryLevel > 100) {
                batteryImage.setVisibility(View.INVISIBLE);
            } else {
                batteryImage.setVisibility(View.VISIBLE);
            }

            int drawableId = BatteryFragment.getDrawableId(batteryLevel);
            batteryImage.setImageResource(drawableId);
            // set tint color.
            if (batteryLevel <= 10)
                batteryImage.setColorFilter(BatteryFragment.getBatteryColorAlert());
            else
                batteryImage.clearColorFilter();
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();

            // Clicks are ignored while the row has no adapter position, as during removal or
            // before a pending layout.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            // modify checked state
            radioButton.setChecked(!radioButton.isChecked());
            // retrieve insole
            Insole insole = ScannedInsoles.getInstance().getInsolesBySizeSide(size, isRightSide).get(position);
            // Update pair
            if (radioButton.isChecked()) {
                // find current work insole
                Insole insoleReplace = Insoles.getInstance().getPair().getSide(insole.getSide());
                // add pair
                Insoles.getInstance().getPair().addToPair(insole);
                // display inactive checked
                if (insoleReplace != null) {
                    // Sent only when this side already held an insole before the tap;
                    // ScannedInsoles is given that earlier insole.
                    ScannedInsoles.getInstance().updateUnselect(insoleReplace);
                }
            } else {
                // Unchecking clears the pair's slot for this insole's side; the radio was already
                // flipped above, and notifyUpdatePair runs after either branch.
                if (insole.isLeftSide())
                    Insoles.getInstance().getPair().setLeftInsole(null);
                else
                    Insoles.getInstance().getPair().setRightInsole(null);
            }
            // keep previous position
            previousPositionClick = position;

            // notify update work insoles
            Insoles.getInstance().notifyUpdatePair();
        }
    }

}
