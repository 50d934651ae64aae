/*
 * Shows velocity through the shared metric display, passing each value times 100 to the velocity
 * format, so 1.25 becomes 125.
 */
package fr.solnedex.androidlokara.fragments.metrics;

import fr.solnedex.androidlokara.R;

/**
 * Live velocity, shown x100 as RecordDisplayActivity does.
 */
public class VelocityMetric extends MetricFragment {

    @Override
    protected int getLabelId() {
        return R.string.metric_label_velocity;
    }

    @Override
    protected String format(double value) {
        return getString(R.string.text_metric_velocity, value * 100);
    }
}
