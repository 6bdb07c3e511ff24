package com.facebook.akira;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.acra.ErrorReporter;
import com.facebook.akira.constants.AkiraApplicationConstants;
import com.facebook.akira.http.AkiraHttpEndpointOverrider;
import com.facebook.akira.http.AkiraUserAgentHelper;
import com.facebook.akira.http.liger.LigerHttpClient;
import com.facebook.akira.identifiers.SafeUUIDGenerator;
import com.facebook.akira.logging.AkiraAnalytics;
import com.facebook.akira.logging.AkiraAnalyticsLogger;
import com.facebook.akira.logging.Glog;
import com.facebook.proxygen.utils.LigerInitializationException;
import com.lorletix.crashreporter.OculusCrashReporter;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.UUID;

import okhttp3.OkHttpClient;

public class AkiraApplication extends Application {
  private static final String PREFS_NAME = "akira_application";
  private static final String PREF_DEVICE_ID_2 = "device_id_2";
  private static final int LIGER_MAX_RETRY = 3;

  private static Context sAppContext;
  private static long sLaunchTime;
  private static OkHttpClient sOkHttpClientForDebug;
  private static UUID sSessionId;
  private static LigerHttpClient sLigerHttpClient;

  @Override
  public void onCreate() {
    super.onCreate();
    sLaunchTime = System.currentTimeMillis();
    sAppContext = getApplicationContext();
    // The HTTP clients send and keep cookies through the default handler.
    CookieHandler.setDefault(new CookieManager());
    ErrorReporter.getInstance().init(
        new OculusCrashReporter(this),
        OculusCrashReporter.getErrorUploadURI(AkiraApplicationConstants.FB_AKIRA_APP_ID));
    AkiraHttpEndpointOverrider.init();
    Glog.enableGlog();
    sSessionId = SafeUUIDGenerator.randomUUID();
    AkiraAnalytics.init();
  }

  /** After each sign-in attempt: the user (null allowed) of this launch's analytics session. */
  public static void initAnalytics(String userId) {
    AkiraAnalyticsLogger.init(userId, sSessionId);
  }

  public static Context getAppContext() {
    return sAppContext;
  }

  /** True for a debug build, which talks to the debug build of the Facebook app. */
  public static boolean IsDebug() {
    return sAppContext != null
        && (sAppContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  public static String getAppVersion() {
    return getPackageInfo().versionName;
  }

  public static int getBuildVersion() {
    return getPackageInfo().versionCode;
  }

  /** Wall-clock time of the app's start, in ms. */
  public static long getLaunchTime() {
    return sLaunchTime;
  }

  /** An id made once per install and kept in the app's preferences. */
  public static synchronized String getDeviceId_2() {
    SharedPreferences prefs = sAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String deviceId = prefs.getString(PREF_DEVICE_ID_2, null);
    if (deviceId == null) {
      deviceId = UUID.randomUUID().toString();
      prefs.edit().putString(PREF_DEVICE_ID_2, deviceId).apply();
    }
    return deviceId;
  }

  public static synchronized OkHttpClient getOkHttpClientForDebug() {
    if (sOkHttpClientForDebug == null) {
      sOkHttpClientForDebug = new OkHttpClient();
    }
    return sOkHttpClientForDebug;
  }

  /** Sends and keeps cookies through the default CookieHandler that onCreate sets. */
  public static synchronized LigerHttpClient getLigerHttpClient() {
    if (sLigerHttpClient == null) {
      try {
        sLigerHttpClient = new LigerHttpClient(sAppContext,
            AkiraUserAgentHelper.GetUserAgentString(), LIGER_MAX_RETRY, false, false, false, 0);
      } catch (LigerInitializationException e) {
        throw new IllegalStateException(e);
      }
    }
    return sLigerHttpClient;
  }

  /** The Liger client of the VR media player's data sources: the app's own. */
  public static LigerHttpClient getLegacyLigerHttpClient() {
    return getLigerHttpClient();
  }

  private static PackageInfo getPackageInfo() {
    try {
      return sAppContext.getPackageManager().getPackageInfo(sAppContext.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
