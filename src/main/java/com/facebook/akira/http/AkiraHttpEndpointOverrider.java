/*
 * Redirects requests to a sandbox host for employees. init() caches the employee flag and, if it
 * is set, takes the first line of a config file in external storage as the sandbox host.
 * getOverrideEndpoint then replaces facebook.com in URLs with that host and memoizes each rewrite,
 * and isUsingFBSandbox reports whether a host is active. Until init runs, both methods see the
 * defaults and leave URLs alone.
 */
package com.facebook.akira.http;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.acra.ErrorReporter;
import com.facebook.akira.settings.AkiraStartupSharedPreferenceReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import okhttp3.internal.Util;

public class AkiraHttpEndpointOverrider {
    private static final String TAG = "AkiraHttpEndpointOverrider";
    private static final String SANDBOX_CONFIG_FILE_NAME = "akirasandboxconfig";
    private static final String FACEBOOK_ENDPOINT = "facebook.com";
    /**
     * Cached by init; every public method consults this copy instead of re-reading preferences.
     */
    private static boolean mIsEmployee = false;
    /**
     * Memo of original URL to rewritten URL. It is only filled for URLs that contained
     * facebook.com.
     */
    private static Map<String, String> mEndPointOverrideMapping = new HashMap<String, String>();
    private static String mSandboxUrl = null;

    public static void init() {
        mIsEmployee = AkiraStartupSharedPreferenceReader.getIsEmployee();
        if (!mIsEmployee) {
            return;
        }
        File configFile = new File(Environment.getExternalStorageDirectory(),
                SANDBOX_CONFIG_FILE_NAME);
        if (!configFile.exists() || !configFile.canRead()) {
            return;
        }
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(configFile);
            bufferedReader = new BufferedReader(fileReader);
            String tempLine = bufferedReader.readLine();
            // Only the first line is used. A missing or empty line leaves the sandbox unset. A
            // line of spaces trims to "" and also counts as unset in the checks below.
            if (!TextUtils.isEmpty(tempLine)) {
                mSandboxUrl = tempLine.trim();
                Log.d(TAG, TAG + ": sandbox url: " + mSandboxUrl);
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().handleException(e);
        } finally {
            // Both readers are closed quietly, so a close failure cannot mask the earlier result.
            Util.closeQuietly(bufferedReader);
            Util.closeQuietly(fileReader);
        }
    }

    public static boolean isUsingFBSandbox() {
        if (!mIsEmployee || TextUtils.isEmpty(mSandboxUrl)) {
            return false;
        }
        return true;
    }

    public static String getOverrideEndpoint(String path) {
        if (!mIsEmployee || TextUtils.isEmpty(mSandboxUrl)) {
            return path;
        }
        if (mEndPointOverrideMapping.containsKey(path)) {
            return mEndPointOverrideMapping.get(path);
        } else if (path.contains(FACEBOOK_ENDPOINT)) {
            String newPath = path.replace(FACEBOOK_ENDPOINT, mSandboxUrl);
            mEndPointOverrideMapping.put(path, newPath);
            return newPath;
        } else {
            return path;
        }
    }
}
