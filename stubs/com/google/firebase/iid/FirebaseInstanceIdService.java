/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService, which no served
 * firebase-iid version still holds: the base Service that is told when the token changes.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
