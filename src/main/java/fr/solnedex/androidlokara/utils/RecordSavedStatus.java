/*
 * A process-wide flag pair that records whether a record has been saved and whether it was started
 * manually. Each new-record call sets both flags together, and reset clears them.
 */
package fr.solnedex.androidlokara.utils;

public class RecordSavedStatus {
    private static RecordSavedStatus mRecordSavedStatus;
    private boolean hasSavedRecord = false;
    private boolean manualRecord = false;

    public static RecordSavedStatus getInstance() {
        if (mRecordSavedStatus == null) {
            mRecordSavedStatus = new RecordSavedStatus();
        }
        return mRecordSavedStatus;
    }

    public void reset() {
        hasSavedRecord = false;
        manualRecord = false;
    }

    public void newManualRecord() {
        // A saved record is always marked manual or automatic, never left with a stale value.
        hasSavedRecord = true;
        manualRecord = true;
    }

    public void newAutomaticRecord() {
        hasSavedRecord = true;
        manualRecord = false;
    }

    public boolean getHasSavedRecord() {
        return hasSavedRecord;
    }

    public boolean isManualRecord() {
        return manualRecord;
    }
}
