/*
 * Checks at runtime, with the API 23 check, whether the app holds write access to external
 * storage; the constant is the request code used to match the permission result.
 */
package fr.solnedex.androidlokara.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.RequiresApi;

public class Permissions {

    public static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 567;

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean hasWriteExternalStorage(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

}
