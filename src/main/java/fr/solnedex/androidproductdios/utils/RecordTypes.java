package fr.solnedex.androidproductdios.utils;

/**
 * Types of records who can be registered
 */
public abstract class RecordTypes {
    /**
     * SYNCHRO is 5, outside the 0 to 4 test types; format gives it a label, but isDurationBased
     * treats it as default.
     */
    public static final String STRING_SYNCHRO = "synchro";
    public static final int SYNCHRO = 5;

    public static final String STRING_STANDARD = "standard";
    public static final int STANDARD = 0;

    /**
     * The STRING_ values are sent as API labels, so changing one changes the payload.
     */
    public static final String STRING_SIX_MIN = "6min";
    public static final int SIX_MIN = 1;

    public static final String STRING_TEN_METERS = "10meters";
    public static final int TEN_METERS = 2;

    public static final String STRING_FOUR_HUNDRED_METERS = "400meters";
    public static final int FOUR_HUNDRED_METERS = 3;

    public static final String STRING_TWENTY_FIVE_FOOT = "25foot";
    public static final int TWENTY_FIVE_FOOT = 4;


    /**
     * Check if the test has a fixed duration
     *
     * @param type: test type number
     * @return true if the test has a fixed duration
     */
    public static boolean isDurationBased(int type) {
        switch (type) {
            case SIX_MIN:
                return true;
            // These are listed only for clarity; they share default's false, as does any unknown
            // number.
            case STANDARD:
            case FOUR_HUNDRED_METERS:
            case TEN_METERS:
            case TWENTY_FIVE_FOOT:
            default:
                return false;
        }
    }

    /**
     * Get test type in string format for API payload
     *
     * @param type: test type number
     * @return test type label in string format, empty if unknown
     */
    public static String format(int type) {
        switch (type) {
            case SYNCHRO:
                return STRING_SYNCHRO;
            case STANDARD:
                return STRING_STANDARD;
            case SIX_MIN:
                return STRING_SIX_MIN;
            case TEN_METERS:
                return STRING_TEN_METERS;
            case FOUR_HUNDRED_METERS:
                return STRING_FOUR_HUNDRED_METERS;
            case TWENTY_FIVE_FOOT:
                return STRING_TWENTY_FIVE_FOOT;
            // An unknown number gives an empty label rather than an error.
            default:
                return "";
        }
    }
}
