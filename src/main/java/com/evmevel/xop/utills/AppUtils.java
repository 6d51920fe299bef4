/*
 * Static helpers: sendResult turns an error into an authresponse callback, and isAppInstalled
 * tests for a package.
 */
package com.evmevel.xop.utills;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.evmevel.xop.receivers.OnDialogResultListener;

/**
 * Reports a failed or cancelled request to the caller and checks for installed capture apps.
 */
public class AppUtils {

    private AppUtils() {
    }

    /**
     * Hands the error code and description to the listener the same way the SDK's network
     * callbacks report a failure: through authresponse, with the request id as rrn.
     */
    public static void sendResult(String code, String desc, String id, OnDialogResultListener listener) {
        // A null listener throws here; err, errdesc and rrn come from the arguments and every
        // other field is a fixed literal.
        listener.authresponse("", "", "", "", code, desc, id, "", "", "");
    }

    public static boolean isAppInstalled(String packageName, Activity activity) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // reaching the next line means it is present; flags 0 asks for no extra data.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
