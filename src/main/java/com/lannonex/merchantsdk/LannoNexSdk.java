/*
 * Exposes a static facade that a merchant app uses to configure a payment module, launch a payment
 * screen and get the result back. Configuration calls forward to one lazily created Application
 * object held in a static field. makePayment checks the parameter map and stores the caller's
 * response listener in shared static state. It then either returns a PaymentOptionsFragment or
 * starts the PaymentsOption activity. The result later arrives through onPaymentResponse or
 * completePayment, which hand it to that stored listener, and stored transactions are read back
 * through DBHelper.
 */
package com.lannonex.merchantsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class LannoNexSdk {

    /**
     * Caller-side callback for setAppInfo; setAppInfo wraps it in an
     * Application.IAppInitializationListener rather than passing it on directly.
     */
    public interface IAppInitializationListener {
        void onSuccess(String message);

        void onFailure(String message);
    }

    public interface IAppPaymentResponseListener {
        void onPaymentResponse(int requestCode, Map<String, String> response);
    }

    /**
     * Listeners of this subtype get the three-argument callback from onPaymentResponse, which adds
     * the extra payment data map; plain listeners only get the two-argument form.
     */
    public interface IAppPaymentResponseListenerEx extends IAppPaymentResponseListener {
        void onPaymentResponse(int requestCode, Map<String, String> response, Map<String, String> extraPaymentData);
    }

    /**
     * Supplies message text on demand; onMessageRequest returns its answer, or an empty string
     * when none is registered.
     */
    public interface IAppMessageListener{
        String onMessageRequest(int requestCode);
    }

    /**
     * Only QA and PROD are accepted by setEnv, and only POGO, BIJLIPAY, MOSAMBEE and EZETAP by
     * setPosPref; YES and NO are the accepted values for the transaction restriction flag.
     */
    final static public String PROD = "PROD";
    final static public String QA = "QA";
    final static public String BIJLIPAY = "BIJLIPAY";
    final static public String POGO = "POGO";
    final static public String EZETAP = "EZETAP";
    final static public String MOSAMBEE = "MOSAMBEE";
    final static public String DIALOG = "DIALOG";
    final static public String YES = "YES";
    final static public String NO = "NO";
    
    /**
     * Null until getMessage fills in defaults or setLocalizedMessageMap replaces it;
     * package-visible, so other classes in this package can read it directly.
     */
    static Map<Integer, String> localizedMessages;

    /**
     * Shared by every static method through getApplication, so settings made by one call are seen
     * by later calls.
     */
    private static Application application;

    /**
     * Overwritten on every makePayment call, so only the listener from the most recent payment
     * receives responses.
     */
    private static IAppPaymentResponseListener paymentResponseListener = null;

    /**
     * Kept static and read when the callback fires, so a later setAppInfo call also redirects
     * callbacks still pending from an earlier one.
     */
    private static IAppInitializationListener initializationListener;
    
    private static  IAppMessageListener messageListener = null;

    /**
     * Creating an instance clears both static listeners, which drops any listener registered
     * through makePayment or MeassageRequest.
     */
    public LannoNexSdk() {
        paymentResponseListener = null;
        messageListener = null;
    }

    /**
     * Builds a new DBHelper per call and turns any exception into a null result, so callers must
     * check for null.
     */
    public static JSONArray getPaymentTransactionByTransRefNo(@NonNull Context context,
                                                              String transRefNo) {
        DBHelper dbHelper = new DBHelper(context);
        try {
            return dbHelper.getPaymentTransactionByTransRefNo(transRefNo);
        } catch (Exception e) {
           return null;
        }
    }

    /**
     * Lazy creation without synchronization; the first static call to need it creates the instance
     * and later calls reuse it.
     */
    private static Application getApplication() {
        if (application == null) {
            application = new Application();
        }
        return application;
    }

    /**
     * Setup env for sdk.
     *
     * @param env sdk environment. Use constants LannoNexSdk.QA or
     *            LannoNexSdk.PROD
     */
    public static void setEnv(String env) {
        Application app = getApplication();
        // Matching is exact and case-sensitive; any other value, including null, leaves the
        // current environment unchanged without an error.
        if (QA.equals(env)) {
            app.setEnv(QA);
        } else if (PROD.equals(env)) {
            app.setEnv(PROD);
        }
    }


    /**
     * @param context      Your Android application context.
     * @param namePrefix merchant name prefix for easy identification of your app by user.
     */
    public static void setMerchantName(@NonNull Context context,
                                                   String namePrefix) {
        getApplication().setMerchantName(namePrefix, context);
    }

    /**
     * @param context      Your Android application context.
     * @param namePrefix merchant name prefix for easy identification of your app by user.
     * @param voiceOut YES or NO
     */
    public static void setMerchantName(@NonNull Context context,
                                       String namePrefix,String voiceOut) {
        Application app = getApplication();
        app.setMerchantName(namePrefix, context);
        app.setVoiceOut(voiceOut, context);
    }
    
    /**
     * @param context      Your Android application context.
     */
    @Deprecated
    public static void useAggregatorMID(@NonNull Context context) {
        getApplication().useAggregatorMID(true, context);
    }

    /**
     * This function is called to set up app info which is needed by the sdk to
     * setup lannonex module. So, this function needs to be called before
     * starting makePayment() call.
     *
     * @param appID       App ID corresponding to your application and merchant ID
     * @param appKey      App Key used for authenticating appID
     * @param context     Your Android application context.
     * @param appListener Your application's listener object which implements
     *                    the IAppInitializationListener interface.
     */
    public static void setAppInfo(String appID, String appKey,
                                  Context context,
                                  IAppInitializationListener appListener) {
        // Stored before the Application call so the wrapper below can reach it even if the
        // callback arrives during setAppInfo itself.
        initializationListener = appListener;
        getApplication().setAppInfo(appID, appKey, context, new Application.IAppInitializationListener() {
            @Override
            public void onSuccess(String message) {
                // Null check lets a caller pass no listener; the result is then dropped.
                if(initializationListener != null)
                    initializationListener.onSuccess(message);

            }

            @Override
            public void onFailure(String message) {
                if(initializationListener != null)
                    initializationListener.onFailure(message);
            }
        });
    }

    public static void setPosPref(@NonNull Context context,
                                              String posPref) {    
            // Each accepted value is forwarded unchanged; anything else, including DIALOG or null,
            // throws InvalidParameterException, which is unchecked.
            if (POGO.equals(posPref)) {
            getApplication().setPosPref(context,posPref);
        } else if (BIJLIPAY.equals(posPref)) {
            getApplication().setPosPref(context,posPref);
        } else if (MOSAMBEE.equals(posPref)) {
            getApplication().setPosPref(context,posPref);
        } else if(EZETAP.equals(posPref)){
            getApplication().setPosPref(context,posPref);
        } else {
            throw new  InvalidParameterException("Invalid Parameter!!");
        }
    }

    public static void setTransactionRestrictForConsumerNo(@NonNull Context context,
                                                          String restricted,int noOfTransactionsPerDay) {   

        // Only the exact strings YES or NO pass; for example "yes" throws. noOfTransactionsPerDay
        // is forwarded without a range check.
        if (YES.equals(restricted)) {
            getApplication().setTransactionRestrictForConsumerNo(context,restricted,noOfTransactionsPerDay);
        } else if (NO.equals(restricted)) {
            getApplication().setTransactionRestrictForConsumerNo(context,restricted,noOfTransactionsPerDay);
        } else {
            throw new  InvalidParameterException("Invalid Parameter!!");
        }
    }

    public static void MeassageRequest(Context context,String message, IAppMessageListener appListener)throws InvalidParameterException  {    
        // Only the listener is kept; context and message are not used here. onMessageRequest later
        // queries this listener.
        messageListener = appListener;      
    }

    /**
     * This function opens payment gateway screens to make the payment. It should be called after
     * you have successfully completed setAppInfo().
     *
     * @param context       Your Android application context
     * @param paymentParams These parameters are used for launching the payment gateway.
     * @param responseMode  If you want to embed the Payment Fragment inside of your own Activity,
     *                      pass FRAGMENT. If you want to run in dialog, pass DIALOG
     * @param appListener   Your application's listener object which implements
     *                      the IAppPaymentResponseListener interface which receives the transaction response callback.
     */
    public static Fragment makePayment(Context context,
                                       Map paymentParams,
                                       String responseMode,
                                       IAppPaymentResponseListener appListener)throws InvalidParameterException  {
        // Stored before validation, so even an invalid call replaces the previous listener and
        // receives the error response.
        paymentResponseListener = appListener;
        String mode = responseMode;
        // Checks key presence, not values: a key mapped to null passes and later becomes the
        // string "null" through String.valueOf.
        if (!(paymentParams.keySet().contains("Amount") &&
                paymentParams.keySet().contains("MerchantTxnNo") &&
                paymentParams.keySet().contains("CurrencyCode") &&
                paymentParams.keySet().contains("MerchantID") &&
                paymentParams.keySet().contains("SecureToken"))) {
            // The string "null" matches no case, so a missing required key falls to the default
            // branch rather than reaching a null switch. A null responseMode with every key
            // present makes the switch throw NullPointerException.
            mode = "null";
        }

        // Any mode other than FRAGMENT or DIALOG, for example "fragment" in lower case, also
        // reaches the default branch.
        switch (mode) {
            case "FRAGMENT":
                System.out.print("In Fragment at sdk...");
                PaymentOptionsFragment paymentOptionsFragment = new PaymentOptionsFragment();
                Bundle bundle = new Bundle();

                // Optional keys that are absent are still stored, as the text "null"; for example,
                // a map without CustomerEmailID yields CustomerEmailID="null" in the arguments.
                bundle.putSerializable("Amount", String.valueOf(paymentParams.get("Amount")));
                bundle.putSerializable("MerchantTxnNo", String.valueOf(paymentParams.get("MerchantTxnNo")));
                bundle.putSerializable("CurrencyCode", String.valueOf(paymentParams.get("CurrencyCode")));
                bundle.putSerializable("MerchantID", String.valueOf(paymentParams.get("MerchantID")));
                bundle.putSerializable("SecureToken", String.valueOf(paymentParams.get("SecureToken")));
                bundle.putSerializable("CustomerEmailID", String.valueOf(paymentParams.get("CustomerEmailID")));
                bundle.putSerializable("InvoiceNo", String.valueOf(paymentParams.get("InvoiceNo")));
                bundle.putSerializable("MobileNo", String.valueOf(paymentParams.get("MobileNo")));
                bundle.putSerializable("DeviceID", String.valueOf(paymentParams.get("DeviceID")));

                // PaymentType is the only conditional key in this branch; the extra keys handled
                // in the DIALOG branch are not passed to the fragment.
                if(paymentParams.get("PaymentType")!= null)
                    bundle.putSerializable("PaymentType", String.valueOf(paymentParams.get("PaymentType")));

                paymentOptionsFragment.setArguments(bundle);

                // The caller must attach this fragment to its own activity; the payment result
                // then comes back through the static listener, not through this return value.
                return paymentOptionsFragment;

            case "DIALOG":
                System.out.print("In Dialog...");
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is an application
                // context rather than an Activity.
                Intent intent = new Intent(context, PaymentsOption.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("Amount", String.valueOf(paymentParams.get("Amount")));
                intent.putExtra("MerchantTxnNo", String.valueOf(paymentParams.get("MerchantTxnNo")));
                intent.putExtra("CurrencyCode", String.valueOf(paymentParams.get("CurrencyCode")));
                intent.putExtra("MerchantID", String.valueOf(paymentParams.get("MerchantID")));
                intent.putExtra("SecureToken", String.valueOf(paymentParams.get("SecureToken")));
                intent.putExtra("CustomerEmailID", String.valueOf(paymentParams.get("CustomerEmailID")));
                intent.putExtra("InvoiceNo", String.valueOf(paymentParams.get("InvoiceNo")));
                intent.putExtra("MobileNo", String.valueOf(paymentParams.get("MobileNo")));
                intent.putExtra("DeviceID", String.valueOf(paymentParams.get("DeviceID")));


                // Nine optional keys are copied only when their value is non-null, so the activity
                // can tell absent values from present ones.
                if (paymentParams.get("PaymentType") != null)
                    intent.putExtra("PaymentType", String.valueOf(paymentParams.get("PaymentType")));

                if (paymentParams.get("addlParam1") != null)
                    intent.putExtra("addlParam1", String.valueOf(paymentParams.get("addlParam1")));

                if (paymentParams.get("addlParam2") != null)
                    intent.putExtra("addlParam2", String.valueOf(paymentParams.get("addlParam2")));

                if (paymentParams.get("paymentInstID") != null)
                    intent.putExtra("paymentInstID", String.valueOf(paymentParams.get("paymentInstID")));

                if (paymentParams.get("RequestFrom") != null)
                    intent.putExtra("RequestFrom", String.valueOf(paymentParams.get("RequestFrom")));

                if (paymentParams.get("invoiceList") != null)
                    intent.putExtra("invoiceList", String.valueOf(paymentParams.get("invoiceList")));

                if (paymentParams.get("customerID") != null)
                    intent.putExtra("customerID", String.valueOf(paymentParams.get("customerID")));

                if (paymentParams.get("accountNo") != null)
                    intent.putExtra("accountNo", String.valueOf(paymentParams.get("accountNo")));

                if (paymentParams.get("accountIFSC") != null)
                    intent.putExtra("accountIFSC", String.valueOf(paymentParams.get("accountIFSC")));

                // Returns null after launching; the result is delivered later through
                // onPaymentResponse or completePayment.
                context.startActivity(intent);
                break;

            default:
                Intent data = new Intent();
                // Reports result code 4 with an empty response map, since the new Intent has no
                // extras. Execution then falls out of the switch and returns null.
                onPaymentResponse(0, 4, data);
        }
        return null;

    }

    /**
     * The requestCode is only printed; listeners receive resultCode as their first argument. data
     * must not be null because toString is called on it.
     */
    public static void onPaymentResponse(int requestCode, int resultCode, Intent data, Map<String, String> extraPaymentData){

        Map<String, String> responseMap = new HashMap<>();

        System.out.println("data=" + data.toString());
        System.out.println("code=" + requestCode);
        System.out.println("code=" + resultCode);
        // Every extra is turned into a string; a null extra becomes "null", and a missing bundle
        // leaves the map empty.
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                String value = String.valueOf(bundle.get(key));
                responseMap.put(key, value);
            }
        }
        if (paymentResponseListener != null) {
            // Ex listeners get the three-argument callback alone, not the two-argument one as
            // well.
            if(paymentResponseListener instanceof IAppPaymentResponseListenerEx){
                IAppPaymentResponseListenerEx paymentResponseListenerEx = (IAppPaymentResponseListenerEx)paymentResponseListener;
                paymentResponseListenerEx.onPaymentResponse(resultCode, responseMap, extraPaymentData);

            }else{
                paymentResponseListener.onPaymentResponse(resultCode, responseMap);
            }
        }
     }

    
    /**
     * Passes an empty map, so Ex listeners always receive a non-null extraPaymentData.
     */
    public static void onPaymentResponse(int requestCode, int resultCode, Intent data) {
        onPaymentResponse(requestCode, resultCode, data, new HashMap<String, String>());
    }
    
    public static String onMessageRequest(int requestCode) {
        if (messageListener != null) {
           return messageListener.onMessageRequest(requestCode);
        }else{
           return "";
        }
        
    }

    /**
     * Date strings go to DBHelper as given; any exception results in null rather than an empty
     * array.
     */
    public static JSONArray getPaymentTransactions(@NonNull Context context,
                                                   String pFromDate,
                                                   String pToDate) {
        DBHelper dbHelper = new DBHelper(context);
        try {
            return dbHelper.getTransactionsData(pFromDate, pToDate);
        } catch (Exception e) {
           return null;
        }
    }

    /**
     * When user press device back key pass pTransactionData as null, otherwise the transaction
     * is saved to the database.
     *
     */
    public static void completePayment(@NonNull Context context, Map pTransactionData) {
        // With a live PaymentsOption instance the save goes through it; otherwise the map is
        // written straight to the database and any failure is silently ignored.
        if (pTransactionData != null) {
            if (PaymentsOption.getInstace() != null) {
                PaymentsOption.getInstace().SaveTransaction(context, pTransactionData);
            } else {
                DBHelper dbHelper = new DBHelper(context);
                try {
                    dbHelper.insertTransaction(pTransactionData);
                } catch (Exception e) {

                }
            }
        } else {
            // For a null map, the open payment activity is closed and the listener is told code 5.
            // Because only the two-argument call is made, Ex listeners also get that form, with a
            // null response map.
            if (PaymentsOption.getInstace() != null)
                PaymentsOption.getInstace().CloseActivity();
            if(paymentResponseListener!=null){
                paymentResponseListener.onPaymentResponse(5, pTransactionData);
            }
        }
    }

    /**
     * This method return default giving localized strings
     *
     * @return Map<Integer,String> full list provide
     */
    public static Map getMessage() {
        // Once the map is set it is returned as is. Passing null to setLocalizedMessageMap makes
        // the next call rebuild the defaults.
        if (localizedMessages != null) {
            return localizedMessages;
        } else {
            // Default texts for codes 10 to 18, nine entries. The map is mutable, so callers can
            // change entries in place.
            localizedMessages = new HashMap<Integer, String>();
            localizedMessages.put(10, " Transaction yet not recieved to server please try again");
            localizedMessages.put(11, "We have still not received your payment confirmation.");
            localizedMessages.put(12, "Error in processing Transaction status");
            localizedMessages.put(13, "unable to generate QR");
            localizedMessages.put(14, "Select Your Bank");
            localizedMessages.put(15, "Enter or Scan Aadhaar Number");
            localizedMessages.put(16, "Enter valid Aadhaar No.");
            localizedMessages.put(17, "Last Transaction is unknown please try after 15 mins after verifing Consumer account detials.");
            localizedMessages.put(18, "Last Delivery is already paid");
        }
        return localizedMessages;
    }

    /**
     * This method replaces the localized strings
     *
     * @param pLocalizedMessages Map<Integer,String> full list provide
     */
    public static void setLocalizedMessageMap(Map<Integer, String> pLocalizedMessages) {
        // Replaces the whole map rather than merging. Codes left out of the new map are no longer
        // available through getMessage.
        localizedMessages = pLocalizedMessages;
    }
}
