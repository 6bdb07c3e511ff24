/*
 * Writes a settings.json file into the app's files directory and checks what the startup reader
 * reports from it. A non-empty pref_access_token means a logged-in session. The viewer id and the
 * token are returned as written, and the string "true" or "false" under pref_is_employee gives the
 * employee flag.
 */
package com.facebook.akira.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.akira.AkiraApplication;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AkiraStartupSharedPreferenceReaderTest {
  /**
   * Writes the JSON as UTF-8, replacing any earlier file, then resets the reader. The reader is
   * queried through static calls, and each test expects answers from its own content.
   */
  private void writeSettings(String json) throws Exception {
    Files.write(new File(AkiraApplication.getAppContext().getFilesDir(), "settings.json").toPath(),
        json.getBytes("UTF-8"));
    AkiraStartupSharedPreferenceReader.reset();
  }

  @Test
  public void readsTheSessionFromTheSettingsFile() throws Exception {
    writeSettings("{\"pref_access_token\":\"token\",\"pref_viewer_id\":\"1234\","
        + "\"pref_viewer_name\":\"Name\",\"pref_is_employee\":\"true\"}");
    assertTrue(AkiraStartupSharedPreferenceReader.hasLoggedInSession());
    assertEquals("1234", AkiraStartupSharedPreferenceReader.getUserIdFromSettingsFile());
    assertEquals("token", AkiraStartupSharedPreferenceReader.getAuthTokenFromSettingsFile());
    assertTrue(AkiraStartupSharedPreferenceReader.getIsEmployee());
  }

  @Test
  public void anEmptyTokenIsNoSession() throws Exception {
    // The viewer id is present but the token is an empty string, and that alone makes
    // hasLoggedInSession false.
    writeSettings("{\"pref_access_token\":\"\",\"pref_viewer_id\":\"1234\","
        + "\"pref_viewer_name\":\"Name\",\"pref_is_employee\":\"false\"}");
    assertFalse(AkiraStartupSharedPreferenceReader.hasLoggedInSession());
    assertFalse(AkiraStartupSharedPreferenceReader.getIsEmployee());
  }
}
