/*
 * Runs one Google Pay collection for a fixed amount. readArguments copies the caller's bundle into
 * fields, fetchServiceCharge asks the server for a charge to display and sign, and the proceed
 * button sends a signed server-to-server SALE request carrying the typed mobile number. When that
 * request returns R1000, three timers take over: an expiry countdown, a 180-second verify
 * countdown that unlocks a manual check button, and a 30-second polling loop, all of which call
 * CheckStatusTransaction. The shared active flag keeps polling running and status checks silent
 * while true; once it is cleared, checks show the progress dialog and toasts. Outcomes that end
 * the flow go to LannoNexSdk.onPaymentResponse with a numeric code and finish the host activity,
 * and network callbacks post to the main looper before touching views.
 */
package com.lannonex.merchantsdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lannonex.merchantsdk.util.Message;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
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

/**
 * Fragment that sends a Google Pay collection request for a mobile number, then waits for the
 * outcome through polling and manual checks. It reports the result through
 * LannoNexSdk.onPaymentResponse and finishes the host activity.
 */
public class GooglePayFragment extends Fragment {
    /**
     * Static, so the value read from the latest bundle's name key is shared by every instance of
     * this class; it stays "--" until such a key is read.
     */
    static String merchantName= "--";
    View rootView;
    private String mParam1;
    private String mParam2;
    private GooglePayFragment.OnFragmentInteractionListener listener;
    /**
     * Holds respBody from the last service-charge reply whose header code was 200.
     */
    JSONObject respBody;
    TextToSpeech textToSpeech;
    /**
     * Static and recreated in each onCreateView, so it refers to the dialog of the most recently
     * created view; every request path in this class shows and dismisses this one dialog.
     */
    public static ProgressDialog paydialog;
    /**
     * The AppSdk preferences, read for the stored mid, the session token and user ID, and the
     * useAggregatorMID and voiceOut switches; this file also receives hashInput and is passed to
     * Utility.updateAccessTokenokhttp.
     */
    SharedPreferences prefs;
    /**
     * Refilled from LannoNexSdk.getMessage before each lookup and keyed by the integer codes from
     * Message.VERIFYERR10, VERIFYERR11 and VERIFYERR12.
     */
    Map<Integer,String> messageMap;
    String merchantId = "";
    String secureToken = "";
    /**
     * Null until readArguments finds an Amount key; the same string is then signed, sent,
     * displayed, spoken and reported, so every request carries one formatting.
     */
    String amount;
    String merchantTxnNo = "";
    String invoiceNo = "";
    String customerEmail ="";
    String currencyCode = "";
    String deviceId = "";
    String pendingValue = "";
    String unusedValue = "";
    String customerMobileAlt = "";
    String addlParam1;
    String requestFrom = "";
    String invoiceList = "";
    String addlParam2;
    String spareValue = "";
    /**
     * Stays empty unless the service-charge reply carries a nonzero value; initiatePayment signs
     * and sends it only when it is non-empty.
     */
    String serviceCharge = "";
    /**
     * Text of addlParam2 before its first '#', e.g. "A#B" gives "A"; stays empty when addlParam2
     * has no '#'.
     */
    String addlParam2Head = "";
    String customerId = "";
    String accountNo = "";
    String accountIfsc = "";
    String customerMobileNo = "";
    /**
     * Minutes taken from the R1000 reply's responseParams and consumed by startExpiryCountdown.
     */
    private String expiry = "";
    EditText mobileField;
    TextView messageView;
    Button checkStatusButton,proceedButton;
    /**
     * Last text found for a status code; a lookup that misses leaves the previous text in place,
     * and the next toast shows that older text.
     */
    String statusMessage = "";
    /**
     * True from creation until the verify countdown ends or a final result arrives. While it is
     * true, polling keeps rescheduling itself and status checks run without the dialog or toasts.
     * Once it is false, polling stops and each manual check shows both.
     */
    boolean active = true;
    TableRow serviceRow,totalRow;
    /**
     * Set only by the expiry countdown; afterwards a status of REQ opens the expired dialog
     * instead of a toast.
     */
    boolean expired = false;
    TextView amountView,serviceChargeView,totalAmountView;
    /**
     * Created by schedulePolling on the thread that calls it, which is the main thread here
     * because the call comes from a runnable posted to the main looper.
     */
    Handler pollHandler;
    /**
     * Application context captured in onCreateView, so status handling can build toasts and open
     * preferences without going through getActivity.
     */
    Context appContext;

    public GooglePayFragment() {
        // Required empty public constructor
    }

    /**
     * Stores only param1 and param2; readArguments looks for different keys, so a fragment built
     * here alone carries none of the payment fields.
     */
    public static GooglePayFragment newInstance(String param1, String param2) {
        GooglePayFragment fragment = new GooglePayFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional at this point; the payment fields are read from the same bundle
        // later, in onCreateView.
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_google_pay, container, false);


        // Read by every request builder for the stored mid, the header values and the feature
        // switches.
        prefs = getActivity().getSharedPreferences("AppSdk",Context.MODE_PRIVATE);
        // Speech is prepared up front because the success and rejection paths speak immediately
        // before finishing the activity.
        textToSpeech=new TextToSpeech(getActivity().getApplicationContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    // Any init status other than ERROR selects the language tag "hin"; with ERROR
                    // the engine keeps its default language.
                    textToSpeech.setLanguage(Locale.forLanguageTag("hin"));
                }

            }
        });

        proceedButton = (Button) rootView.findViewById(R.id.buttonProceed);

        serviceChargeView = (TextView) rootView.findViewById(R.id.servicechargeamt);
        totalAmountView = (TextView) rootView.findViewById(R.id.aadhaartotalamt);
        serviceRow = (TableRow) rootView.findViewById(R.id.serviceRowId);
        totalRow = (TableRow) rootView.findViewById(R.id.totamountrowId);
        mobileField = (EditText) rootView.findViewById(R.id.mobileNumberId);
        messageView = (TextView) rootView.findViewById(R.id.txtmsg);
        // The message text and the check button stay hidden until the collect request is accepted
        // with R1000.
        messageView.setVisibility(View.INVISIBLE);
        checkStatusButton = (Button) rootView.findViewById(R.id.checkStatusUpiQr);
        checkStatusButton.setVisibility(View.INVISIBLE);
        paydialog = new ProgressDialog(getActivity());
        paydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        paydialog.setMessage("Please wait..");
        paydialog.setIndeterminate(true);
        // The back key can dismiss the spinner, but a touch outside it cannot.
        paydialog.setCancelable(true);
        paydialog.setCanceledOnTouchOutside(false);
        // Both rows stay hidden unless the service-charge reply carries a nonzero charge.
        serviceRow.setVisibility(View.INVISIBLE);
        totalRow.setVisibility(View.INVISIBLE);
        expired = false;
        appContext = getActivity().getApplicationContext();

        // Must run after mobileField is looked up, because it writes the bundle's mobile number
        // into that field, and before fetchServiceCharge, which signs and sends the fields it
        // fills.
        readArguments(rootView);
        // Runs once per view creation, so the charge is known before the user can press proceed in
        // the normal case.
        fetchServiceCharge();

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobileNumber = mobileField.getText().toString();
                // Accepts any text of ten or more characters without checking for digits; e.g.
                // "98765" is rejected with the toast, while a ten-letter word passes.
                if(mobileNumber != null && ! mobileNumber.equals("") && mobileNumber.length() >= 10) {
                    customerMobileNo = mobileField.getText().toString();
                    initiatePayment();
                }
                else{
                    Toast.makeText(getContext(),"Please enter valid mobile number",Toast.LENGTH_LONG).show();
                }

            }
        });



        return rootView;
    }

    private void fetchServiceCharge(){
        // Each request builds its own client with a 120-second connect timeout.
        OkHttpClient serviceClient = new OkHttpClient.Builder().connectTimeout(120, TimeUnit.SECONDS).build();
        // A TreeMap keeps the keys in sorted order, so the hash input is assembled in the same key
        // order on every call whatever the put order.
        TreeMap<String, String> paramsmap = new TreeMap<>();

        paramsmap.put("merchantID",merchantId);
        paramsmap.put("amount", amount);
        paramsmap.put("currencyCode", currencyCode);
        paramsmap.put("merchantTxnNo",merchantTxnNo);
        paramsmap.put("paymentMode","GOOGLEPAY");
        paramsmap.put("paymentOptionCodes","");
        paramsmap.put("secureTokenHash","Y");
        // Here addlParam1 is included only when the useAggregatorMID preference is true, unlike
        // initiatePayment, which sends it whenever it is non-empty.
        if(prefs.getBoolean("useAggregatorMID",false))
            paramsmap.put("addlParam1",addlParam1);
        if(invoiceList != null && ! invoiceList.equals(""))
            paramsmap.put("invoiceList",invoiceList);
        // aggregatorID carries the stored mid whenever the merchantId from the bundle differs from
        // it.
        if(merchantId == null || (! merchantId.equals(prefs.getString("mid",null).toString())))
            paramsmap.put("aggregatorID", prefs.getString("mid", null));
        // The form below adds the same optional fields under the same conditions as paramsmap, so
        // the signed values and the sent values stay in step.
        String serviceSecHash = Utility.prepareSecureHash(secureToken, paramsmap);


        try {
            Context context = getActivity().getApplicationContext();
            MultipartBody.Builder serviceBuilder = new MultipartBody.Builder();
            serviceBuilder.addFormDataPart("merchantID",merchantId);
            serviceBuilder.addFormDataPart("amount", amount);
            serviceBuilder.addFormDataPart("merchantTxnNo",merchantTxnNo);
            serviceBuilder.addFormDataPart("paymentMode","GOOGLEPAY");
            serviceBuilder.addFormDataPart("paymentOptionCodes","");
            serviceBuilder.addFormDataPart("secureTokenHash","Y");
            serviceBuilder.addFormDataPart("currencyCode", currencyCode);
            serviceBuilder.addFormDataPart("secureHash",serviceSecHash);
            if(prefs.getBoolean("useAggregatorMID",false))
                serviceBuilder.addFormDataPart("addlParam1",addlParam1);
            if(merchantId == null || (! merchantId.equals(prefs.getString("mid",null).toString())))
                serviceBuilder.addFormDataPart("aggregatorID", prefs.getString("mid", null));
            if(invoiceList != null && ! invoiceList.equals(""))
                serviceBuilder.addFormDataPart("invoiceList",invoiceList);
            MultipartBody serviceRequestBody = serviceBuilder.setType(MultipartBody.FORM).build();

            Headers.Builder headerBuilder = new Headers.Builder();

            // The session headers are sent only when the caller identified itself as
            // collectionApp; otherwise the request carries no custom headers.
            if(requestFrom!= null &&  requestFrom.equals("collectionApp")) {
                headerBuilder.add("token", prefs.getString("jwtTokenNew", null));
                headerBuilder.add("userID", prefs.getString("sdkuserId", null));
                headerBuilder.add("merchantID", merchantId);
                headerBuilder.add("versionID", "2.0");

            }

            Headers requestHeaders = headerBuilder.build();

            Request serviceRequest = new Request.Builder().url(APISettings.getApiSettings().getGetSerCharges()).headers(requestHeaders).post(serviceRequestBody).build();
            // The spinner is shown only while the fragment is attached to an activity.
            if(getActivity() != null)
                paydialog.show();
            serviceClient.newCall(serviceRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if(getActivity() != null)
                        paydialog.dismiss();
                // A transport failure is reported as code 3 on the main thread, and the activity
                // is finished if one is still attached.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                       LannoNexSdk.onPaymentResponse(0, 3, new Intent());
                        if(getActivity() !=null) {
                            getActivity().finish();
                            active = false;
                        }
                    }
                });
                }
                @Override
                public void onResponse(Call call, final Response response)
                        throws IOException {
                    // The body is read here, off the main thread.
                    final String responseString = response.body().string();
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            if(getActivity() != null)
                                paydialog.dismiss();
                            try {
                                // Expects a respHeader object with an integer responseCode and, on
                                // 200, a respBody object; a missing key throws JSONException,
                                // which is reported as code 2.
                                JSONObject respMessage = new JSONObject(responseString);

                                JSONObject respHeader = respMessage.getJSONObject("respHeader");
                                int respCode = respHeader.getInt("responseCode");

                                if(respCode == 200) {
                                   respBody =respMessage.getJSONObject("respBody");
                                    // Only a nonzero charge updates the field and the rows, e.g.
                                    // amount "100.00" and charge "1.5" give a total of 101.5,
                                    // shown as "101.50"; a charge of "0" leaves serviceCharge
                                    // empty and the rows hidden.
                                    if (respBody.has("serviceCharge") && (Float.parseFloat(respBody.getString("serviceCharge")) != 0)) {
                                        serviceCharge = respBody.getString("serviceCharge");
                                        Float serCharge = Float.parseFloat(serviceCharge);
                                        Float totalAmnt =  Float.parseFloat(amount) + serCharge;
                                        serviceChargeView.setText(serviceCharge);
                                        // Formatted with the device's default locale, so the
                                        // decimal separator follows the device settings, while
                                        // amount itself uses Locale.US.
                                        String tot = String.format("%.2f", totalAmnt);
                                        System.out.println("amnt" + amount);
                                        System.out.println("serviceChargeAmt" + serviceCharge);
                                        System.out.println("Totoal" + totalAmnt);
                                        totalAmountView.setText(tot);

                                        serviceRow.setVisibility(View.VISIBLE);
                                        totalRow.setVisibility(View.VISIBLE);

                                    }
                                }
                                else{

                                    // Any header code other than 200 ends the flow with code 4
                                    // before the user can send the payment request.
                                    if(getActivity() != null)
                                        paydialog.dismiss();
                                    LannoNexSdk.onPaymentResponse(0, 4, new Intent());
                                    if(getActivity() !=null) {
                                        getActivity().finish();
                                        active = false;
                                    }
                                }



                            } catch (JSONException e) {
                                // Malformed JSON is reported as code 2 and ends the flow.
                                if(getActivity() != null)
                                    paydialog.dismiss();
                                e.printStackTrace();
                                LannoNexSdk.onPaymentResponse(0,2,new Intent());
                                if(getActivity() !=null) {
                                    getActivity().finish();
                                    active = false;
                                }
                            }
                        }
                    });
                }



            });
        } catch (Exception e){
            // Catches exceptions raised while building or enqueuing the request and reports them
            // as code 2.
            e.printStackTrace();
            LannoNexSdk.onPaymentResponse(0,2,new Intent());
            if(getActivity() !=null) {
                getActivity().finish();
                active = false;
            }
        }
    }

    private void readArguments(View view){
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Amount is parsed to validate it and then rounded to two decimals in Locale.US, e.g.
            // "100" becomes "100.00" and "99.999" becomes "100.00"; the raw assignment just before
            // the format is replaced at once.
            if(bundle.getString("Amount") != null) {
                amountView = (TextView)view.findViewById(R.id.aadharamt);
                Float value = Float.parseFloat(bundle.getString("Amount"));
                amount = bundle.getString("Amount");
                amount = String.format(Locale.US, "%.2f",value);
                amountView.setText(amount);

            }
            if(bundle.getString("name") != null)
                merchantName = bundle.getString("name");
            if(bundle.getString("merchantId") != null)
                merchantId = bundle.getString("merchantId");
            if(bundle.getString("secureToken") != null)
                secureToken = bundle.getString("secureToken");
            if(bundle.getString("customerEmailID") != null)
                customerEmail = bundle.getString("customerEmailID");
            // Prefills the mobile field so the user only confirms it; the number is taken from the
            // field again when proceed is pressed.
            if(bundle.getString("customerMobileNo") != null) {
                customerMobileNo = bundle.getString("customerMobileNo");
                System.out.println("cutomerMobileNo in capture activity==" + customerMobileNo);
                mobileField.setText(customerMobileNo);
            }
            // The bundle key is read exactly as spelled here; callers must use this spelling or
            // merchantTxnNo stays empty.
            if(bundle.getString("merchatTxnNo") != null)
                merchantTxnNo = bundle.getString("merchatTxnNo");
            if(bundle.getString("invoiceNo") != null)
                invoiceNo = bundle.getString("invoiceNo");
            if(bundle.getString("currencyCode") != null)
                currencyCode = bundle.getString("currencyCode");
            if(bundle.getString("deviceID") != null)
                deviceId = bundle.getString("deviceID");
            if(bundle.getString("addlParam1") != null)
                addlParam1 = bundle.getString("addlParam1");
            if(bundle.getString("addlParam2") != null) {
                addlParam2 = bundle.getString("addlParam2");
                // Without a '#', addlParam2Head keeps its empty default, while addlParam2 itself
                // is still sent whole.
                if(addlParam2.contains("#")){
                    addlParam2Head = addlParam2.split("#")[0];

                }

            }
            // Read after customerMobileNo, so when both keys are present this value is the one
            // left in the mobile field.
            if(bundle.getString("custmerMobileNo") != null) {
                customerMobileAlt = bundle.getString("custmerMobileNo");
                mobileField.setText(customerMobileAlt);
            }
            if(bundle.getString("requestFrom") != null)
                requestFrom = bundle.getString("requestFrom");
            if(bundle.getString("invoiceList")!= null)
                invoiceList = bundle.getString("invoiceList");
            if(bundle.getString("customerID") != null)
                customerId = bundle.getString("customerID");
            if(bundle.getString("accountNo")!=null)
                accountNo = bundle.getString("accountNo");
            if(bundle.getString("accountIFSC")!=null)
                accountIfsc = bundle.getString("accountIFSC");
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener reference when the fragment leaves its activity.
        listener = null;
    }


    private void initiatePayment(){
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(120, TimeUnit.SECONDS).build();
        // This local shadows the prefs field but opens the same AppSdk file.
        SharedPreferences prefs = getActivity().getSharedPreferences("AppSdk", Context.MODE_PRIVATE);

        TreeMap<String, String> paramsmap = new TreeMap<>();
        paramsmap.put("merchantID",merchantId);
        paramsmap.put("merchantTxnNo",merchantTxnNo);
        paramsmap.put("amount", amount);
        paramsmap.put("currencyCode",currencyCode);
        paramsmap.put("payType","1");
        paramsmap.put("transactionType","SALE");
        // txnDate is fourteen digits of device local time, and the same string goes into both the
        // hash and the form, so the two can never differ by a second.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String formattedTimeDate = formatter.format(new Date());
        paramsmap.put("txnDate",formattedTimeDate);
        paramsmap.put("customerEmailID",customerEmail);
        // The sale request uses paymentMode "googlepay" in lower case; the service-charge request
        // uses "GOOGLEPAY".
        paramsmap.put("paymentMode","googlepay");
        paramsmap.put("secureTokenHash","Y");
        if(merchantId == null || (! merchantId.equals(prefs.getString("mid",null).toString())))
            paramsmap.put("aggregatorID", prefs.getString("mid", null));
        if(addlParam1 != null && (! addlParam1.equals("")))
            paramsmap.put("addlParam1",addlParam1);
        if(addlParam2 != null && !addlParam2.equals(""))
            paramsmap.put("addlParam2",this.addlParam2);
        if(serviceCharge != null && ! serviceCharge.equals(""))
            paramsmap.put("serviceCharge",this.serviceCharge);
        System.out.println("Customer mobile in capture Activity 2="+customerMobileNo);
        if(customerMobileNo != null && ! customerMobileNo.equals(""))
            paramsmap.put("customerMobileNo",customerMobileNo);
        // invoiceList takes precedence: invoiceNo is signed and sent only when no invoice list was
        // given.
        if(invoiceList != null && ! invoiceList.equals(""))
            paramsmap.put("invoiceList",invoiceList);
        else if(invoiceNo != null && ! invoiceNo.equals(""))
            paramsmap.put("invoiceNo",invoiceNo);
        if(customerId != null && ! customerId.equals(""))
            paramsmap.put("customerID",customerId);
        if(accountNo != null && ! accountNo.equals(""))
            paramsmap.put("accountNo",accountNo);
        if(accountIfsc != null && !accountIfsc.equals(""))
            paramsmap.put("accountIFSC",accountIfsc);
        // Calls this class's own prepareSecureHash, which skips empty values and records the hash
        // input in preferences, not Utility.prepareSecureHash as the service-charge request does.
        String secureHashString = prepareSecureHash(secureToken, paramsmap);

        try {
            Context context = getActivity().getApplicationContext();
            MultipartBody.Builder formBuilder = new MultipartBody.Builder();
            formBuilder.addFormDataPart("merchantID",merchantId);
            formBuilder.addFormDataPart("merchantTxnNo",merchantTxnNo);
            formBuilder.addFormDataPart("amount", amount);
            formBuilder.addFormDataPart("currencyCode",currencyCode);
            formBuilder.addFormDataPart("payType","1");
            formBuilder.addFormDataPart("transactionType","SALE");
            formBuilder.addFormDataPart("txnDate",formattedTimeDate);
            formBuilder.addFormDataPart("customerEmailID",customerEmail);
            formBuilder.addFormDataPart("paymentMode","googlepay");
            formBuilder.addFormDataPart("secureTokenHash","Y");
            formBuilder.addFormDataPart("secureHash",secureHashString);
            if(merchantId == null || (! merchantId.equals(prefs.getString("mid",null).toString())))
                formBuilder.addFormDataPart("aggregatorID", prefs.getString("mid", null));
            if(addlParam1 != null && ! addlParam1.equals(""))
                formBuilder.addFormDataPart("addlParam1",addlParam1);
            if(addlParam2 != null && !addlParam2.equals(""))
                formBuilder.addFormDataPart("addlParam2",addlParam2);
            if(customerMobileNo != null && ! customerMobileNo.equals(""))
                formBuilder.addFormDataPart("customerMobileNo",customerMobileNo);
            if(serviceCharge != null && ! serviceCharge.equals(""))
                formBuilder.addFormDataPart("serviceCharge",this.serviceCharge);
            if(invoiceList != null && ! invoiceList.equals(""))
                formBuilder.addFormDataPart("invoiceList",invoiceList);
            else if(invoiceNo != null && ! invoiceNo.equals(""))
                formBuilder.addFormDataPart("invoiceNo",invoiceNo);
            if(customerId != null && ! customerId.equals(""))
                formBuilder.addFormDataPart("customerID",customerId);
            if(accountNo != null && ! accountNo.equals(""))
                formBuilder.addFormDataPart("accountNo",accountNo);
            if(accountIfsc != null && ! accountIfsc.equals(""))
                formBuilder.addFormDataPart("accountIFSC",accountIfsc);

            MultipartBody formBody = formBuilder.setType(MultipartBody.FORM).build();
            Headers.Builder headerBuilder = new Headers.Builder();

            if(requestFrom != null && requestFrom.equals("collectionApp"))
            {
                headerBuilder.add("token", prefs.getString("jwtTokenNew", null));
                headerBuilder.add("userID", prefs.getString("sdkuserId", null));
                headerBuilder.add("merchantID", merchantId);
                headerBuilder.add("versionID", "2.0");

            }

            Headers requestHeaders = headerBuilder.build();

            // callType=S2S is added to the form action URL, and a deviceID header of "AND:"
            // followed by the bundle's deviceID is sent whether or not the session headers were
            // added.
            Request request = new Request.Builder().url(APISettings.getApiSettings().getFormActionUrl()+"?callType=S2S").headers(requestHeaders).addHeader("deviceID","AND:"+deviceId).post(formBody).build();

            // Unlike the service-charge request, this call does not check for an attached activity
            // before showing the spinner.
            paydialog.show();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                paydialog.dismiss();
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Once the screen is gone, its result has already been reported.
                        if(getActivity() == null)
                            return;
                       // A transport failure on the sale request is reported as code 3.
                       LannoNexSdk.onPaymentResponse(0, 3, new Intent());
                            getActivity().finish();
                        active = false;
                    }
                });
                }
                @Override
                public void onResponse(Call call, final Response response)
                        throws IOException {
                    // The body is read here, off the main thread.
                    final String responseString = response.body().string();
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Once the screen is gone, its result has already been reported.
                            if(getActivity() == null)
                                return;
                            paydialog.dismiss();
                            try {

                                Headers resHeaders = response.headers();
                                JSONObject respMessage = new JSONObject(responseString);
                                // Both responseCode and responseParams are read before any check,
                                // so a reply missing either one goes to the JSONException catch
                                // and is reported as code 2.
                                String respCode = respMessage.getString("responseCode");
                                JSONObject resParam = respMessage.getJSONObject("responseParams");
                                if (respMessage.has("responseCode") &&  respCode.equals("R1000"))
                                {
                                    // R1000 means the collect request was accepted: proceed is
                                    // hidden so a second request cannot be sent for the same
                                    // transaction.
                                    proceedButton.setVisibility(View.INVISIBLE);
                                    messageView.setVisibility(View.VISIBLE);
                                    if(resParam.has("expiry") && resParam.getString("expiry") != null)
                                    {
                                        expiry = resParam.getString("expiry");
                                        System.out.println("Expiry="+expiry);
                                        // Runs only when responseParams carries an expiry; without
                                        // it nothing sets expired, and only polling and the verify
                                        // countdown follow.
                                        startExpiryCountdown();
                                    }
                                    // Started before polling, so the check button is wired up and
                                    // the 180-second window is running before the first poll
                                    // fires.
                                    startVerifyCountdown();
                                    schedulePolling();

                                }
                                else {
                                    Log.d("response",respMessage.toString());
                                    // Every top-level key of the reply is copied into the result
                                    // intent as a string, followed by the formatted amount.
                                    Map<String,Object> respMap = Utility.toMap(respMessage);
                                    final Intent returnIntent = new Intent();
                                    for (Object key : respMap.keySet()) {
                                        returnIntent.putExtra(String.valueOf(key),String.valueOf(respMap.get(key)));
                                    }
                                    returnIntent.putExtra("amount",amount);
                                    Float ttamt= Float.parseFloat(amount);

                                    // voiceOut "YES" mutes speech.
                                    if(!LannoNexSdk.YES.equals(prefs.getString("voiceOut",null))) {
                                        // The spoken confirmation embeds the amount as a Float, so
                                        // "100.00" is spoken as 100.0.
                                        String paid = "Aapne Pay Phi " + " dwara Rs " + ttamt + " ka bhugtan kiya. dhanyavaad";
                                        textToSpeech.speak(paid, TextToSpeech.QUEUE_FLUSH, null);
                                    }
                                    // Any code other than R1000 is passed to the listener as
                                    // result -1 with the full reply, and the flow ends here.
                                    LannoNexSdk.onPaymentResponse(0, - 1 , returnIntent);
                                    // The reply's headers are passed to
                                    // Utility.updateAccessTokenokhttp before the activity
                                    // finishes.
                                    Utility.updateAccessTokenokhttp(getContext().getSharedPreferences("AppSdk", Context.MODE_PRIVATE), resHeaders);
                                    getActivity().finish();
                                    active = false;
                                }


                            } catch (org.json.JSONException e) {
                                paydialog.dismiss();
                                e.printStackTrace();
                                LannoNexSdk.onPaymentResponse(0, 2, new Intent());
                                getActivity().finish();
                                active = false;

                            }
                        }
                    });
                }



            });
        } catch (Exception e){
            // Errors while building the request are only logged: no result is reported and the
            // screen stays open.
            Log.d("errory ",e.getMessage());
            e.printStackTrace();
        }
    }

    private void startExpiryCountdown(){
        // expiry is given in minutes; 30 extra seconds before the final status check
        int expirycount = 0;
        if(expiry != null && ! (expiry.equals("")))
            expirycount = ((Integer.parseInt(expiry)*60)*1000)+(30*1000);
        // With an empty expiry the count is zero, so onFinish fires almost at once and marks the
        // request expired.
        CountDownTimer expiryTime = new CountDownTimer(expirycount, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // expired is set before the check, so a status of REQ from this check opens the
                // expired dialog.
                expired = true;
                CheckStatusTransaction();

            }
        }.start();
        // startVerifyCountdown runs right after and sets an equivalent listener on the same
        // button, which replaces this one.
        checkStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckStatusTransaction();

            }
        });

    }

    private void schedulePolling() {
        // Schedule a runnable to loop with a delay
        pollHandler = new Handler();
        final Runnable statusPollRunnable = new Runnable() {

            @Override
            public void run() {
                // Once active is false, the runnable neither checks nor reschedules, so the loop
                // ends. With the 180-second verify countdown, checks run at 30, 60, 90, 120 and
                // 150 s; whether one also runs near 180 s depends on which timer fires first.
                if(active) {
                    CheckStatusTransaction();
                    // Schedule the next loop
                    pollHandler.postDelayed(this, 30000);
                }
            }
        };
        pollHandler.postDelayed(statusPollRunnable, 30000);

    }

    private void startVerifyCountdown(){
        // 180000 ms with one-second ticks; the first tick arrives right after start, so the button
        // appears disabled immediately.
        int expiryTime = 180000;
        CountDownTimer expiryTimer = new CountDownTimer(expiryTime, 1000) {
            public void onTick(long millisUntilFinished) {
                // Each tick shows the button disabled and grey, with the remaining whole seconds,
                // e.g. "Wait 179 sec".
                checkStatusButton.setVisibility(View.VISIBLE);
                checkStatusButton.setEnabled(false);
                checkStatusButton.setBackgroundColor(Color.GRAY);
                checkStatusButton.setText("Wait " +  millisUntilFinished / 1000 + " sec");
            }

            @Override
            public void onFinish() {
                checkStatusButton.setBackgroundResource(R.color.buttoncolor);
                checkStatusButton.setEnabled(true);
                checkStatusButton.setText("Verify Payment");
                // Clearing active here stops polling and makes later checks show the dialog and
                // toasts, since from now on they come from the user.
                active = false;
                messageView.setText("Consumer must have recieved notification on GooglePay App Please request consumer to make payment.\n In case you have done payment click verify button below.");

            }
        }.start();
        checkStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckStatusTransaction();
            }
        });

    }


    /**
     * Sends a STATUS request for merchantTxnNo and acts on txnStatus. SUC and REJ end the flow
     * with result -1, REQ and ERR only inform the user, and any other status changes nothing so
     * that waiting continues. It is called by polling, both timers and the check button, so more
     * than one call can be in flight at once.
     */
    public void CheckStatusTransaction(){

        OkHttpClient statusClient = new OkHttpClient.Builder().connectTimeout(120, TimeUnit.SECONDS).build();

        TreeMap<String, String> paramsmap = new TreeMap<>();
        paramsmap.put("amount", amount);
        paramsmap.put("merchantTxnNo", merchantTxnNo);
        paramsmap.put("transactionType", "STATUS");

        // This paramsmap is built but not signed or sent; the request carries only the form below.
        if (!(merchantId == null) && (merchantId.equals(prefs.getString("mid", null).toString())))
            paramsmap.put("merchantID", merchantId);
        else
            paramsmap.put("merchantID", prefs.getString("mid", null));

        try {
            Context context = getActivity().getApplicationContext();
            MultipartBody.Builder formBuilder = new MultipartBody.Builder();
            formBuilder.addFormDataPart("amount", amount);
            formBuilder.addFormDataPart("merchantTxnNo", merchantTxnNo);
            formBuilder.addFormDataPart("transactionType", "STATUS");
            // originalTxnNo repeats merchantTxnNo, because the status looked up is that of the
            // sale sent under the same number.
            formBuilder.addFormDataPart("originalTxnNo", merchantTxnNo);
            // addlParam1 is sent only when the caller passed it.
            if (addlParam1 != null)
                formBuilder.addFormDataPart("addlParam1", addlParam1);

            // The merchantID sent is the bundle's merchantId only when it equals the stored mid;
            // otherwise it is the stored mid.
            if (!(merchantId == null) && (merchantId.equals(prefs.getString("mid", null).toString())))
                formBuilder.addFormDataPart("merchantID", merchantId);
            else
                formBuilder.addFormDataPart("merchantID", prefs.getString("mid", null));

            // The spinner appears only for checks made after active was cleared, so background
            // polls show nothing.
            if(!active)
                paydialog.show();
            MultipartBody formBody = formBuilder.setType(MultipartBody.FORM).build();
            Request statusRequest = new Request.Builder()
                    .url(APISettings.getApiSettings().getCheckPaymentStatus()).post(formBody).build();

            statusClient.newCall(statusRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Mirrors the show condition, so only a spinner opened by this check is
                    // dismissed.
                    if (!active)
                        paydialog.dismiss();
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // A failed check is a final result, as in the other requests: the
                            // flow ends, so polling stops and no later result follows. Once the
                            // screen is gone, its result has already been reported.
                            if(getActivity() != null) {
                                LannoNexSdk.onPaymentResponse(0, 3, new Intent());
                                getActivity().finish();
                            }
                            active = false;
                        }
                    });
                }
                @Override
                public void onResponse(Call call, final Response response)
                        throws IOException {

                    // The active check is made when the reply arrives, so a poll whose reply comes
                    // after the verify countdown ends will dismiss a spinner it did not open.
                    if (!active)
                        paydialog.dismiss();
                    // The body is read here, off the main thread.
                    final String responseString = response.body().string();
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Once the screen is gone, its result has already been reported.
                            if(getActivity() == null)
                                return;
                            try {
                                Headers resHeaders = response.headers();
                                JSONObject statusResponse = new JSONObject(responseString);
                                // These locals shadow the fields of the same names, so from here
                                // on merchantTxnNo and merchantId hold values from the response,
                                // and storeTransaction receives those.
                                String responseCode = "", txnStatus = "", txnRespDesc = "", merchantTxnNo = "", merchantId = "", txnID = "", txnAuthID = "", paymentDateTime = "";

                                if (statusResponse.has("responseCode") && statusResponse.getString("responseCode") != null)
                                    responseCode = statusResponse.getString("responseCode");
                                if (statusResponse.has("merchantTxnNo") && statusResponse.getString("merchantTxnNo") != null)
                                    merchantTxnNo = statusResponse.getString("merchantTxnNo");
                                if (statusResponse.has("merchantId") && statusResponse.getString("merchantId") != null)
                                    merchantId = statusResponse.getString("merchantId");
                                if (statusResponse.has("txnID") && statusResponse.getString("txnID") != null)
                                    txnID = statusResponse.getString("txnID");

                                if (statusResponse.has("txnAuthId") && statusResponse.getString("txnAuthId") != null)
                                    txnAuthID = statusResponse.getString("txnAuthId");


                                // Codes "000" and "0000" count as success codes; both branches
                                // read the same status fields, but only the other branch looks up
                                // an error message.
                                if (statusResponse.has("responseCode") && (responseCode.equals("000") || responseCode.equals("0000"))) {
                                    if (statusResponse.has("txnStatus") && statusResponse.getString("txnStatus") != null)
                                        txnStatus = statusResponse.getString("txnStatus");
                                    if (statusResponse.has("txnRespDescription") && statusResponse.getString("txnRespDescription") != null)
                                        txnRespDesc = statusResponse.getString("txnRespDescription");

                                    // When both description keys are present, respDescription
                                    // overwrites txnRespDescription.
                                    if (statusResponse.has("respDescription") && statusResponse.getString("respDescription") != null)
                                        txnRespDesc = statusResponse.getString("respDescription");

                                    if (statusResponse.has("paymentDateTime") && statusResponse.getString("paymentDateTime") != null) {
                                        paymentDateTime = statusResponse.getString("paymentDateTime");
                                    }
                                } else {
                                    if (statusResponse.has("txnStatus") && statusResponse.getString("txnStatus") != null)
                                        txnStatus = statusResponse.getString("txnStatus");
                                    if (statusResponse.has("txnRespDescription") && statusResponse.getString("txnRespDescription") != null)
                                        txnRespDesc = statusResponse.getString("txnRespDescription");
                                    if (statusResponse.has("respDescription") && statusResponse.getString("respDescription") != null)
                                        txnRespDesc = statusResponse.getString("respDescription");

                                    if (statusResponse.has("paymentDateTime") && statusResponse.getString("paymentDateTime") != null) {
                                        paymentDateTime = statusResponse.getString("paymentDateTime");
                                    }
                                    // A non-success code only selects a toast, shown when active
                                    // is false; the txnStatus checks below still run.
                                    int errorCode = Message.VERIFYERR10.getMessage();
                                    messageMap = LannoNexSdk.getMessage();
                                    if(messageMap.containsKey(errorCode)){
                                        statusMessage = messageMap.get(errorCode);
                                    }
                                    if(!active){
                                        Toast.makeText(getContext(),statusMessage,Toast.LENGTH_LONG).show();

                                    }
                                }
                                // The outcome is decided by txnStatus alone, so a reply with a
                                // non-success code but status SUC still shows the error toast and
                                // then completes as a success.
                                if (txnStatus.equals("SUC")) {
                                    storeTransaction(responseCode, txnRespDesc, merchantId, merchantTxnNo, txnStatus, txnID, txnAuthID, paymentDateTime, invoiceNo, customerId);
                                    Map<String,Object> respList = Utility.toMap(statusResponse);
                                    final Intent returnIntent = new Intent();
                                    for (Object key : respList.keySet()) {
                                        returnIntent.putExtra(String.valueOf(key), String.valueOf(respList.get(key)));
                                    }
                                    // respType "checkstatus" lets the listener tell this result
                                    // apart from the direct reply to the sale request, which
                                    // carries no such key.
                                    returnIntent.putExtra("respType", "checkstatus");
                                    returnIntent.putExtra("amount", amount);
                                    Float ttamt= Float.parseFloat(amount);

                                    if(!LannoNexSdk.YES.equals(prefs.getString("voiceOut",null))) {
                                        String paid = "Aapne Pay Phi " + " dwara Rs " + ttamt + " ka bhugtan kiya. dhanyavaad";
                                        textToSpeech.speak(paid, TextToSpeech.QUEUE_FLUSH, null);
                                    }
                                    LannoNexSdk.onPaymentResponse(0, -1, returnIntent);
                                    Utility.updateAccessTokenokhttp(appContext.getSharedPreferences("AppSdk", Context.MODE_PRIVATE), resHeaders);
                                    getActivity().finish();
                                    active = false;
                                }

                                // A rejection is a final result too: it is stored, reported as -1
                                // with the full reply, and ends the flow, just like success.
                                if (txnStatus.equals("REJ")) {
                                    storeTransaction(responseCode, txnRespDesc, merchantId, merchantTxnNo, txnStatus, txnID, txnAuthID, paymentDateTime, invoiceNo, customerId);
                                    Map<String,Object> respList = Utility.toMap(statusResponse);
                                    final Intent returnIntent = new Intent();
                                    for (Object key : respList.keySet()) {
                                        returnIntent.putExtra(String.valueOf(key), String.valueOf(respList.get(key)));
                                    }
                                    returnIntent.putExtra("respType", "checkstatus");
                                    returnIntent.putExtra("amount", amount);

                                    if (!LannoNexSdk.YES.equals(prefs.getString("voiceOut", null))) {
                                        textToSpeech.speak("आपका भुगतान अस्वीकार  कर दिया गया है , कृपया पुनः प्रयास करें", TextToSpeech.QUEUE_FLUSH, null);

                                    }
                                    LannoNexSdk.onPaymentResponse(0, -1, returnIntent);
                                    Utility.updateAccessTokenokhttp(appContext.getSharedPreferences("AppSdk", Context.MODE_PRIVATE), resHeaders);
                                    getActivity().finish();
                                    active = false;
                                } else {
                                    // REQ means the payment is still pending, so the flow keeps
                                    // waiting; after expiry every such reply opens a new expired
                                    // dialog.
                                    if (txnStatus.equals("REQ")) {
                                        int errorCode = Message.VERIFYERR11.getMessage();
                                        messageMap = LannoNexSdk.getMessage();
                                        if(messageMap.containsKey(errorCode)){
                                            statusMessage = messageMap.get(errorCode);

                                        }
                                        if(!active && !expired)
                                        Toast.makeText(appContext,statusMessage,Toast.LENGTH_LONG).show();
                                        if(expired)
                                            showExpiredDialog();
                                    } else {
                                        // ERR only shows a toast when active is false; any other
                                        // status, including an empty one, does nothing, and
                                        // waiting continues.
                                        if (txnStatus.equals("ERR")) {
                                            int  errorCode = Message.VERIFYERR12.getMessage();
                                            messageMap = LannoNexSdk.getMessage();
                                            if(messageMap.containsKey(errorCode)){
                                                statusMessage = messageMap.get(errorCode);

                                            }
                                            if(!active)
                                            Toast.makeText(appContext,statusMessage,Toast.LENGTH_LONG).show();

                                        }
                                    }
                                }

                            } catch (JSONException e) {
                                // An unparsable status reply ends the flow with code 2, even when
                                // it comes from a background poll.
                                paydialog.dismiss();
                                e.printStackTrace();
                                LannoNexSdk.onPaymentResponse(0,2,new Intent());
                                getActivity().finish();
                                active = false;

                            }

                        }
                    });
                }


            });
        }catch (Exception e){
            // Errors while building the request are reported as code 2, but only while an activity
            // is still attached.
            e.printStackTrace();
            // Once the screen is gone, its result has already been reported.
            if(getActivity() != null) {
                LannoNexSdk.onPaymentResponse(0,2,new Intent());
                getActivity().finish();
                active = false;
            }
        }
    }
    private void showExpiredDialog(){
        // Overwrites statusMessage, so a later toast without a matching message would show this
        // expiry text.
        statusMessage = "The payment request has been expired please initiate transaction.";
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // The user's confirmation of expiry is reported as code 0 and ends the
                        // flow.
                        LannoNexSdk.onPaymentResponse(0,0,new Intent());
                        getActivity().finish();
                        active = false;
                        break;

                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(statusMessage).setPositiveButton("Ok", dialogClickListener)
                .show();

    }

    /**
     * Flattens a final status into a map for StoreTxnForPogo. The invoice number is written under
     * invoiceNo; txnId is stored as both txnID and paymentID.
     */
    private void storeTransaction(String responseCode, String desc, String merchantId, String merchantTxnNo, String status, String txnId, String authId, String paymentDateTime, String invoiceNo, String addlParam1) {
        // The last parameter, named addlParam1, receives customerId at both call sites, so the
        // map's addlParam1 entry holds the customer ID.
        Map<String, String> statusMap = new HashMap<>();
        statusMap.put("responseCode", responseCode);
        statusMap.put("respDescription", desc);
        statusMap.put("merchantId", merchantId);
        statusMap.put("merchantTxnNo", merchantTxnNo);
        statusMap.put("txnStatus", status);
        statusMap.put("txnID", txnId);
        statusMap.put("authID", authId);
        statusMap.put("paymentDateTime", paymentDateTime);
        statusMap.put("paymentID", txnId);
        statusMap.put("addlParam1", addlParam1);
        statusMap.put("invoiceNo", invoiceNo);
        // insertDate is the device's local date at the moment of storing, not the paymentDateTime
        // from the server.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        String timeDate = dateFormatter.format(new Date());
        statusMap.put("insertDate", timeDate);
        // The amount is the fragment's own, the one reported to the listener.
        statusMap.put("amount", amount);

        PaymentsOption.getInstace().StoreTxnForPogo(statusMap);

    }




    public String prepareSecureHash(String secureToken, TreeMap<String, String> parametersTreeMap) {

        String hashinput = "";
        // Values are joined in key order with no separators, and null or empty values are skipped.
        // For example, {amount=100.00, currencyCode=INR, customerEmailID="", merchantID=M1} gives
        // "100.00INRM1". The order is by code point, so merchantID sorts before merchantTxnNo.
        for (Map.Entry<String, String> entry : parametersTreeMap.entrySet()) {
            if (!TextUtils.isEmpty(entry.getValue())) {
                hashinput += entry.getValue();

            }
        }
        System.out.println("hashInput > " + hashinput);
        SharedPreferences prefs = getActivity().getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
        // commit writes synchronously, so the stored hashInput always matches the hash about to be
        // returned.
        prefs.edit().putString("hashInput", hashinput).commit();
        // The HMAC is keyed with the merchant's secureToken from the bundle; an empty token is
        // passed through unchanged.
        return Utility.generateHMAC(hashinput, secureToken);
    }
    public void onButtonPressed(Uri uri) {
    }

    /**
     * Type of the listener field, which onDetach clears.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
