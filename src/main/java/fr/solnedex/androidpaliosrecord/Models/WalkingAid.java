/*
 * Describes one walking aid as an integer type code, a flag for each side and free-text notes. It
 * can be exported either as a slash-separated string through toString or as a map through
 * getHashMap; both turn the type code into a name with typeIntToString.
 */
package fr.solnedex.androidpaliosrecord.Models;

import android.support.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class WalkingAid {

    private final static String TAG = "WalkingAid";

    /**
     * -1 means no type chosen; typeIntToString maps it, and any value outside 0 to 3, to an empty
     * string.
     */
    private int mType = -1;
    private boolean mLeftSide;
    private boolean mRightSide;
    private String mNotes = "";

    @NonNull
    @Override
    public String toString() {
        try {
            // A side that is false gives an empty field, so the slashes keep every field in place:
            // type 0, left only, notes "a b" gives "walking_stick/1//a+b".
            return "" + typeIntToString(mType) +
                    "/" + (mLeftSide ? "1":"") +
                    "/" + (mRightSide ? "1":"") +
                    "/" + URLEncoder.encode(mNotes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this fallback does not run in practice.
            return "";
        }
    }

    public HashMap<String, Object> getHashMap() {
        // The anonymous subclass fills the map in its initializer; unlike toString, the notes go
        // in raw, without URL encoding.
        return new HashMap<String, Object>(){{
            put("type", typeIntToString(mType));
            put("left", mLeftSide);
            put("right", mRightSide);
            put("notes", mNotes);
        }};
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public boolean isLeftSide() {
        return mLeftSide;
    }

    public void setLeftSide(boolean leftSide) {
        mLeftSide = leftSide;
    }

    public boolean isRightSide() {
        return mRightSide;
    }

    public void setRightSide(boolean rightSide) {
        mRightSide = rightSide;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        mNotes = notes;
    }

    // Helpers

    public static boolean hasSideEnabled(int type) {
        // Only type 3, the walker, has no side choice; every other code, including -1, reports
        // true.
        return (type != 3);
    }

    private static String typeIntToString(int type) {
        String ret;
        switch (type) {
            case 0:
                ret = "walking_stick";
                break;
            case 1:
                ret = "prosthesis";
                break;
            case 2:
                ret = "orthosis";
                break;
            case 3:
                ret = "walker";
                break;
            default:
                ret = "";
        }
        return ret;
    }

}
