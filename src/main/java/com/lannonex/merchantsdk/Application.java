/*
 * Configures the merchant SDK: setters store settings in the "AppSdk" shared preferences, and
 * setAppInfo starts a session for a merchant id and app id. If a stored JWT is still valid,
 * setAppInfo goes straight to fetching payment options. Otherwise it posts a login, whose response
 * saves the new token from the Authorization header and then fetches payment options. Both
 * requests run on OkHttp worker threads and post their outcomes to the listener on the main
 * thread; HTTP failures pass through reportFailure, where a 403 clears the token and logs in
 * again.
 */
package com.lannonex.merchantsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Application {
    public static final String QA = "QA";
    public static final String PROD = "PROD";
    /**
     * Set to "Direct" only when setAppInfo finds an unexpired token; fetchPaymentOptions and
     * reportFailure report payment-option results to the listener only in that mode.
     */
    String transactionMode = "";
    /**
     * Shared by every method and network callback; fetchPaymentOptions and reportFailure write
     * through whatever an earlier call left here.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Starts true, so setAppInfo logs in unless a stored token's exp claim proves it still valid.
     */
    Boolean sessionExpired = true;
    public static final String YES = "YES";
    /**
     * The signing-certificate id from computeSignatureId, sent as userID in both requests.
     */
    String userId;
    private boolean aggregatorMode = false;
    private IAppInitializationListener initListener = null;


    /**
     * setTransactionRestrictForConsumerNo API restrict consumer to allow
     * multiple transaction
     *
     * @param context      context
     * @param consumerNo   consumer number
     * @param timeForRetry time for retry
     */
    public void setTransactionRestrictForConsumerNo(Context context, String consumerNo, int timeForRetry) {
        // Each setter reopens the "AppSdk" file and replaces the shared preferences and editor
        // fields, so later calls on this instance reuse them.
        preferences = context.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString("RestrictConsumerPayment", consumerNo).commit();
        // The retry time is stored as a decimal string, for example 30 becomes "30", so readers
        // must parse it back.
        editor.putString("TimeForRetry", String.valueOf(timeForRetry)).commit();

    }

    /**
     * Stores the voice-out setting.
     *
     * @param voiceOut voice-out setting
     * @param context  context
     */
    public void setVoiceOut(String voiceOut, Context context) {
        preferences = context.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString("voiceOut", voiceOut).commit();

    }


    /**
     * This API stores the mid and app id and initializes the SDK session.
     *
     * @param mid             mid
     * @param appId           appId
     * @param context         context
     * @param initListener IAppInitializationListener
     */
    public void setAppInfo(String mid, String appId, final Context context, IAppInitializationListener initListener) {
        if (Utility.isConectionAvailable(context)) {
        } else {
            if (initListener != null) {
                initListener.onFailure("504");
            }
        }
        preferences = context.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString("mid", mid).commit();
        editor.putString("appId", appId).commit();
        // Utility.parseJWT decodes the stored token's payload and its exp claim is checked; any
        // parse failure is swallowed and leaves sessionExpired as it was, which on a new instance
        // means a fresh login.
        if (preferences.getString("jwtTokenNew", null) != null) {
            String tokenStr = preferences.getString("jwtTokenNew", null);
            String AuthToken = Utility.parseJWT(tokenStr);
            String expString = null;
            try {
                JSONObject jsonObject = new JSONObject(AuthToken);
                expString = jsonObject.getString("exp");
                sessionExpired = Utility.IsTokenExpired(expString);
            } catch (Exception e) {
            }
        }
        // With a valid token no login is needed: the listener is kept, and fetchPaymentOptions
        // alone reports success or failure because transactionMode is now Direct.
        if (sessionExpired == false) {
            transactionMode = "Direct";
            this.initListener = initListener;
            // userId must be set before fetchPaymentOptions runs, since that request sends it.
            userId = computeSignatureId(context);
            editor.putString("sdkuserId", userId).commit();
            fetchPaymentOptions(mid, context);
        } else {
            // Created before the request so the callbacks, which run on an OkHttp worker thread,
            // can post listener calls to the main thread.
            final Handler handler = new Handler(context.getMainLooper());

            this.initListener = initListener;


            userId = computeSignatureId(context);


            editor.putString("sdkuserId", userId).commit();


            // Builds {"requestData": {"authHeader": {userID, parentMID, requestedAt}, "payload":
            // {password, userType}}}; the password is Utility.generateSHA of the app id, not the
            // id itself.
            final JSONObject authHeader = new JSONObject();
            JSONObject payloadObj = new JSONObject();
            JSONObject subRequestData = new JSONObject();
            JSONObject mainObj = new JSONObject();
            try {
                authHeader.put("userID", userId);
                authHeader.put("parentMID", mid);
                // requestedAt is put as a Date object, so org.json writes its toString text.
                authHeader.put("requestedAt", new Date());
                payloadObj.put("password", Utility.generateSHA(appId));
                payloadObj.put("userType", "APP");


                subRequestData.put("authHeader", authHeader);
                subRequestData.put("payload", payloadObj);

                mainObj.put("requestData", subRequestData);

                final MediaType JSON
                        = MediaType.parse("application/json; charset=utf-8");

                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(JSON, mainObj.toString());
                Request request = new Request.Builder()
                        .url(APISettings.getApiSettings().getLoginUrl())
                        .post(body)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        reportFailure(504, context, "login");
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        if (response.isSuccessful()) {
                            preferences = context.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
                            editor = preferences.edit();
                            String aadhaarCertificateID;


                            String aadhaarID = preferences.getString("aadhaarCertificateID", null);
                            try {


                                Headers responseHeader = response.headers();
                                String responseStr = response.body().string();

                                JSONObject responseObj = new JSONObject(responseStr);
                                // The HTTP status can be 2xx while the body's
                                // respHeader.responseCode says otherwise: 200 means success, 201
                                // is passed on as "201", and any other value as "101".
                                int responseCode = responseObj.getJSONObject("respHeader").getInt("responseCode");
                                if (responseCode == 200) {
                                    JSONObject respBodyObj = responseObj.getJSONObject("respBody");
                                    System.out.println("body1 " + responseObj.getJSONObject("respHeader"));
                                    JSONObject additionalInfo = respBodyObj.getJSONObject("additionalInfo");
                                    Log.d("headers.....: ", "> " + responseHeader.size());
                                    // Each Authorization header value is committed as the new
                                    // token before fetchPaymentOptions runs, because that call
                                    // reads the token from preferences; with several such headers
                                    // the last one wins.
                                    for (int i = 0, size = responseHeader.size(); i < size; i++) {
                                        // the session token is not written to the log
                                        System.out.println(responseHeader.name(i) + ": "
                                                + (responseHeader.name(i).equalsIgnoreCase("Authorization") ? "***" : responseHeader.value(i)));
                                        if (responseHeader.name(i).equalsIgnoreCase("Authorization")) {
                                            if (responseHeader.value(i) != null) {
                                                preferences.edit().putString("jwtTokenNew", responseHeader.value(i)).commit();
                                            }
                                        }
                                    }
                                    // get and getString throw JSONException for a missing key;
                                    // such a failure, like any JSON error in this handler, is only
                                    // printed and no listener call follows.
                                    aadhaarCertificateID = additionalInfo.get("aadhaarCertificateID").toString();
                                    String bankUpdatedDate = additionalInfo.getString("bankIIN_lastUpdatedAt");

                                    editor.putString("bankupdatedDate", bankUpdatedDate).commit();

                                    if (aadhaarID == null || aadhaarCertificateID == null) {

                                    } else {
                                        if (aadhaarCertificateID.equals(aadhaarID)) {

                                        } else {

                                        }
                                    }
                                    // On a new instance transactionMode is still empty here, so
                                    // fetchPaymentOptions stores the options without reporting,
                                    // and this block alone posts "0000".
                                    fetchPaymentOptions(mid, context);
                                    if (initListener != null) {
                                        Runnable r = new Runnable() {
                                            @Override
                                            public void run() {
                                                initListener.onSuccess("0000");
                                            }
                                        };
                                        handler.post(r);
                                    }

                                } else if (responseCode == 201) {
                                    if (initListener != null) {
                                        final Runnable r1 = new Runnable() {
                                            @Override
                                            public void run() {
                                                initListener.onFailure(String.valueOf(responseCode));
                                            }
                                        };
                                        handler.post(r1);

                                    }
                                } else {
                                    if (initListener != null) {
                                        final Runnable r1 = new Runnable() {
                                            @Override
                                            public void run() {
                                                initListener.onFailure(String.valueOf(101));
                                            }
                                        };
                                        handler.post(r1);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            reportFailure(504, context, "login");
                        }
                    }
                });

            } catch (Exception e) {

            }
        }
    }

    /**
     * Relies on the preferences and editor fields set by an earlier call. A 403 drops the stored
     * token and a new Application logs in again; in Direct mode its result is passed on to this
     * instance's listener. Other codes map to "504": always for "login", and for
     * "paymentopt" only in Direct mode.
     */
    private void reportFailure(int code, Context context, String type) {
        Handler handler = new Handler(context.getMainLooper());
        if (code == 403) {
            editor.remove("jwtTokenNew");
            editor.commit();
            // The replacement instance has no token to read and starts with sessionExpired true,
            // so its setAppInfo takes the login path. It needs mid and appId already stored, since
            // toString on a missing one throws NullPointerException.
            Application application = new Application();
            application.setAppInfo(preferences.getString("mid", null).toString(), preferences.getString("appId", null).toString(), context, new IAppInitializationListener() {
                @Override
                public void onSuccess(String code) {
                    if (transactionMode.equals("Direct") && initListener != null) {
                        initListener.onSuccess(code);
                    }
                }

                @Override
                public void onFailure(String error) {
                    if (transactionMode.equals("Direct") && initListener != null) {
                        initListener.onFailure(error);
                    }
                }
            });
        } else {
            if (type.equals("login")) {
                if (initListener != null) {
                    Runnable r2 = new Runnable() {
                        @Override
                        public void run() {
                            initListener.onFailure(String.valueOf(504));
                        }
                    };
                    handler.post(r2);
                }
            }
            if (type.equals("paymentopt")) {
                if (transactionMode.equals("Direct")) {
                    if (initListener != null) {
                        Runnable r2 = new Runnable() {
                            @Override
                            public void run() {
                                initListener.onFailure(String.valueOf(504));
                            }
                        };
                        handler.post(r2);
                    }
                }
            }
        }
    }


    /**
     * Posts the stored token with the merchant id to the payment-options URL. A body responseCode
     * of 200 saves any new token, stores the option list through savePaymentOptions and the
     * supported POS options under "posOptions"; in Direct mode any other code goes to the listener
     * unchanged. HTTP failures go to reportFailure with the real status, so a 403 here triggers a
     * fresh login.
     */
    private void fetchPaymentOptions(final String mid, final Context context) {
        final Handler handler = new Handler(context.getMainLooper());

        final JSONObject authHeader = new JSONObject();
        JSONObject payloadObj = new JSONObject();
        JSONObject subRequestData = new JSONObject();
        JSONObject mainObj = new JSONObject();
        // Relies on preferences having been opened by the caller; setAppInfo does so before
        // calling here.
        String jwtTokenStr = preferences.getString("jwtTokenNew", null);
        try {
            authHeader.put("userID", userId);
            authHeader.put("parentMID", mid);
            authHeader.put("requestedAt", new Date());
            authHeader.put("jwtToken", jwtTokenStr);
            payloadObj.put("userType", "APP");

            subRequestData.put("authHeader", authHeader);
            subRequestData.put("payload", payloadObj);

            mainObj.put("requestData", subRequestData);
            final MediaType JSON
                    = MediaType.parse("application/json; charset=utf-8");

            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(JSON, mainObj.toString());
            Request request = new Request.Builder()
                    .url(APISettings.getApiSettings().getPaymentOptUrl())
                    .post(body)
                    .build();
            client.newCall(request).enqueue(new Callback() {


                @Override
                public void onFailure(Call call, IOException e) {
                    // A network error carries no status, so it is reported as 504.
                    reportFailure(504, context, "paymentopt");


                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        preferences = context.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
                        editor = preferences.edit();


                        try {

                            Headers responseHeader = response.headers();
                            String responseStr = response.body().string();

                            JSONObject responseObj = new JSONObject(responseStr);

                            int responseCode = responseObj.getJSONObject("respHeader").getInt("responseCode");


                            if (responseCode == 200) {
                                Log.d("headers.....: ", "> " + responseHeader.size());
                                System.out.println("body2 " + responseObj.toString());

                                for (int i = 0, size = responseHeader.size(); i < size; i++) {
                                    // the session token is not written to the log
                                    System.out.println(responseHeader.name(i) + ": "
                                            + (responseHeader.name(i).equalsIgnoreCase("Authorization") ? "***" : responseHeader.value(i)));
                                    if (responseHeader.name(i).equalsIgnoreCase("Authorization")) {
                                        if (responseHeader.value(i) != null) {
                                            preferences.edit().putString("jwtTokenNew", responseHeader.value(i)).commit();
                                        }

                                    }


                                }

                                // getString throws JSONException if either key is missing, and
                                // then neither option list is stored.
                                String paymentOptions = responseObj.getJSONObject("respBody").getString("PaymentOption");
                                String supportedPosOptions = responseObj.getJSONObject("respBody").getString("supportedMposOptions");

                                // An empty option list stores null under "paymentopt" and posts no
                                // success, even in Direct mode; "posOptions" is still stored.
                                if (paymentOptions == null || paymentOptions.equals("")) {
                                    editor.putString("paymentopt", null).commit();
                                } else {

                                    savePaymentOptions(paymentOptions, context);

                                    if (transactionMode.equals("Direct")) {
                                        if (initListener != null) {
                                            Runnable r2 = new Runnable() {
                                                @Override
                                                public void run() {
                                                    initListener.onSuccess("0000");
                                                }
                                            };
                                            handler.post(r2);
                                        }
                                    }
                                }
                                editor.putString("posOptions", supportedPosOptions).commit();
                                Log.d("response ", "> " + responseObj);

                            } else {

                                if (transactionMode.equals("Direct")) {
                                    if (initListener != null) {
                                        Runnable r2 = new Runnable() {
                                            @Override
                                            public void run() {
                                                initListener.onFailure(String.valueOf(responseCode));
                                            }
                                        };
                                        handler.post(r2);
                                    }

                                }


                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                    } else {

                        // Passing the real HTTP status lets reportFailure treat 403 as an expired
                        // session.
                        reportFailure(response.code(), context, "paymentopt");

                    }
                }

            });

        } catch (Exception e) {

        }
    }

    /**
     * Turns a bracketed, quoted, comma-separated list into plain names under "paymentopt". Tokens
     * containing a colon also put their first two colon-separated parts into a map as key and
     * value, and the map is rewritten as JSON under "subpayopt" after each one. Trace for
     * ["UPI","CARD:VISA"]: the names joined with commas give ["UPI","CARD, ; removing ] and quotes
     * gives [UPI,CARD, ; dropping the first and last characters leaves UPI,CARD.
     */
    private void savePaymentOptions(String paymentOptions, Context context) {

        String token[] = paymentOptions.split(",");
        HashMap<String, String> map = new HashMap<>();
        preferences = context.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
        editor = preferences.edit();
        Gson gson = new Gson();

        String paymentOptionList = "";
        for (int i = 0; i < token.length; i++) {

            String optionName = "";
            if (token[i].contains(":")) {
                optionName = token[i].split(":")[0];
                map.put(optionName, token[i].split(":")[1]);
                String mapJson = gson.toJson(map);
                editor.putString("subpayopt", mapJson);
                editor.commit();

            } else {
                optionName = token[i];
            }

            paymentOptionList = paymentOptionList + optionName + ",";
        }

        paymentOptionList = paymentOptionList.replaceAll("]", "").replace("\"", "");
        // Expects one leading character to drop, the opening bracket, and the trailing comma added
        // in the loop.
        paymentOptionList = paymentOptionList.substring(1);
        paymentOptionList = paymentOptionList.substring(0, paymentOptionList.length() - 1);
        editor.putString("paymentopt", paymentOptionList).commit();
    }

    /**
     * Writes each byte as two lowercase hex digits followed by a colon, so {0x0a, (byte) 0xff}
     * gives "0a:ff:". %02x prints a negative byte as its unsigned value, and the trailing colon is
     * left for the caller to strip.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x:", b));
        }
        return sb.toString();
    }

    /**
     * Builds an id from this app's signing certificate: the SHA-1 of the first signature's X.509
     * encoding, written as colon-separated hex without the last colon, followed by the package
     * name, all upper-cased. For digest bytes ab 01 … and package com.example.app, the result
     * starts "AB:01" and ends "COM.EXAMPLE.APP". An exception in the digest step is printed and
     * leaves the result empty.
     */
    private String computeSignatureId(Context context) {
        String pid = "";
        X509Certificate x509cert = null;
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packageName, flags);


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
        try {
            x509cert = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();

        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] certificateDigest = md.digest(x509cert.getEncoded());

            String cer = bytesToHex(certificateDigest);
            cer = cer.substring(0, cer.length() - 1);
            Log.d("Example", "Cer: " + cer);
            pid = cer + packageName;
            pid = pid.toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return pid;
    }


    /**
     * Saves the flag under "useAggregatorMID"; only true switches the shared APISettings URLs to
     * distributor mode, and false leaves them as they are.
     */
    @Deprecated
    public void useAggregatorMID(Boolean aggregatorMid, Context con) {
        preferences = con.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putBoolean("useAggregatorMID", aggregatorMid).commit();
        aggregatorMode = aggregatorMid;
        if (aggregatorMid)
            APISettings.getApiSettings().updateUrlsForDistributorMode();
    }

    /**
     * setEnv API use to set the payment transaction on PROD/QA server.
     *
     * @param env env
     * @throws InvalidParameterException InvalidParameterException
     */


    public void setEnv(String env) throws InvalidParameterException {
        // The constant comes first, so a null env reaches the exception; both branches change the
        // shared APISettings that later requests use.
        if (QA.equals(env)) {
            APISettings.getApiSettings().setBaseUrl("https://qa.merchantpay.example/");
            APISettings.getApiSettings().setSaleBaseUrl("https://qa.merchantpay.example/");

        } else if (PROD.equals(env)) {
            APISettings.getApiSettings().setBaseUrl("https://secure.checkout.example/");
            APISettings.getApiSettings().setSaleBaseUrl("https://secure-ptg.checkout.example/");

        } else {
            throw new InvalidParameterException("Invalid Parameter!!");
        }

    }

    public void setMerchantName(String merchantName,Context con) {
        preferences = con.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString("merchantName",merchantName).commit();

    }
    /**
     * setPosPref API stores the POS preference under "posopt", which the POS payment reads.
     *
     * @param context context
     * @param PosPref POS preference
     */
    public void setPosPref(Context context, String PosPref) {

        preferences = context.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString("posopt", PosPref).commit();
    }

    /**
     * Receives the outcome of setAppInfo. onSuccess gets "0000"; onFailure gets "504" for no
     * connection or a network or HTTP error, "201" or "101" for other login codes, and in Direct
     * mode the payment-options responseCode.
     */
    public interface IAppInitializationListener {

        /**
         * @param code code
         */
        void onSuccess(String code);

        /**
         * @param error error
         */
        void onFailure(String error);
    }
}
