/*
 * Records which kind of data connection a session uses and can hold an Endpoint that decides
 * whether raw mode is needed. The set methods write one shared connectionType field, and the is
 * methods compare against it. Only one type is held at a time, so each setter replaces the
 * previous choice.
 */
package fr.solnedex.insoleapi.managers;

import fr.solnedex.insoleapi.endpoints.Endpoint;

public class ConnectionTypeManager {
    /**
     * Stays null until a setter runs; until then getType returns null and every is method returns
     * false.
     */
    private CONNECTION_TYPE connectionType;
    /**
     * Set only by the Endpoint constructor; after the no-argument constructor it stays null, so
     * shouldSwitchRawMode needs the other constructor.
     */
    private Endpoint endpoint;

    public enum CONNECTION_TYPE {
        METRIC, IMU_CAPA, CHARGE, RAW_FREQUENCIES, DUAL_MODE,
    }

    public ConnectionTypeManager() {
    }

    public ConnectionTypeManager(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void setMetric() {
        this.connectionType = CONNECTION_TYPE.METRIC;
    }

    public void setImuCapa() {
        this.connectionType = CONNECTION_TYPE.IMU_CAPA;
    }

    public void setDualMode() {
        this.connectionType = CONNECTION_TYPE.DUAL_MODE;
    }

    public void setCharge() {
        this.connectionType = CONNECTION_TYPE.CHARGE;
    }

    public void setRawFrequencies() {
        this.connectionType = CONNECTION_TYPE.RAW_FREQUENCIES;
    }

    /**
     * True when the endpoint's default mode is RAW; RawDataManager always reports RAW, so it gives
     * true for that endpoint.
     */
    public boolean shouldSwitchRawMode() {
        return this.endpoint.getDefaultMode() == Endpoint.CONNECTION_MODE.RAW;
    }

    public CONNECTION_TYPE getType() {
        return this.connectionType;
    }

    public boolean isMetric() {
        return this.connectionType == CONNECTION_TYPE.METRIC;
    }

    public boolean IsDualMode() {
        return this.connectionType == CONNECTION_TYPE.DUAL_MODE;
    }

    public boolean isImuCapa() {
        return this.connectionType == CONNECTION_TYPE.IMU_CAPA;
    }

    public boolean isCharge() {
        return this.connectionType == CONNECTION_TYPE.CHARGE;
    }

    public boolean isRawFrequencies() {
        return this.connectionType == CONNECTION_TYPE.RAW_FREQUENCIES;
    }

    public Endpoint getEndpoint() {
        return this.endpoint;
    }

}
