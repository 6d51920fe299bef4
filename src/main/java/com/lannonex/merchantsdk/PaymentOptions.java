/*
 * Presents the merchant's enabled payment methods and starts the one that is chosen. onCreate
 * first checks that the SharedPreferences file "AppSdk" holds both a token and an option list; if
 * either is missing it runs app initialization and relaunches itself once that succeeds. Otherwise
 * it copies the payment fields from Intent extras into instance fields. It then dispatches
 * straight to the PaymentType extra, or fills the card grid from the comma-separated option list.
 * Card clicks read the option stored as a tag on the matching image and pass it to
 * handleOptionClick. QR options post a signed multipart request and open QRCodeActivity with the
 * returned QR string.
 */
package com.lannonex.merchantsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lannonex.merchantsdk.util.PayForm;

import java.io.IOException;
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
 * Shows up to eight payment option cards, or launches a preset option directly. Outcomes go back
 * through setResult and LannoNexSdk.onPaymentResponse, using codes 2, 3 and 4.
 */
public class PaymentOptions extends Activity {

    /**
     * Eight fixed slots, paired by index with imageView1 to imageView8; loadPaymentOptions fills
     * them in list order, so the stored option list must hold at most eight entries.
     */
    CardView cardView1,cardView2,cardView3,cardView4,cardView5,cardView6,cardView7,cardView8;
    ImageView imageView1,imageView2,imageView3,imageView4,imageView5,imageView6,imageView7,imageView8;
    SharedPreferences prefs;
    int counter=0;
    private static PaymentOptions instance;
    /**
     * Added to the pay form only when it is non-empty and contains "@".
     */
    String upiAlias ="";
    /**
     * Empty-string defaults mean an absent extra is sent as an empty form value rather than as
     * null.
     */
    String amount = "";
    String merchantTxnNo = "";
    String merchantId = "";
    String currencyCode = "";
    String secureToken = "";
    String customerEmail = "";
    String invoiceNo = "";
    String mobileNo ="";
    String paymentType ="";
    /**
     * Either "U" or "B", set by generateQr; the response callback and genrateQRFuncion both read
     * it when the response arrives, so it reflects the most recent generateQr call.
     */
    String qrType;
    String qrData = "";
    String qrCodeCopy="";
    String qrCodeBackup="";
    /**
     * Static and recreated in each onCreate; shown while a QR request is in flight and dismissed
     * in both of its callbacks.
     */
    public static ProgressDialog paydialog;

    ProgressDialog initDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_dialog);

        this.instance = this;

        cardView1 = (CardView) findViewById(R.id.c1);
        cardView2 = (CardView) findViewById(R.id.c2);
        cardView3 = (CardView) findViewById(R.id.c3);
        cardView4 = (CardView) findViewById(R.id.c4);
        cardView5 = (CardView) findViewById(R.id.c5);
        cardView6 = (CardView) findViewById(R.id.c6);
        cardView7 = (CardView) findViewById(R.id.c7);
        cardView8 = (CardView) findViewById(R.id.c8);

        imageView1 = (ImageView) findViewById(R.id.i1);
        imageView2 = (ImageView) findViewById(R.id.i2);
        imageView3 = (ImageView) findViewById(R.id.i3);
        imageView4 = (ImageView) findViewById(R.id.i4);
        imageView5 = (ImageView) findViewById(R.id.i5);
        imageView6 = (ImageView) findViewById(R.id.i6);
        imageView7 = (ImageView) findViewById(R.id.i7);
        imageView8 = (ImageView) findViewById(R.id.i8);

//******************Hide Card Views******************************
        cardView1.setVisibility(View.GONE);
        cardView2.setVisibility(View.GONE);
        cardView3.setVisibility(View.GONE);
        cardView4.setVisibility(View.GONE);
        cardView5.setVisibility(View.GONE);
        cardView6.setVisibility(View.GONE);
        cardView7.setVisibility(View.GONE);
        cardView8.setVisibility(View.GONE);


        // Built before any dispatch because generateQr shows it, including when onCreate
        // dispatches directly from the PaymentType extra.
        paydialog = new ProgressDialog(this);
        paydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        paydialog.setMessage("Please wait..");
        paydialog.setIndeterminate(true);
        paydialog.setCanceledOnTouchOutside(false);

        // finish() only schedules the close, so when the device is offline the rest of onCreate
        // still runs on this pass.
        checkConnection();
        // Private prefs file that supplies the token, the option list, "mid", "appId" and
        // "merchantName" used below.
        prefs = getSharedPreferences("AppSdk" , Context.MODE_PRIVATE);


        // Initialization is needed when either the token or the option list is absent.
        if (prefs.getString("jwtTokenNew", null) == null || prefs.getString("paymentopt", null) == null)
        {
            // Reached only when the token is missing; an option list stored as an empty string
            // yields result 4 straight away, and initialization is skipped.
            if (prefs.getString("paymentopt", null) != null && prefs.getString("paymentopt", null).equals(""))
            {
                Intent output = new Intent();
                setResult(4, output);
                finish();
                return;
            }

            initDialog = new ProgressDialog(this);
            initDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            initDialog.setMessage("Initializing..Please wait!");
            initDialog.setIndeterminate(true);
            initDialog.setCanceledOnTouchOutside(false);
            initDialog.show();

            // Both keys must already be stored here, because getString returns null for a missing
            // key and toString on that null throws.
            String mid = prefs.getString("mid",null).toString();
            String appId =prefs.getString("appId",null).toString();

            Application phonePe = new Application();
            phonePe.setAppInfo(mid, appId,getApplicationContext(), new Application.IAppInitializationListener() {
                @Override
                public void onSuccess(String status) {
                    // Finishing and then starting the same Intent relaunches the activity with
                    // identical extras, so the fresh onCreate repeats the prefs check with
                    // whatever initialization stored.
                    initDialog.dismiss();
                    finish();
                    startActivity(getIntent());
                }

                @Override
                public void onFailure(String error)
                {
                    initDialog.dismiss();
                    int retCode;
                    // The error strings "201" and "205" map to result 4 and anything else maps to
                    // 3. The code is delivered both as the activity result and through
                    // onPaymentResponse with request code 0.
                    if(error.equals("201") || error.equals("205"))
                    {
                        retCode = 4;
                    }
                    else
                    {
                        retCode = 3;
                    }
                    Intent output = new Intent();
                    setResult(retCode, output);
                    finish();
                    LannoNexSdk.onPaymentResponse(0, retCode, output);
                }
            });

            // Stops onCreate here so nothing below runs against missing prefs while initialization
            // is still pending.
            return;
        }

        // The raw string is kept in amount for the server; only the label is formatted. For
        // example, "150" is displayed as "Rs. 150.00". A non-numeric value makes Float.parseFloat
        // throw NumberFormatException.
        if (getIntent().getSerializableExtra("Amount") != null)
        {
            amount = getIntent().getSerializableExtra("Amount").toString();

            //Format Amount
            Float amt = Float.parseFloat(amount);

            TextView amountView = (TextView) findViewById(R.id.amt);
            amountView.setText("Rs. " + String.format("%.2f", amt));

        }

        // Each extra is copied with toString only when present; an absent one leaves the
        // empty-string default.
        if ((getIntent().getSerializableExtra("MerchantTxnNo") != null))
        {
            merchantTxnNo = getIntent().getSerializableExtra("MerchantTxnNo").toString();
        }
        if ((getIntent().getSerializableExtra("CurrencyCode") != null))
        {
            currencyCode = getIntent().getSerializableExtra("CurrencyCode").toString();
        }
        if ((getIntent().getSerializableExtra("MerchantID") != null))
        {
            merchantId = getIntent().getSerializableExtra("MerchantID").toString();
        }
        if ((getIntent().getSerializableExtra("SecureToken") != null))
        {
            secureToken = getIntent().getSerializableExtra("SecureToken").toString();
        }
        if ((getIntent().getSerializableExtra("CustomerEmailID") != null))
        {
            customerEmail = getIntent().getSerializableExtra("CustomerEmailID").toString();
        }
        if ((getIntent().getSerializableExtra("InvoiceNo") != null))
        {
            invoiceNo = getIntent().getSerializableExtra("InvoiceNo").toString();
        }
        if ((getIntent().getSerializableExtra("MobileNo") != null))
        {
            mobileNo = getIntent().getSerializableExtra("MobileNo").toString();
        }
        if ((getIntent().getSerializableExtra("PaymentType") != null))
        {
            paymentType = getIntent().getSerializableExtra("PaymentType").toString();
        }

        TextView merchantNameView = (TextView) findViewById(R.id.merchntName);

        // Falls back to "-" when no merchant name has been stored.
        if (prefs.getString("merchantName", null) != null)
        {
            merchantNameView.setText(prefs.getString("merchantName", null));
        }
        else
        {
            merchantNameView.setText("-");
        }

        // A PaymentType extra bypasses the card grid. Here "upi" builds a pay form through
        // launchNetBanking with "UPI", while tapping a upi card requests a UPI QR instead. An
        // unrecognised value launches nothing and leaves every card hidden.
        if (paymentType != null && !paymentType.equals(""))
        {
            if (paymentType.equals("card"))
            {
                //Card Launch
                launchCard(paymentType.toUpperCase());

            }
            else if (paymentType.equals("nb"))
            {
                //NB Launch
                launchNetBanking(paymentType.toUpperCase());

            }
            else if (paymentType.equals("upi"))
            {
                //UPI Launch
                launchNetBanking(paymentType.toUpperCase());

            }
            else if (paymentType.equals("bharatqr"))
            {
                //BharatQR Launch
                launchBharatQr(paymentType.toUpperCase());

            }
            else if (paymentType.equals("aadhaar"))
            {
                //Adhaar Launch
                showAadhaar();

            }
            else if (paymentType.equals("wallet"))
            {
                //Wallet Launch
                launchWallet(paymentType.toUpperCase());

            }
            else if (paymentType.equals("sms"))
            {
                //SMS Launch
                showSms();

            }


        }
        else
        {
            // Reached only when the initialization branch was skipped, so paymentopt is known to
            // be non-null here.
            String opt = prefs.getString("paymentopt", null).toString();
            loadPaymentOptions(opt);
        }

    }

    /**
     * Reports code 3 through onPaymentResponse only; unlike handleOptionClick, it sets no activity
     * result.
     */
    private void checkConnection()
    {
        if (!Utility.isConectionAvailable(getApplicationContext()))
        {
            LannoNexSdk.onPaymentResponse(0, 3, new Intent());
            finish();
        }
    }

    /**
     * Example: "card,upi" splits into two entries. Cards 1 and 2 become visible, their images load
     * from the images path plus "card.jpg" and "upi.jpg", and each image is tagged with its
     * option.
     */
    private void loadPaymentOptions(String paymentOpt) {

        String[] paymentOptions = paymentOpt.split(",");
        int i = 0;

        CardView[] cardviews = new CardView[] {
                cardView1, cardView2, cardView3, cardView4,
                cardView5, cardView6, cardView7, cardView8
        };

        ImageView[] imageviews = new ImageView[] {
                imageView1, imageView2, imageView3, imageView4,
                imageView5, imageView6, imageView7, imageView8
        };

        for (String opt : paymentOptions) {

            //****************************Make Visible Image view ******************************

            CardView cardview = cardviews[i];
            cardview.setVisibility(View.VISIBLE);

            //****************************Image Display logic ******************************

            //To Set Image from URL
            String url = APISettings.getApiSettings().getPaymentoptionsImagesPath() + opt + ".jpg";
            // The tag goes on the image rather than the card because the click handlers read it
            // from imageViewN.
            ImageView imageview = imageviews[i];
            // DiskCacheStrategy.DATA caches the original downloaded image bytes, so later loads of
            // the same URL can come from disk.
            Glide.with(this)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.DATA) //Caching
                    .into(imageview);

            imageview.setTag(R.string.paymentOptTagID, opt);

            i++;
        }
    }

    /**
     * All eight handlers follow one pattern: read the option tag from the image with the same
     * number and pass it on. A card only carries a tag after loadPaymentOptions has filled its
     * slot.
     */
    public void Onclickcard1(View view) {
        String pmtOpt = imageView1.getTag(R.string.paymentOptTagID).toString();
        handleOptionClick(pmtOpt);
    }

    public void Onclickcard2(View view) {
        String pmtOpt = imageView2.getTag(R.string.paymentOptTagID).toString();
        handleOptionClick(pmtOpt);
    }

    public void Onclickcard3(View view) {
        String pmtOpt = imageView3.getTag(R.string.paymentOptTagID).toString();
        handleOptionClick(pmtOpt);
    }

    public void Onclickcard4(View view) {
        String pmtOpt = imageView4.getTag(R.string.paymentOptTagID).toString();
        handleOptionClick(pmtOpt);
    }

    public void Onclickcard5(View view) {
        String pmtOpt = imageView5.getTag(R.string.paymentOptTagID).toString();
        handleOptionClick(pmtOpt);
    }

    public void Onclickcard6(View view) {
        String pmtOpt = imageView6.getTag(R.string.paymentOptTagID).toString();
        handleOptionClick(pmtOpt);
    }

    public void Onclickcard7(View view) {
        String pmtOpt = imageView7.getTag(R.string.paymentOptTagID).toString();
        handleOptionClick(pmtOpt);
    }

    public void Onclickcard8(View view) {
        String pmtOpt = imageView8.getTag(R.string.paymentOptTagID).toString();
        handleOptionClick(pmtOpt);
    }


    /**
     * When offline, sets result 3 and finishes without calling onPaymentResponse. An option string
     * that matches no branch does nothing.
     */
    private void handleOptionClick(String paymentOption) {

        if (!Utility.isConectionAvailable(getApplicationContext())) {
            Intent output1 = new Intent();
            setResult(3, output1);
            finish();
        }
        else {
            // Unlike the direct PaymentType path, a tapped upi card requests a UPI QR code rather
            // than a pay form.
            if (paymentOption.equals("upi")) {
                //UPI view
                generateQr("U");
            }
            else if (paymentOption.equals("card")) {
                //Card view
                launchCard(paymentOption.toUpperCase());
            }
            else if (paymentOption.equals("nb"))
            {
                //NB Launch
                launchNetBanking(paymentOption.toUpperCase());
            }
            else if (paymentOption.equals("bharatqr"))
            {
                //Bharat QR Launch
                launchBharatQr(paymentOption.toUpperCase());
            }
            else if (paymentOption.equals("other"))
            {
                showOther();

            }
            else if (paymentOption.equals("aadhaar"))
            {
                showAadhaar();

            }
            else if (paymentOption.equals("sms"))
            {
                showSms();

            }
            else if (paymentOption.equals("wallet"))
            {
                launchWallet(paymentOption.toUpperCase());
            }

        }

    }

    // ****************** Pay form building per payment option ****************************

    private void launchWallet(String paymentOption) {

        // The upper-cased value, for example "WALLET", matches none of CARD, NB or UPI, so the
        // form carries no paymentMode or payType.
        String formUrl = buildPayFormHtml(paymentOption);
        System.out.println("formUrl====" + formUrl);
        Log.d("formurl==",formUrl);
    }

    private void launchCard(String paymentOption) {

        String formUrl = buildPayFormHtml(paymentOption);
        System.out.println("formUrl====" + formUrl);
        Log.d("formurl==",formUrl);
    }

   private void launchNetBanking(String paymentOption) {

        String formUrl = buildPayFormHtml(paymentOption);
        System.out.println("formUrl====" + formUrl);
        Log.d("formurl==",formUrl);
    }

    /**
     * The argument is ignored; this always requests a Bharat QR by passing "B".
     */
    private void launchBharatQr(String paymentOption) {

        generateQr("B");
    }

    private void showOther() {
        Toast.makeText(PaymentOptions.this, "other" , Toast.LENGTH_LONG).show();
    }

    private void showAadhaar() {
        Toast.makeText(PaymentOptions.this, "aadhar" , Toast.LENGTH_LONG).show();
    }

    private void showSms() {
        Toast.makeText(PaymentOptions.this, "SMS" , Toast.LENGTH_LONG).show();
    }


    //******************PayForm Data **************************

    private String buildPayFormHtml(String pmtMode)
    {
        // This local prefs reads the same "AppSdk" file as the field and shadows it within this
        // method.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("AppSdk", Context.MODE_PRIVATE);

        // TreeMap keeps the keys in sorted order, so PayForm always receives the same fields in
        // the same order.
        TreeMap<String,String> valueMap = new TreeMap<String, String>();
        valueMap.put("amount", amount);
        valueMap.put("currencyCode", currencyCode);
        valueMap.put("merchantID", merchantId);
        valueMap.put("merchantTxnNo", merchantTxnNo);

        // Compared case-insensitively; paymentMode receives the value exactly as passed, which
        // callers have already upper-cased.
        if (pmtMode.equalsIgnoreCase("CARD") || pmtMode.equalsIgnoreCase("NB") || pmtMode.equalsIgnoreCase("UPI")) {
            valueMap.put("paymentMode", pmtMode);
            valueMap.put("payType", "1");

            if (!upiAlias.equals("") && upiAlias.contains("@")) {
                valueMap.put("customerUPIAlias", upiAlias);
            }
        }

        // aggregatorID is added when the Intent's merchant differs from the stored mid. For
        // example, stored "M1" and Intent "M2" give merchantID=M2 and aggregatorID=M1.
        if (!merchantId.equals(prefs.getString("mid", null).toString())) {
            valueMap.put("aggregatorID", prefs.getString("mid", null));
        }


        //Common
        valueMap.put("transactionType", "SALE");
        // Sent as "Y" for every payment mode.
        valueMap.put("secureTokenHash", "Y");
        valueMap.put("customerEmailID", customerEmail);

        return PayForm.getPayFormHtml(getApplicationContext(), secureToken, valueMap);
    }

    /**
     * Always returns null; the outcome arrives later through the Callback, which either opens
     * QRCodeActivity or reports a code to LannoNexSdk.
     */
    private String generateQr(String qrType) {

        // A new client is built on every call, with a 120-second connect timeout.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(120, TimeUnit.SECONDS)
                .build();

        this.qrType = qrType;

        //Secure Hash & Hash value
        TreeMap<String, String> valueMap = new TreeMap<String, String>();

        valueMap.put("merchantID", merchantId);
        valueMap.put("amount", amount);
        valueMap.put("currency", currencyCode);
        valueMap.put("merchantRefNo", merchantTxnNo);
        valueMap.put("emailID", customerEmail);
        valueMap.put("secureTokenHash", "Y");

        // The optional fields are included only when they are non-empty, both here and in the
        // multipart body.
        if(invoiceNo!=null&&!invoiceNo.equals("")) {
            valueMap.put("invoiceNo", invoiceNo);
        }
        if(mobileNo!=null&&!mobileNo.equals("")) {
            valueMap.put("mobileNo", mobileNo);
        }

        if(!merchantId.equals(prefs.getString("mid", null).toString())) {
            valueMap.put("aggregatorID", prefs.getString("mid", null));
        }

        // The hash is computed from the sorted map before the body is built, and it is then sent
        // as its own secureHash part.
        String secureHash = Utility.prepareSecureHash(secureToken,valueMap);

        try {

            Context context = getApplicationContext();

            //Loading Dialog
            paydialog.show();

            // The parts mirror valueMap one for one, plus secureHash.
            MultipartBody.Builder multipartBodyBuilder  = new MultipartBody.Builder();
            multipartBodyBuilder.addFormDataPart ("merchantID",merchantId);
            multipartBodyBuilder.addFormDataPart ("amount", amount);
            multipartBodyBuilder.addFormDataPart ("currency", currencyCode);
            multipartBodyBuilder.addFormDataPart ("merchantRefNo", merchantTxnNo);
            multipartBodyBuilder.addFormDataPart ("emailID", customerEmail);
            multipartBodyBuilder.addFormDataPart("secureTokenHash", "Y");
            multipartBodyBuilder.addFormDataPart("secureHash", secureHash);

            if(invoiceNo!=null&&!invoiceNo.equals("")) {
                multipartBodyBuilder.addFormDataPart("invoiceNo", invoiceNo);
            }
            if(mobileNo!=null&&!mobileNo.equals("")) {
                multipartBodyBuilder.addFormDataPart("mobileNo", mobileNo);
            }

            if(!merchantId.equals(prefs.getString("mid", null).toString())) {
                multipartBodyBuilder.addFormDataPart("aggregatorID", prefs.getString("mid", null));
            }

            // FORM sets the multipart/form-data content type.
            MultipartBody requestBody = multipartBodyBuilder.setType(MultipartBody.FORM).build();

            Request.Builder requestBuilder = new Request.Builder().url(APISettings.getApiSettings().getGenerateQr())
                    .post(requestBody);

            Request request = requestBuilder.build();

            Call call = client.newCall(request);

            // enqueue returns at once; OkHttp runs both callbacks on a background thread, which is
            // why UI work is posted through runOnUiThread.
            call.enqueue(new Callback()
            {

                @Override
                public void onFailure(Call call, IOException e)
                {
                    // A transport failure reports code 3 without finishing the activity.
                    paydialog.dismiss();

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            LannoNexSdk.onPaymentResponse(0, 3, new Intent());
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException
                {
                    // The body is read here, off the UI thread.
                    final String responseString = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            paydialog.dismiss();

                            try {

                                Headers responseHeaders = response.headers();
                                // The expected shape is respHeader.returnCode, plus
                                // respBody.bharatQR or respBody.upiQR on success.
                                JSONObject jsonObject = new JSONObject(responseString);

                                JSONObject jsonResponseHeader = jsonObject.getJSONObject("respHeader");
                                int retCode = jsonResponseHeader.getInt("returnCode");

                                // Code 200 opens the QR view, and 101 refreshes the stored token
                                // from the response headers and then reports code 2. Any other
                                // returnCode reports nothing; the spinner closes and the grid
                                // stays open.
                                if (retCode == 200) {

                                    JSONObject jsonBody = jsonObject.getJSONObject("respBody");

                                    // qrType is read when the response arrives, so it reflects the
                                    // last generateQr call.
                                    if(PaymentOptions.this.qrType.equals("B")){

                                        qrData = jsonBody.get("bharatQR").toString();

                                        //Launch Bharat QR View
                                        if (!qrData.equals("")) {
                                            qrCodeCopy = qrData;
                                            qrCodeBackup = qrData;
                                            genrateQRFuncion(qrData);
                                        } else {
                                            paydialog.dismiss();
                                            Toast.makeText(getApplicationContext(), "Unable to generate QR ", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else if(PaymentOptions.this.qrType.equals("U")){

                                        // The "U" branch mirrors the "B" branch but reads the
                                        // upiQR field instead.
                                        qrData = jsonBody.get("upiQR").toString();

                                        //Launch UPI QR View
                                        if (!qrData.equals("")) {
                                            qrCodeCopy = qrData;
                                            qrCodeBackup = qrData;
                                            genrateQRFuncion(qrData);
                                        } else {
                                            paydialog.dismiss();
                                            Toast.makeText(getApplicationContext(), "Unable to generate QR ", Toast.LENGTH_LONG).show();
                                        }

                                    }

                                }
                                else if (retCode == 101) {
                                    // context was captured in the enclosing try block, because
                                    // getApplicationContext is not called from this inner
                                    // Runnable.
                                    SharedPreferences prefs = context.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
                                    Utility.updateAccessTokenokhttp(prefs, responseHeaders);

                                    LannoNexSdk.onPaymentResponse(0, 2, new Intent());
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();

                                // A malformed or unexpected response body is reported with the
                                // same code 2 as the 101 case.
                                LannoNexSdk.onPaymentResponse(0, 2, new Intent());

                            }
                        }
                    });
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passes the QR string and the current qrType as extras, then swaps in fade animations for the
     * transition.
     */
    protected void genrateQRFuncion(String qrData) {

        Intent intent = new Intent(PaymentOptions.this, QRCodeActivity.class);
        intent.putExtra("qrstring",qrData);
        intent.putExtra("qrType",qrType);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 3, the child's resultCode and data are passed unchanged to the caller
        // and to onPaymentResponse, and this activity finishes.
        if (requestCode == 3 && data != null) {
                Intent output = new Intent();
                setResult(resultCode, data);
                finish();
                LannoNexSdk.onPaymentResponse(0, resultCode, data);
        }
    }
}
