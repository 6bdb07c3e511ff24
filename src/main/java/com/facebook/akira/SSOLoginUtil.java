/*
 * Tries each package in list order, queries its provider, and returns the first account row with a
 * non-empty access token as a FirstPartySSOSessionInfo. A package is skipped when it gives a null
 * or empty cursor or no token. It is also skipped when the query throws a RuntimeException, which
 * is logged. Columns the provider lacks come back as null fields rather than failing the read.
 */
package com.facebook.akira;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

/**
 * Reads the session that an installed Facebook app shares through its first-party SSO provider,
 * {@code content://<package>.firstpartysso/account}, one row for the signed-in account.
 */
public class SSOLoginUtil {
  private static final String TAG = "SSOLoginUtil";
  private static final String PROVIDER_AUTHORITY_SUFFIX = ".firstpartysso";
  private static final String PROVIDER_PATH = "account";

  private static final String COLUMN_USER_ID = "userid";
  private static final String COLUMN_ACCESS_TOKEN = "accesstoken";
  private static final String COLUMN_USER_NAME = "username";
  private static final String COLUMN_NAME = "name";
  private static final String COLUMN_PROFILE_PIC_SQUARE_URI = "profilepicsquareuri";

  private final Context mContext;
  private final ArrayList<String> mFbPackageNames;

  public SSOLoginUtil(Context context, ArrayList<String> fbPackageNames) {
    mContext = context;
    mFbPackageNames = fbPackageNames;
  }

  /** Blocking: the first package's session that has an access token, or null. */
  public FirstPartySSOSessionInfo getFbSessionInfoFromSso() {
    // List order decides: an earlier package with a token wins even when a later one also holds a
    // session.
    for (String packageName : mFbPackageNames) {
      Uri uri = new Uri.Builder().scheme("content")
          .authority(packageName + PROVIDER_AUTHORITY_SUFFIX).path(PROVIDER_PATH).build();
      // Try-with-resources closes the cursor on every path, including the early return, and skips
      // the close when the query gives null.
      try (Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          String accessToken = getString(cursor, COLUMN_ACCESS_TOKEN);
          // An empty token counts as no session, so the loop moves on to the next package.
          if (accessToken != null && !accessToken.isEmpty()) {
            return new FirstPartySSOSessionInfo(getString(cursor, COLUMN_USER_ID), accessToken,
                getString(cursor, COLUMN_USER_NAME), packageName, getString(cursor, COLUMN_NAME),
                getString(cursor, COLUMN_PROFILE_PIC_SQUARE_URI));
          }
        }
      } catch (RuntimeException e) {
        Log.e(TAG, "Failed to read the SSO session of " + packageName, e);
      }
    }
    return null;
  }

  /** Null when the provider has no such column. */
  private static String getString(Cursor cursor, String column) {
    int index = cursor.getColumnIndex(column);
    // getColumnIndex gives -1 for an unknown column, which maps to null instead of being read.
    return index == -1 ? null : cursor.getString(index);
  }
}
