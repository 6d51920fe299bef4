/*
 * Handles incoming push messages for payment results and records each transaction locally at most
 * once per merchantTxnNo. A message whose data carries an invoiceNo gets success response fields
 * added before saving. The DBHelper token lookup decides whether a transaction is new: only an
 * empty-string token leads to storing. New transactions go to the PaymentsOption singleton, along
 * with the current top activity name, when that singleton exists, and straight into DBHelper
 * otherwise.
 */
package com.lannonex.merchantsdk;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class SdkFirebaseMessagingService extends FirebaseMessagingService {

    ActivityManager.RunningTaskInfo runningTaskInfo;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("Msg", "Message received [" + message + "]");
        // Read before storing so the foreground activity name can be passed to StoreTransaction.
        String topname = getTopActivityName();
        System.out.println("Activity name=" + topname);

        Map<String, String> payload = message.getData();

        DBHelper db = new DBHelper(getApplicationContext());

        String invoiceNo = "";
        if (payload.containsKey("invoiceNo")) {
            invoiceNo = payload.get("invoiceNo");
        }
        System.out.println("invoice No in map==" + invoiceNo);

        // A message carrying an invoice number is treated as a successful payment
        if (!invoiceNo.equals("")) {
            payload.put("responseCode", "0000");
            payload.put("respDescription", "Successfully Paid");
        }
        String storedToken = "";
        if (payload != null) {
            // If merchantTxnNo is absent, String.valueOf turns the null into the text "null", and
            // that string is what gets looked up.
            storedToken = db.getTokenFromMerchantTxn(String.valueOf(payload.get("merchantTxnNo")));
        }
        // Only store transactions that are not yet known locally
        if (storedToken != null && storedToken.equals("")) {
            // PaymentsOption handles storage when an instance exists; otherwise the payload is
            // written directly through DBHelper.
            if (PaymentsOption.getInstace() != null) {
                PaymentsOption.getInstace().StoreTransaction(getApplicationContext(), payload, topname);
            } else {
                storeTransactionLocally(getApplicationContext(), payload);
            }
        }
    }

    private void storeTransactionLocally(Context mcontext, Map params) {
        DBHelper db = new DBHelper(mcontext);
        try {
            // Any exception from the insert is caught and discarded, so message handling still
            // returns normally.
            db.insertTransaction(params);
        } catch (Exception e) {
        }
    }

    private String getTopActivityName() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Asks for at most one task, the one in front; an empty result yields an empty name.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return "";
        }
        runningTaskInfo = tasks.get(0);
        return runningTaskInfo.topActivity.getClassName();
    }

    /**
     * Returns true when no task info comes back or when the front task's top activity belongs to
     * this app's package.
     */
    public boolean isAppForground(Context mcontext) {
        ActivityManager am = (ActivityManager) mcontext.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return true;
        }
        if (tasks.get(0).topActivity.getPackageName().equals(mcontext.getPackageName())) {
            return true;
        } else {
            return false;
        }
    }
}
