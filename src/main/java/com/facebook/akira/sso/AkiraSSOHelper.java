/*
 * Runs first-party single sign-on and tells Unity when it is done. startSSOAsyncHelper picks one
 * of two routes. The FbConnectHelper route queries a token in the background; if the token is
 * empty or the task is cancelled, it falls back to the package route. The package route returns at
 * once if the SSO package is missing or older than the minimum version; otherwise it reads the
 * session through SSOLoginUtil in the background. Both routes end in markSSOFinished, which sets
 * the finished flag, starts analytics and sends the Unity message.
 */
package com.facebook.akira.sso;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.facebook.akira.AkiraApplication;
import com.facebook.akira.FirstPartySSOSessionInfo;
import com.facebook.akira.SSOLoginUtil;
import com.facebook.akira.logging.AkiraAnalytics;
import com.lorletix.fbconnecthelper.FbConnectHelper;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper on app side for things related to first party sso.
 */
public class AkiraSSOHelper {
    private static final String UNITY_FB_LOGIN_HANDLER_GAME_OBJECT_NAME = "LoginController";
    private static final String UNITY_FB_LOGIN_HANDLER_SSO_COMPLETED_FUNC_NAME = "OnSSOCompleted";

    // Message sent to Unity when the session came from Horizon SSO.
    private static final String SSO_FROM_HORIZON = "SSO_FROM_HORIZON";

    /**
     * Set to false when either background task starts and to true in markSSOFinished.
     */
    private static boolean mHasFinishedSSO = false;
    /**
     * Set either in the FbConnectHelper route's post-execute or on the package route's background
     * thread. The getters return null until it is set.
     */
    private static FirstPartySSOSessionInfo mSessionInfo = null;

    /**
     * A one-element list whose package is chosen by IsDebug, the same name the install and version
     * checks use.
     */
    private static final ArrayList<String> SSO_PACKAGE_NAME = new ArrayList<String>() {
        {
            add(AkiraApplication.IsDebug() ? "com.facebook.wakizashi" : "com.facebook.katana");
        }
    };

    private static final String FB4A_SSO_MIN_VERSION_NAME = "60.0.0.16.76";

    private static final VersionStringComparator mVersionStringComparator =
        new VersionStringComparator();

    /**
     * Marks that FbConnectHelper.init has run, so reset only unregisters the content observer in
     * that case.
     */
    private static boolean mHasStartedFBConnectSSO = false;


    public static boolean hasFinishedSSO() { return mHasFinishedSSO; }

    public static void startSSOAsyncHelper() {
        AkiraAnalytics.logLifecycleEvent("sso_start_sso_async");
        FbConnectHelper.init(AkiraApplication.getAppContext());
        mHasStartedFBConnectSSO = true;
        if (!FbConnectHelper.doesHorizonSupportFbConnect()) {
            startFB4ASSOAsync();
        } else {
            AkiraAnalytics.logLifecycleEvent("sso_start_horizon_sso_async");
            horizonSSOAsyncImpl();
        }
    }

    public static void startFB4ASSOAsync() {
        AkiraAnalytics.logLifecycleEvent("sso_start_fb4a_sso_async");
        // Skip SSO if the Facebook app is missing or too old
        if (!isFacebookAppInstalled() || !hasCompatibleFacebookAppVersion()) {
            // Finishes at once with an empty message and leaves mSessionInfo as it was.
            markSSOFinished();
            return;
        }
        fb4aSSOAsyncImpl();
    }

    public static String getUserId() {
        return (mSessionInfo == null) ? null : mSessionInfo.getUserId();
    }

    public static String getAccessToken() {
        return (mSessionInfo == null) ? null : mSessionInfo.getAccessToken();
    }

    public static String getName() {
        return (mSessionInfo == null) ? null : mSessionInfo.getName();
    }

    public static String getProfilePicSquareUri() {
        return (mSessionInfo == null) ? null : mSessionInfo.getProfilePicSquareUri();
    }

    public static boolean isFacebookAppInstalled() {
        PackageManager pm = AkiraApplication.getAppContext().getPackageManager();
        try {
            pm.getPackageInfo(AkiraApplication.IsDebug() ? "com.facebook.wakizashi" : "com.facebook.katana", PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    public static boolean hasCompatibleFacebookAppVersion() {
        PackageManager pm = AkiraApplication.getAppContext().getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(AkiraApplication.IsDebug() ? "com.facebook.wakizashi" : "com.facebook.katana", PackageManager.GET_META_DATA);
            Map<String, String> params = new HashMap<>();
            params.put("fb4a_version",  info.versionName);
            AkiraAnalytics.logLifecycleEvent("sso_check_fb4a_version", params);
            // Passes when the installed version is equal to or newer than the minimum. The minimum
            // itself compares as 0 and passes.
            // An app without a version name does not pass.
            return info.versionName != null
                && mVersionStringComparator.compare(info.versionName, FB4A_SSO_MIN_VERSION_NAME) >= 0;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    public static void reset() {
        if (mHasStartedFBConnectSSO) {
            FbConnectHelper.unregisterContentObserver();
        }
    }

    private static void horizonSSOAsyncImpl() {
        mHasFinishedSSO = false;

        AsyncTask<Void, Void, FirstPartySSOSessionInfo> ssoTask =
                new AsyncTask<Void, Void, FirstPartySSOSessionInfo>() {
            @Override
            protected FirstPartySSOSessionInfo doInBackground(Void... params) {
                AkiraAnalytics.logLifecycleEvent("sso_horizon_processing");
                // Blocks until the query returns, then reads the id and token from the helper. The
                // other four fields are null, so getName and getProfilePicSquareUri return null on
                // this route.
                FbConnectHelper.queryFbAuthTokenFromHorizon();

                return new FirstPartySSOSessionInfo(
                        FbConnectHelper.getFbUserId(),
                        FbConnectHelper.getFbAuthToken(),
                        null,
                        null,
                        null,
                        null);
            }

            @Override
            protected void onPostExecute(FirstPartySSOSessionInfo sessionInfo) {
                AkiraAnalytics.logLifecycleEvent("sso_horizon_finished");
                // A null or empty token counts as a failure and falls back to the package route.
                if (TextUtils.isEmpty(sessionInfo.getAccessToken())) {
                    AkiraAnalytics.logLifecycleEvent("sso_horizon_fallback_to_fb4a");
                    startFB4ASSOAsync();
                } else {
                    mSessionInfo = sessionInfo;
                    markSSOFinished(SSO_FROM_HORIZON);
                }
            }

            @Override
            protected void onCancelled() {
                AkiraAnalytics.logLifecycleEvent("sso_horizon_cancelled_fallback_to_fb4a");
                startFB4ASSOAsync();
            }
        };

        ssoTask.execute();
    }

    private static void fb4aSSOAsyncImpl() {
        mHasFinishedSSO = false;

        AsyncTask<Void, Void, FirstPartySSOSessionInfo> ssoTask =
                new AsyncTask<Void, Void, FirstPartySSOSessionInfo>() {
            @Override
            protected FirstPartySSOSessionInfo doInBackground(Void... params) {
                AkiraAnalytics.logLifecycleEvent("sso_fb4a_processing");
                SSOLoginUtil ssoLoginUtil =
                        new SSOLoginUtil(AkiraApplication.getAppContext(), SSO_PACKAGE_NAME);
                if (ssoLoginUtil != null) {
                    // The static field is set from the background thread. onPostExecute does not
                    // use the returned value.
                    mSessionInfo = ssoLoginUtil.getFbSessionInfoFromSso();
                }
                return mSessionInfo;
            }

            protected void onPostExecute(FirstPartySSOSessionInfo sessionInfo) {
                AkiraAnalytics.logLifecycleEvent("sso_fb4a_finished");
                // Finishes whether or not a session was found, so callers check getUserId to tell
                // the outcomes apart.
                markSSOFinished();
            }

            protected void onCancelled() {
                AkiraAnalytics.logLifecycleEvent("sso_fb4a_cancelled");
                markSSOFinished();
            }
        };

        ssoTask.execute();
    }

    private static void markSSOFinished() {
        markSSOFinished("");
    }

    private static void markSSOFinished(String message) {
        AkiraAnalytics.logLifecycleEvent("sso_mark_sso_finished");
        mHasFinishedSSO = true;
        // Analytics is initialized once SSO has finished and the user id, if any, is known.
        AkiraApplication.initAnalytics(getUserId());

        // Unity receives either an empty message or SSO_FROM_HORIZON, which tells it which route
        // supplied the session.
        UnityPlayer.UnitySendMessage(
                UNITY_FB_LOGIN_HANDLER_GAME_OBJECT_NAME,
                UNITY_FB_LOGIN_HANDLER_SSO_COMPLETED_FUNC_NAME,
                message);
    }
}
