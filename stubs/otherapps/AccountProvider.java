package otherapps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in for the account providers of two other apps, both sign-in services: the companion app
 * Horizon's FB-connect provider ({@code content://com.lorletix.horizon.fbconnect/account}) and the
 * Facebook app's first-party SSO provider ({@code content://<package>.firstpartysso/account}).
 * It holds the signed-in account as one row: an insert replaces the row with the given values and
 * notifies the URI's observers; a query returns the row with the asked columns (all when none are
 * asked), a column the account lacks as null, and no row before any account is inserted.
 */
public class AccountProvider extends ContentProvider {
  private ContentValues mAccount;

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    String[] columns = projection != null ? projection
        : mAccount != null ? mAccount.keySet().toArray(new String[0]) : new String[0];
    MatrixCursor cursor = new MatrixCursor(columns);
    if (mAccount != null) {
      Object[] row = new Object[columns.length];
      for (int i = 0; i < columns.length; i++) {
        row[i] = mAccount.getAsString(columns[i]);
      }
      cursor.addRow(row);
    }
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    synchronized (this) {
      mAccount = new ContentValues(values);
    }
    getContext().getContentResolver().notifyChange(uri, null);
    return uri;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
