/*
 * Fragment that collects invoice details from its arguments and, when the button is pressed, posts
 * them as a multipart form to the invoice endpoint from APISettings. The request carries a JWT and
 * user id read from the "AppSdk" shared preferences. A spinner dialog covers the request, and the
 * server's JSON reply is reported to the user as toasts on the main thread.
 */
package com.lannonex.merchantsdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class InvoiceProcessing extends Fragment{

    /**
     * Static, so a name set by one instance persists for later instances that receive no "name"
     * argument.
     */
    static String merchantName= "--";
    String amount;
    TextView amountView;
    Button invoiceButton;
    /**
     * Static and replaced on every onCreateView, so the network callbacks dismiss whichever dialog
     * was created last.
     */
    public static ProgressDialog paydialog;
    private TextView titleView = null;
    SharedPreferences prefs;
    int retryCount = 0;
    int pollCount = 0;
    private AlertDialog dialog = null;
    String comment = "";
    String description = "";
    String addlParam1,addlParam2;
    int attemptCount = 0;
    int sequenceNo = 0;
    String merchantId = "";
    String secureToken = "";
    String merchantTxnNo = "";
    String invoiceNo = "";
    String customerEmailId = "";
    String currencyCode = "";
    String deviceId="";
    String paymentInstId="";
    String remarks="";
    String mobileNo = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        paydialog = new ProgressDialog(getActivity());
        paydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        paydialog.setMessage("Please wait..");
        paydialog.setIndeterminate(true);
        // Back can cancel the spinner, but a touch outside it cannot.
        paydialog.setCancelable(true);
        paydialog.setCanceledOnTouchOutside(false);

        prefs = getActivity().getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
        View root = inflater.inflate(R.layout.invoice_processing, container, false);

        invoiceButton = root.findViewById(R.id.buttonInvoice);

        Bundle args = getArguments();
        if (args != null) {
            // A non-numeric Amount throws NumberFormatException from view creation. String.format
            // uses Locale.US, so "150.5" becomes "150.50", with a dot in every locale.
            if(args.getString("Amount") != null) {
                amountView = root.findViewById(R.id.aadharamt);
                // A non-numeric Amount makes Float.parseFloat throw during view creation. When
                // there is no Amount argument, amount stays null.
                Float amountTemp = Float.parseFloat(args.getString("Amount"));
                amount = String.format(Locale.US, "%.2f", amountTemp);

            }
            if(args.getString("name") != null) {
                merchantName = args.getString("name");
            }
            if(args.getString("merchantId") != null) {
                merchantId = args.getString("merchantId");
            }
            if(args.getString("secureToken") != null) {
                secureToken = args.getString("secureToken");
            }
            if(args.getString("customerEmailID") != null) {
                customerEmailId = args.getString("customerEmailID");
            }
            // The argument key is read with exactly this spelling, so callers must use it too.
            if(args.getString("merchatTxnNo") != null) {
                merchantTxnNo = args.getString("merchatTxnNo");
            }
            if(args.getString("invoiceNo") != null) {
                invoiceNo = args.getString("invoiceNo");
            }
            if(args.getString("currencyCode") != null) {
                currencyCode = args.getString("currencyCode");
            }
            if(args.getString("deviceID") != null)
            {
                deviceId = args.getString("deviceID");
            }
            if(args.getString("addlParam1") != null)
            {
                addlParam1 = args.getString("addlParam1");
            }
            if(args.getString("addlParam2") != null)
            {
                addlParam2 = args.getString("addlParam2");
            }
            if(args.getString("mobileNo") != null)
            {
                mobileNo = args.getString("mobileNo");
            }
            if(args.getString("paymentInstID") != null) {

                paymentInstId = args.getString("paymentInstID");

                // Insert a dash after every group of four characters
                paymentInstId = paymentInstId.replaceAll("....", "$0-");
            }
        }
        invoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateInvoice();
            }
        });
        return root;
    }
    private void generateInvoice() {

        // A new client is built on every click; only the connect timeout is raised to 120 seconds,
        // and read and write timeouts keep OkHttp's defaults.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .build();

        paydialog.show();
        Date currentDate = new Date();
        // The due date is today, formatted in the default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        final String dueDate = dateFormat.format(currentDate);

        // Both values are null if nothing has been stored under these keys. OkHttp's addHeader
        // rejects a null value, and the resulting exception is caught below, where the dialog is
        // dismissed.
        final String jwttoken = prefs.getString("jwtTokenNew", null);
        final String userID = prefs.getString("sdkuserId", null);
        // The callbacks post through the application context, which outlives this fragment.
        final Context appContext = getActivity().getApplicationContext();

        try{
            final MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.addFormDataPart("merchantId", merchantId);
            builder.addFormDataPart("emailID", customerEmailId);
            builder.addFormDataPart("mobileNo", mobileNo);
            builder.addFormDataPart("chargeAmount", amount);
            builder.addFormDataPart("desc","Fees");
            builder.addFormDataPart("currencyCode", currencyCode);
            builder.addFormDataPart("dueDate", dueDate);
            builder.addFormDataPart("secureHash", "");
            // chargeAmount and chargeHead1 both carry the same two-decimal amount string.
            builder.addFormDataPart("chargeHead1", amount);
            builder.addFormDataPart("invoiceNo", invoiceNo);

            // FORM sets the multipart/form-data content type.
            MultipartBody requestBody = builder.setType(MultipartBody.FORM).build();
            Request request = new Request.Builder()
                    .url(APISettings.getApiSettings().getSendInvoice())
                    .addHeader("deviceID", "AND:" + deviceId).addHeader("token", jwttoken).addHeader("userID", userID)
                    .addHeader("merchantId", merchantId).addHeader("versionID", "2.0")
                    .post(requestBody).build();

            // enqueue returns at once and runs the callbacks on an OkHttp background thread, which
            // is why all toasts are posted to the main looper.
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {

                    paydialog.dismiss();
                    Handler mainHandler = new Handler(appContext.getMainLooper());
                    Runnable myRunnable = new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(appContext, "Unable to connect to server", Toast.LENGTH_LONG).show();
                        }
                    };
                    mainHandler.post(myRunnable);
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {

                    // The body is read here, off the main thread.
                    final String responseString = response.body().string();
                    final Handler handler = new Handler(appContext.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            paydialog.dismiss();
                            try {

                                // Unparseable JSON or a missing respDescription or responseCode
                                // key falls into the catch below, which only dismisses the dialog
                                // and shows no toast.
                                JSONObject respObj = new JSONObject(responseString);

                                Toast.makeText(appContext, respObj.getString("respDescription"), Toast.LENGTH_LONG).show();
                                // The server description toast is always shown first; "0000" adds
                                // a second, success toast.
                                if(respObj.getString("responseCode").equals("0000"))
                                {
                                    Toast.makeText(appContext, "Invoice generated successfully!", Toast.LENGTH_SHORT).show();
                                }

                            }catch (Exception ex){
                                paydialog.dismiss();
                                ex.printStackTrace();

                            }
                        }
                    });
                }
            });
        }
        catch(Exception e){
            paydialog.dismiss();
            e.printStackTrace();
        }
    }
}
