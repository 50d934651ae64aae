/*
 * Labels the shared metric display as distance and formats each stored value through the distance
 * format string, unscaled.
 */
package fr.solnedex.androidlokara.fragments.metrics;

import fr.solnedex.androidlokara.R;

/**
 * Live walked distance, in metres.
 */
public class DistanceMetric extends MetricFragment {

    @Override
    protected int getLabelId() {
        return R.string.metric_label_distance;
    }

    @Override
    protected String format(double value) {
        return getString(R.string.metric_distance_format, value);
    }
}
