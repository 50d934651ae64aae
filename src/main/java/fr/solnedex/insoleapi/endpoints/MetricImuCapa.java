/*
 * Metrics endpoint whose subscription chain starts with the IMU and capacitive characteristics
 * before the metric ones. Its connection mode is the one given to the constructor instead of a
 * fixed value.
 */
package fr.solnedex.insoleapi.endpoints;

import fr.solnedex.insoleapi.interfaces.MetricInterface;

import java.util.ArrayList;

public class MetricImuCapa extends Metrics {
    private CONNECTION_MODE mDefaultConnectionMode;

    public MetricImuCapa(MetricInterface metricInterface, boolean isRightSide, ArrayList<Integer> frames, int protocolVersion, CONNECTION_MODE mode) {
        super(metricInterface, isRightSide, frames, protocolVersion);
        mDefaultConnectionMode = mode;
        // Inserted at 0 and 1 so subscribe enables IMU first and subscribeNextGroup then steps to
        // Capa and on through the metric characteristics.
        characteristics.add(0, IMU.uuid);
        characteristics.add(1, Capa.uuid);
    }

    @Override
    public CONNECTION_MODE getDefaultMode() {
        return mDefaultConnectionMode;
    }
}
