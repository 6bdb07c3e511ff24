/*
 * Holds shared string constants: app credentials, two Android package names, a network tier and a
 * test value, read elsewhere by their static names.
 */
package com.facebook.akira.constants;

public class AkiraApplicationConstants {
    public static final String FB_AKIRA_APP_ID = "YOUR_APP_ID";
    public static final String FB_AKIRA_APP_LOGIN_SECRET = "YOUR_APP_LOGIN_SECRET";
    public static final String FB4A_PACKAGE_NAME_PROD = "com.facebook.katana";
    public static final String FB4A_PACKAGE_NAME_DEBUG = "com.facebook.wakizashi";
    public static final String FB_NETWORK_TIER = "";
    public static final String TEST = "";
}
