package fr.solnedex.androidlokara.fragments.metrics;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.solnedex.androidlokara.R;

/**
 * Shows one live metric under its label. The value is kept even while no view exists.
 */
public abstract class MetricFragment extends Fragment {
    private TextView valueText;
    /**
     * NaN means no value yet, shown as the empty value.
     */
    private double value = Double.NaN;

    /**
     * @return the label string id
     */
    protected abstract int getLabelId();

    /**
     * @return the value as displayed
     */
    protected abstract String format(double value);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_metric, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.metric_label)).setText(getLabelId());
        valueText = view.findViewById(R.id.metric_value);
        updateDisplay();
    }

    public void updateMetric(double newValue) {
        value = newValue;
        updateDisplay();
    }

    public void resetMetric() {
        updateMetric(Double.NaN);
    }

    private void updateDisplay() {
        // Before the view exists the value is only stored; onViewCreated shows it.
        if (valueText == null) {
            return;
        }
        valueText.setText(Double.isNaN(value) ? getString(R.string.metric_empty_value) : format(value));
    }
}
