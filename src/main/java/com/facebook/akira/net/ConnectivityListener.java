/*
 * Forwards connectivity changes from the system connectivity service to native code through
 * nativeOnUpdate. Callbacks are posted to a dedicated HandlerThread, so the native update runs on
 * that one thread, in the order the events are posted. start() needs UnityPlayer.currentActivity
 * to be set, because it uses that activity to reach the connectivity service.
 */
package com.facebook.akira.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.HandlerThread;

import com.unity3d.player.UnityPlayer;

public class ConnectivityListener {
    private static native void nativeOnUpdate(int networkType);

    public static void start() {
        Context context = UnityPlayer.currentActivity;

        // Create handler for dispatching network change events onto
        // a dedicated background thread
        final Handler handler;
        HandlerThread handlerThread = new HandlerThread("ConnectivityListener");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // Request type doesn't really matter as we're just listening for changes
        // in connectivity
        NetworkRequest request = new NetworkRequest.Builder().build();
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        connectivityManager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                handler.post(new Runnable() {
                    public void run() {
                        // Reports the type of the network that is active now, which may differ
                        // from the network passed to the callback. When nothing is active, nothing
                        // is sent.
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        if (networkInfo != null) {
                            int networkType = networkInfo.getType();
                            nativeOnUpdate(networkType);
                        }
                    }
                });
            }

            @Override
            public void onLost(Network network) {
                handler.post(new Runnable() {
                    public void run() {
                        // -1 tells native code that a network was lost.
                        nativeOnUpdate(-1);
                    }
                });
            }
        });
    }
}
