/*
 * Coordinates a left and right insole held in a Pair. Per-side ready and forced-disconnect events
 * are forwarded to the ConnectionsInterface, then checked against both sides to decide whether to
 * fire the session-wide ready or stop event. Forced-disconnect flags persist across calls until
 * clean disconnects the insoles and resets them for the next session.
 */
package fr.solnedex.insoleapi.managers;

import fr.solnedex.insoleapi.interfaces.ConnectionsInterface;
import fr.solnedex.insoleapi.models.Insole;
import fr.solnedex.insoleapi.models.Pair;

public class ConnectionsManager {
    private ConnectionsInterface connectionsInterface;
    private Pair pair;
    /**
     * Stays true after a forced disconnect until clean is called, so a later event from the other
     * side can complete the stop condition.
     */
    private boolean forceDisconnectLeft;
    private boolean forceDisconnectRight;

    public ConnectionsManager(ConnectionsInterface connectionsInterface) {
        this.forceDisconnectLeft = false;
        this.forceDisconnectRight = false;
        this.pair = new Pair();
        this.connectionsInterface = connectionsInterface;
    }

    public void addInsole(Insole insole) {
        this.pair.addToPair(insole);
    }

    public void onReady(boolean isRightSide) {
        connectionsInterface.onReady(isRightSide);
        // The session is ready once the other side is ready too (or absent)
        if (isRightSide && isReady(pair.getLeftInsole()) || !isRightSide && isReady(pair.getRightInsole())) {
            connectionsInterface.onReadySession();
        }
    }

    public void forceDisconnect(boolean isRightSide) {
        connectionsInterface.onForceDisconnect(isRightSide);
        if (isRightSide) {
            this.forceDisconnectRight = true;
        } else {
            this.forceDisconnectLeft = true;
        }
        // A complete pair stops only once both flags are set, while a one-insole pair stops on its
        // first forced disconnect; with both present, a left disconnect alone fires nothing until
        // the right one follows.
        if (pair.isComplete() && this.forceDisconnectLeft && this.forceDisconnectRight || (!pair.isComplete() && (this.forceDisconnectRight || this.forceDisconnectLeft))) {
            connectionsInterface.onForceStopSession();
        }
    }

    /**
     * Disconnects whichever insoles exist but leaves them in the pair; only the flags are reset.
     */
    public void clean() {
        if(pair.getLeftInsole() != null) {
            pair.getLeftInsole().disconnect();
        }
        if(pair.getRightInsole() != null) {
            pair.getRightInsole().disconnect();
        }
        this.forceDisconnectLeft = false;
        this.forceDisconnectRight = false;
    }

    private boolean isReady(Insole insole) {
        // A missing insole counts as ready, so a one-insole pair never waits for the absent side.
        return insole == null || insole.isReady();
    }
}
