/*
 * Replacement for the Play APK expansion downloader library's Helpers (not served): the two calls
 * that name an expansion (OBB) file and place it in the app's folder under shared storage.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
    /** main.<versionCode>.<package>.obb, or patch.<versionCode>.<package>.obb */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The full path of fileName in <shared storage>/Android/obb/<package>. */
    public static String generateSaveFileName(Context c, String fileName) {
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
        return new File(obbDir, fileName).getAbsolutePath();
    }
}
