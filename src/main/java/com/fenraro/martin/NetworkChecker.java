/*
 * On each connectivity broadcast, onReceive asks ConnectivityManager for the active network. It
 * stores whether that network is connected in a static volatile flag, which isAvailable reads from
 * any thread.
 */
package com.fenraro.martin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/******************************************************************************
 * Keeps whether the active network is connected, as told by connectivity
 * change broadcasts. Until the first one arrives the network counts as
 * available.
 *****************************************************************************/

public class NetworkChecker extends BroadcastReceiver {

    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return(available);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Having no active network counts as unavailable, and so does a network that exists but is
        // not yet connected.
        available = (networkInfo != null && networkInfo.isConnected());
    }
}
