/*
 * Builds a recording for the currently paired insoles, tagged with an author id, a record type and
 * a storage directory. The static recordType must be set before construction, because the
 * constructor reads it.
 */
package fr.solnedex.androidlokara.utils;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import fr.solnedex.androidlokara.Settings;
import fr.solnedex.androidpaliosrecord.Record;
import fr.solnedex.androidproductdios.utils.RecordTypes;

import java.util.ArrayList;

public class RecordWrapper {


    public final static String directoryName = "SolneDexEvaluation";
    public static int recordType;

    private Record record;

    /**
     * A switchable author index from settings wins unless it is the default one. Otherwise the
     * signed-in Firebase user's uid is used, or an empty string when nobody is signed in.
     */
    private String authorId(Context ctx) {
        if (AuthorID.canSwitch() && !AuthorID.isDefaultIndex(Settings.getAuthorIdIndex(ctx))) {
            return AuthorID.getId(Settings.getAuthorIdIndex(ctx));
        } else {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            return (user != null) ? user.getUid() : "";
        }
    }

    public RecordWrapper(final Context ctx) {
        // Both insoles are read from the shared Insoles pair at the moment of construction.
        record = new Record(
                Insoles.getInstance().getPair().getLeftInsole(),
                Insoles.getInstance().getPair().getRightInsole(),
                "dios", "2.3.0", "android-lokara", authorId(ctx),
                RecordTypes.format(recordType), directoryName,
                new ArrayList<>(), null,
                Settings.getUseOnlineStorage(ctx));
    }

    public Record getRecord() {
        return record;
    }
}
