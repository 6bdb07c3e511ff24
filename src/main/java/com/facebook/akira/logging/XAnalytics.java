/*
 * Wraps a native analytics logger that instance() creates once, lazily, along with its own native
 * service handle and a serial executor, both passed in as native pointers. Java callers supply an
 * event name with extras, and logEvent turns the extras into a JSON string before the native call.
 * The native side is given a private xanalytics directory, a batch size and beacon intervals.
 * flush and kickOffUpload forward to the same native handle.
 */
package com.facebook.akira.logging;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.facebook.acra.ErrorReporter;
import com.facebook.akira.AkiraApplication;
import com.facebook.akira.http.TigonHelper;
import com.facebook.akira.localstorage.AkiraLocalStorageHelper;
import com.facebook.akira.threading.asyncexecutor.SimpleSerialExecutor;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XAnalytics {
  private static final String TAG = "XAnalytics";

  /**
   * 50 * 1024 = 51,200, passed as the native batch size.
   */
  private static final long BATCH_SIZE = 50 * 1024;
  private static final int BEACON_INTERVAL = 25;
  private static final int REALTIME_BEACON_INTERVAL = 0;
  private static final String WORKING_FOLDER_NAME = "xanalytics";

  /**
   * Created on the first instance() call. isInitialized reports whether that has happened without
   * creating it.
   */
  private static XAnalytics instance;

  /**
   * Handle returned by createNativeXAnalytics and passed back into every native call. The service
   * handle and executor are kept with it for the object's lifetime.
   */
  private long nativeXAnalytics;
  private long nativeTigonService;
  private SimpleSerialExecutor executor;

  private static native long createNativeXAnalytics(
      String appId,
      String appToken,
      String storagePath,
      String beaconHost,
      long batchSize,
      String appVer,
      String userAgent,
      String deviceId,
      long nativeTigonService,
      long nativeExecutor,
      int beaconInterval,
      int realtimeBeaconInterval);

  private static native void deleteNativeXAnalytics(long nativeXAnalytics);

  private static native void logEventNative(
      long nativeAnalytics,
      String eventName,
      String jsonEventData,
      String keysToMask);

  private static native void flushNative(long nativeAnalytics);

  private static native void kickOffUploadNative(long nativeAnalytics);

  static {
    // Loaded when the class initializes, before any native method can be called.
    System.loadLibrary("akxanalytics");
  }

  /**
   * Synchronized so that concurrent first calls create only one native logger, service handle and
   * executor.
   */
  public static synchronized XAnalytics instance() {
    if (instance == null) {
      long nativeTigonService = TigonHelper.createNativeTigonService();
      SimpleSerialExecutor executor = new SimpleSerialExecutor();
      long nativeXAnalytics = createNativeXAnalytics(
          "YOUR_APP_ID",
          "YOUR_APP_ID|YOUR_CLIENT_TOKEN",
          AkiraLocalStorageHelper.getDir(WORKING_FOLDER_NAME, Context.MODE_PRIVATE),
          "graph.facebook.com",
          BATCH_SIZE,
          AkiraApplication.getAppVersion(),
          "",
          AkiraApplication.getDeviceId_2(),
          nativeTigonService,
          executor.getNativeExecutor(),
          BEACON_INTERVAL,
          REALTIME_BEACON_INTERVAL);
      instance = new XAnalytics(nativeXAnalytics, nativeTigonService, executor);
    }
    return instance;
  }

  public void logEvent(
      final String eventName,
      final String jsonEventData,
      final String keysToMask) {
    logEventNative(nativeXAnalytics, eventName, jsonEventData, keysToMask);
  }

  public void logEvent(
      final String event,
      final Map<String, Object> extra) {
    String json = "";
    // A null extras map sends an empty string. Otherwise all entries go into a single JSONObject.
    if (extra != null) {
      JSONObject jsonObject = new JSONObject();
      for (Map.Entry<String, Object> entry: extra.entrySet()) {
        try {
          jsonObject.put(entry.getKey(), entry.getValue());
        } catch (JSONException e) {
          ErrorReporter.getInstance().handleException(e, null);
          Log.e(TAG, "json error", e);
          return;
        }
      }
      json = jsonObject.toString();
    }
    logEvent(event, json, "");
  }

  public void flush() {
    flushNative(nativeXAnalytics);
  }

  public void kickOffUpload() {
    kickOffUploadNative(nativeXAnalytics);
  }

  public static long singletonGetNativeXAnalytics() {
    // Creates the singleton and its native objects if they do not exist yet.
    return instance().nativeXAnalytics;
  }

  public static boolean isInitialized() {
    return instance != null;
  }

  public static int getOSVersion() {
    return Build.VERSION.SDK_INT;
  }

  private XAnalytics(
      long nativeXAnalytics,
      long nativeTigonService,
      SimpleSerialExecutor executor) {
    this.nativeXAnalytics = nativeXAnalytics;
    this.nativeTigonService = nativeTigonService;
    this.executor = executor;
  }
}
