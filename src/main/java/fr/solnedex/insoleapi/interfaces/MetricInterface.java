/*
 * Callbacks that deliver a batch of MetricFrame objects with the protocol version, or report a
 * missed metric, for one side.
 */
package fr.solnedex.insoleapi.interfaces;

import fr.solnedex.insoleapi.models.MetricFrame;

import java.util.ArrayList;

public interface MetricInterface {

    void onMetrics(ArrayList<MetricFrame> metrics, int protocolVersion, Boolean isRightSide);

    void onMissMetric(Boolean isRightSide);
}
