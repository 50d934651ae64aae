/*
 * Callbacks for raw strides, post-processed strides, running distance and a missed metric on one
 * side.
 */
package fr.solnedex.androidproductdios.interfaces;

import fr.solnedex.androidproductdios.models.DiosStride;

public interface InterfaceDios {
    void onStride(DiosStride diosStride);
    void onPostProcessedStride(DiosStride diosStride);
    void onDistance(double distance);
    void onMissMetric(Boolean isRightSide);
}
