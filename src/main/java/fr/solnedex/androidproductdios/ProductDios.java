package fr.solnedex.androidproductdios;

import android.content.Context;

import fr.solnedex.androidproductdios.interfaces.InterfaceDios;
import fr.solnedex.androidproductdios.managers.DistanceManager;
import fr.solnedex.androidproductdios.managers.PostProcessingManager;
import fr.solnedex.androidproductdios.models.DiosStride;
import fr.solnedex.androidproductdios.models.DiosStride0;
import fr.solnedex.androidproductdios.models.DiosStride1;
import fr.solnedex.androidproductdios.utils.StrideFlags;
import fr.solnedex.insoleapi.endpoints.Endpoint;
import fr.solnedex.insoleapi.interfaces.CapaInterface;
import fr.solnedex.insoleapi.interfaces.ImuInterface;
import fr.solnedex.insoleapi.interfaces.InsoleInfoInterface;
import fr.solnedex.insoleapi.interfaces.MetricInterface;
import fr.solnedex.insoleapi.models.Insole;
import fr.solnedex.insoleapi.models.MetricFrame;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Turns insole metric frames into DiosStride objects, reports them to InterfaceDios, and feeds the
 * distance and post-processing managers.
 */
public class ProductDios {

    /**
     * Built before the constructor sets interfaceDios; this works because the callbacks read that
     * field only when frames arrive.
     */
    private MetricInterface     metricInterface = getMetricInterface();
    private InterfaceDios       interfaceDios;
    private PostProcessingManager postProcessingManager;
    private DistanceManager     distanceManager = new DistanceManager();
    private boolean             mManagersDisabled = false;

    public ProductDios(InterfaceDios interfaceDios) {
        constructorWrapper(interfaceDios, false);
    }

    public ProductDios(InterfaceDios interfaceDios, boolean disableManagers) {
        constructorWrapper(interfaceDios, disableManagers);
    }

    private void constructorWrapper(InterfaceDios interfaceDios, boolean disableManagers) {
        this.interfaceDios = interfaceDios;
        mManagersDisabled = disableManagers;
        // The post-processing manager needs interfaceDios, so it can only be built here and not at
        // the field declaration.
        this.postProcessingManager = new PostProcessingManager(interfaceDios);
    }


    /**
     * Try to connect to the insole
     * @param context activity
     * @param insole the insole to connect to
     * @param insoleInfoInterface the information interface to communicate on Insole related information via the Insole model object.
     * @param connectToAllFrames true to also request the additional frame of the insole protocol
     * @param availability passed on to the insole connection
     * @param crashesHandling passed on to the insole connection
     */
    public void connect(Context context, Insole insole, InsoleInfoInterface insoleInfoInterface,
                        boolean connectToAllFrames, boolean availability, boolean crashesHandling) {
        int insoleProtocol = insole.getProtocolVersion();
        // Frames go to this class's own metric interface, which builds strides and feeds the
        // managers.
        insole.connectMetric(context, metricInterface, insoleInfoInterface,
                availability, getFramesID(insoleProtocol, connectToAllFrames), crashesHandling);
    }

    /**
     * Connect to the insole in metrics mode with metrics, capacitance and imu interfaces
     * @param context context
     * @param insole right or left insole to connect to
     * @param metricInterfaceArg metrics interface
     * @param capaInterface capacitance interface
     * @param imuInterface imu interface
     * @param insoleInfoInterface insole info
     * @param connectToAllFrames true to also request the additional frame of the insole protocol
     * @param availability passed on to the insole connection
     * @param crashesHandling passed on to the insole connection
     */
    public void connectDualMode(Context context, Insole insole, MetricInterface metricInterfaceArg,
                                CapaInterface capaInterface, ImuInterface imuInterface,
                                InsoleInfoInterface insoleInfoInterface,
                                boolean connectToAllFrames, boolean availability, boolean crashesHandling) {
        // Frames go to the caller's metricInterfaceArg, so in this mode this class builds no
        // strides and feeds no managers.
        insole.connectMetricImuCapa(context, metricInterfaceArg, capaInterface, imuInterface, insoleInfoInterface,
                availability, getFramesID(insole.getProtocolVersion(), connectToAllFrames), crashesHandling, Endpoint.CONNECTION_MODE.METRICS);
    }

    /**
     * Get the list of frame id (as a list of integer) depending on the insole protocol.
     * @param protocol insole protocol number
     * @param connectToAll true if you want to connect to all available frame, false otherwise
     * @return the list of integer of frame id to connect to
     */
    private ArrayList<Integer> getFramesID(int protocol, boolean connectToAll) {
        // Protocol 0 gives frames 1 and 2, plus 3 with connectToAll. Protocol 1 gives frames 1, 2
        // and 3, plus 0xF. Any other protocol gives an empty list.
        ArrayList<Integer> framesID = new ArrayList<>();
        if (protocol == 0) {
            Collections.addAll(framesID, 1, 2);
            if (connectToAll) {
                framesID.add(3);
            }
        } else if (protocol == 1) {
            Collections.addAll(framesID, 1, 2, 3);
            if (connectToAll) {
                framesID.add(0xF);
            }
        }
        return framesID;
    }

    public void resetManagers() {
        postProcessingManager.reset();
        distanceManager.reset();
        // Resetting also re-enables the managers, even when they were disabled at construction.
        mManagersDisabled = false;
    }

    public void flushManagers() {
        // Only post-processing is flushed; distance state is left as it is.
        postProcessingManager.flush();
    }

    public PostProcessingManager getPostProcessingManager() {
        return postProcessingManager;
    }

    /** Get Metric interface to handle DiosStrides and compute Paths, Performance and Rehabilitation measures.
     * @return Metric interface to detect anomalies on DiosStrides and compute DiosPaths, PerformanceMeasures, and RehabilitationMeasures.
     */
    private MetricInterface getMetricInterface() {
        return new MetricInterface() {
            @Override
            public void onMetrics(ArrayList<MetricFrame> frames, int protocol, Boolean isRight) {
                DiosStride diosStride;
                if (protocol == 0) {
                    diosStride = new DiosStride0(frames, isRight ? "right" : "left");
                } else if (protocol == 1) {
                    diosStride = new DiosStride1(frames, isRight ? "right" : "left");
                } else {
                    // Frames from an unknown protocol are dropped without any callback.
                    return;
                }
                // Every stride reaches onStride first, whether or not the managers are disabled.
                interfaceDios.onStride(diosStride);

                if (!mManagersDisabled) {
                    // Only default-flagged strides count toward distance, while post-processing
                    // receives every stride.
                    if (StrideFlags.isDefault(diosStride, protocol)) {
                        interfaceDios.onDistance(distanceManager.newStride(diosStride));
                    }

                    postProcessingManager.newStride(diosStride);
                }
            }

            @Override
            public void onMissMetric(Boolean isRightSide) {
                interfaceDios.onMissMetric(isRightSide);
            }
        };
    }

    public boolean isManagersDisabled() {
        return mManagersDisabled;
    }

    public void setManagersDisabled(boolean managersDisabled) {
        mManagersDisabled = managersDisabled;
    }
}
