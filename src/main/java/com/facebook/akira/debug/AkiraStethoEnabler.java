/*
 * Decides whether the debug inspector may be turned on at runtime. It requires a debug build, the
 * employee flag from startup preferences, and a marker file in external storage, checked in that
 * order.
 */
package com.facebook.akira.debug;

import android.os.Environment;

import com.facebook.akira.AkiraApplication;
import com.facebook.akira.settings.AkiraStartupSharedPreferenceReader;

import java.io.File;

public class AkiraStethoEnabler {
    private static final String STETHO_FILE_NAME = "akirastetho";

    public static boolean canEnableStetho() {
        if (!AkiraApplication.IsDebug()) {
            return false;
        }
        if (!AkiraStartupSharedPreferenceReader.getIsEmployee()) {
            return false;
        }
        // The file sits at the root of external storage, so creating or deleting it flips the
        // result without rebuilding the app.
        File stethoFile = new File(Environment.getExternalStorageDirectory(),
                STETHO_FILE_NAME);
        return stethoFile.exists();
    }
}
