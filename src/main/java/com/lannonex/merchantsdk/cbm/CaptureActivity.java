/*
 * Runs an Aadhaar fingerprint payment inside a fragment. onCreateView copies the payment details
 * from the fragment arguments into fields, and a tap on the capture button first asks an RD
 * service app for device information and then for a single fingerprint capture. Both replies fill
 * one BiometricComponent, which submitBiometricPayment turns into a signed form post; a pending
 * record is stored locally before the post and is updated from the server reply. The reply's JSON
 * is passed on through LannoNexSdk.onPaymentResponse, a few values are saved in the "AppSdk"
 * preferences, and the hosting activity is finished. Every later step reads the fields set in
 * onCreateView, so the arguments must be in place before the view is created.
 */
package com.lannonex.merchantsdk.cbm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lannonex.merchantsdk.APISettings;
import com.lannonex.merchantsdk.DBHelper;
import com.lannonex.merchantsdk.LannoNexSdk;
import com.lannonex.merchantsdk.PaymentsOption;
import com.lannonex.merchantsdk.R;
import com.lannonex.merchantsdk.Utility;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that captures one fingerprint through an RD service app, then posts an AADHAAR-mode
 * SALE to the form action URL and reports the outcome through LannoNexSdk.onPaymentResponse.
 */
public class CaptureActivity extends Fragment implements View.OnClickListener {

    /**
     * The only control that starts a capture; setButtonEnabled changes its enabled state and
     * buttonDisabled together.
     */
    private Button captureButton;
    private ImageView fingerImageView;
    /**
     * Shows device and capture problems; a successful payment finishes the activity instead of
     * writing here.
     */
    private TextView responseTextView;

    String deviceModel = "";
    String bankCode = "";
    String channelCode = "";
    String deviceDescription = "";
    String errorCode = "";
    String fingerType = "";

    /**
     * amount, customerName, aadhaarUid and serviceChargeAmount come from the arguments, while
     * fCount, formatType and timeoutMs are fixed in onCreateView and go only into FormXML.
     */
    String amount = "";
    String customerName = "";
    String aadhaarUid = "";
    String fCount = "";
    String locale = "";
    String formatType = "";
    String timeoutMs = "";
    String serviceChargeAmount = "";

    /**
     * Request code of the INFO query. onActivityResult tells the two RD service replies apart by
     * comparing against this and captureRequestCode, so the two values must stay different.
     */
    private int rdServiceRequestCode = 0;
    /**
     * Parsed from the RD_SERVICE_INFO extra of the INFO reply; its status decides whether a
     * capture is requested.
     */
    RDServiceInfo rdServiceInfo = null;
    private int captureRequestCode = 1;

    /**
     * Intent extra names used with the RD service: DEVICE_INFO and RD_SERVICE_INFO are read from
     * the INFO reply, PID_OPTIONS goes out with the capture request, and PID_DATA is read from the
     * capture reply.
     */
    private String deviceInfoExtraKey = "DEVICE_INFO";
    private String rdServiceInfoExtraKey = "RD_SERVICE_INFO";
    private String pidDataExtraKey = "PID_DATA";
    private String pidOptionsExtraKey = "PID_OPTIONS";

    private byte[] pidDataBytes = null;
    private byte[] pidOptionsBytes = null;
    String rawResponse = "";
    String merchantId = "";
    String transactionStatus = "";
    String bankId = "";
    List invoiceItems = new ArrayList();
    String merchantTxnNo = "";
    String invoiceNo = "";
    String customerEmailId = "";
    String secureToken = "";
    String currencyCode = "";
    String deviceId = "";
    String customerMobileNo = "";
    String gatewayName = "";
    /**
     * When non-empty, invoiceList is sent and hashed in place of invoiceNo; invoiceNo is used only
     * when invoiceList is empty.
     */
    String invoiceList="";
    String requestFrom="";
    String bankName="";
    /**
     * Text of addlParam2 before its first '#', saved as lastConsumerNo after a parsed reply; it
     * stays empty when addlParam2 has no '#'.
     */
    String consumerNo="";
    public static byte[] isoTemplate;
    /**
     * Created again on each discovery that finds an RD service app, filled first from the device
     * info and then from the capture reply, and only then handed to submitBiometricPayment.
     */
    BiometricComponent biometricComponent = null;
    /**
     * Shown just before the post is enqueued and dismissed in whichever callback runs.
     */
    ProgressDialog progressDialog;
    String customerId = "";
    String accountNo = "";
    String accountIfsc = "";
    String addlParam1;
    String addlParam2;
    SharedPreferences appPreferences;
    /**
     * Kept equal to the negation of the capture button's enabled state by setButtonEnabled.
     */
    boolean buttonDisabled;
    /**
     * Speaks a confirmation after a reply has been parsed, unless the "voiceOut" preference says
     * otherwise.
     */
    TextToSpeech textToSpeech;
    Toast toast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        appPreferences = getActivity().getSharedPreferences("AppSdk",Context.MODE_PRIVATE);
        // One finger, format 0 and a timeout of 18000 ms; FormXML builds its request from these,
        // and the capture is requested only when that request comes out non-empty.
        fCount = "1";
        formatType = "0";
        timeoutMs = "18000";

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.cbm_activity_capture, container, false);
        // The language is set to the "hin" tag only when initialisation did not report ERROR;
        // otherwise the engine keeps its default language.
        textToSpeech=new TextToSpeech(getActivity().getApplicationContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int i) {
                if(i != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(Locale.forLanguageTag("hin"));
                }
            }
        });


        // Each argument is copied only when present, so a missing key leaves the field at its
        // default: an empty string, or null for addlParam1 and addlParam2.
        Bundle bundle = getArguments();
        if (bundle != null) {

            if (bundle.getString("Amount") != null){
                TextView amtTV =(TextView) view. findViewById(R.id.aadharamt);
                System.out.println("Amount=="+bundle.getString("Amount"));
                amount = bundle.getString("Amount");
            }
            if(bundle.getString("Name")!= null){
                TextView CNameTV = (TextView) view. findViewById(R.id.CNameId);
                customerName= bundle.getString("Name");
                CNameTV.setText(customerName);
            }
            if(bundle.getString("Uid")!= null){
                TextView aadharNoTv = (TextView) view. findViewById(R.id.aadharNoId);
                aadhaarUid= bundle.getString("Uid");
                // Only the masked uid is shown on screen; the full value stays in aadhaarUid and
                // is posted as paymentInstID.
                aadharNoTv.setText(Utility.getMasked(aadhaarUid));
            }
            if(bundle.getString("merchantId")!= null)        {merchantId = bundle.getString("merchantId"); }
            if(bundle.getString("bankId")!= null)        {bankId= bundle.getString("bankId");}
            if(bundle.getString("customerEmailID")!= null){customerEmailId = bundle.getString("customerEmailID"); }
            // The key is read exactly as spelled here, so the caller has to put the transaction
            // number under the same spelling.
            if(bundle.getString("merchatTxnNo")!= null){merchantTxnNo = bundle.getString("merchatTxnNo"); }
            if(bundle.getString("invoiceNo")!= null)        {invoiceNo = bundle.getString("invoiceNo");}
            if(bundle.getString("secureToken")!= null)        {secureToken = bundle.getString("secureToken");}
            if(bundle.getString("currencyCode")!= null)        {currencyCode = bundle.getString("currencyCode");}
            if(bundle.getString("deviceID")!= null)        { deviceId = bundle.getString("deviceID");}
            if(bundle.getString("addlParam1")!= null)        {addlParam1 = bundle.getString("addlParam1");}
            if(bundle.getString("addlParam2")!= null)        {
                addlParam2 = bundle.getString("addlParam2");
                // For example, addlParam2 "C123#R9" splits into "C123" and "R9", and consumerNo
                // becomes "C123"; the full addlParam2 is still posted unchanged.
                if(addlParam2.contains("#")){
                    consumerNo = addlParam2.split("#")[0];
                }

            }
            if(bundle.getString("customerMobileNo")!= null){customerMobileNo = bundle.getString("customerMobileNo");
            System.out.println("cutomerMobileNo in capture activity=="+customerMobileNo);}
            if(bundle.getString("serviceChargeAmt")!= null){serviceChargeAmount = bundle.getString("serviceChargeAmt"); }
            if(bundle.getString("requestFrom")!=null){requestFrom = bundle.getString("requestFrom");}



            // Either copy gives the same result, since both read the same key.
            if(bundle.getString("invoiceList")!= null){invoiceList = bundle.getString("invoiceList");}
            if(bundle.getString("invoiceList")!= null){invoiceList = bundle.getString("invoiceList");}
            if(bundle.getString("customerID")!= null){customerId = bundle.getString("customerID");}
            if(bundle.getString("accountNo")!= null){accountNo = bundle.getString("accountNo");}
            if(bundle.getString("accountIFSC")!= null){accountIfsc = bundle.getString("accountIFSC");}
            if(bundle.getString("bankName")!= null){bankName = bundle.getString("bankName");}

        }

        // Runs once per view creation, before the views are wired up.
        checkIsProxyNet(getContext());
        initViews(view);

        return view;
    }
    String proxyHost;
    int proxyPort=0;

    /**
     * Reads the proxy host into proxyHost and the default proxy port into proxyPort, prints both,
     * and returns true in every case. From API 14 on, the host comes from the "http.proxyHost"
     * system property, below that from Proxy.getHost; the port comes from Proxy.getDefaultPort in
     * both branches.
     */
    public boolean checkIsProxyNet(Context context) {

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.getConnectionInfo();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            proxyHost = System.getProperty("http.proxyHost");
            proxyPort = Proxy.getDefaultPort();
        }else {
            proxyHost = Proxy.getHost(context);
            proxyPort = Proxy.getDefaultPort();
        }

        System.out.println("proxyAddress=="+proxyHost);
        System.out.println("Port==="+proxyPort);

        return true;
    }
    @Override
    public void onPause(){
        super.onPause();

    }

    @Override
    public void onDestroy() {
        // Cancels any toast still on screen so it does not outlive the fragment.
        super.onDestroy();

        if (toast!= null)
            toast.cancel();
    }


    /**
     * Binds the button, the response text and the fingerprint image from the inflated layout and
     * registers this fragment as the button's click listener.
     */
    private void initViews(View v) {
        captureButton = (Button) v.findViewById(R.id.btnCapture);
        captureButton.setOnClickListener(this);
        responseTextView = (TextView) v.findViewById(R.id.txtResponse);
        fingerImageView = (ImageView) v.findViewById(R.id.imgFP);
        initFP();
    }

    public void initFP(){
    }

    /**
     * Starts the first round trip. The INFO action is sent only if some installed app declares it;
     * with none, no activity starts and onActivityResult is not reached for this tap.
     */
    private void discoverRdService(){
        Intent rdServiceIntent = new Intent();
        rdServiceIntent.setAction("in.gov.uidai.rdservice.fp.INFO");
        PackageManager manager = getContext().getPackageManager();
        List<ResolveInfo> activities = manager.queryIntentActivities(rdServiceIntent, 0);
        if (activities != null && activities.size() > 0){
            // A new BiometricComponent per attempt means values from an earlier try are not
            // carried into the next one.
            biometricComponent = new BiometricComponent();
            startActivityForResult(rdServiceIntent, rdServiceRequestCode);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Two round trips to the RD service share this callback. Code 0 is the INFO reply,
            // which triggers the capture, and code 1 is the CAPTURE reply, which triggers the
            // payment. A null data Intent (the user cancelled in the RD service) or a failed parse
            // ends in the catch at the bottom, which says so and turns the capture button back on.
            if (requestCode == rdServiceRequestCode) {
                // The device info XML supplies dc, dpId, mc, mi, rdsId and rdsVer, which are
                // copied onto the component before any capture is requested.
                String deviceInfoData = data.getStringExtra(deviceInfoExtraKey);
                SplitXML splitXml = new SplitXML();
                DeviceInfo deviceInfo = splitXml.SplitDeviceInfo(getContext(), deviceInfoData);

                biometricComponent.setDc(deviceInfo.dc);
                biometricComponent.setDpId(deviceInfo.dpId);
                biometricComponent.setMc(deviceInfo.mc);
                biometricComponent.setMi(deviceInfo.mi);
                biometricComponent.setRdsId(deviceInfo.rdsId);
                biometricComponent.setRdsVer(deviceInfo.rdsVer);



                String rdServiceInfoData = data.getStringExtra(rdServiceInfoExtraKey);
                // A missing or empty RD_SERVICE_INFO extra stops the flow here with a message
                // instead of a capture.
                if (rdServiceInfoData != null && !rdServiceInfoData.isEmpty()) {
                    rdServiceInfo = new SplitXML().SplitRDServiceInfo(rdServiceInfoData);
                    if (rdServiceInfo != null) {

                        // The status text is compared ignoring case, so "READY" or "ready" also
                        // lead to a capture; any other status only shows "Device not Ready".
                        if (rdServiceInfo.status.equalsIgnoreCase("Ready")) {
                            FormXML formXML = new FormXML();
                            formXML.fCount = fCount;
                            formXML.format = formatType;
                            formXML.timeout = timeoutMs;
                            String pidOptionData = formXML.formCaptureRequestXML();
                            if (pidOptionData != null && !pidOptionData.isEmpty()) {
                                // The production gateway needs env "P", every other one "PP"
                                String productionUrl="https://secure-gateway.example/";
                                // The two PidOptions strings differ only in env; both ask for one
                                // finger, fType 0, format 0, pidVer 2.0 and a 30000 ms timeout.
                                // The base URL must match the production string exactly, including
                                // the trailing slash, to get env "P".
                                String pidOptions="";
                                if(APISettings.getApiSettings().getSaleBaseUrl().equals(productionUrl)){
                                    pidOptions = "<PidOptions ver=\"1.0\">  \n" +
                                            "<Opts env=\"P\" fCount=\"1\" fType=\"0\" format=\"0\" pidVer=\"2.0\" timeout=\"30000\"/>\n" +
                                            "<Demo></Demo>\n" +
                                            "<CustOpts></CustOpts>\n" +
                                            "</PidOptions>";

                                }
                                else {
                                    pidOptions = "<PidOptions ver=\"1.0\">  \n" +
                                            "<Opts env=\"PP\" fCount=\"1\" fType=\"0\" format=\"0\" pidVer=\"2.0\" timeout=\"30000\"/>\n" +
                                            "<Demo></Demo>\n" +
                                            "<CustOpts></CustOpts>\n" +
                                            "</PidOptions>";
                                }


                                // Second round trip: the capture reply comes back to
                                // onActivityResult under captureRequestCode.
                                Intent intent = new Intent();
                                intent.setAction("in.gov.uidai.rdservice.fp.CAPTURE");
                                intent.putExtra(pidOptionsExtraKey, pidOptions);
                                startActivityForResult(intent, captureRequestCode);
                            }
                        } else {
                            responseTextView.setText( "Device not Ready");
                        }
                    }
                } else {
                    responseTextView.setText("RD Service information empty");
                }
            } else if (requestCode == captureRequestCode) {
                // The PID_DATA XML gives hmac, skey, data and ci, which become the component's
                // HMAC, session key, PID data and certificate expiry value.
                String pidDataStr = data.getStringExtra(pidDataExtraKey);
                SplitXML splitXml = new SplitXML();
                CaptureResponse captureResponse = splitXml.SplitCaptureResponse(pidDataStr);
                biometricComponent.setHMacData(captureResponse.hmac);
                biometricComponent.setSessionKey(captureResponse.skey);
                biometricComponent.setPIDData(captureResponse.data);
                biometricComponent.setCertExpiryDate(captureResponse.ci);
                // The payment starts straight from the capture reply; there is no confirmation
                // step in between.
                submitBiometricPayment(biometricComponent);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            responseTextView.setText("Fingerprint not captured, please try again");
            setButtonEnabled(true);
        }

    }

    /**
     * Changes the flag and the button together so the two cannot disagree.
     */
    public void setButtonEnabled(boolean enable) {
        buttonDisabled = !enable;
        captureButton.setEnabled(enable);
    }


    /**
     * Reports every menu item as handled, without acting on any of them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }
    /**
     * Records the payment locally with status "REQ" and empty server fields before anything is
     * posted, stamped with today's date as yyyy-MM-dd. updateTransactionResponse later writes the
     * server's answer for the merchantTxnNo that the server echoes back. The invoiceNo key is
     * added only when invoiceNo is non-empty.
     */
    private void storeInitialTransaction() {


        Map params = new HashMap();
        params.put("responseCode", "");
        params.put("respDescription", "");
        params.put("merchantId", merchantId);
        params.put("merchantTxnNo", merchantTxnNo);
        params.put("txnStatus", "REQ");
        params.put("txnID", "");
        params.put("authID", "");
        params.put("paymentDateTime", "");
        params.put("paymentID", "");
        params.put("addlParam1", "");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String date = dateFormat.format(new Date());
        params.put("insertDate", date);

        if (invoiceNo != null && !invoiceNo.equals(""))
            params.put("invoiceNo", invoiceNo);

        params.put("amount", amount);

        PaymentsOption.getInstace().StoreTxnForPogo(params);
    }
    /**
     * Builds the string to sign from the values of treeMap, sorted by key, and skips empty or null
     * values. Keys never enter the string. For example, {amount:"10", bankiin:"", dc:"X1"} gives
     * "10X1". The result is then passed to Utility.generateHMAC with secureToken as the second
     * argument.
     */
    public String prepareSecureHash(String secureToken, TreeMap<String, String> treeMap) {
        // String keys compare by character code, so "merchantID" comes before "merchantTxnNo"
        // because 'I' precedes 'T'. Adding a key moves every value after it in hashInput.
        String hashInput = "";

        // Non-empty values are concatenated in key order
        for (Map.Entry<String, String> entry : treeMap.entrySet()) {
            if (!TextUtils.isEmpty(entry.getValue())) {
                hashInput += entry.getValue();
            }
        }
        return Utility.generateHMAC(hashInput, secureToken);
    }

    /**
     * Builds the SALE request from the fields and the filled component, signs it, and posts it
     * asynchronously; the reply is handled on the main thread. The steps run in order: store the
     * REQ record, fill the hash map, compute the hash, build the form and headers, show the
     * dialog, enqueue.
     */
    private void submitBiometricPayment(BiometricComponent biometricComponent)
    {
        // Allows up to 90 seconds for the server's reply to be read.
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(90, TimeUnit.SECONDS).build();


        // The REQ record is written before the request is built, so an exception while building
        // the post leaves it at "REQ".
        storeInitialTransaction();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("AppSdk",Context.MODE_PRIVATE);

        // Gives a 14-digit local timestamp; it is formatted once below so that the hash and the
        // form carry the same value.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");


        // Holds exactly the fields that the form below sends, except secureHash itself. Each
        // optional field is guarded by the same test in both places, so a field added to one must
        // be added to the other with the same value, or the hash no longer covers what is posted.
        TreeMap treeMapSHash = new TreeMap();
        treeMapSHash.put("merchantID", merchantId);
        treeMapSHash.put("merchantTxnNo", merchantTxnNo);
        treeMapSHash.put("amount", amount);
        treeMapSHash.put("currencyCode", currencyCode);
        treeMapSHash.put("payType", "1");
        treeMapSHash.put("transactionType", "SALE");
        // The same date goes into the hash and the request
        String txnDate = dateFormat.format(new Date());
        treeMapSHash.put("txnDate", txnDate);
        treeMapSHash.put("customerEmailID",  customerEmailId);
        treeMapSHash.put("paymentMode",  "AADHAAR");
        treeMapSHash.put("paymentInstID", aadhaarUid);
        treeMapSHash.put("secureTokenHash",  "Y");

        treeMapSHash.put("bankiin", bankId);

        // All whitespace, line breaks included, is removed from pidData, sessionKey, hmac and mc,
        // and the form applies the same removal, so the hashed text and the posted text are
        // identical.
        if (biometricComponent.getPIDData() != null && !biometricComponent.getPIDData().equals("")) {
            treeMapSHash.put("pidData", biometricComponent.getPIDData().replaceAll("\\s", "").replaceAll("\\r", "").replaceAll("\\n", ""));
        }

        treeMapSHash.put("pidFormatType", "X");
        treeMapSHash.put("imageType", "FMR");

        if (biometricComponent.getSessionKey() != null && !biometricComponent.getSessionKey().equals("")) {
            treeMapSHash.put("sessionKey", biometricComponent.getSessionKey().replaceAll("\\s", "").replaceAll("\\r", "").replaceAll("\\n", ""));
        }

        if (biometricComponent.getHMacData() != null && !biometricComponent.getHMacData().equals("")) {
            treeMapSHash.put("hmac", biometricComponent.getHMacData().replaceAll("\\s", "").replaceAll("\\r", "").replaceAll("\\n", ""));
        }
        // The certificate value from the capture reply's ci attribute is hashed and posted under
        // this name.
        treeMapSHash.put("aadhaarCertificateID", biometricComponent.getCertExpiryDate());

        // aggregatorID is added when merchantId differs from the stored "mid". For example,
        // merchantId "M2" with a stored mid of "M1" adds aggregatorID "M1"; when both are "M1" the
        // field is left out of the hash and the form.
        if(merchantId == null || !(merchantId).equals(sharedPreferences.getString("mid",null).toString())){
            treeMapSHash.put("aggregatorID", sharedPreferences.getString("mid",null));
        }

        if (addlParam1 != null && !addlParam1.equals("")) {
            treeMapSHash.put("addlParam1", addlParam1);
        }

        if (addlParam2 != null && !addlParam2.equals("")) {
            treeMapSHash.put("addlParam2", addlParam2);
        }
        if (serviceChargeAmount != null && !serviceChargeAmount.equals("")) {
            treeMapSHash.put("serviceCharge", serviceChargeAmount);
        }
        System.out.println("Customer mobile in capture Activity 2="+customerMobileNo);
        if (customerMobileNo != null && !customerMobileNo.equals("")) {
            treeMapSHash.put("customerMobileNo", customerMobileNo);
        }
        if (invoiceList != null && !invoiceList.equals("")) {
            treeMapSHash.put("invoiceList", invoiceList);
        }else {
            if (invoiceNo != null && !invoiceNo.equals("")) {
                treeMapSHash.put("invoiceNo", invoiceNo);
            }
        }


        if (customerId != null && !customerId.equals("")) {
            treeMapSHash.put("customerID", customerId);
        }
        if (accountNo != null && !accountNo.equals("")) {
            treeMapSHash.put("accountNo", accountNo);
        }
        if (accountIfsc != null && !accountIfsc.equals("")) {
            treeMapSHash.put("accountIFSC", accountIfsc);
        }


        // The device fields are always put in the map; any that are null or empty are skipped by
        // prepareSecureHash.
        treeMapSHash.put("dpId", biometricComponent.getDpId());
        treeMapSHash.put("rdsVer", biometricComponent.getRdsVer());
        treeMapSHash.put("rdsId", biometricComponent.getRdsId());
        treeMapSHash.put("dc", biometricComponent.getDc());
        treeMapSHash.put("mi", biometricComponent.getMi());

        if (biometricComponent.getMc() != null && !biometricComponent.getMc().equals("")) {
            treeMapSHash.put("mc", biometricComponent.getMc().replaceAll("\\s", "").replaceAll("\\r", "").replaceAll("\\n", ""));
        }



        // Computed from the finished map with secureToken as the key, before the form builder
        // exists.
        String secureHash = prepareSecureHash(secureToken, treeMapSHash);

        try {
            // Captured now because the callbacks run off the main thread and need a Context to
            // reach the main looper.
            final Context appContext = getActivity().getApplicationContext();

            FormBody.Builder formBodyBuilder = new FormBody.Builder();

            formBodyBuilder.add("merchantID", merchantId);
            formBodyBuilder.add("merchantTxnNo", merchantTxnNo);
            formBodyBuilder.add("amount", amount);
            formBodyBuilder.add("currencyCode", currencyCode);
            formBodyBuilder.add("payType", "1");
            formBodyBuilder.add("transactionType", "SALE");
            formBodyBuilder.add("txnDate", txnDate);
            formBodyBuilder.add("customerEmailID", customerEmailId);
            formBodyBuilder.add("paymentMode",  "AADHAAR");
            formBodyBuilder.add("paymentInstID", aadhaarUid);
            formBodyBuilder.add("secureTokenHash",  "Y");
            formBodyBuilder.add("bankiin", bankId);

            if (biometricComponent.getPIDData() != null && !biometricComponent.getPIDData().equals("")) {
                formBodyBuilder.add("pidData", biometricComponent.getPIDData().replaceAll("\\s", "").replaceAll("\\r", "").replaceAll("\\n", ""));
            }
            formBodyBuilder.add("pidFormatType", "X");
            formBodyBuilder.add("imageType", "FMR");
            if (biometricComponent.getSessionKey() != null && !biometricComponent.getSessionKey().equals("")) {
                formBodyBuilder.add("sessionKey", biometricComponent.getSessionKey().replaceAll("\\s", "").replaceAll("\\r", "").replaceAll("\\n", ""));
            }
            if (biometricComponent.getHMacData() != null && !biometricComponent.getHMacData().equals("")) {
                formBodyBuilder.add("hmac", biometricComponent.getHMacData().replaceAll("\\s", "").replaceAll("\\r", "").replaceAll("\\n", ""));
            }
            // secureHash was computed before this builder was created, from the values above.
            formBodyBuilder.add("secureHash", secureHash);
            formBodyBuilder.add("aadhaarCertificateID", biometricComponent.getCertExpiryDate());

            if(merchantId == null || !(merchantId).equals(sharedPreferences.getString("mid",null).toString())){
                formBodyBuilder.add("aggregatorID", sharedPreferences.getString("mid",null));
            }

            if (addlParam1 != null && !addlParam1.equals("")) {
                formBodyBuilder.add("addlParam1", addlParam1);
            }

            if (addlParam2 != null && !addlParam2.equals("")) {
                formBodyBuilder.add("addlParam2", addlParam2);
            }
            if (customerMobileNo != null && !customerMobileNo.equals("")) {
                formBodyBuilder.add("customerMobileNo", customerMobileNo);
            }

            if (serviceChargeAmount != null && !serviceChargeAmount.equals("")) {
                formBodyBuilder.add("serviceCharge", serviceChargeAmount);
            }

            formBodyBuilder.add("dpId", biometricComponent.getDpId());
            formBodyBuilder.add("rdsVer", biometricComponent.getRdsVer());
            formBodyBuilder.add("rdsId", biometricComponent.getRdsId());
            formBodyBuilder.add("dc", biometricComponent.getDc());
            formBodyBuilder.add("mi", biometricComponent.getMi());

            if (biometricComponent.getMc() != null && !biometricComponent.getMc().equals("")) {
                formBodyBuilder.add("mc", biometricComponent.getMc().replaceAll("\\s", "").replaceAll("\\r", "").replaceAll("\\n", ""));
            }

            if (invoiceList != null && !invoiceList.equals("")) {
                formBodyBuilder.add("invoiceList", invoiceList);
            }else{
                if (invoiceNo != null && !invoiceNo.equals("")) {
                    formBodyBuilder.add("invoiceNo", invoiceNo);
                }
            }
            if (customerId != null && !customerId.equals("")) {
                formBodyBuilder.add("customerID", customerId);
            }
            if (accountNo != null && !accountNo.equals("")) {
                formBodyBuilder.add("accountNo", accountNo);
            }
            if (accountIfsc != null && !accountIfsc.equals("")) {
                formBodyBuilder.add("accountIFSC", accountIfsc);
            }
            FormBody formBody = formBodyBuilder.build();

            Headers.Builder headerBuilder = new Headers.Builder();
            // Only a "collectionApp" request carries the stored token, user ID, merchant ID and
            // version "2.0" as headers; every other caller sends no extra headers.
            if(requestFrom != null && requestFrom.equals("collectionApp")){
                headerBuilder.add("token", sharedPreferences.getString("jwtTokenNew",null));
                headerBuilder.add("userID", sharedPreferences.getString("sdkuserId",null));
                headerBuilder.add("merchantID", merchantId);
                headerBuilder.add("versionID", "2.0");
            }

            Headers requestHeaders = headerBuilder.build();

            // The dialog covers the whole network call, until one of the callbacks dismisses it.
            progressDialog.show();

            // The form action URL with "?callType=S2S" appended receives the POST.
            Request request = new Request.Builder()
                    .url(APISettings.getApiSettings().getFormActionUrl()+"?callType=S2S")
                    .headers(requestHeaders)
                    .post(formBody).
                            build();

            // enqueue returns at once; OkHttp calls back on its own thread, so each callback posts
            // its UI and SDK work to the main looper.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure reports result code 2 with an empty Intent and closes the
                    // screen; the REQ record is not updated on this path.
                    progressDialog.dismiss();
                    Handler mainHandler = new Handler(appContext.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Once the screen is gone, its result has already been reported.
                            if (getActivity() == null)
                                return;
                            LannoNexSdk.onPaymentResponse( 0,2,new Intent());
                            getActivity().finish();                   }
                    });

                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The body is read once here and kept in jsonData, because the Runnable needs
                    // it later.
                    progressDialog.dismiss();
                    // The body is read here, off the main thread.
                    final String jsonData = response.body().string();

                    Handler mainHandler = new Handler(appContext.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Once the screen is gone, its result has already been reported.
                            if (getActivity() == null)
                                return;

                            // A non-2xx status reports result code 3 with an empty Intent; the
                            // body is not parsed.
                            if (response.isSuccessful()) {
                                try {
                                    Headers responseHeaders = response.headers();

                                    JSONObject responseJson = new JSONObject(jsonData);

                                    // getString throws JSONException when txnID, responseCode or
                                    // merchantTxnNo is missing, which lands in the catch below and
                                    // reports result code 2.
                                    String txnID = (responseJson.getString("txnID"));
                                    String responseCode = (responseJson.getString("responseCode"));
                                    String merchantTxnNo = (responseJson.getString("merchantTxnNo"));

                                    String f_paymentId = "";
                                    String f_respDescription = "";
                                    String f_paymentDateTime = "";

                                    // Only "0000" counts as success; any other code sets "Fail".
                                    // Both outcomes still go on to the database update and report
                                    // result code -1 with the full reply.
                                    if (responseJson.has("responseCode") && responseCode.equals("0000")) {
                                        transactionStatus = "Success";

                                        if (responseJson.has("respDescription") && responseJson.getString("respDescription") != null) {
                                            f_respDescription = responseJson.getString("respDescription");
                                        }

                                        if (responseJson.has("paymentDateTime") && responseJson.getString("paymentDateTime") != null) {
                                            f_paymentDateTime = responseJson.getString("paymentDateTime");

                                            SimpleDateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                            try {
                                                // Parsing and reformatting with the same pattern
                                                // normalises the text, for example zero-padding
                                                // single-digit fields; text that does not parse is
                                                // kept as received.
                                                f_paymentDateTime = fromFormat.format(fromFormat.parse(f_paymentDateTime));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        if (responseJson.has("paymentID") && responseJson.getString("paymentID") != null) {
                                            f_paymentId = responseJson.getString("paymentID");
                                        }
                                    } else {
                                        transactionStatus = "Fail";

                                        if (responseJson.has("respDescription") && responseJson.getString("respDescription") != null) {
                                            f_respDescription = responseJson.getString("respDescription");
                                        }

                                        if (responseJson.has("paymentDateTime") && responseJson.getString("paymentDateTime") != null) {
                                            f_paymentDateTime = responseJson.getString("paymentDateTime");

                                            SimpleDateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                            try {
                                                f_paymentDateTime = fromFormat.format(fromFormat.parse(f_paymentDateTime));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        if (responseJson.has("paymentID") && responseJson.getString("paymentID") != null) {
                                            f_paymentId = responseJson.getString("paymentID");
                                        }
                                    }

                                    // The server's values overwrite the local record;
                                    // transactionStatus is the "Success" or "Fail" chosen just
                                    // above.
                                    updateTransactionResponse(txnID, responseCode, transactionStatus, f_respDescription, merchantTxnNo,f_paymentId,f_paymentDateTime);

                                    Map<String, String> extraPaymentData = new HashMap<String, String>();

                                    Map<String, Object> responseMap = Utility.toMap(responseJson);
                                    Intent intent = new Intent();

                                    // Every top-level key of the reply becomes a String extra;
                                    // non-string values are turned into text with String.valueOf.
                                    for (Object k : responseMap.keySet()) {
                                        intent.putExtra(String.valueOf(k), String.valueOf(responseMap.get(k)));
                                    }
                                    // Put after the loop, so the locally held amount replaces any
                                    // "amount" the reply contained.
                                    intent.putExtra("amount", amount);
                                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                    Date date = new Date();
                                    try {
                                        // Formatting and parsing again with a seconds-precision
                                        // pattern drops the milliseconds, for example a time
                                        // ending in 12.345 seconds is stored as 12.000 seconds.
                                        Date currentDate = simpleDateFormat.parse(simpleDateFormat.format(date));
                                        editor.putLong("lastConsumerDateTime", currentDate.getTime()).commit();
                                        // Each commit writes at once; a ParseException or any
                                        // other exception skips the remaining writes but not the
                                        // payment report.
                                        editor.putString("lastConsumerNo", consumerNo).commit();
                                        editor.putString("lastResponseCode", responseCode).commit();
                                        
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Sent next to the Intent in the separate map argument of
                                    // onPaymentResponse.
                                    extraPaymentData.put("bankName", bankName);
                                    // For example, an amount of "10.50" becomes 10.5 and is spoken
                                    // as "10.5". An amount that is missing or not a plain number is
                                    // not spoken; the result is still reported.
                                    try {
                                        float amt = Float.parseFloat(amount);
                                        // Speech is skipped when "voiceOut" is stored as YES.
                                        if(!LannoNexSdk.YES.equals(sharedPreferences.getString("voiceOut",null)) ) {
                                            textToSpeech.speak("Aapne Demo Wallet  dwara Rs " + amt + " ka bhugtan kiya. dhanyavaad", TextToSpeech.QUEUE_FLUSH, null);
                                        }
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }

                                    // Reported before the token update and finish, so the caller
                                    // hears the result even if a later step throws.
                                    LannoNexSdk.onPaymentResponse(0, -1, intent, extraPaymentData);
                                    // Lets Utility pick up any new access token from the reply
                                    // headers into the "AppSdk" preferences.
                                    Utility.updateAccessTokenokhttp(getContext().getSharedPreferences("AppSdk",Context.MODE_PRIVATE), responseHeaders);

                                    getActivity().finish();

                                } catch (JSONException e) {
                                    progressDialog.dismiss();

                                    e.printStackTrace();
                                    LannoNexSdk.onPaymentResponse(0, 2, new Intent());
                                    getActivity().finish();
                                }
                            } else {
                                LannoNexSdk.onPaymentResponse(0, 3, new Intent());
                                getActivity().finish();
                            }
                            // A second dismiss after the callback's first one; the dialog is
                            // already closed by then.
                            progressDialog.dismiss();

                        }
                    });



                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Passes the server's answer to DBHelper; any exception is printed and dropped, so a database
     * problem does not stop the result from being reported.
     */
    private void updateTransactionResponse(String transactionID, String responseCode, String transactionStatus, String f_respDescription, String merchantTxnNo, String f_paymentId, String f_paymentDateTime){

        DBHelper dbhelper = new DBHelper(getContext());

        try{
            dbhelper.UpdateTransctionWithServerRespAadhaar(transactionID, responseCode, transactionStatus, f_respDescription, merchantTxnNo, f_paymentId, f_paymentDateTime);
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Only the capture button is handled; a tap disables it before discovery, so a second tap
     * cannot start another round trip while one is running.
     */
    @Override
    public void onClick(View view) {
        // The button is disabled before discovery starts. Only a cancelled or unreadable RD service
        // reply turns it back on.
        if (view.equals(captureButton)) {
            setButtonEnabled(false);
            discoverRdService();
        }

    }
}
