package fr.solnedex.androidlokara.utils;

/**
 * Author accounts a record can be credited to. The last entry is the default and stands for the
 * signed-in user, whose Firebase uid is then used, so it has no id of its own.
 */
public class AuthorID {
    private static final String[] NAMES = {"Test account", "Signed-in user"};
    private static final String[] IDS = {"test-author", ""};

    public static int defaultIDIndex() {
        return NAMES.length - 1;
    }

    /**
     * Indexes past the default (a stored index from a longer list) count as the default.
     */
    public static boolean isDefaultIndex(int index) {
        return index >= defaultIDIndex();
    }

    /**
     * @return true when there is an account other than the default
     */
    public static boolean canSwitch() {
        return NAMES.length > 1;
    }

    public static String[] getNames() {
        return NAMES;
    }

    public static String getName(int index) {
        return NAMES[index];
    }

    public static String getId(int index) {
        return IDS[index];
    }
}
