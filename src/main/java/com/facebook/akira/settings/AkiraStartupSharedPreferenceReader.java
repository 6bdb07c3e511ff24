/*
 * Reads login values from a JSON settings file in internal storage and caches them in a static map
 * on first use. Each getter loads the file when the map is empty and then returns a cached value.
 * A missing key gives null, or false for the employee flag. reset() clears the cache so the next
 * getter reads the file again.
 */
package com.facebook.akira.settings;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.akira.localstorage.AkiraLocalStorageHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AkiraStartupSharedPreferenceReader {

    private static final String SETTINGS_FILE_NAME = "settings.json";

    private static final String PREF_ACCESS_TOKEN = "pref_access_token";
    private static final String PREF_VIEWER_ID = "pref_viewer_id";
    private static final String PREF_VIEWER_NAME = "pref_viewer_name";
    private static final String PREF_IS_EMPLOYEE = "pref_is_employee";

    private static final List<String> PREF_KEYS =
            Arrays.asList(
            PREF_ACCESS_TOKEN,
            PREF_VIEWER_ID,
            PREF_VIEWER_NAME,
            PREF_IS_EMPLOYEE);

    /**
     * An empty map means the file is not loaded. A missing or empty file, or one with none of the
     * keys, leaves it empty, so every later getter tries to read the file again.
     */
    private static HashMap<String, String> prefsMap = new HashMap<>();

    public static boolean hasLoggedInSession() {
        // A session counts only when both the user id and the token are non-empty.
        return (!TextUtils.isEmpty(getUserIdFromSettingsFile())
                && !TextUtils.isEmpty(getAuthTokenFromSettingsFile()));
    }

    public static String getUserIdFromSettingsFile() {
        if (prefsMap.size() == 0) {
            readSettingsFromFile();
        }
        return prefsMap.get(PREF_VIEWER_ID);
    }

    public static String getAuthTokenFromSettingsFile() {
        if (prefsMap.size() == 0) {
            readSettingsFromFile();
        }
        return prefsMap.get(PREF_ACCESS_TOKEN);
    }

    public static boolean getIsEmployee() {
        if (prefsMap.size() == 0) {
            readSettingsFromFile();
        }
        // parseBoolean gives false for null and for any value other than "true" in any case.
        return Boolean.parseBoolean(prefsMap.get(PREF_IS_EMPLOYEE));
    }

    public static void reset() {
        prefsMap.clear();
    }

    private static void readSettingsFromFile() {
        File settingFileObj = new File(getSettingsFilePath());
        if (settingFileObj.exists() && !settingFileObj.isDirectory()) {
            String returnStr = "";
            try (BufferedReader bufferedReader =
                        new BufferedReader(new FileReader(settingFileObj))) {
                String tmpline;
                while ((tmpline = bufferedReader.readLine()) != null) {
                    // Lines are joined without separators. JSON treats line breaks only as
                    // whitespace, so parsing is unaffected.
                    returnStr += tmpline;
                }

                if (TextUtils.isEmpty(returnStr)) {
                    Log.e("AkiraApplication", "settings.json is empty.");
                    return;
                }

                JSONObject jsonObject = new JSONObject(returnStr);
                for (int i = 0; i < PREF_KEYS.size(); i++) {
                    String key = PREF_KEYS.get(i);
                    // optString gives "" for a missing key, so the keys after it still load.
                    String value = jsonObject.optString(key);
                    // Empty or missing values are left out, so getters return null for them.
                    if (!TextUtils.isEmpty(value)) {
                        prefsMap.put(key, value);
                    }
                }
            } catch (Exception e) {
                // A read or parse error leaves the map as it was, so the getters return null or
                // false.
                Log.e(
                        "AkiraApplication",
                        "Error reading field from settings file: " + e.getMessage());
            }
        }
    }

    private static String getSettingsFilePath() {
        return AkiraLocalStorageHelper.getInternalStorageFilePath() + "/" + SETTINGS_FILE_NAME;
    }
}
