/*
 * Reorders incoming strides by timeToeOff in a buffer of up to five before pairwise metrics are
 * computed. Once the buffer holds five, each new stride releases the earliest one. That stride is
 * paired with the previously released stride and passed to onPostProcessedStride. flush releases
 * whatever remains and resets the state, ending a session.
 */
package fr.solnedex.androidproductdios.managers;

import fr.solnedex.androidproductdios.interfaces.InterfaceDios;
import fr.solnedex.androidproductdios.models.DiosStride;

import java.util.ArrayList;

public class PostProcessingManager {

    private ArrayList<DiosStride> bufferStrides = new ArrayList<>();
    private DiosStride previousStride = null;
    private boolean firstComputeWithPreviousStride = true;
    private InterfaceDios interfaceDios;

    public PostProcessingManager(InterfaceDios interfaceDios) {
        this.interfaceDios = interfaceDios;
    }

    public void newStride(DiosStride diosStride) {

        DiosStride strideToProcess = null;

        if (bufferStrides.size() >= 5) {
            // buffer full: take out the earliest stride for processing
            strideToProcess = bufferStrides.remove(0);
        }

        int i = 0;
        for (; i < bufferStrides.size(); i++) {
            // Inserts before the first stride with a strictly later toe off, so strides with equal
            // times keep their arrival order.
            if (bufferStrides.get(i).getTimeToeOff() > diosStride.getTimeToeOff()) {
                bufferStrides.add(i, diosStride);
                break;
            }
        }

        // Reached only when the loop found no later stride, so the new one is appended at the end.
        if (i == bufferStrides.size()) {
            bufferStrides.add(i, diosStride);
        }

        if (strideToProcess != null) {
            newSortedStride(strideToProcess);
        }
    }

    private void newSortedStride(DiosStride diosStride) {
        if (diosStride == null) {
            return;
        }

        if (previousStride != null) {
            diosStride.computeMetricsWithPreviousStride(previousStride, firstComputeWithPreviousStride);
            // True only for the first pairing after a reset, which makes DiosStride skip the step
            // length on it.
            firstComputeWithPreviousStride = false;
        }

        previousStride = diosStride;

        interfaceDios.onPostProcessedStride(diosStride);
    }

    public void flush() {
        for(int i = 0; i < bufferStrides.size(); i++) {
            newSortedStride(bufferStrides.get(i));
        }
        reset();
    }

    public void reset() {
        bufferStrides.clear();
        previousStride = null;
        firstComputeWithPreviousStride = true;
    }
}
