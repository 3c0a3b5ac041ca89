/*
 * Answers whether the device has a connected network, or a connected Wi-Fi one, from
 * ConnectivityManager's active network.
 */
package com.dorvavex.danladikm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state, read through the application context that the app's start hands it. */
final class NetworkUtil {
    private static Context context;

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    private static NetworkInfo getActiveNetwork() {
        // Until setContext is called, both checks answer false because there is no context to ask.
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null) ? cm.getActiveNetworkInfo() : null;
    }

    static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        // A connection over another transport, such as mobile data, gives false here.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
