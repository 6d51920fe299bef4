/*
 * Runs a payment screen. When a token and payment options are already stored, it copies the
 * caller's payment extras into a PaymentOptionsFragment. Otherwise it initializes through
 * Application and then relaunches itself. A result can arrive as an interapp-scheme intent: its
 * query parameters are posted to the gateway's advice endpoint, and the JSON reply is stored and
 * reported. A result can also arrive through StoreTransaction or SaveTransaction, which write it
 * to DBHelper and report it. Every outcome ends in LannoNexSdk.onPaymentResponse with a status
 * number, usually followed by finish. The paymentoptActivitystatus preference is set to fore in
 * onResume and back in onPause, and tells the storing methods whether this screen is in the
 * background.
 */
package com.lannonex.merchantsdk;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsOption extends FragmentActivity {

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    ProgressDialog progressDialog;

    /**
     * Set to the newest instance in onCreate and not cleared anywhere in this class, so it can
     * still point at a finished activity.
     */
    public static PaymentsOption paymentsOption;
   public static String transaState;

    public static String msg;
    Intent intent;
    /**
     * Read by onResume to decide whether to show the status-check dialog; onNewIntent resets it to
     * false.
     */
    boolean showConfirmation;
    SharedPreferences prefs;
    /**
     * Filled from the launch extras only on the fragment path in onCreate. merchantTxnNo is the
     * fallback reference in onNewIntent and the match key in SaveTransaction.
     */
    String merchantTxnNo="", checksum="", hid="", appId="", invoiceNo="",userName="", merchantId="",amount="";

    /**
     * Each is set only when its extra is present; addlParam1 and addlParam2 are then added to the
     * payment advice form.
     */
    String customerId,accountRef,addlParam1,addlParam2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_dialog);


        // Published first, so getInstace callers can reach this screen even while it is still
        // starting.
        paymentsOption = this;

        intent = this.getIntent();

        // Runs on every creation, including the relaunch after initialization, so
        // DBHelper.deletTranscation runs before any result for this launch is stored; a failure is
        // only logged.
        clearTransactions();

        String decodedData="";



        // A launch through the interapp scheme is reported at once with status 5. The decoded data
        // is only logged, and the rest of onCreate still runs.
        if(getIntent().getScheme()!=null){
            Intent serverIntent = new Intent();
            if(getIntent().getScheme().equals("interapp")){
                //get the complete data in decoded format:
                Uri uri = getIntent().getData();
                decodedData = Uri.decode(uri.toString());
                LannoNexSdk.onPaymentResponse(0, 5,serverIntent);


            }


        }

        System.out.println("decodedData in payment options=="+decodedData);


        // The same AppSdk file that sendPaymentAdvice passes to Utility.updateAccessTokenokhttp.
        // onResume and onPause write to it, so it must be assigned here before they run.
        prefs = getSharedPreferences("AppSdk", MODE_PRIVATE);



    // Both jwtTokenNew and paymentopt must be stored for the options screen to open; otherwise the
    // else branch initializes the app first.
    if(( prefs.getString("jwtTokenNew", null)!=null) && (prefs.getString("paymentopt", null)!=null)){

            Bundle paymentbundle = new Bundle();

            // String.valueOf turns a missing extra into the text "null", so these required keys
            // are always in the bundle, possibly holding that text.
            paymentbundle.putSerializable("Amount", String.valueOf(intent.getSerializableExtra("Amount")));

            paymentbundle.putSerializable("MerchantTxnNo", String.valueOf(intent.getSerializableExtra("MerchantTxnNo")));

            paymentbundle.putSerializable("CurrencyCode", String.valueOf(intent.getSerializableExtra("CurrencyCode")));

            paymentbundle.putSerializable("MerchantID", String.valueOf(intent.getSerializableExtra("MerchantID")));

            paymentbundle.putSerializable("SecureToken", String.valueOf(intent.getSerializableExtra("SecureToken")));

            paymentbundle.putSerializable("CustomerEmailID", String.valueOf(intent.getSerializableExtra("CustomerEmailID")));

            paymentbundle.putSerializable("InvoiceNo", String.valueOf(intent.getSerializableExtra("InvoiceNo")));

            paymentbundle.putSerializable("MobileNo", String.valueOf(intent.getSerializableExtra("MobileNo")));

            paymentbundle.putSerializable("DeviceID", String.valueOf(intent.getSerializableExtra("DeviceID")));

            // Optional keys are copied only when present, so the fragment can tell an absent key
            // from a value.
            if (intent.getSerializableExtra("PaymentType")!=null)
                paymentbundle.putSerializable("PaymentType", String.valueOf(intent.getSerializableExtra("PaymentType")));


            if (intent.getSerializableExtra("addlParam1")!=null) {
                paymentbundle.putSerializable("addlParam1", String.valueOf(intent.getSerializableExtra("addlParam1")));
                addlParam1 =  String.valueOf(intent.getSerializableExtra("addlParam1"));
            }

            if (intent.getSerializableExtra("addlParam2")!=null){
                paymentbundle.putSerializable("addlParam2", String.valueOf(intent.getSerializableExtra("addlParam2")));
                addlParam2 =  String.valueOf(intent.getSerializableExtra("addlParam2"));
            }

            if (intent.getSerializableExtra("paymentInstID")!=null)
                paymentbundle.putSerializable("paymentInstID",String.valueOf(intent.getSerializableExtra("paymentInstID")));


            if (intent.getSerializableExtra("RequestFrom")!=null)
                paymentbundle.putSerializable("RequestFrom",String.valueOf(intent.getSerializableExtra("RequestFrom")));

            if (intent.getSerializableExtra("invoiceList")!=null)
                paymentbundle.putSerializable("invoiceList",String.valueOf(intent.getSerializableExtra("invoiceList")));

            if (intent.getSerializableExtra("customerID")!=null){
                paymentbundle.putSerializable("customerID", String.valueOf(intent.getSerializableExtra("customerID")));
                customerId = String.valueOf(intent.getSerializableExtra("customerID"));


            }

            if(intent.getSerializableExtra("accountNo")!=null){
                paymentbundle.putSerializable("accountNo", String.valueOf(intent.getSerializableExtra("accountNo")));
                accountRef =String.valueOf(intent.getSerializableExtra("accountNo"));

            }

            // This runs after the accountNo check, so when both extras are present accountRef ends
            // up holding the IFSC value.
            if(intent.getSerializableExtra("accountIFSC")!=null){
                paymentbundle.putSerializable("accountIFSC", String.valueOf(intent.getSerializableExtra("accountIFSC")));
                accountRef =String.valueOf(intent.getSerializableExtra("accountIFSC"));

            }



        // Kept for SaveTransaction, which adds it to a result whose merchantTxnNo matches this
        // launch.
        amount = String.valueOf(intent.getSerializableExtra("Amount"));


            Fragment paymentOptionsFragment = new PaymentOptionsFragment();
            paymentOptionsFragment.setArguments(paymentbundle);

            // Kept for the Transaction_Ref fallback in onNewIntent and for result matching in
            // SaveTransaction; a missing extra becomes "null".
            merchantTxnNo = String.valueOf(intent.getSerializableExtra("MerchantTxnNo"));
            invoiceNo = String.valueOf(intent.getSerializableExtra("InvoiceNo"));
            merchantId = String.valueOf(intent.getSerializableExtra("MerchantID"));

            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();

            // The fragment replaces whatever the fragId container holds in payment_dialog.
            fragmentTransaction.replace(R.id.fragId, paymentOptionsFragment);
            fragmentTransaction.commit();
        }

        else {

            // A paymentopt value that is stored but blank reports status 4 and closes without
            // trying to initialize.
            if (prefs.getString("paymentopt", null)!=null && prefs.getString("paymentopt", null).equals("")) {
                LannoNexSdk.onPaymentResponse(0, 4, new Intent());
                finish();
            } else {

                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Initializing..Please wait!");
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                // Credentials come from the mid and appId preferences; both must be stored,
                // because toString is called on the returned value.
                String userid = prefs.getString("mid", null).toString();
                String pass = prefs.getString("appId", null).toString();

                Application application = new Application();
                application.setAppInfo(userid, pass, getApplicationContext(),
                        new Application.IAppInitializationListener() {
                            @Override
                            public void onSuccess(String code) {

                                progressDialog.dismiss();
                                // Finishing and then starting the same launch intent reruns
                                // onCreate with identical extras, which checks the stored token
                                // and options again.
                                PaymentsOption.this.finish();
                                startActivity(PaymentsOption.this.getIntent());
                            }

                            @Override
                            public void onFailure(String error) {

                                progressDialog.dismiss();

                                // Initialization errors 201 and 205 report status 4; any other
                                // error reports status 3. Either way the screen closes.
                                if(error.equals("201") || error.equals("205")){
                                    LannoNexSdk.onPaymentResponse(0, 4, new Intent());
                                }else {
                                    LannoNexSdk.onPaymentResponse(0, 3, new Intent());
                                }
                                PaymentsOption.this.finish();
                            }
                        });
            }

        }
    }

    /**
     * Returns the last instance created, or null if onCreate has never run.
     */
    public static PaymentsOption getInstace(){
        return paymentsOption;
    }

    public void BringActivityToFront(){
        Intent notificationIntent = new Intent(getApplicationContext(), PaymentsOption.class);
        // If an instance already exists in the task, SINGLE_TOP with CLEAR_TOP removes anything
        // above it and passes this intent to onNewIntent. That intent has no interapp scheme, so
        // onNewIntent ignores it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity(notificationIntent);
    }


    @Override
    protected void onNewIntent(Intent intent) {

        final Intent serverIntent = new Intent();
        // Clears the confirmation flag, so the next onResume shows no status dialog.
        showConfirmation = false;
        // Only interapp results are handled. Because setIntent is not called, getIntent still
        // returns the launch intent.
        if("interapp".equals(intent.getScheme())){
            // The data is decoded once before parsing, and getQueryParameter decodes each value
            // again.
            Uri uri = Uri.parse(Uri.decode(intent.getData().toString()));


            String tranId = "";
            String respCode = "";
            String respMsg= "",autid= "",tranxId = "",invoiceRefNo="";

            if(uri != null){

                // Each missing query parameter becomes an empty string, so every advice field gets
                // a value.
                if(uri.getQueryParameter("RESPONSE")!= null){
                    respCode = uri.getQueryParameter("RESPONSE");

                }else{
                    respCode ="";
                }
                if(uri.getQueryParameter("MESSAGE")!= null){
                    respMsg = uri.getQueryParameter("MESSAGE");

                }else{
                    respMsg ="";
                }

                if(uri.getQueryParameter("AUTHID")!= null){
                    autid = uri.getQueryParameter("AUTHID");
                }else{
                    autid ="";
                }
                //tranId
                if(uri.getQueryParameter("TRANSID")!= null){
                    tranId = uri.getQueryParameter("TRANSID");
                }else{
                    tranId ="";
                }
                if(uri.getQueryParameter("Transaction_Ref")!= null){
                    tranxId = uri.getQueryParameter("Transaction_Ref");

                }else{
                    // Without Transaction_Ref, the merchantTxnNo from onCreate is used; this value
                    // also keys the requestID lookup in sendPaymentAdvice.
                    tranxId = merchantTxnNo;
                }

                if(uri.getQueryParameter("Invoice _Number")!= null){
                    invoiceRefNo = uri.getQueryParameter("Invoice _Number");

                }else{
                    invoiceRefNo = "";
                }

            }else{
                LannoNexSdk.onPaymentResponse(0, 5, serverIntent);

            }


            // From here sendPaymentAdvice owns the outcome and finishes the activity on every
            // path.
            sendPaymentAdvice(tranId,respCode,respMsg,tranxId,autid,invoiceRefNo);

        }
    }


    /**
     * Posts a returned payment result to the gateway advice endpoint and turns the reply into the
     * final status. A network failure, body read failure, JSON error or non-2xx reply reports 2. A
     * parsed reply reports -1 with every JSON field as a string extra. The requestID is looked up
     * by the transaction reference so the server can tie the advice to the original request.
     */
    private void sendPaymentAdvice(String recTxnId, String respCode, String respMsg, String tranxRefId, String autId, String referenceNo) {

        String requestId = fetchToken(tranxRefId);
		// Only the connect timeout is raised, to 60 * 2 = 120 seconds; read and write keep
		// OkHttp's defaults, and each call builds a new client.
		final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60 * 2, TimeUnit.SECONDS).build();

        // Replaces the progressDialog field; every callback branch dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        try {

            MultipartBody.Builder buildNew = new MultipartBody.Builder();
             // Device-local time as 14 digits in yyyyMMddHHmmss, with no time zone.
             String  dateYYMMDDHHMMSS = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            buildNew.addFormDataPart("merchantID", merchantId);

            // The merchant ID is sent twice, as merchantID and as _pgClientID.
            buildNew.addFormDataPart("_pgClientID", merchantId);

            buildNew.addFormDataPart("merchantTxnNo", tranxRefId);

            buildNew.addFormDataPart("requestID", requestId);
            buildNew.addFormDataPart("responseDescription", respMsg);
            buildNew.addFormDataPart("responseCode", respCode);
            buildNew.addFormDataPart("txnID", recTxnId);
            buildNew.addFormDataPart("authID", autId);
            buildNew.addFormDataPart("invoiceNo", referenceNo);
            buildNew.addFormDataPart("responseDateTime", dateYYMMDDHHMMSS);


            // Optional values are sent only when non-empty; they stay null unless the launch
            // carried them.
            if(addlParam1 != null && !addlParam1.equals("")){
                buildNew.addFormDataPart("addlParam1", addlParam1);
            }

            if(addlParam2 != null && !addlParam2.equals("")){
                buildNew.addFormDataPart("addlParam2", addlParam2);
            }


            MultipartBody formBody = buildNew.setType(MultipartBody.FORM).build();
            // callType=S2S goes in the query string of the URL from APISettings, and the form goes
            // in the POST body.
            Request request = new Request.Builder()
                    .url(APISettings.getApiSettings().getPgAdvice()+"?callType=S2S")
                    .post( formBody)
                    .build();

            // enqueue runs these callbacks on an OkHttp worker thread, which is why the reply
            // handling is posted with runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                    LannoNexSdk.onPaymentResponse(0, 2, new Intent());

                    PaymentsOption.this.finish();

                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    progressDialog.dismiss();
                    // The body is read here, off the UI thread. A read error ends the payment as
                    // a failed reply does.
                    final String responseString;
                    try {
                        responseString = response.body().string();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        LannoNexSdk.onPaymentResponse(0, 2, new Intent());
                        PaymentsOption.this.finish();
                        return;
                    }
                    PaymentsOption.this.runOnUiThread(new Runnable() {
                        public void run() {

                            // isSuccessful is true only for HTTP 2xx; any other status reports 2
                            // without parsing the body.
                            if (response.isSuccessful()) {
                                try {


                                    Headers headers = response.headers();
                                    JSONObject jsonObject = new JSONObject(responseString);
                                    // responseCode is read twice: as text for the SUC/REJ decision
                                    // and for storing. getString throws when a key is missing, so
                                    // a reply lacking txnID, respDescription or merchantTxnNo
                                    // reports status 2 through the JSONException branch.
                                    String responseCode = jsonObject.get("responseCode").toString();
                                    String responseError = jsonObject.getString("responseCode");
                                    String txnID = jsonObject.getString("txnID");
                                    String responseDescription = jsonObject.getString("respDescription");
                                    // This local hides the field, so the database update uses the
                                    // server's merchantTxnNo.
                                    String merchantTxnNo = jsonObject.getString("merchantTxnNo");

                                    String txnState = "SUC";
                                    String paymentDateTime="",paymentID="";
                                    // Only "0000" counts as success. For example, "0000" gives SUC
                                    // and reads paymentID and paymentDateTime, while "0001" gives
                                    // REJ and leaves paymentID empty.
                                    if(responseCode.equals("0000")){
                                        paymentDateTime = (jsonObject.has("paymentDateTime") && jsonObject.getString("paymentDateTime")!= null)? jsonObject.getString("paymentDateTime"):paymentDateTime;
                                         paymentID = (jsonObject.has("paymentID") && jsonObject.getString("paymentID")!= null)? jsonObject.getString("paymentID"):paymentID;
                                        txnState ="SUC";
                                    }else{
                                        txnState ="REJ";
                                    }

                                    SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    try {
                                        // The date is read again for any code and normalized by
                                        // parsing and formatting with yyyy-MM-dd HH:mm:ss. An
                                        // empty or unparsable value throws, is logged, and the
                                        // text as read is stored instead.
                                        paymentDateTime = (jsonObject.has("paymentDateTime") && jsonObject.getString("paymentDateTime")!= null)? jsonObject.getString("paymentDateTime"):paymentDateTime;
                                         paymentDateTime = originalFormat.format(originalFormat.parse(paymentDateTime));

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
									
									 // A failure in this update is logged inside
									 // saveServerResponse and does not stop the report below.
									 saveServerResponse(txnID,responseError,txnState,responseDescription,merchantTxnNo,paymentID,paymentDateTime);



                                    // Every entry from Utility.toMap becomes a string extra
                                    // through String.valueOf, so numbers arrive as text.
                                    Map<String, Object> responseMap = Utility.toMap(jsonObject);

                                    Intent serverIntent = new Intent();

                                    Set<String> keys = responseMap.keySet();

                                    for (Object key : keys) {
                                        serverIntent.putExtra(String.valueOf(key), String.valueOf(responseMap.get(key)));
                                    }

                                    LannoNexSdk.onPaymentResponse(0, -1, serverIntent);
                                    SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                                            "AppSdk", MODE_PRIVATE);
                                    // The reply headers go to Utility.updateAccessTokenokhttp
                                    // after the result has been reported.
                                    Utility.updateAccessTokenokhttp(prefs, headers);
                                    progressDialog.dismiss();
                                    finish();

                                } catch (JSONException e) {
                                    progressDialog.dismiss();
                                    e.printStackTrace();

                                    LannoNexSdk.onPaymentResponse(0, 2, new Intent());
                                    PaymentsOption.this.finish();

                                }
                            } else {

                                LannoNexSdk.onPaymentResponse(0, 2, new Intent());
                                PaymentsOption.this.finish();
                            }
                        }
                    });

                }
            });
        } catch (Exception e) {
			 // Any exception while building or enqueuing the request reports status 2 and closes
			 // the screen.
			 LannoNexSdk.onPaymentResponse(0, 2, new Intent());
             finish();
            e.printStackTrace();

        }
    }

    /**
     * Returns the token DBHelper holds for this merchant reference. A lookup error is logged and
     * an empty string is returned, so the advice is still sent.
     */
    private String fetchToken(String merRef) {
        DBHelper dbHelper = new DBHelper(getApplicationContext());
        String respToken = "";
        try {
            respToken = dbHelper.getTokenFromMerchantTxn(merRef);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return respToken;
    }

    /**
     * Handles a result delivered from outside this screen. When the launch MerchantTxnNo differs
     * from the result's merchantTxnNo, the result is stored, a P notification is shown, and a
     * backgrounded screen is closed. Otherwise it is stored, and when the caller is not this
     * screen and it is backgrounded, the screen closes with a C notification. Every value in
     * response must be a String, or the cast throws.
     */
    public void StoreTransaction(Context context, Map response, String strActivityName) {

        System.out.println("tranRefNo==="+intent.getSerializableExtra("MerchantTxnNo"));

        System.out.println("activityName in store=="+strActivityName);

        Set<String> keys = response.keySet();
        Intent result=new Intent();

        for (String key : keys) {
            result.putExtra(key, (String) response.get(key));
        }

        // The extra is compared with the map value through equals, so only a String equal to the
        // launch extra counts as the same transaction.
        if(intent.getSerializableExtra("MerchantTxnNo")!=null
                && !intent.getSerializableExtra("MerchantTxnNo").equals(response.get("merchantTxnNo"))) {

            SaveTransaction(context, response);

            //Show Notification
            showResultNotification(context,response,"P");


            // strActivityName comes from the caller; only names without PaymentsOption check the
            // fore/back status written by onResume and onPause.
            if (strActivityName.contains("PaymentsOption")==false
                    ) {
                String activityStatus = prefs.getString("paymentoptActivitystatus", null);
                if (activityStatus!=null && activityStatus.equals("back") ) {
                    CloseActivity();
                }
            }else{
                // SaveTransaction has already reported this result.

            }

        } else {

            SaveTransaction(context, response);

            if(strActivityName.contains("PaymentsOption")==false
                   ){
				String activityStatus = prefs.getString("paymentoptActivitystatus", null);
                if (activityStatus!=null && activityStatus.equals("back") ){
                    CloseActivity();

                    //Show Notification
                    showResultNotification(context,response,"C");
                }
            }else{
				// The caller is this screen, so it is closed directly.
				CloseActivity();
			}
        }
    }

    /**
     * Reads each field with an empty default and starts NoticationPopUp only when the code is
     * "0000"; any other code shows nothing. The local merchantId hides the field and comes from
     * the response alone.
     */
    private void showResultNotification(Context context, Map<String, String> response,String transPorC) {


        String respCode="",dateTime="",mertxnNo="",payID="",despd="",merchantId="";
        if(response.get("responseCode")!=null){
            respCode= response.get("responseCode").toString();
        }else {
            respCode = "";
        }
        if(response.get("paymentDateTime")!=null){
            dateTime= response.get("paymentDateTime").toString();
            // The raw date is reformatted through Utility.getFormattedDate before display.
            dateTime = Utility.getFormattedDate(dateTime);
        }else {
            dateTime = "";
        }
        if(response.get("merchantTxnNo")!=null){
            mertxnNo= response.get("merchantTxnNo").toString();


        }else {
            mertxnNo = "";
        }
        if(response.get("paymentID")!=null){
            payID= response.get("paymentID").toString();
        }else {
            payID = "";
        }
        if(response.get("respDescription")!=null){
            despd= response.get("respDescription").toString();
        }else {
            despd = "";
        }

        if(response.get("merchantId")!=null){
            merchantId= response.get("merchantId").toString();
        }else {
            merchantId = "";
        }

if(respCode.equals("0000")){
    Intent notificationIntent = new Intent(context, NoticationPopUp.class);
    notificationIntent.putExtra("respCode", respCode);
    notificationIntent.putExtra("paymentDateTime", dateTime);
    notificationIntent.putExtra("merchantTxnNo", mertxnNo);
    notificationIntent.putExtra("paymentID", payID);
    // P or C, as passed by StoreTransaction, tells the popup which path produced the result.
    notificationIntent.putExtra("transPorC", transPorC);
    notificationIntent.putExtra("desp", despd);
    notificationIntent.putExtra("merchantId", merchantId);
    startActivity(notificationIntent);
}

    }

    private String getTopActivityName(){

        ActivityManager activityManager =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Asks for at most one task; callers compare the top activity's class name with
        // PaymentsOption.
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        // No task is listed while the app has none, e.g. when a result is pushed in the background.
        String currActivityName = taskInfo.isEmpty() ? "" : taskInfo.get(0).topActivity.getClassName();
        return currActivityName;

    }

    /**
     * Stores a result and reports it. Every value in response must be a String, or the cast
     * throws. The caller's map is changed: amount and invoiceNo from the launch are added only
     * when the result's merchantTxnNo matches. After the insert, status -1 normally goes out with
     * the values as extras. The screen then closes if it is on top, or if it is backgrounded. Any
     * error reports status 2.
     */
    public void SaveTransaction(Context context,Map response){

        // This local intent carries the result extras and hides the launch intent field.
        Intent intent = new Intent();
        final DBHelper dbHelper = new DBHelper(context);
        // Read before the insert, so the closing decision uses the task state at entry.
        String activityName = getTopActivityName();


        Set<String> keys = response.keySet();

        for (String key : keys) {
            intent.putExtra(key, (String) response.get(key));
        }

        try{
            System.out.println("Local Merchat Ref no ="+merchantTxnNo);

            System.out.println("Remote Merchat Ref no ="+response.get("merchantTxnNo"));

            // For example, a kept merchantTxnNo of T1 and a result of T1 adds amount and
            // invoiceNo; a result of T2 is stored unchanged.
            if(merchantTxnNo!= null && merchantTxnNo.equals(response.get("merchantTxnNo"))){

                response.put("amount",amount);
                response.put("invoiceNo",invoiceNo);

            }

            dbHelper.insertTransaction(response);



            if (intent.getSerializableExtra("MerchantTxnNo") != null
                    && (!intent.getSerializableExtra("MerchantTxnNo").equals(response.get("merchantTxnNo"))) && response==null)
                LannoNexSdk.onPaymentResponse(0, 5,intent);
            else
                LannoNexSdk.onPaymentResponse(0, -1,intent);


            // Closes when this screen is the top activity, or when it is not on top but onPause
            // has marked it back. While it is not on top and still marked fore, it stays open.
            if(activityName.contains("PaymentsOption")==false){
                String activityStatus = prefs.getString("paymentoptActivitystatus", null);
                if (activityStatus!=null && activityStatus.equals("back") ){
                    CloseActivity();
                }
            }else{
                CloseActivity();
            }


        }catch (Exception ex){
            ex.printStackTrace();
            LannoNexSdk.onPaymentResponse(0, 2, intent);

        }
    }
    public void CloseActivity(){
        finish();
    }

    /**
     * The back key never leaves on its own, because super is not called. Only the dialog's Cancel
     * button reports status 0 and finishes. The same listener receives Do not cancel, whose button
     * value fails the check, so the dialog simply closes.
     */
    @Override
    public void onBackPressed() {
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {

                    LannoNexSdk.onPaymentResponse(0, 0, new Intent());

                    PaymentsOption.this.finish();
                }
            }
        };
        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to cancel the transaction?")
                .setPositiveButton("Cancel", cancelListener)
                .setNegativeButton("Do not cancel", cancelListener).show();

    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // commit writes before returning, so a later read of paymentoptActivitystatus sees fore.
        prefs.edit().putString("paymentoptActivitystatus", "fore").commit();

        System.out.println("Responce sta=="+showConfirmation);

        // When true, a dialog offers a status check through startPogoEnquiry or closing the
        // screen.
        if(showConfirmation){
            final Dialog dialogcancel = new Dialog(this);

            dialogcancel.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogcancel.setContentView(R.layout.regconfermationinfo);
            dialogcancel.setCanceledOnTouchOutside(false);

            Button btnSend = (Button) dialogcancel.findViewById(R.id.checkstatId);
            Button btnCancel = (Button) dialogcancel.findViewById(R.id.cancel);


            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // The enquiry uses the merchantTxnNo kept from onCreate, not a reference from
                    // a returned result.
                    startPogoEnquiry(merchantTxnNo);


                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    PaymentsOption.this.finish();

                }
            });

            dialogcancel.show();
        }


    }

    private void startPogoEnquiry(String tranRef) {
        // Built from appId, hid, checksum, userName and invoiceNo as they stand on this instance,
        // plus the given reference.
        String qryString ="?action="+"ENQUIRY"+"&schemeName=interapp"+"&appId="+ appId+ "&hid=" + hid+ "&checksum=" +checksum+"&User_Name="+userName+"&Invoice_Number="+invoiceNo+"&Transaction_Ref="+tranRef+" ";

        System.out.println("qrystring==="+qryString);

        String encodedString = Uri.encode(qryString);

        Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("pogo://" + encodedString));//initiate pogo app
        startActivity(i);
    }



    @Override
    public void onPause() {
        super.onPause();
        // Marks the screen as backgrounded; the storing methods close it when they see back and it
        // is not the top activity.
        prefs.edit().putString("paymentoptActivitystatus", "back").commit();
    }

 /**
  * Stores a result without reporting it or closing the screen; insert errors are only logged.
  */
 public void StoreTxnForPogo(Map response){
     final DBHelper dbHelper = new DBHelper(getApplicationContext());
     try{
         dbHelper.insertTransaction(response);
     }
     catch (Exception ex){
         ex.printStackTrace();
     }
 }

    /**
     * Passes the server's fields to DBHelper.UpdateTransctionWithServerResp; errors are logged so
     * the payment response is still reported.
     */
    private void saveServerResponse(String recTxnId, String respCode, String transState, String responseDescription,String merchantTxnNo,String paymentID,String paymentDateTime) {
        final DBHelper dbHelper = new DBHelper(getApplicationContext());
        try {
            dbHelper.UpdateTransctionWithServerResp(recTxnId,respCode,transState,responseDescription,merchantTxnNo,paymentID,paymentDateTime);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called first in onCreate; a failure is logged and the launch continues.
     */
    private void clearTransactions() {
        final DBHelper dbHelper = new DBHelper(this);
        try {
            dbHelper.deletTranscation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
