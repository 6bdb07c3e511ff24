/*
 * Prefetches the first batch of sections by running a GraphQL document with fixed size variables
 * on an AsyncTask, then pushes the raw JSON text to a Unity scene object. start() marks the fetch
 * as started. The background step builds form parameters from the stored token, doc id and
 * URL-encoded variables, and calls LigerHelper.perform. Both normal completion and cancellation
 * mark the fetch finished and send whatever result is cached. The static flags and result can be
 * polled by callers at any time.
 */
package com.facebook.akira.http;

import android.os.AsyncTask;

import com.facebook.acra.ErrorReporter;
import com.facebook.akira.logging.AkiraAnalytics;
import com.facebook.akira.settings.AkiraStartupSharedPreferenceReader;
import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;

public class AkiraAsyncSectionsLoader {
    private static final String ENDPOINT = "https://graph.facebook.com/graphql";
    private static final String ACCESS_TOKEN_KEY = "access_token";
    private static final String QUERY_KEY = "doc_id";
    private static final String QUERY_ID = "1754995164522962";
    private static final String VARIABLES_KEY = "variables";
    /**
     * These limits and pixel sizes are serialized into the variables JSON below, so a change here
     * changes the query sent, not any local behaviour.
     */
    private static final int SECTION_LIMIT = 1;
    private static final int SECTION_COMPONENT_LIMIT = 12;
    private static final int THUMBNAIL_PX = 540;
    private static final int TWOD_WIDTH_PX = 600;
    private static final int TWOD_HEIGHT_PX = 960;
    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
    private static final String ACCEPT_TYPE = "application/json";
    private static final String UNITY_GAME_OBJECT_ID = "SceneInitialization";
    private static final String UNITY_FETCH_COMPLETED_FUNCTION = "OnJavaSectionsPrefetchCompleted";

    private static String sFetchResult = "";
    private static boolean sHasFetchStarted = false;
    private static boolean sHasFetchFinished = false;

    /**
     * Every call starts a separate task. The last successful response wins in sFetchResult. Like
     * any AsyncTask.execute, it should be invoked from the UI thread.
     */
    public static void start() {
        sHasFetchStarted = true;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                AkiraAnalytics.logLifecycleEvent("async_feed_fetch_started");
                try {
                    // Ends with "variables=" so the encoded JSON can be appended directly. The
                    // token itself is concatenated unencoded.
                    String params = ACCESS_TOKEN_KEY + "="
                            + AkiraStartupSharedPreferenceReader
                            .getAuthTokenFromSettingsFile()
                            + "&"
                            + QUERY_KEY
                            + "="
                            + QUERY_ID
                            + "&"
                            + VARIABLES_KEY + "=";
                    // With the current constants this yields
                    // {"section_limit":1,"section_component_limit":12,"thumbnail_height":540,"thumbnail_width":540,"twod_width":600,"twod_height":960},
                    // with the same pixel value used for both thumbnail sides.
                    String variables = "{\"section_limit\":" + SECTION_LIMIT + ","
                            + "\"section_component_limit\":" + SECTION_COMPONENT_LIMIT + ","
                            + "\"thumbnail_height\":" + THUMBNAIL_PX + ","
                            + "\"thumbnail_width\":" + THUMBNAIL_PX + ","
                            + "\"twod_width\":" + TWOD_WIDTH_PX + ","
                            + "\"twod_height\":" + TWOD_HEIGHT_PX + "}";
                    // Encoding is required because braces, quotes, colons and commas would
                    // otherwise break the form string; for example { becomes %7B, " becomes %22
                    // and : becomes %3A.
                    params += URLEncoder.encode(variables, "UTF-8");
                    byte[] responseBytes = LigerHelper.perform(true, ENDPOINT, params,
                            CONTENT_TYPE, ACCEPT_TYPE, false);
                    // Null or empty bytes keep the prior result, initially the empty string.
                    if ((responseBytes != null) && (responseBytes.length != 0)) {
                        sFetchResult = new String(responseBytes);
                    }
                } catch (Exception e) {
                    // Any exception, including an unsupported encoding, is reported and swallowed,
                    // so completion still reaches Unity.
                    ErrorReporter.getInstance().handleException(e);
                }
                // The task result is ignored downstream; markFetchComplete reads the static field.
                return sFetchResult;
            }

            @Override
            protected void onPostExecute(String result) {
                AkiraAnalytics.logLifecycleEvent("async_feed_fetch_finished");
                sHasFetchFinished = true;
                markFetchComplete();
            }

            // Cancelling is treated like finishing, so the scene is told and hasFetchFinished
            // turns true either way.
            @Override
            protected void onCancelled() {
                AkiraAnalytics.logLifecycleEvent("async_feed_fetch_cancelled");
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
     * Sends sFetchResult to OnJavaSectionsPrefetchCompleted on the SceneInitialization object. On
     * failure that is an empty string.
     */
    private static void markFetchComplete() {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_ID, UNITY_FETCH_COMPLETED_FUNCTION,
                sFetchResult);
    }
}
