/*
 * Callbacks for per-side readiness, readiness of the whole session, forced session stop and
 * per-side forced disconnect.
 */
package fr.solnedex.insoleapi.interfaces;

public interface ConnectionsInterface {

    void onReady(boolean isRightSide);

    void onReadySession();

    void onForceStopSession();

    void onForceDisconnect(boolean isRightSide);
}
