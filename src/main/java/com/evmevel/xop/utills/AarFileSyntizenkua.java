/*
 * Eager singleton whose only method writes the listener into ConnectivityReceiver's static field,
 * so the last caller wins and null stops all reports.
 */
package com.evmevel.xop.utills;

import com.evmevel.xop.receivers.ConnectivityReceiver;

/**
 * Holds the screen that ConnectivityReceiver tells about connectivity changes.
 */
public class AarFileSyntizenkua {

    private static final AarFileSyntizenkua instance = new AarFileSyntizenkua();

    private AarFileSyntizenkua() {
    }

    public static AarFileSyntizenkua getInstance() {
        return instance;
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        ConnectivityReceiver.connectivityReceiverListener = listener;
    }
}
