/*
 * Checks how ConnectionsManager combines per-side events from a left and a right Insole into
 * session events, using a recorder that logs each ConnectionsInterface callback as text, in order.
 * The cases expect a session to become ready, or to be force-stopped, once every side added to the
 * manager is accounted for; a single-side manager needs just that side. clean() is expected to
 * reset the force-disconnect tracking while keeping the insoles.
 */
package fr.solnedex.insoleapi.managers;

import fr.solnedex.insoleapi.interfaces.ConnectionsInterface;
import fr.solnedex.insoleapi.models.Insole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * L10: a pair session's readiness and force-stop, as seen by the ConnectionsInterface.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsManagerTest {

    /** Records the events in order. */
    private static class Events implements ConnectionsInterface {
        final List<String> log = new ArrayList<>();
        public void onReady(boolean isRightSide) { log.add("ready " + isRightSide); }
        public void onReadySession() { log.add("session"); }
        public void onForceStopSession() { log.add("stop"); }
        public void onForceDisconnect(boolean isRightSide) { log.add("force " + isRightSide); }
    }

    /** An insole; a "ready" one stands for an insole whose subscription chain is done. */
    private static Insole insole(String side, boolean ready) {
        String mac = side.equals("right") ? "AA:BB:CC:00:00:02" : "AA:BB:CC:00:00:01";
        if (ready) {
            // The anonymous subclass forces isReady to true; a plain new Insole that was never
            // connected reads as not ready, as the first readiness case shows.
            return new Insole(mac, "SolneDex 1 40" + side.charAt(0), 40, side) {
                @Override
                public boolean isReady() { return true; }
            };
        }
        return new Insole(mac, "SolneDex 1 40" + side.charAt(0), 40, side);
    }

    private static ConnectionsManager manager(Events events, Insole... insoles) {
        ConnectionsManager manager = new ConnectionsManager(events);
        for (Insole insole : insoles) manager.addInsole(insole);
        return manager;
    }

    @Test
    public void sessionIsReadyWhenEveryPresentSideIsReady() {
        Events events = new Events();
        // The manager counts the reporting side as ready and asks isReady of the other side. Here
        // left reports but right is not ready, so no session follows. With left ready and right
        // reporting, the session follows, and with left alone its own report is enough.
        manager(events, insole("left", false), insole("right", false)).onReady(false);
        assertEquals(Arrays.asList("ready false"), events.log);

        events = new Events();
        manager(events, insole("left", true), insole("right", false)).onReady(true);
        assertEquals(Arrays.asList("ready true", "session"), events.log);

        events = new Events();
        manager(events, insole("left", false)).onReady(false);
        assertEquals(Arrays.asList("ready false", "session"), events.log);
    }

    @Test
    public void sessionStopsOnceEveryPresentSideIsForceDisconnected() {
        Events events = new Events();
        ConnectionsManager pair = manager(events, insole("left", false), insole("right", false));
        pair.forceDisconnect(true);
        assertEquals(Arrays.asList("force true"), events.log);
        pair.forceDisconnect(false);
        assertEquals(Arrays.asList("force true", "force false", "stop"), events.log);

        // clean() starts over: one side again is not enough.
        pair.clean();
        events.log.clear();
        // After clean() only the left side counts as forced, so no stop follows.
        pair.forceDisconnect(false);
        assertEquals(Arrays.asList("force false"), events.log);

        events = new Events();
        manager(events, insole("right", false)).forceDisconnect(true);
        assertEquals(Arrays.asList("force true", "stop"), events.log);
    }
}
