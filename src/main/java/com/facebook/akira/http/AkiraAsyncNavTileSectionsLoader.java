/*
 * Prefetches one GraphQL document in the background and hands the raw response text to a Unity
 * scene object. start() sets the started flag, then an AsyncTask builds the token and doc id
 * parameters and calls LigerHelper.perform. On completion or cancellation it sets the finished
 * flag and sends the cached result to Unity. The static flags and result also let callers poll
 * progress through the getters instead of waiting for the Unity message.
 */
package com.facebook.akira.http;

import android.os.AsyncTask;

import com.facebook.acra.ErrorReporter;
import com.facebook.akira.logging.AkiraAnalytics;
import com.facebook.akira.settings.AkiraStartupSharedPreferenceReader;
import com.unity3d.player.UnityPlayer;

public class AkiraAsyncNavTileSectionsLoader {
    private static final String ENDPOINT = "https://graph.facebook.com/graphql";
    private static final String ACCESS_TOKEN_KEY = "access_token";
    private static final String QUERY_KEY = "doc_id";
    private static final String QUERY_ID = "1583960181649841";
    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
    private static final String ACCEPT_TYPE = "application/json";
    private static final String UNITY_GAME_OBJECT_ID = "SceneInitialization";
    private static final String UNITY_FETCH_COMPLETED_FUNCTION =
            "OnJavaNavTileSectionsPrefetchCompleted";

    /**
     * Only replaced by a non-empty response, so after a failure Unity and getFetchResult see the
     * empty string rather than null.
     */
    private static String sFetchResult = "";
    private static boolean sHasFetchStarted = false;
    private static boolean sHasFetchFinished = false;

    /**
     * Each call launches a new task, and a later successful response overwrites sFetchResult.
     * AsyncTask.execute expects to be called on the UI thread.
     */
    public static void start() {
        sHasFetchStarted = true;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                AkiraAnalytics.logLifecycleEvent("async_nav_tile_sections_fetch_started");
                try {
                    // The token is inserted as stored, without URL encoding. On the Liger path
                    // perform appends this string to the URL after '?'.
                    String params = ACCESS_TOKEN_KEY + "="
                            + AkiraStartupSharedPreferenceReader
                            .getAuthTokenFromSettingsFile()
                            + "&"
                            + QUERY_KEY
                            + "="
                            + QUERY_ID;
                    byte[] responseBytes = LigerHelper.perform(true, ENDPOINT, params,
                            CONTENT_TYPE, ACCEPT_TYPE, false);
                    // A null or zero-length response leaves the previous value in place.
                    if ((responseBytes != null) && (responseBytes.length != 0)) {
                        sFetchResult = new String(responseBytes);
                    }
                } catch (Exception e) {
                    // Failures are reported and swallowed, so onPostExecute still runs and Unity
                    // is still notified.
                    ErrorReporter.getInstance().handleException(e);
                }
                // The returned value is not used; onPostExecute sends the static field instead.
                return sFetchResult;
            }

            @Override
            protected void onPostExecute(String result) {
                AkiraAnalytics.logLifecycleEvent("async_nav_tile_sections_fetch_finished");
                sHasFetchFinished = true;
                markFetchComplete();
            }

            // Cancellation also counts as finished, so pollers and the scene are not left waiting.
            @Override
            protected void onCancelled() {
                AkiraAnalytics.logLifecycleEvent("async_nav_tile_sections_fetch_cancelled");
                sHasFetchFinished = true;
                markFetchComplete();
            }
        }.execute();
    }

    public static boolean hasFetchStarted() {
        return sHasFetchStarted;
    }

    public static boolean hasFetchFinished() {
        return sHasFetchFinished;
    }

    public static String getFetchResult() {
        return sFetchResult;
    }

    /**
     * Unity receives the response text, or an empty string, as the single argument of the named
     * method on the scene object.
     */
    private static void markFetchComplete() {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_ID, UNITY_FETCH_COMPLETED_FUNCTION,
                sFetchResult);
    }
}
