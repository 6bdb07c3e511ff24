/*
 * Builds the User-Agent header once, from the system http.agent property, the app name, app and
 * build versions, package name and current locale. It then caches the result in a static field for
 * every later call.
 */
package com.facebook.akira.http;

import android.text.TextUtils;

import com.facebook.akira.AkiraApplication;

public class AkiraUserAgentHelper {
    private static String mUserAgentString = null;

    public static String GetUserAgentString() {
        // Only a null or empty cache triggers a rebuild, so a locale or version change after the
        // first call is not reflected.
        if (!TextUtils.isEmpty(mUserAgentString)) {
            return mUserAgentString;
        }
        UserAgentBuilder builder = UserAgentBuilder.newBuilder();
        builder.setHttpAgent(System.getProperty("http.agent"));
        builder.setAppName("FBAkira");
        builder.setAppVersion(AkiraApplication.getAppVersion());
        builder.setBuildVersion(AkiraApplication.getBuildVersion());
        builder.setPackageName(AkiraApplication.getAppContext().getPackageName());
        builder.setLocale(AkiraApplication.getAppContext().getResources().getConfiguration().locale
                .toString());
        mUserAgentString = builder.build();
        return mUserAgentString;
    }
}
