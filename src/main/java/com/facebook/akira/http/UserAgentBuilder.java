package com.facebook.akira.http;

/**
 * Builds the app's User-Agent: the platform's HTTP agent, when there is one, followed by the app
 * name and version, then build, package and locale, e.g.
 * "Dalvik/2.1.0 (Linux; U; Android 14) FBAkira/1.0 (1; com.facebook.akira; en_US)".
 */
public class UserAgentBuilder {
    private String mHttpAgent;
    private String mAppName;
    private String mAppVersion;
    private int mBuildVersion;
    private String mPackageName;
    private String mLocale;

    public static UserAgentBuilder newBuilder() {
        return new UserAgentBuilder();
    }

    public void setHttpAgent(String httpAgent) {
        mHttpAgent = httpAgent;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    public void setBuildVersion(int buildVersion) {
        mBuildVersion = buildVersion;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void setLocale(String locale) {
        mLocale = locale;
    }

    public String build() {
        return (mHttpAgent == null ? "" : mHttpAgent + " ") + mAppName + "/" + mAppVersion
                + " (" + mBuildVersion + "; " + mPackageName + "; " + mLocale + ")";
    }
}
