/*
 * Names the stride flag codes kept in DiosStride1's low four bits and maps them to display labels.
 * It also tells whether a stride counts as default, either from a raw code or from a stride and a
 * protocol version.
 */
package fr.solnedex.androidproductdios.utils;

import fr.solnedex.androidproductdios.models.DiosStride;
import fr.solnedex.androidproductdios.models.DiosStride1;

public class StrideFlags {
    public static final int DEFAULT = 0;
    public static final int MICRO_STEP = 1;
    public static final int WEIGHT_TRANSFER = 2;
    public static final int INACTIVITY = 3;
    public static final int UNCERTAINTY = 4;

    public static final String STRING_DEFAULT = "";
    public static final String STRING_MICRO_STEP = "Micro step";
    public static final String STRING_WEIGHT_TRANSFER = "Weight transfer";
    public static final String STRING_INACTIVITY = "Inactivity";
    public static final String STRING_UNCERTAINTY = "Uncertainty";


    public static boolean isDefault(int flag) {
        return flag == DEFAULT;
    }

    /**
     * With protocol 0 the stride counts as default without being read. Otherwise it is
     * cast to DiosStride1, so any other subclass throws ClassCastException.
     */
    public static boolean isDefault(DiosStride stride, int protocolVersion) {
        if (protocolVersion == 0)
            return true;
        int flag = ((DiosStride1) stride).getFlag();
        // Only code 0 counts as default; every other value does, including codes above 4.
        return StrideFlags.isDefault(flag);
    }

    public static String getFlagString(int flag) {
        switch (flag) {
            case DEFAULT:
                return STRING_DEFAULT;
            case MICRO_STEP:
                return STRING_MICRO_STEP;
            case WEIGHT_TRANSFER:
                return STRING_WEIGHT_TRANSFER;
            case INACTIVITY:
                return STRING_INACTIVITY;
            case UNCERTAINTY:
                return STRING_UNCERTAINTY;
            // DiosStride1 can hold codes up to 15, so codes 5 to 15 share the empty label of
            // DEFAULT and cannot be told apart from it here.
            default:
                return STRING_DEFAULT;
        }
    }
}
