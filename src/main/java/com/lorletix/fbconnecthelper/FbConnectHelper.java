package com.lorletix.fbconnecthelper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lorletix.fbconnecthelper.analytics.OculusFbConnectAnalyticsHelper;
import com.lorletix.fbconnecthelper.trustedpackages.OculusPackageVerifier;

/** {@code FbConnectHelper} wraps the interaction with Horizon. */
public class FbConnectHelper {

  private static final Uri HORIZON_CONTENT_URI =
      Uri.parse("content://com.lorletix.horizon.fbconnect/account");

  private static final int PROJECTION_COLUMN_NAME_NOT_FOUND = -1;
  private static final String PROJECTION_ACCESS_TOKEN = "accesstoken";
  private static final String PROJECTION_USER_ID = "userid";

  private static final String HORIZON_PACKAGE_NAME = "com.lorletix.horizon";

  private static final String HORIZON_FB_CONNECT_ACTION_LINK =
      "com.lorletix.horizon.fbconnect.action.LINK";

  private static final String HORIZON_CATEGORY_PROTOCOL_VER_20160302 =
      "com.lorletix.horizon.category.protocol.20160302";

  /**
   * All state is static and shared by the process; init runs once and ignores later contexts.
   */
  private static boolean isInitialized = false;

  private static ContentResolver sContentResolver;
  private static PackageManager sPackageManager;
  private static String sFbAuthToken;
  private static String sFbUserId;
  private static ContentObserver sContentObserver;
  private static OculusPackageVerifier sOculusPackageVerifier;

  public static void init(Context context) {
    if (isInitialized) {
      return;
    }
    // Set before registerContentObserver, which calls checkInitialization and would throw
    // otherwise.
    isInitialized = true;
    // The static resolver, package manager and verifier come from the application context rather
    // than the caller's context.
    Context applicationContext = context.getApplicationContext();
    sContentResolver = applicationContext.getContentResolver();
    sPackageManager = applicationContext.getPackageManager();
    sOculusPackageVerifier = new OculusPackageVerifier(applicationContext);
    registerContentObserver();
  }

  /**
   * Queries Horizon for FB auth token and stores it in static fields.
   */
  public static void queryFbAuthTokenFromHorizon() {
    checkInitialization();

    // The signature check runs before every query; on failure the cached token and user id keep
    // their previous values.
    if (!sOculusPackageVerifier.isManagedFirstPartyPackage(HORIZON_PACKAGE_NAME)) {
      Log.e("FbConnectHelper", "Horizon is not verified.");
      OculusFbConnectAnalyticsHelper.reportFbConnectContentProviderErrorEvent("Horizon is not verified, build certificate doesn't match.");
      return;
    }

    Cursor cursor = null;
    String[] projection = {PROJECTION_ACCESS_TOKEN, PROJECTION_USER_ID};

    try {
      cursor = sContentResolver.query(HORIZON_CONTENT_URI, projection, null, null, null);

      if (cursor != null) {
        int accessTokenIndex = cursor.getColumnIndex(PROJECTION_ACCESS_TOKEN);
        int userIdIndex = cursor.getColumnIndex(PROJECTION_USER_ID);

        // Only the first row is read; an empty cursor reports neither success nor error.
        if (cursor.moveToNext()) {
          sFbAuthToken = cursor.getString(accessTokenIndex);
          // The user id column is optional; when it is absent, sFbUserId keeps whatever it held
          // before.
          if (userIdIndex != PROJECTION_COLUMN_NAME_NOT_FOUND) {
            sFbUserId = cursor.getString(userIdIndex);
          }
          OculusFbConnectAnalyticsHelper.reportFbConnectContentProviderSuccessEvent();
        }
      } else {
        OculusFbConnectAnalyticsHelper.reportFbConnectContentProviderErrorEvent("Horizon content provider cursor is null, no auth token");
      }
    } catch (Exception e) {
      Log.e("FbConnectHelper", "Failed to query FB auth token from Horizon", e);
      // getMessage() may be null, and the analytics helper then omits the exception extra.
      OculusFbConnectAnalyticsHelper.reportFbConnectContentProviderErrorEvent(e.getMessage());
    } finally {
      // Closed on every path, including after an exception.
      if (cursor != null) cursor.close();
    }
  }


  /**
   * Returns {@code true} if a valid FB access token exists, otherwise {@code false}.
   */
  public static boolean hasValidFbUserAuthToken() {
    checkInitialization();
    // Null and "" both count as no token.
    return (sFbAuthToken != null && !TextUtils.isEmpty(sFbAuthToken));
  }

  /**
   * Returns a public String representation of the current user's FB accessToken.
   *
   * First returns the current member variable, if it has a valid access token.
   *
   * Next, queries Horizon to see if Horizon knows about the access token.
   *
   * If neither is valid it returns the member variable anyway.
   */
  public static String getFbAuthToken() {
    checkInitialization();
    // The cached token is preferred; Horizon is queried only when it is empty, and the result may
    // still be null.
    if (hasValidFbUserAuthToken()) {
      return sFbAuthToken;
    }
    else {
      queryFbAuthTokenFromHorizon();
      return sFbAuthToken;
    }
  }

  /**
   * Returns {@code true} if a valid FB userId exists, otherwise {@code false}.
   */
  public static boolean hasValidFbUserId() {
    checkInitialization();
    return (sFbUserId != null && !TextUtils.isEmpty(sFbUserId));
  }

  /**
   * Returns the FB userId associated to the FB accessToken.
   *
   * First tries to return the current member variable, if it has a valid token.
   *
   * Next, queries Horizon to see if Horizon knows about the user id.
   *
   * If neither is valid it returns the member variable anyway.
   */
  public static String getFbUserId() {
    checkInitialization();
    if (hasValidFbUserId()) {
      return sFbUserId;
    }
    else {
      // This reruns the full query, so it also refreshes the cached token.
      queryFbAuthTokenFromHorizon();
      return sFbUserId;
    }
  }

  /**
   * The observer field is not cleared, and init will not register again once isInitialized is
   * true.
   */
  public static void unregisterContentObserver() {
    checkInitialization();
    if (sContentObserver != null) {
      sContentResolver.unregisterContentObserver(sContentObserver);
    }
  }

  private static void registerContentObserver() {
    checkInitialization();
    sContentObserver =
        new ContentObserver(new Handler(Looper.getMainLooper())) {
          @Override
          public void onChange(boolean selfChange) {
            queryFbAuthTokenFromHorizon();
          }
        };
    // With false, only changes to exactly this URI fire, not to child URIs.
    sContentResolver.registerContentObserver(HORIZON_CONTENT_URI, /*notifyForDescendants*/ false,
        sContentObserver);
  }

  /**
   * Can be called after initialize to check if the version of Horizon installed supports FB login.
   */
  public static boolean doesHorizonSupportFbConnect() {
    checkInitialization();
    ResolveInfo resolveInfo = getHorizonFbConnectResolve();
      // True only when an activity resolves for the link intent and Horizon's signature matches.
      return (resolveInfo != null)
          && (sOculusPackageVerifier.isManagedFirstPartyPackage(HORIZON_PACKAGE_NAME));
  }

  public static Intent getIntentForCategoryAppSupport() {
    checkInitialization();
    Intent intent = new Intent(HORIZON_FB_CONNECT_ACTION_LINK, null);
    // CATEGORY_DEFAULT is needed for resolveActivity with MATCH_DEFAULT_ONLY to find the activity.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.addCategory(HORIZON_CATEGORY_PROTOCOL_VER_20160302);
    // Pinning the package means only Horizon can resolve this intent.
    intent.setPackage(HORIZON_PACKAGE_NAME);
    return intent;
  }

  private static ResolveInfo getHorizonFbConnectResolve() {
    checkInitialization();
    Intent intent = getIntentForCategoryAppSupport();
    return sPackageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
  }

  /**
   * Every public entry point throws if init has not run.
   */
  private static void checkInitialization() {
    if (!isInitialized) {
      throw new RuntimeException("FBConnectHelper is not initialized.");
    }
  }
}
