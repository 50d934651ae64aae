/*
 * Collects scanned insoles, grouped by size in ascending order. Each group is a map from side key
 * to a list of insoles sorted by number. add either inserts an insole, creating its size group or
 * side list as needed, or updates the battery info of a known MAC address. Listeners get the group
 * and position indexes so a view can mirror the structure.
 */
package fr.solnedex.androidlokara.utils;

import fr.solnedex.insoleapi.models.Insole;

import java.util.ArrayList;
import java.util.HashMap;

public class ScannedInsoles {
    private static ScannedInsoles mScannedInsoles;
    /**
     * A group's size is read from its first insole by checkSize; add keeps the groups in ascending
     * size order.
     */
    private ArrayList<HashMap<String, ArrayList<Insole>>> insoles = new ArrayList<HashMap<String, ArrayList<Insole>>>();
    private ArrayList<ScannedInsolesInterface> scannedInsolesInterfaces = new ArrayList<ScannedInsolesInterface>();

    public static ScannedInsoles getInstance() {
        if (mScannedInsoles == null) {
            mScannedInsoles = new ScannedInsoles();
        }
        return mScannedInsoles;
    }

    /**
     * Walks the groups in ascending size. A group of equal size gets the insole, or a known MAC
     * only has its battery info updated. Reaching a larger group first inserts a new group in
     * front of it, and running off the end appends one. For example, with groups 38 and 42, adding
     * size 40 stops at index 1 and inserts a new group there.
     */
    public void add(Insole insole) {
        // Counts the insoles passed over in the side list, so it equals the index of the matched
        // insole reported to listeners.
        int count = 0;
        int i;
        for (i = 0; i < insoles.size(); ++i) {
            int inSize = checkSize(insoles.get(i));
            if (inSize == insole.getSize()) {
                if (insoles.get(i).containsKey(insole.getSide())) {
                    for (Insole in : insoles.get(i).get(insole.getSide())) {
                        if (in.getMacAddress().equals(insole.getMacAddress())) {
                            if (in.getBatteryScanInfo() != insole.getBatteryScanInfo()) {
                                in.setBatteryScanInfo(insole.getBatteryScanInfo());
                                for (ScannedInsolesInterface sii : scannedInsolesInterfaces) {
                                    sii.onUpdateBatteryScanInfo(in.getSize(), in.isRightSide(), count);
                                }
                            }
                            // A known MAC is never inserted again, whether or not its battery info
                            // changed.
                            return;
                        }
                        ++count;
                    }
                }
                addInsole(i, insole);
                return;
            } else if (inSize > insole.getSize()) {
                addNewSize(i, insole);
                return;
            }
        }
        addNewSize(i, insole);
    }

    private void addNewSize(int i, Insole insole) {
        // Inserting at i moves every later group up by one index. addInsole reports onAdd before
        // listeners receive onAddNewSize.
        insoles.add(i, new HashMap<String, ArrayList<Insole>>());
        addInsole(i, insole);
        for (ScannedInsolesInterface sii : scannedInsolesInterfaces) {
            sii.onAddNewSize(i);
        }
    }

    private void addInsole(int i, Insole insole) {
        if (!insoles.get(i).containsKey(insole.getSide())) {
            insoles.get(i).put(insole.getSide(), new ArrayList<Insole>());
        }
        // The new insole goes before the first one with a higher number, so equal numbers keep
        // their arrival order. For example, with numbers 1, 3 and 5, adding 3 gives index 2.
        int index = 0;
        for (; index < insoles.get(i).get(insole.getSide()).size(); ++index) {
            if (insoles.get(i).get(insole.getSide()).get(index).getNumber() > insole.getNumber()) {
                break;
            }
        }
        insoles.get(i).get(insole.getSide()).add(index, insole);
        for (ScannedInsolesInterface sii : scannedInsolesInterfaces) {
            sii.onAdd(insole.getSize(), insole.isRightSide(), index, i);
        }
    }

    public void flush() {
        // Listeners are kept and not notified.
        insoles.clear();
    }

    /**
     * Returns 0 for a map with neither key. Side lists are created only to receive an insole, so
     * get(0) finds one.
     */
    public static int checkSize(HashMap<String, ArrayList<Insole>> sizesList) {
        if (sizesList.containsKey("left")) {
            return sizesList.get("left").get(0).getSize();
        } else if (sizesList.containsKey("right")) {
            return sizesList.get("right").get(0).getSize();
        }
        return 0;
    }

    public interface ScannedInsolesInterface {
        void onAdd(int size, boolean isRight, int position, int sizeIndex);
        void onAddNewSize(int index);
        void onUpdateUnselect(int size, boolean isRight);
        void onUpdateBatteryScanInfo(int size, boolean isRight, int index);
    }

    public void addListener(ScannedInsolesInterface sii) {
        scannedInsolesInterfaces.add(sii);
    }

    public void clearListeners() {
        scannedInsolesInterfaces.clear();
    }

    public void updateUnselect(Insole insole) {
        // Only notifies listeners; no stored state changes.
        for (ScannedInsolesInterface sii : scannedInsolesInterfaces) {
            sii.onUpdateUnselect(insole.getSize(), insole.isRightSide());
        }
    }

    /**
     * Groups in ascending size order, with left insoles before right ones within each group.
     */
    public ArrayList<Insole> getInsolesFlat() {
        ArrayList<Insole> insolesFlat = new ArrayList<Insole>();
        for (HashMap<String, ArrayList<Insole>> sizesList : insoles) {
            if (sizesList.get("left") != null) {
                insolesFlat.addAll(sizesList.get("left"));
            }
            if (sizesList.get("right") != null) {
                insolesFlat.addAll(sizesList.get("right"));
            }
        }
        return insolesFlat;
    }

    public ArrayList<HashMap<String, ArrayList<Insole>>> getInsoles() {
        // Returns the live list, so changes made by callers affect this store.
        return insoles;
    }

    /**
     * Only the first group of the matching size is checked. A missing side gives a new empty list
     * that is not stored.
     */
    public ArrayList<Insole> getInsolesBySizeSide(int size, boolean isRight) {
        for (HashMap<String, ArrayList<Insole>> sizesList : insoles) {
            if (checkSize(sizesList) == size) {
                String sideKey = (isRight) ? "right" : "left";
                if (sizesList.containsKey(sideKey)) {
                    return sizesList.get(sideKey);
                }
                break;
            }
        }
        return new ArrayList<Insole>();
    }
}
