/*
 * On each broadcast it asks ConnectivityManager for the active network and hands one boolean to
 * the single static listener, which AarFileSyntizenkua.setConnectivityListener replaces.
 */
package com.evmevel.xop.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the registered listener whether the device is connected each time connectivity changes.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * One listener for the whole process: a new registration replaces the old one, and null stops
     * all reports.
     */
    public static ConnectivityReceiverListener connectivityReceiverListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network counts as disconnected, and so does a network that exists but is still
        // connecting.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (connectivityReceiverListener != null) {
            connectivityReceiverListener.onNetworkConnectionChanged(isConnected);
        }
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
