/*
 * Shows stride length through the shared metric display, passing each value times 100 to the
 * format, so 0.5 is formatted as 50.
 */
package fr.solnedex.androidlokara.fragments.metrics;

import fr.solnedex.androidlokara.R;

/**
 * Live stride length, shown x100 as RecordDisplayActivity does.
 */
public class StrideLengthMetric extends MetricFragment {

    @Override
    protected int getLabelId() {
        return R.string.metric_label_stride_length;
    }

    @Override
    protected String format(double value) {
        return getString(R.string.text_record_stride_length, value * 100);
    }
}
