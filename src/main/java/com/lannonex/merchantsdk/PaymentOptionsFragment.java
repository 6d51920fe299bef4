package com.lannonex.merchantsdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.lannonex.merchantsdk.util.Message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one transaction's data in plain fields that onCreateView fills and the flow methods read,
 * so those fields must be set before any flow starts. The network callbacks write back into some
 * of them, such as requestId, checksum, amount and qrValue, and into PaymentsOption's instance.
 */
public class PaymentOptionsFragment extends Fragment {
    /**
     * Set to this fragment each time onCreateView runs.
     */
    private static PaymentOptionsFragment instance;
    FragmentActivity activity;
    /**
     * Static activity reference copied into activity at the start of onCreateView; nothing in this
     * class assigns it.
     */
    public static PaymentsOption paymentsOption;
    TextView amountView;
    TextView merchantNameView;
    SharedPreferences prefs;
    /**
     * Filled in onCreate from the "param1" and "param2" arguments that newInstance stores.
     */
    private String fragmentParam1,fragmentParam2;
    /**
     * Eight option slots that showPaymentOptions reveals in order, one per option name; each card
     * pairs with the icon of the same number.
     */
    CardView cardOption1,cardOption2,cardOption3,cardOption4,cardOption5,cardOption6,cardOption7,cardOption8;
    int counter=0;
    /**
     * Fee text taken from a QR response or from the cached QR JSON; genrateQRFuncion adds it to
     * the amount only when it is non-empty and parses to a non-zero number.
     */
    String serviceCharge="";
    String placeholderText="";
    /**
     * Decimal amount string from the arguments; a successful card-present response overwrites it
     * with the server's amount before POGO is launched.
     */
    String amount="";
    /**
     * merchantTxnNo is also the prefs key under which the QR response for this transaction is
     * cached.
     */
    String merchantTxnNo="",merchantId="",currencyCode="",secureToken="", customerEmailId="";
    /**
     * messageText starts as a single space and becomes the VERIFYERR13 text when the SDK message
     * map has it. requestId, appId, hid, checksum, userName and checksumInquiry come from the
     * card-present response. qrType holds "U" or "B" and picks which field of a QR response is
     * used.
     */
    String invoiceNo="",mobileNo="",paymentType="", requestId="", checksum="",hid="",appId="", messageText =" ",
    qrValue="", spareValue="", fallbackQrValue="", qrType, userName="", checksumInquiry="";

    /**
     * Optional values from the arguments; the QR request sends each one only when it is non-empty,
     * and requestFrom equal to "collectionApp" adds auth headers to that request.
     */
    String addlParam2="", addlParam1="",paymentInstId ="",customerMobileNo="",requestFrom="",invoiceList="",customerId="",accountNo="",accountIfsc="";
    /**
     * Message texts keyed by message id, fetched from LannoNexSdk whenever a QR request or QR
     * error needs one.
     */
    Map<Integer, String> messageMap;
    ImageView optionIcon1,optionIcon2,optionIcon3,optionIcon4,optionIcon5,optionIcon6,optionIcon7,optionIcon8;
    /**
     * Static spinner that every onCreateView recreates; the QR and card-present requests show it
     * and their callbacks dismiss it.
     */
    public static ProgressDialog paydialog;
    /**
     * Shown only while Application.setAppInfo runs, that is, when prefs lack the token or the
     * option list.
     */
    ProgressDialog initDialog;
    /**
     * Has no default, so it stays null when the arguments carry no DeviceID; requests send "AND:"
     * plus this value, which gives "AND:null" in that case.
     */
    String deviceId;
    View rootView;
    /**
     * Reassigned from prefs.edit() before each POS choice and each QR request; the QR callback
     * commits the cached response through it.
     */
    SharedPreferences.Editor prefsEditor;
    public PaymentOptionsFragment() {
        // Required empty public constructor
    }

    /**
     * Only "param1" and "param2" are stored, so a fragment built here has none of the transaction
     * keys that onCreateView looks for, and each transaction field keeps its default.
     */
    public static PaymentOptionsFragment newInstance( String param1, String param2) {
        PaymentOptionsFragment fragment = new PaymentOptionsFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity field always mirrors the static paymentsOption, which may be null if it was
        // never set.
        activity= paymentsOption;
        Bundle bundle = getArguments();
        instance=this;
        // Inflate the layout for this fragment
        rootView =inflater.inflate(R.layout.paymentoptfragment, container, false);
        // Every prefs read and write in this class uses this "AppSdk" file; the network callbacks
        // reopen it by the same name.
        prefs = getActivity().getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        amountView= rootView.findViewById(R.id.amt);
        merchantNameView= rootView.findViewById(R.id.merchntName);
        System.out.println("On create  View..");
        cardOption1=rootView.findViewById(R.id.c1);
        cardOption2=rootView.findViewById(R.id.c2);
        cardOption3=rootView.findViewById(R.id.c3);
        cardOption4=rootView.findViewById(R.id.c4);
        cardOption5=rootView.findViewById(R.id.c5);
        cardOption6=rootView.findViewById(R.id.c6);
        cardOption7=rootView.findViewById(R.id.c7);
        cardOption8=rootView.findViewById(R.id.c8);

        optionIcon1=rootView.findViewById(R.id.i1);
        optionIcon2=rootView.findViewById(R.id.i2);
        optionIcon3=rootView.findViewById(R.id.i3);
        optionIcon4=rootView.findViewById(R.id.i4);
        optionIcon5=rootView.findViewById(R.id.i5);
        optionIcon6=rootView.findViewById(R.id.i6);
        optionIcon7=rootView.findViewById(R.id.i7);
        optionIcon8=rootView.findViewById(R.id.i8);

        // Initially all Option Cards Will be invisible
        cardOption1.setVisibility(View.GONE);
        cardOption2.setVisibility(View.GONE);
        cardOption3.setVisibility(View.GONE);
        cardOption4.setVisibility(View.GONE);
        cardOption5.setVisibility(View.GONE);
        cardOption6.setVisibility(View.GONE);
        cardOption7.setVisibility(View.GONE);
        cardOption8.setVisibility(View.GONE);

        // One listener serves all eight icons and reads the option name from the tag that
        // showPaymentOptions puts on each icon.
        optionIcon1.setOnClickListener(clickListener);
        optionIcon2.setOnClickListener(clickListener);
        optionIcon3.setOnClickListener(clickListener);
        optionIcon4.setOnClickListener(clickListener);
        optionIcon5.setOnClickListener(clickListener);
        optionIcon6.setOnClickListener(clickListener);
        optionIcon7.setOnClickListener(clickListener);
        optionIcon8.setOnClickListener(clickListener);
        // Each key is copied only when present, so a missing key leaves its field at the default,
        // "" for most fields and null for deviceId.
        if (bundle!=null){
            if (bundle.getString("Amount")!=null) {
                amount = bundle.getString("Amount");
                // The amount must parse as a float: "250" shows as "Rs. 250.00", and a non-numeric
                // value makes parseFloat throw, which fails view creation. This format call uses
                // the default locale, while POGO and the QR totals use Locale.US.
                amountView.setText("Rs. " +String.format("%.2f", Float.parseFloat((amount))));

            }
            if (bundle.getString("MerchantTxnNo")!=null) {
                merchantTxnNo = bundle.getString("MerchantTxnNo");
            }
            if (bundle.getString("CurrencyCode")!=null) {
                currencyCode = bundle.getString("CurrencyCode");
            }
            if (bundle.getString("MerchantID")!=null) {
                merchantId = bundle.getString("MerchantID");
            }
            if (bundle.getString("SecureToken")!=null) {
                secureToken = bundle.getString("SecureToken");
            }
            if (bundle.getString("CustomerEmailID")!=null) {
                customerEmailId = bundle.getString("CustomerEmailID");
            }

            if (bundle.getString("InvoiceNo")!=null) {
                invoiceNo = bundle.getString("InvoiceNo");
            }
            // MobileNo feeds two fields. mobileNo is used by the QR request, the card-present
            // request and the SMS flow. customerMobileNo, set below, is passed to the Aadhaar and
            // GooglePayFragment flows.
            if (bundle.getString("MobileNo")!=null) {
                mobileNo = bundle.getString("MobileNo");
            }
            if (bundle.getString("PaymentType")!=null) {
                paymentType  = bundle.getString("PaymentType");
            }
            if (bundle.getString("DeviceID")!=null) {
                deviceId  = bundle.getString("DeviceID");
            }
            if(bundle.getString("addlParam1")!=null){
                addlParam1 = bundle.getString("addlParam1");
            }
            if(bundle.getString("addlParam2")!=null){
                addlParam2= bundle.getString("addlParam2");
            }

            if (bundle.getString("paymentInstID")!=null){
                paymentInstId= bundle.getString("paymentInstID");
            }

            if (bundle.getString("MobileNo")!=null){
                customerMobileNo= bundle.getString("MobileNo");
            }
            if (bundle.getString("RequestFrom")!=null){
                requestFrom= bundle.getString("RequestFrom");
            }
            if (bundle.getString("invoiceList")!=null){
                invoiceList= bundle.getString("invoiceList");
            }

            if (bundle.getString("customerID")!=null){
                customerId= bundle.getString("customerID");
            }

            if (bundle.getString("accountNo")!=null){
                accountNo  = bundle.getString("accountNo");
            }

            if (bundle.getString("accountIFSC")!=null){
                accountIfsc  = bundle.getString("accountIFSC");
            }
            // The merchant name comes from prefs, not from the arguments, and shows as "-" when
            // none is stored; with no arguments at all the view keeps its layout text.
            if(prefs.getString("merchantName", null)!=null){
                merchantNameView.setText(prefs.getString("merchantName", null));
            }  else{
                merchantNameView.setText("-");
            }

        }
        // Built before any flow can start, because every request method shows this dialog.
        paydialog = new ProgressDialog(getActivity());
        paydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        paydialog.setMessage("Please wait..");
        paydialog.setIndeterminate(true);
        paydialog.setCanceledOnTouchOutside(false);
        // checkConnection returns nothing, so the steps below still run after it has reported
        // result 3.
        checkConnection();
        String paymentOptions=prefs.getString("paymentopt", "");
        String paymentOptionNames[] = paymentOptions.split(",");
        String shownOptions="";
        // Only these six names get an icon. Example: a stored "card,nb,upi,wallet" keeps
        // "card,upi". Duplicates are kept as they come, and an empty or missing list leaves
        // shownOptions empty.
        for(int i=0;i<paymentOptionNames.length;i++){
            if((paymentOptionNames[i]).equals("upi")||(paymentOptionNames[i]).equals("bharatqr")||(paymentOptionNames[i]).equals("aadhaar")||
                    (paymentOptionNames[i]).equals("sms")||(paymentOptionNames[i]).equals("googlepay")||(paymentOptionNames[i]).equals("card")){
                shownOptions = shownOptions + paymentOptionNames[i]+",";
            }
        }
        // Drops the trailing comma that the loop leaves after the last kept option, if any was kept.
        if (shownOptions.endsWith(","))
            shownOptions = shownOptions.substring(0,shownOptions.length()-1);
        // A stored token together with a stored option list lets the flow start at once; without
        // both, the else branch initializes first.
        if(prefs.getString("jwtTokenNew", null)!=null && prefs.getString("paymentopt", null)!=null){
            // This is a substring test on the merchant's stored option list (nb and wallet
            // included). When it fails, result 4 is reported and no flow starts.
            if(paymentType!=null && !paymentType.equals("") && !(paymentOptions.contains(paymentType))){
                Intent resultIntent = new Intent();
                LannoNexSdk.onPaymentResponse(0, 4, resultIntent);
            }
            else if(paymentType!=null && !paymentType.equals("")){
                if (paymentType.equals("card")){
                    startCardPayment(paymentType.toUpperCase());
                } else if (paymentType.equals("nb")){
                    startNetBankingPayment(paymentType.toUpperCase());
                } else if (paymentType.equals("upi")){
                    openUpiPayment(paymentType.toUpperCase());
                } else if (paymentType.equals("bharatqr")){
                    startBharatQrPayment(paymentType.toUpperCase());
                } else if (paymentType.equals("aadhaar")){
                    openAadhaarPayment(paymentType.toUpperCase());
                } else if (paymentType.equals("wallet")){
                    startWalletPayment(paymentType.toUpperCase());
                } else if (paymentType.equals("sms")){
                    openSmsPayment(paymentType.toUpperCase());
                } else if (paymentType.equals("googlepay")){
                    openGooglePay(paymentType.toUpperCase());
                }
            } else{
                // With no PaymentType, the customer picks from the filtered icons.
                showPaymentOptions(shownOptions, rootView);
            }
        } else {
            if (prefs.getString("paymentopt", null)!=null && prefs.getString("paymentopt", null).equals("")) {
                Intent resultIntent = new Intent();
            }
            // This spinner stays up until setAppInfo calls back on either path.
            initDialog = new ProgressDialog(getActivity());
            initDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            initDialog.setMessage("Initializing..Please wait!");
            initDialog.setIndeterminate(true);
            initDialog.setCanceledOnTouchOutside(false);
            initDialog.show();
            // Both values must already be in prefs; a missing one makes toString throw here.
            String mid = prefs.getString("mid", null).toString();
            String appId = prefs.getString("appId", null).toString();
            Application application = new Application();
            // On success the fragment is rebuilt so that onCreateView reads prefs again; on
            // failure there is no rebuild and only a result code is sent.
            application.setAppInfo(mid, appId, getContext(), new Application.IAppInitializationListener() {
                @Override
                public void onSuccess(String data) {
                    initDialog.dismiss();
                    // Not when the screen was left while initializing.
                    if (isAdded())
                        reattachFragment();
                }

                @Override
                public void onFailure(String data) {
                    initDialog.dismiss();
                    Intent resultIntent = new Intent();
                    // Failure codes "201" and "205" map to result 4; any other failure text maps
                    // to result 3.
                    if (data.equals("201") || data.equals("205")) {
                        LannoNexSdk.onPaymentResponse(0, 4, resultIntent);
                    } else {
                        LannoNexSdk.onPaymentResponse(0, 3, resultIntent);
                    }
                }
            });
        }
        return rootView;
    }
    /**
     * Detaching and then attaching in a second transaction tears down and rebuilds the view, so
     * onCreateView runs again against the refreshed prefs. In one transaction the two cancel out.
     */
    private void reattachFragment() {
        // commitNow completes the detach at once, before the attach is queued with an ordinary
        // commit.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.detach(this);
        ft.commitNow();
        ft = getFragmentManager().beginTransaction();
        ft.attach(this);
        ft.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("onCreate new......");
        if (getArguments() != null) {
            fragmentParam1 = getArguments().getString("param1");
            fragmentParam2 = getArguments().getString("param2");
        }
    }

    /**
     * With no connection, result 3 is reported and the payment activity, if there is one, is
     * closed before any option is shown.
     */
    private void checkConnection(){
        if (Utility.isConectionAvailable(getContext())){

        }else {
            Intent resultIntent = new Intent();
            LannoNexSdk.onPaymentResponse(0, 3, resultIntent);
            if (PaymentsOption.getInstace() != null)
                PaymentsOption.getInstace().CloseActivity();
        }
    }

    /**
     * Hidden icons cannot be tapped, so only those revealed by showPaymentOptions reach this
     * listener, and each forwards its tag text, such as "upi", to onPaymentOptionSelected.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if(view.getId()==R.id.i1){
              String opt=optionIcon1.getTag(R.string.paymentOptTagID).toString();
              onPaymentOptionSelected(opt);
          } else if (view.getId()==R.id.i2){
              String opt=optionIcon2.getTag(R.string.paymentOptTagID).toString();
              onPaymentOptionSelected(opt);
          } else if (view.getId()==R.id.i3){
              String opt=optionIcon3.getTag(R.string.paymentOptTagID).toString();
              onPaymentOptionSelected(opt);
          } else if (view.getId()==R.id.i4){
              String opt=optionIcon4.getTag(R.string.paymentOptTagID).toString();
              onPaymentOptionSelected(opt);
          } else if (view.getId()==R.id.i5){
              String opt=optionIcon5.getTag(R.string.paymentOptTagID).toString();
              onPaymentOptionSelected(opt);
          } else if (view.getId()==R.id.i6){
              String opt=optionIcon6.getTag(R.string.paymentOptTagID).toString();
              onPaymentOptionSelected(opt);
          } else if (view.getId()==R.id.i7){
              String opt=optionIcon7.getTag(R.string.paymentOptTagID).toString();
              onPaymentOptionSelected(opt);
          } else if (view.getId()==R.id.i8){
              String opt=optionIcon8.getTag(R.string.paymentOptTagID).toString();
              onPaymentOptionSelected(opt);
          }
        }
    };

    /**
     * Walks the names in order, so option k lands in card k. Example: "card,upi" shows cards 1 and
     * 2 with images from the configured path plus "card.jpg" and "upi.jpg". An empty list still
     * splits into one empty name, so card 1 appears with an image named ".jpg" and a tag that
     * onPaymentOptionSelected ignores. The list must hold at most eight names, one per card.
     */
    private void showPaymentOptions(String supportedOptions,View view){
        String []options=supportedOptions.split(",");
        CardView [] optionCards={cardOption1,cardOption2,cardOption3,cardOption4,cardOption5,cardOption6,cardOption7,cardOption8};
        ImageView [] optionImages={optionIcon1,optionIcon2,optionIcon3,optionIcon4,optionIcon5,optionIcon6,optionIcon7,optionIcon8};
        int i =0;
        for (String option:options
             ) {
            optionCards[i].setVisibility(View.VISIBLE);
            ImageView imgView=optionImages[i];
            // DiskCacheStrategy.DATA keeps the downloaded image bytes on disk, so later visits can
            // show the icon without fetching it again.
            Glide.with(this).load(APISettings.getApiSettings().getPaymentoptionsImagesPath()+option+".jpg").diskCacheStrategy(DiskCacheStrategy.DATA).into(imgView);
            // The tag is stored under the paymentOptTagID key, the same key that clickListener
            // reads back.
            imgView.setTag(R.string.paymentOptTagID,option);
            i++;
        }
    }

    /**
     * Rechecks the connection at tap time and reports result 3 instead of starting anything. Names
     * not listed here are ignored, and "other" only shows a toast.
     */
    private void onPaymentOptionSelected(String type){
        if (!Utility.isConectionAvailable(getActivity().getApplicationContext())){
            Intent resultIntent = new Intent();
            LannoNexSdk.onPaymentResponse(0, 3, resultIntent);
        } else {
            // "upi" goes straight to generateQrPayment with "U", the same call that openUpiPayment
            // makes for a preset PaymentType.
            if (type.equals("upi")){
                generateQrPayment("U");
            } else if (type.equals("card")){
                startCardPayment(type.toUpperCase());
            } else if (type.equals("nb")){

                startNetBankingPayment(type.toUpperCase());
            } else if (type.equals("bharatqr")){
                startBharatQrPayment(type.toUpperCase());
            }
            else if (type.equals("other")){
                showOtherOption();
            } else if(type.equals("aadhaar")){
                openAadhaarPayment(type.toUpperCase());
            } else if(type.equals("sms")) {
                openSmsPayment(type.toUpperCase());
            } else if(type.equals("wallet")) {
                startWalletPayment(type.toUpperCase());
            } else if(type.equals("googlepay")) {
                openGooglePay(type.toUpperCase());
            }
        }
    }

    /**
     * UPI is always served as a QR of kind "U", whatever the type text says.
     */
    private void openUpiPayment(String type){
        generateQrPayment("U");
    }
    /**
     * Wallet shares the POS route with card and net banking, so all three end at the same terminal
     * choice.
     */
    private void startWalletPayment(String type){
        startPosPayment(type);
    }

    /**
     * Passes the transaction on as arguments of GooglePayFragment. The keys are spelled exactly as
     * written, such as "merchatTxnNo" and "custmerMobileNo", and renaming one changes what the
     * next fragment finds under it.
     */
    private void openGooglePay(String type){
        Bundle bundle = new Bundle();
        bundle.putSerializable("Amount", amount);
        bundle.putSerializable("merchantId", merchantId);
        bundle.putSerializable("secureToken", secureToken);
        bundle.putSerializable("merchatTxnNo", merchantTxnNo);
        bundle.putSerializable("customerEmailID", customerEmailId);
        bundle.putSerializable("invoiceNo", invoiceNo);
        bundle.putSerializable("currencyCode",currencyCode);
        bundle.putSerializable("deviceID",deviceId);
        bundle.putSerializable("custmerMobileNo",customerMobileNo);
        bundle.putSerializable("paymentInstID",paymentInstId);
        bundle.putSerializable("addlParam1",addlParam1);
        bundle.putSerializable("addlParam2",addlParam2);
        bundle.putSerializable("requestFrom",requestFrom);
        bundle.putSerializable("invoiceList",invoiceList);
        bundle.putSerializable("customerID", customerId);
        bundle.putSerializable("accountNo", accountNo);
        bundle.putSerializable("accountIFSC", accountIfsc);
        Fragment fragment= new GooglePayFragment();
        fragment.setArguments(bundle);
        // The replace targets R.id.fragId, while the QR screen goes into R.id.fragmentContainerId
        // through replaceFragment.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragId, fragment);
        ft.commit();

    }

    /**
     * Card payments take the POS terminal route, not an in-app card form.
     */
    private void startCardPayment(String type){
        startPosPayment(type);
    }
    private void startNetBankingPayment(String type){
        startPosPayment(type);
    }
    /**
     * BharatQR differs from UPI only in the kind "B" passed on.
     */
    private void startBharatQrPayment(String type){
        generateQrPayment("B");
    }
    /**
     * The "other" option only shows a toast with its name.
     */
    private void showOtherOption(){
        Toast.makeText(getActivity(),"other",Toast.LENGTH_LONG).show();
    }

    /**
     * Refreshes the stored bank list first when no sync has happened ("bankIIN_lastUpdatedAt"
     * missing) or when "bankupdatedDate" differs from that sync mark. Example: stored values "A"
     * and "B" trigger a fetch, but a missing "bankupdatedDate" with a sync mark present does not.
     * The fetch is asynchronous, so AadhaarProcessing opens without waiting for it.
     */
    private void openAadhaarPayment(String type){
        String currentDate=prefs.getString("bankupdatedDate", null);
        String lastUpdateDate=prefs.getString("bankIIN_lastUpdatedAt", null);
        if(lastUpdateDate==null || (currentDate!=null && !currentDate.equals(lastUpdateDate))){
            fetchBankDetails();
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("Amount", amount);
        bundle.putSerializable("merchantId", merchantId);
        bundle.putSerializable("secureToken", secureToken);
        bundle.putSerializable("merchatTxnNo", merchantTxnNo);
        bundle.putSerializable("customerEmailID", customerEmailId);
        bundle.putSerializable("invoiceNo", invoiceNo);
        bundle.putSerializable("currencyCode",currencyCode);
        bundle.putSerializable("deviceID",deviceId);
        bundle.putSerializable("custmerMobileNo",customerMobileNo);
        bundle.putSerializable("paymentInstID",paymentInstId);
        bundle.putSerializable("addlParam1",addlParam1);
        bundle.putSerializable("addlParam2",addlParam2);
        bundle.putSerializable("requestFrom",requestFrom);
        bundle.putSerializable("invoiceList",invoiceList);
        bundle.putSerializable("customerID", customerId);
        bundle.putSerializable("accountNo", accountNo);
        bundle.putSerializable("accountIFSC", accountIfsc);
        Fragment fragment= new AadhaarProcessing();
        fragment.setArguments(bundle);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragId, fragment);
        ft.commit();


    }

    /**
     * Shows an "SMS" toast, then opens InvoiceProcessing with fewer arguments than the Aadhaar
     * flow. mobileNo goes under "mobileNo", and requestFrom, invoiceList, customerID and the
     * account fields are left out.
     */
    private void openSmsPayment(String type){
        Toast.makeText(getActivity(),"SMS",Toast.LENGTH_LONG).show();
        Bundle bundle = new Bundle();
        bundle.putSerializable("Amount", amount);
        bundle.putSerializable("merchantId", merchantId);
        bundle.putSerializable("secureToken", secureToken);
        bundle.putSerializable("merchatTxnNo", merchantTxnNo);
        bundle.putSerializable("customerEmailID", customerEmailId);
        bundle.putSerializable("invoiceNo", invoiceNo);
        bundle.putSerializable("currencyCode",currencyCode);
        bundle.putSerializable("deviceID",deviceId);
        bundle.putSerializable("paymentInstID",paymentInstId);
        bundle.putSerializable("addlParam1",addlParam1);
        bundle.putSerializable("addlParam2",addlParam2);
        bundle.putSerializable("mobileNo",mobileNo);
        Fragment fragment= new InvoiceProcessing();
        fragment.setArguments(bundle);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragId, fragment);
        ft.commit();
    }

    /**
     * Records a request-stage row through PaymentsOption, with "REQ" in both status fields, before
     * POGO opens. The token is the requestID from the card-present response, and the date is today
     * as yyyy-MM-dd in the default time zone. Fields not known yet are sent as empty strings.
     */
    private void storePogoTransaction(){
        Map<String,String> params=new HashMap<>();
        params.put("responseCode", "");
        params.put("respDescription", "");
        params.put("merchantId", merchantId);
        params.put("merchantTxnNo",merchantTxnNo);
        params.put("txnStatus", "REQ");
        params.put("txnID", "");
        params.put("pogoTxnStatus", "REQ");
        params.put("authID", "");
        params.put("token", requestId);
        params.put("paymentDateTime", "");
        params.put("paymentID", "");
        params.put("addlParam1",  "");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date curdate=new Date();
        String insertDate=dateFormat.format(curdate);
        params.put("insertDate", insertDate);
        if (invoiceNo!=null && !invoiceNo.equals("")) {
            params.put("invoiceNo",invoiceNo);
        }
        // This method runs only after a "0000" card-present response, so amount already holds the
        // server's value here.
        params.put("amount",amount);
        // Needs PaymentsOption's instance to exist; a null from getInstace would throw here.
        PaymentsOption.getInstace().StoreTxnForPogo(params);

    }

    /**
     * Asks the card-present endpoint for POGO launch data. On "0000" the form parameters are kept,
     * the request row is stored and POGO is launched. Any other code, or JSON that fails to parse,
     * reports result 2, and a network failure reports result 3.
     */
    private void sendCardPresentRequest(){
        final OkHttpClient client = new OkHttpClient();
        // The TreeMap keeps keys in sorted order for Utility.prepareSecureHash. The multipart body
        // below repeats these same fields and adds secureHash, so a field added to one list
        // belongs in the other too.
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("merchantID", merchantId);
        params.put("amount", amount);
        params.put("currencyCode", currencyCode);
        params.put("merchantTxnNo", merchantTxnNo);
        params.put("customerEmailID", customerEmailId);
        params.put("secureTokenHash", "Y");
        params.put("payType", "1");
        params.put("paymentMode", "card");
        params.put("txnChannel", "POS");
         if (invoiceNo != null && !invoiceNo.equals("")) {
            params.put("invoiceNo",invoiceNo);
        }
        // Empty optional values are left out of both the hash input and the body.
        if (mobileNo!=null && !mobileNo.equals("")) {
            params.put("customerMobileNo", mobileNo);
        }
        // aggregatorID is sent whenever the transaction's merchant differs from the stored mid;
        // the stored mid must be present or toString throws.
        if(!merchantId.equals(prefs.getString("mid", null).toString())) {
            params.put("aggregatorID", prefs.getString("mid", null));
        }
        String secureHash = Utility.prepareSecureHash(secureToken, params);
        try {
            Context context=getActivity().getApplicationContext();
            final MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.addFormDataPart("merchantID", merchantId);
            builder.addFormDataPart("amount", amount);
            builder.addFormDataPart("currencyCode", currencyCode);
            builder.addFormDataPart("merchantTxnNo", merchantTxnNo);
            builder.addFormDataPart("customerEmailID", customerEmailId);
            builder.addFormDataPart("secureTokenHash", "Y");
            builder.addFormDataPart("secureHash", secureHash);
            builder.addFormDataPart("payType", "1");
            builder.addFormDataPart("paymentMode", "card");
            builder.addFormDataPart("txnChannel", "POS");
            if (invoiceNo != null && !invoiceNo.equals("")) {
                builder.addFormDataPart("invoiceNo", invoiceNo);
            }
            if (mobileNo!=null && !mobileNo.equals("")) {
                builder.addFormDataPart("customerMobileNo", mobileNo);
            }

            if(!merchantId.equals(prefs.getString("mid", null).toString())) {
                builder.addFormDataPart("aggregatorID", prefs.getString("mid", null));
            }

            MultipartBody body = builder.setType(MultipartBody.FORM).build();
            // Every card-present call carries the callType=S2S query and the "AND:"-prefixed
            // deviceID header.
            Request request = new Request.Builder()
                    .url(APISettings.getApiSettings().getCardpresent()+"?callType=S2S")
                    .addHeader("deviceID","AND:"+deviceId)
                    .post(body)
                    .build();
            // Shown on the calling thread before enqueue; both callbacks run on an OkHttp worker
            // thread.
            paydialog.show();
            prefsEditor = prefs.edit();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    Intent resultIntent = new Intent();
                    LannoNexSdk.onPaymentResponse(0, 3, resultIntent);
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    paydialog.dismiss();
                    // The customer may have left the screen while the reply was on its way.
                    if (getContext() == null) {
                        response.close();
                        return;
                    }
                    try {
                        Headers responseHeaders = response.headers();
                        ResponseBody responseBody = response.body();
                            JSONObject object = new JSONObject(responseBody.string());
                            // "0000" is the only success code. The values are copied into this
                            // fragment and into PaymentsOption's instance, where checksum receives
                            // checksumInquiry rather than checksum.
                            if (object.getString("responseCode").equals("0000")){
                                JSONObject formParams=object.getJSONObject("pgFormParams");
                                requestId=formParams.getString("requestID");
                                appId=formParams.getString("app_ID");
                                hid=formParams.getString("h_ID");
                                checksum=formParams.getString("checksum");
                                userName=formParams.getString("userName");
                                amount =formParams.getString("amount");
                                checksumInquiry=formParams.getString("checksumInquiry");
                                PaymentsOption.getInstace().appId=formParams.getString("app_ID");
                                PaymentsOption.getInstace().hid=formParams.getString("h_ID");
                                PaymentsOption.getInstace().checksum=formParams.getString("checksumInquiry");
                                PaymentsOption.getInstace().userName=formParams.getString("userName");
                                // storePogoTransaction reads the requestId and amount assigned
                                // just above, so it must follow them, and launchPogoApp reads the
                                // new amount and userName.
                                storePogoTransaction();
                                launchPogoApp(appId,hid,checksum);
                                Context context=getContext();
                                SharedPreferences pref = context.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
                                // Stores any refreshed access token from the response headers; the
                                // failure branch does the same.
                                Utility.updateAccessTokenokhttp(pref,responseHeaders);
                            } else {
                                paydialog.dismiss();
                                Context context=getContext();
                                SharedPreferences pref = context.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
                                Utility.updateAccessTokenokhttp(pref,responseHeaders);
                                Intent resultIntent = new Intent();
                                LannoNexSdk.onPaymentResponse(0, 2, resultIntent);
                            }

                    } catch (JSONException e) {
                        paydialog.dismiss();
                        e.printStackTrace();
                        Intent resultIntent = new Intent();
                        LannoNexSdk.onPaymentResponse(0, 2, resultIntent);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets PaymentsOption's showConfirmation before leaving the app, then opens POGO with a single
     * URI.
     */
    private void launchPogoApp(String appId, String hid,String checksum) {
        PaymentsOption.getInstace().showConfirmation = true;

        // The amount is formatted with Locale.US to two places, so "99.5" becomes "99.50" whatever
        // the device locale. The $%...%$ tokens are passed on as literal text.
        String data = "?action=MAKE_PAYMENT&schemeName=interapp&appId="+appId+"&notificationFlag=N&amount="+String.format(Locale.US, "%.2f", Float.parseFloat((amount)))+"&hid="+hid
                +"&checksum="+checksum+"&User_Name="+userName
                +"&Invoice _Number="+invoiceNo+"&Transaction_Ref="+merchantTxnNo
                +"&LAT=$%LOC-LAT%$"+"&LON=$%LOC-LON%$"+"&LOC_TIME=$%LOCTIME%$"+"&DATE="+"$%DATE%$"
                +"&TIME="+"$%TIME%$"+"&DATE_FORMAT="+"$%DATE-FORMAT%$"+"&TIME_FORMAT="+"$%TIMEFORMAT%$ ";
        String encodedData = Uri.encode(data);

        // If no installed app handles the pogo scheme, startActivity throws
        // ActivityNotFoundException.
        Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("pogo://" + encodedData));
        startActivity(i);
    }
    private void startBijliPayment(){

    }
    /**
     * The POS set with setPosPref is read from "posopt". Without it, the first POS option in
     * posOptions is cached in "posopt" on first use, and later calls reuse
     * it without reading posOptions again. Example: "POGO,EZETAP" caches "POGO". Only POGO sends a
     * request. BIJLIPAY calls startBijliPayment, which is empty, and EZETAP and MOSAMBEE do
     * nothing.
     */
    private void startPosPayment(String type){
        prefsEditor = prefs.edit();
        String selectedPos=null;
        if(prefs.getString("posopt", null)==null) {
            String posOptions = prefs.getString("posOptions", null);
            // An empty or missing posOptions caches "" here, so every later POS choice matches no
            // terminal and does nothing until "posopt" changes. commit writes the choice
            // synchronously.
            selectedPos = (posOptions != null ? posOptions : "").split(",")[0];
            prefsEditor.putString("posopt", selectedPos).commit();
        } else {
            selectedPos=prefs.getString("posopt", null);
        }
        // The comparisons are exact and case-sensitive, so the stored name must be uppercase, as
        // in "POGO".
        if (selectedPos.equals("POGO")) {
            sendCardPresentRequest();
        } else if (selectedPos.equals("BIJLIPAY")) {
            startBijliPayment();
        } else if (selectedPos.equals("EZETAP")) {
        } else if (selectedPos.equals("MOSAMBEE")) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==3){

            if(data==null)
            {}
            else{
                Intent resultIntent = new Intent();
            }
        }
    }

    /**
     * Builds the request and posts it; the reply is handled later on the main thread, so this
     * method returns before the bank list is updated.
     */
    private void fetchBankDetails(){
        JSONObject requestJsonObj= buildBankDetailsRequest();
        postBankDetailsRequest(requestJsonObj);
    }

    /**
     * Produces {"requestData":{"authHeader":{...},"payload":{...}}}. The first sync sends "0" as
     * the last-update mark plus userType "APP", and later syncs send only the stored mark.
     * requestedAt is a Date object, which org.json writes out as its toString text. A failing put
     * is only logged, and the partly built object is still returned.
     */
    private JSONObject buildBankDetailsRequest(){
        String mid = prefs.getString("mid", null);
        String jwtToken = prefs.getString("jwtTokenNew", null);
        String hashKey = getAppSignatureHash(getActivity());
        String sdkuserId = prefs.getString("sdkuserId", null);
        String lastUpdatedDate = prefs.getString("bankIIN_lastUpdatedAt", null);

        JSONObject authHeader = new JSONObject();
        JSONObject payloadObj = new JSONObject();
        JSONObject requestData = new JSONObject();
        JSONObject reqObj = new JSONObject();
        try{
            authHeader.put("userID", sdkuserId);
            authHeader.put("parentMID", mid);
            authHeader.put("requestedAt", new Date());
            authHeader.put("jwtToken", jwtToken);
            if( lastUpdatedDate== null) {
                payloadObj.put("bankIIN_lastUpdatedAt", "0");
                payloadObj.put("userType", "APP");
            } else {
                payloadObj.put("bankIIN_lastUpdatedAt", lastUpdatedDate);
            }

            requestData.put("authHeader", authHeader);
            requestData.put("payload", payloadObj);
            reqObj.put("requestData", requestData);
        }catch (Exception e){
            e.printStackTrace();
        }
        return reqObj;
    }

    /**
     * Derives a string from the app's first signing certificate. It takes the SHA-1 of the
     * certificate's encoding, turns it into hex with Application.bytesToHex, drops the last
     * character, appends the package name and uppercases the result. Example: hex text of n
     * characters keeps its first n-1 before the package name is added. A failure in the digest
     * step is logged and returns "".
     */
    private String getAppSignatureHash(Context context) {
        String hashCode = "";
        PackageInfo packageInfo = null;
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Signature[] signatures = packageInfo.signatures;
        byte[] cert = signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(cert);

        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate certificate = null;
        try {
            certificate = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] certificateDigest = md.digest(certificate.getEncoded());
            String digestHex = Application.bytesToHex(certificateDigest);
            String cer = digestHex.substring(0,digestHex.length()-1);
            Log.d("Example", "Cer: " + cer);
            String appHash = cer + packageName;
            hashCode = appHash.toUpperCase();
        }catch (Exception e){
            e.printStackTrace();
        }
        return hashCode;
    }
    /**
     * Posts the request JSON with OkHttp and hands the reply to the main looper through a Handler
     * created here, so a live context is needed when it is called. A network failure changes
     * nothing in prefs, so a later Aadhaar choice fetches again while the dates still differ.
     */
    private void postBankDetailsRequest(JSONObject reqObj){
        final Handler handler = new Handler(getContext().getMainLooper());
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(JSON, reqObj.toString());
        Request request = new Request.Builder()
                .url(APISettings.getApiSettings().getBankDetailsIP())
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, on the OkHttp callback thread, and parsed inside a
                // Runnable posted to the main looper. Prefs and JSON handling therefore run on the
                // UI thread.
                final String resBody = response.body().string();
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Headers responseHeaders = response.headers();
                            JSONObject responseJson = new JSONObject(resBody);
                            JSONObject respHeader = responseJson.getJSONObject("respHeader");
                            int responseCode = respHeader.getInt("responseCode");
                            // Only responseCode 200 inside respHeader counts as success; any other
                            // code leaves prefs untouched.
                            if (responseCode == 200) {
                                JSONObject respBody = responseJson.getJSONObject("respBody");
                                JSONArray respArray = new JSONArray();
                                String bankIIN_lastUpdatedAt = prefs.getString("bankIIN_lastUpdatedAt", null);
                                // The first sync takes the server's list whole; later syncs merge
                                // it into the stored list by bankCode.
                                if (bankIIN_lastUpdatedAt==null){
                                    JSONArray jsonArray = respBody.getJSONArray("banks");
                                    respArray =new JSONArray(jsonArray.toString());
                                } else{
                                    JSONArray jsonArray = respBody.getJSONArray("banks");
                                    String bankJsonArraystring = prefs.getString("bankJsonStringArray", null);
                                    // Expects a stored list whenever a sync mark exists; if the
                                    // list is missing, parsing fails, the catch logs it and
                                    // nothing is saved.
                                    JSONArray localBankArray = new JSONArray(bankJsonArraystring);
                                    respArray = combineBankIINArray(localBankArray, jsonArray);
                                }
                                // The server's mark is stored even when its bank list was empty,
                                // because combineBankIINArray then returns the stored list
                                // unchanged.
                                String serverLastUpdatedAt = respBody.getString("bankIIN_lastUpdatedAt");
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("bankJsonStringArray", respArray.toString()).apply();
                                editor.putString("bankIIN_lastUpdatedAt", serverLastUpdatedAt).apply();
                                System.out.println("bankJsonStringArray  : "+prefs.getString("bankJsonStringArray", null));
                                // A returned Authorization header replaces the stored jwtTokenNew;
                                // the name match is exact and case-sensitive.
                                for (int i = 0; i < responseHeaders.size(); i++) {
                                    System.out.println(responseHeaders.name(i));
                                    if (responseHeaders.name(i).equals("Authorization")) {
                                        if (responseHeaders.value(i) != null) {
                                            String jToken = responseHeaders.value(i);
                                            editor.putString("jwtTokenNew", jToken).commit();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                handler.post(myRunnable);
            }
        });
    }

    /**
     * Merges by bankCode. A server entry replaces the local one in place, local banks the server
     * lacks are kept, and new server banks are appended in HashMap order, which is not fixed.
     * Example: local [A, B] and server [B2, C], where B2 has code B, give [A, B2, C]. A null or
     * empty server array returns the local array itself. If two server entries share a code, the
     * later one wins. An error midway is logged and the partly filled array is returned.
     */
    public  JSONArray combineBankIINArray(JSONArray localArray, JSONArray respBankArray ){
        JSONArray combinedArray=null;
        if (respBankArray==null || respBankArray.length()==0 ){
            return localArray;
        }
        combinedArray = new JSONArray();
        try {
            Map<String, JSONObject> serverBanks = new HashMap<>();

            for(int i=0; i<respBankArray.length();i++){
                serverBanks.put((respBankArray.getJSONObject(i)).getString("bankCode"), respBankArray.getJSONObject(i));
            }

            for(int i=0; i<localArray.length();i++){
                String bankCode = (localArray.getJSONObject(i)).getString("bankCode");
                if(serverBanks.containsKey(bankCode)){
                    JSONObject obj = serverBanks.get(bankCode);
                    combinedArray.put(obj);
                    serverBanks.remove(bankCode);
                }else {
                    combinedArray.put(localArray.getJSONObject(i));
                }
            }
            Iterator<String> it = serverBanks.keySet().iterator();
            while(it.hasNext()){
                   combinedArray.put( serverBanks.get(it.next()));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return combinedArray;
    }

    //------------------- QR REQUEST ----------------------------------------------

    private void generateQrPayment(String qrtype){
        System.out.println("Paymrnt opt selected="+qrtype);
        boolean servedFromCache = false;
        Gson gson = new Gson();
        String storedQrResp = prefs.getString(merchantTxnNo, "");
        JSONObject qrJson = gson.fromJson(storedQrResp, JSONObject.class);
        if(qrJson!=null){
            try {
                String storedQr;
                if (qrtype.equals("B")) {
                    qrType = qrtype;
                    storedQr = qrJson.getString("bharatQR");
                    // optString gives "" when the cached response has no fee, and genrateQRFuncion
                    // treats that as no fee.
                    serviceCharge = qrJson.optString("serviceChargeBharatQR");
                } else if (qrtype.equals("U")) {
                    qrType = qrtype;
                    storedQr = qrJson.getString("upiQR");
                    serviceCharge = qrJson.optString("serviceChargeUPI");
                } else {
                    // Any kind other than "B" or "U" leaves storedQr empty, which forces the
                    // server request.
                    storedQr = "";
                }
                if(storedQr.equals("")||storedQr.equals("null")){
                    throw new Exception("Empty QR String");
                }
                servedFromCache=true;
                genrateQRFuncion(storedQr);
            }catch (Exception e){
                servedFromCache=false;
            }
        }
        if(!servedFromCache){
            try {
                requestQrCode(qrtype);
            } catch (Exception e) {
                int msgId = Message.VERIFYERR13.getMessage();
                messageMap = LannoNexSdk.getMessage();
                if (messageMap.containsKey(msgId)) {
                    messageText = messageMap.get(msgId);
                }
                Toast.makeText(getContext(), messageText, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }


    /**
     * Sends the QR request and always returns null; the outcome arrives through the callback,
     * which caches the response and then opens QRCodeFragment or reports a result code. qrType is
     * set here so the callback knows which QR field to read. As in the card-present request, the
     * TreeMap and the multipart body carry the same fields, and each optional one appears only
     * when non-empty.
     */
    private String requestQrCode(String qrtype){
        final OkHttpClient client = new OkHttpClient();
        qrType = qrtype;
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("merchantID", merchantId);
        params.put("amount", amount);
        params.put("currency", currencyCode);
        params.put("merchantRefNo", merchantTxnNo);
        params.put("emailID", customerEmailId);
        if (qrtype.equals("U")){
            params.put("requestType", "UPIQR");
        } else {
            params.put("requestType", "BharatQR");
        }
        params.put("secureTokenHash", "Y");
        if (invoiceNo != null && !invoiceNo.equals("")) {
            params.put("invoiceNo", invoiceNo);
        }
        if (mobileNo != null && !mobileNo.equals("")) {
            params.put("mobileNo", mobileNo);
        }
        // Unlike the card-present request, a null merchantId is allowed here and counts as
        // different from the stored mid.
        if(merchantId == null || !merchantId.equals(prefs.getString("mid", null).toString())) {
            params.put("aggregatorID", prefs.getString("mid", null));
        }
        if (addlParam1 != null && !addlParam1.equals("")) {
            params.put("addlParam1", addlParam1);
        }
        if (addlParam2 != null && !addlParam2.equals("")) {
            params.put("addlParam2", addlParam2);
        }
        if (invoiceList != null && !invoiceList.equals("")) {
            params.put("invoiceList", invoiceList);
        }
        if (customerId != null && !customerId.equals("")) {
            params.put("customerID", customerId);
        }

        if (accountNo != null && !accountNo.equals("")) {
            params.put("accountNo", accountNo);
        }

        if (accountIfsc != null && !accountIfsc.equals("")) {
            params.put("accountIFSC", accountIfsc);
        }
        System.out.println("paramsMap==="+params);
        String secureHash = Utility.prepareSecureHash(secureToken, params);
        // The error text is resolved before sending because the callbacks toast messageText and do
        // not look it up themselves.
        int msgId = Message.VERIFYERR13.getMessage();
        messageMap = LannoNexSdk.getMessage();
        if (messageMap.containsKey(msgId)) {
            messageText = messageMap.get(msgId);
        }
        try {
            final MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.addFormDataPart("merchantID", merchantId);
            builder.addFormDataPart("amount", amount);
            builder.addFormDataPart("currency", currencyCode);
            builder.addFormDataPart("merchantRefNo", merchantTxnNo);
            builder.addFormDataPart("emailID", customerEmailId);
            builder.addFormDataPart("secureTokenHash", "Y");
            builder.addFormDataPart("secureHash", secureHash);
            if (addlParam1 != null && !addlParam1.equals("")) {
                builder.addFormDataPart("addlParam1", addlParam1);
            }
            if (addlParam2 != null && !addlParam2.equals("")) {
                builder.addFormDataPart("addlParam2", addlParam2);
            }
            if (invoiceNo != null && !invoiceNo.equals("")) {
                builder.addFormDataPart("invoiceNo", invoiceNo);
            }
            if (mobileNo != null && !mobileNo.equals("")) {
                builder.addFormDataPart("mobileNo", mobileNo);
            }
            if (qrtype.equals("U")){
                builder.addFormDataPart("requestType", "UPIQR");
            } else {
                builder.addFormDataPart("requestType", "BharatQR");
            }
            if(merchantId == null || !merchantId.equals(prefs.getString("mid", null).toString())) {
                builder.addFormDataPart("aggregatorID", prefs.getString("mid", null));
            }
            if (invoiceList != null && !invoiceList.equals("")) {
                builder.addFormDataPart("invoiceList", invoiceList);
            }
            if (customerId != null && !customerId.equals("")) {
                builder.addFormDataPart("customerID", customerId);
            }
            if (accountNo != null && !accountNo.equals("")) {
                builder.addFormDataPart("accountNo", accountNo);
            }
            if (accountIfsc != null && !accountIfsc.equals("")) {
                builder.addFormDataPart("accountIFSC", accountIfsc);
            }

            Headers.Builder headerBuilder=new Headers.Builder();
            // A "collectionApp" caller adds token, userID, merchantID and versionID "2.0" headers.
            // OkHttp rejects a null header value, so a missing jwtTokenNew, sdkuserId or
            // merchantId throws here; the catch below logs it, and no request is sent.
            if(requestFrom!=null && requestFrom.equals("collectionApp")){
                headerBuilder.add("token",prefs.getString("jwtTokenNew",null));
                headerBuilder.add("userID",prefs.getString("sdkuserId",null));
                headerBuilder.add("merchantID",merchantId);
                headerBuilder.add("versionID","2.0");
            }
            Headers headers=headerBuilder.build();
            MultipartBody body = builder.setType(MultipartBody.FORM).build();
            Request request = new Request.Builder()
                    .url(APISettings.getApiSettings().getGenerateQr())
                    .headers(headers)
                    .addHeader("deviceID","AND:"+deviceId)
                    .post(body)
                    .build();
            // The dialog is shown only once the request has been fully built.
            paydialog.show();
            prefsEditor = prefs.edit();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // A network failure reports result 3.
                    Intent resultIntent = new Intent();
                    LannoNexSdk.onPaymentResponse(0, 3, resultIntent);
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The body is read here, off the UI thread.
                    final String responseString = response.body().string();
                    // The customer may have left the screen while the reply was on its way.
                    if (getActivity() == null)
                        return;
                    // This runs on a separate thread so UI needs to run on the UI thread to change any View
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A non-2xx HTTP status reports result 3 without reading the JSON;
                                // only a 2xx reply is parsed.
                                if(response.isSuccessful()){
                                    Headers responseHeaders = response.headers();

                                    JSONObject object = new JSONObject(responseString);
                                    paydialog.dismiss();
                                    JSONObject respHeader = object.getJSONObject("respHeader");
                                    // returnCode inside respHeader decides the outcome. Only 200
                                    // can lead to a QR; 101, 201 and any other value all toast
                                    // messageText and report result 2.
                                    int returnCode = respHeader.getInt("returnCode");

                                    if(returnCode==200)    {
                                        JSONObject respBody = object.getJSONObject("respBody");
                                        // When either QR field is present, the whole respBody is
                                        // cached under merchantTxnNo for generateQrPayment to
                                        // reuse, and the amount is saved under "Qr_" plus the
                                        // transaction number.
                                        if (respBody.has("bharatQR") || respBody.has("upiQR")){
                                            Gson gson = new Gson();
                                            String qrString = gson.toJson(respBody);
                                            prefsEditor.putString(merchantTxnNo, qrString);
                                            prefsEditor.putString("Qr_"+merchantTxnNo, amount);
                                            prefsEditor.commit();
                                        }
                                        if(qrType.equals("B")) {
                                            qrValue = respBody.getString("bharatQR");

                                            // An empty or "null" BharatQR is a failure; this kind
                                            // has no fallback.
                                            if (qrValue.equals("") || qrValue.equals("null")) {
                                                Toast.makeText(getContext(), messageText, Toast.LENGTH_LONG).show();
                                                Intent resultIntent = new Intent();
                                                LannoNexSdk.onPaymentResponse(0, 2, resultIntent);
                                            } else{
                                                if ((respBody.has("serviceChargeBharatQR")) && !respBody.getString("serviceChargeBharatQR").equals("0"))
                                                    serviceCharge = respBody.get("serviceChargeBharatQR").toString();
                                                genrateQRFuncion(qrValue);
                                            }
                                        } else if (qrType.equals("U")) {
                                            qrValue = respBody.getString("upiQR");

                                            System.out.println("upiQR==="+qrValue);
                                            // For UPI the fee is read before the QR check. An
                                            // absent fee, or one equal to "0", leaves
                                            // serviceCharge as an earlier lookup set it.
                                            if ((respBody.has("serviceChargeUPI")) && !respBody.getString("serviceChargeUPI").equals("0"))
                                                serviceCharge = respBody.get("serviceChargeUPI").toString();
                                            if (qrValue.equals("") || qrValue.equals("null")) {
                                                // With no UPI QR the fallbackQrValue field is tried;
                                                // when it is also empty or "null", result 2 is
                                                // reported.
                                                if (fallbackQrValue==null || fallbackQrValue.equals("") || fallbackQrValue.equals("null")) {
                                                    Toast.makeText(getContext(), messageText, Toast.LENGTH_LONG).show();
                                                    Intent resultIntent = new Intent();
                                                    LannoNexSdk.onPaymentResponse(0, 2, resultIntent);
                                                } else {
                                                    genrateQRFuncion(fallbackQrValue);
                                                }
                                            } else {
                                                genrateQRFuncion(qrValue);
                                            }

                                        }
                                        // The access-token update sits outside the kind branches,
                                        // so it also runs after a failed QR check.
                                        Context context=getContext();
                                        SharedPreferences pref = context.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
                                        Utility.updateAccessTokenokhttp(pref,responseHeaders);
                                    } else if (returnCode == 101 ){
                                        paydialog.dismiss();
                                        Context context=getContext();
                                        SharedPreferences pref = context.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
                                        Utility.updateAccessTokenokhttp(pref,responseHeaders);
                                        Toast.makeText(getContext(), messageText, Toast.LENGTH_LONG).show();
                                        Intent resultIntent = new Intent();
                                        LannoNexSdk.onPaymentResponse(0, 2, resultIntent);

                                    } else if (returnCode == 201) {
                                        paydialog.dismiss();
                                        Context context=getContext();
                                        SharedPreferences pref = context.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
                                        Utility.updateAccessTokenokhttp(pref,responseHeaders);
                                        Toast.makeText(getContext(), messageText, Toast.LENGTH_LONG).show();
                                        Intent resultIntent = new Intent();
                                        LannoNexSdk.onPaymentResponse(0, 2, resultIntent);
                                    }  else{
                                        paydialog.dismiss();
                                        Context context=getContext();
                                        SharedPreferences pref = context.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
                                        Utility.updateAccessTokenokhttp(pref,responseHeaders);
                                        Toast.makeText(getContext(), messageText, Toast.LENGTH_LONG).show();
                                        Intent resultIntent = new Intent();
                                        LannoNexSdk.onPaymentResponse(0, 2, resultIntent);
                                    }
                                } else {
                                    Intent resultIntent = new Intent();
                                    LannoNexSdk.onPaymentResponse(0, 3, resultIntent);
                                }
                            } catch (JSONException e) {
                                paydialog.dismiss();
                                e.printStackTrace();
                                Intent resultIntent = new Intent();
                                LannoNexSdk.onPaymentResponse(0, 2, resultIntent);
                                Toast.makeText(getContext(), messageText, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
            System.out.println("Qr Url====="+APISettings.getApiSettings().getGenerateQr());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Packs the transaction and the QR text into QRCodeFragment arguments, then swaps the screen
     * through replaceFragment.
     */
    protected void genrateQRFuncion(String qrString) {
        QRCodeFragment qrcodeFrag = new QRCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("Amount", amount);
        bundle.putSerializable("MerchantTxnNo", merchantTxnNo);
        bundle.putSerializable("MerchantID", merchantId);
        bundle.putSerializable("SecureToken", secureToken);
        bundle.putSerializable("qrstring", qrString);
        bundle.putSerializable("qrType", qrType);
        bundle.putSerializable("invoiceNo", invoiceNo);
        bundle.putSerializable("customerID", customerId);

        // aggregatorID is always set: the stored mid when the merchant differs, otherwise
        // merchantId itself.
        if(!merchantId.equals(prefs.getString("mid", null).toString())) {
            bundle.putSerializable("aggregatorID", prefs.getString("mid", null));
        } else {
            bundle.putSerializable("aggregatorID", merchantId);
        }

        // ServiceCharge and TotalAmount are added only for a non-empty, non-zero fee. Example:
        // amount "100" with fee "2.5" gives 102.5, which is rounded to two places with Locale.US
        // and printed by String.valueOf as "102.5". The texts are therefore not padded to two
        // decimals.
        if (!(serviceCharge==null || serviceCharge.equals("")) && !(Float.parseFloat(serviceCharge) == 0)){
            Float amt=Float.parseFloat(amount)+Float.parseFloat(serviceCharge);
            Float totalamt=Float.parseFloat(String.format(Locale.US, "%.2f", amt));
            Float serviceCharge_1=Float.parseFloat(serviceCharge);

            bundle.putSerializable("ServiceCharge", String.valueOf(Float.valueOf(Float.parseFloat(String.format(Locale.US, "%.2f", serviceCharge_1)))));
            bundle.putSerializable("TotalAmount", ((String.valueOf(totalamt))));
        }
        qrcodeFrag.setArguments(bundle);
        replaceFragment(qrcodeFrag);

    }

    /**
     * Replaces the content of R.id.fragmentContainerId. commit is asynchronous, so the new screen
     * appears after this call returns.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentContainerId, fragment);
        fragmentTransaction.commit();
    }

}
