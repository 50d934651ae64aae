/*
 * Checks the ScannedInsoles singleton, which keeps scanned insoles ordered and reports each
 * insertion or battery change to its listeners. setUp empties the shared instance and its
 * listeners, then registers one that logs add, new-size and battery calls as strings, so each test
 * sees only its own events and in order. The tests add insoles built by a helper, then compare the
 * flattened order and the logged positions.
 */
package fr.solnedex.androidlokara.utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.solnedex.insoleapi.models.Insole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The scan list's model (J6): insoles grouped by ascending size, left before right, by number,
 * with the positions its listeners (the list's adapters) are told.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannedInsolesTest {
    private final List<String> events = new ArrayList<>();
    private ScannedInsoles scanned;

    @Before
    public void setUp() {
        // The instance is shared across tests, so flush and clearListeners must run first;
        // otherwise earlier insoles and listeners would leak into these events.
        scanned = ScannedInsoles.getInstance();
        scanned.flush();
        scanned.clearListeners();
        scanned.addListener(new ScannedInsoles.ScannedInsolesInterface() {
            @Override
            public void onAdd(int size, boolean isRight, int position, int sizeIndex) {
                events.add("add " + size + (isRight ? "R" : "L") + " at " + position + " in " + sizeIndex);
            }

            @Override
            public void onAddNewSize(int index) {
                events.add("size at " + index);
            }

            @Override
            public void onUpdateUnselect(int size, boolean isRight) {
            }

            @Override
            public void onUpdateBatteryScanInfo(int size, boolean isRight, int index) {
                events.add("battery " + size + (isRight ? "R" : "L") + " at " + index);
            }
        });
    }

    private static Insole insole(String mac, int number, int size, boolean right, int battery) {
        // The number appears only in the name, for example "SolneDex 5 42L" for number 5, size 42,
        // left; any ordering by number comes from it.
        Insole insole = new Insole(mac, "SolneDex " + number + " " + size + (right ? "R" : "L"), size, right ? "right" : "left");
        insole.setBatteryScanInfo(battery);
        return insole;
    }

    private List<String> flat() {
        List<String> macs = new ArrayList<>();
        // Insoles are identified by mac in the assertions, read from the flattened list of all
        // size groups.
        for (Insole insole : scanned.getInsolesFlat()) macs.add(insole.getMacAddress());
        return macs;
    }

    @Test
    public void groupsByAscendingSizeThenLeftBeforeRightThenByNumberInArrivalOrder() {
        scanned.add(insole("a", 5, 42, false, 80));
        scanned.add(insole("b", 2, 38, true, 80));
        scanned.add(insole("c", 9, 40, false, 80));
        scanned.add(insole("d", 4, 38, false, 80));
        scanned.add(insole("e", 1, 38, false, 80));
        scanned.add(insole("f", 4, 38, false, 80));
        scanned.add(insole("g", 7, 44, true, 80));

        // Trace: size 38 comes first, and in it the left insoles e (number 1), d (4) and f (4,
        // placed after d because it arrived later) precede the right b; then come c at 40, a at 42
        // and g at 44.
        assertEquals(Arrays.asList("e", "d", "f", "b", "c", "a", "g"), flat());
        // The add event comes before its size event, and its position is within the size group. a
        // opens group 42 at 0. b's 38 goes before it, at index 0 again. c's 40 falls between them
        // at 1. d leads group 0 since left precedes right. e (number 1) goes ahead of d. f ties
        // with d and follows it at 2. g opens index 3.
        assertEquals(Arrays.asList(
                "add 42L at 0 in 0", "size at 0",
                "add 38R at 0 in 0", "size at 0",
                "add 40L at 0 in 1", "size at 1",
                "add 38L at 0 in 0",
                "add 38L at 0 in 0",
                "add 38L at 2 in 0",
                "add 44R at 0 in 3", "size at 3"), events);
        // A size present with only one side gives an empty list for the other side, as 42 has only
        // a left insole.
        assertEquals(Arrays.asList("b"), macsOf(scanned.getInsolesBySizeSide(38, true)));
        assertEquals(0, scanned.getInsolesBySizeSide(42, true).size());
    }

    private static List<String> macsOf(List<Insole> insoles) {
        List<String> macs = new ArrayList<>();
        for (Insole insole : insoles) macs.add(insole.getMacAddress());
        return macs;
    }

    @Test
    public void anInsoleSeenAgainIsNotListedTwiceAndOnlyABatteryChangeIsNotifiedAtItsPosition() {
        scanned.add(insole("a", 1, 40, true, 80));
        scanned.add(insole("b", 2, 40, true, 50));
        // Dropping the first two adds leaves only the re-sightings to check.
        events.clear();

        // Same mac and same battery: nothing is notified and nothing is added.
        scanned.add(insole("b", 2, 40, true, 50));
        assertEquals(Arrays.asList(), events);
        // Only the battery changed, from 50 to 30; index 1 is b's place after a in the 40R group.
        scanned.add(insole("b", 2, 40, true, 30));
        assertEquals(Arrays.asList("battery 40R at 1"), events);
        assertEquals(Arrays.asList("a", "b"), flat());
        // The listed insole now carries the new battery value, and no second entry was made.
        assertEquals(30, scanned.getInsolesFlat().get(1).getBatteryScanInfo());
    }
}
