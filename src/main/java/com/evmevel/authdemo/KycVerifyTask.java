/*
 * Runs one Authentication SDK request for KycFragment off the main thread and turns the JSON reply
 * into view changes or result callbacks. onPreExecute shows a progress dialog. doInBackground
 * builds Authentication from the fragment's request JSON and calls generateOTP or doKYC depending
 * on the parameters' service type. onPostExecute works on the main thread. An OTP reply updates
 * the status banner and starts the resend countdown. A KYC reply goes to onDialogResultkycresponse
 * or onDialogResultkycError and closes the fragment. Failures are reported through
 * AppUtils.sendResult.
 */
package com.evmevel.authdemo;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.evmevel.xop.codec.StringCipher;
import com.evmevel.xop.utills.AppUtils;
import com.evmevel.xop.utills.CryptoUtils;
import com.evmevel.xop.utills.FieldKeys;
import com.evmevel.zenx.gateway.api.sdk.AuaKuaParameters;
import com.evmevel.zenx.gateway.api.sdk.AuaKuaResponse;
import com.evmevel.zenx.gateway.api.sdk.Authentication;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class KycVerifyTask extends AsyncTask<AuaKuaParameters, Void, String> {
    Activity activity;
    String aadhaarNumber;
    Authentication authentication;
    /**
     * Written only by doInBackground; it stays null when the call threw or no service type
     * matched, and onPostExecute treats that as failure.
     */
    AuaKuaResponse authResponse;
    String dob;
    DialogFragment dialog;
    String encodedData;
    String gender;
    final KycFragment kycFragment;
    String kycMessage;
    String message;
    String name;
    /**
     * Created and shown in onPreExecute, dismissed at the start of onPostExecute.
     */
    private ProgressDialog progressDialog;
    JSONObject responseJson = null;
    /**
     * Empty after an OTP request, the request's own service type after a KYC request, and null if
     * neither branch ran; onPostExecute branches on it.
     */
    String serType;
    String status;
    String txnId;

    /**
     * errorMessage is doInBackground's result: the exception message, or null when no exception
     * occurred.
     */
    @Override
    protected void onPostExecute(String errorMessage) {
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        // Must come before the serType test: when no service type matched, serType is still null
        // and that comparison would throw.
        if (this.authResponse == null) {
            // the call threw or the service type matched none: report it as a failed call
            AppUtils.sendResult(String.valueOf(HttpURLConnection.HTTP_INTERNAL_ERROR), errorMessage, this.kycFragment.transactionId, this.kycFragment.resultListener);
            this.kycFragment.dismiss();
            return;
        }
        // Non-empty serType means a KYC reply; the else branch handles the OTP reply.
        if (!this.serType.equalsIgnoreCase("")) {
            // For one decoded auth type the device state in CryptoUtils is switched off before the
            // reply is read.
            if (this.kycFragment.authType.equalsIgnoreCase(StringCipher.decode(""))) {
                CryptoUtils.setDeviceState(false);
            }
            try {
                // getString throws JSONException when a key is missing, so one absent field sends
                // the whole reply to the catch, which reports the SDK status and description.
                JSONObject jSONObject = new JSONObject(this.authResponse.getResponse());
                this.message = jSONObject.getString(StringCipher.decode(""));
                this.dob = jSONObject.getString(StringCipher.decode(""));
                this.status = jSONObject.getString(StringCipher.decode(""));
                this.name = jSONObject.getString(StringCipher.decode(""));
                this.gender = jSONObject.getString(StringCipher.decode(""));
                this.txnId = jSONObject.getString(StringCipher.decode(""));
                this.aadhaarNumber = jSONObject.getString(StringCipher.decode(""));
                this.kycMessage = jSONObject.getString(StringCipher.decode(""));
                this.encodedData = jSONObject.getString(StringCipher.decode(""));
                // Without encoded data, a status equal to the empty literal fills only message,
                // dob, name, txnId and number in the response callback, with empty strings in
                // every other slot; any other status goes to the error callback.
                if (this.encodedData.isEmpty()) {
                    if (this.status.equalsIgnoreCase("")) {
                        this.kycFragment.resultListener.onDialogResultkycresponse("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", this.message, this.dob, this.name, "", this.txnId, this.aadhaarNumber, "", "", "");
                        this.kycFragment.dismiss();
                        return;
                    }
                    this.kycFragment.resultListener.onDialogResultkycError(this.status, this.message, this.name, this.dob, this.gender, this.kycMessage, this.txnId, this.aadhaarNumber, "");
                    this.kycFragment.dismiss();
                } else if (!this.encodedData.isEmpty() && this.status.equalsIgnoreCase("")) {
                    if (this.status.equalsIgnoreCase("")) {
                        // The payload is Base64-decoded as UTF-8 XML; parseResponseXml fills the
                        // fragment fields that are then passed in order with the raw reply.
                        String responseXml = new String(Base64.decode(this.encodedData, Base64.DEFAULT), StandardCharsets.UTF_8);
                        if (!responseXml.isEmpty()) {
                            this.kycFragment.parseResponseXml(responseXml);
                            this.kycFragment.resultListener.onDialogResultkycresponse(this.kycFragment.responseTxnId, this.kycFragment.responseCustom, this.kycFragment.responseStatus, this.kycFragment.responseInfo, this.kycFragment.responseCode, this.kycFragment.responseTxn, this.kycFragment.responseLanguage, this.kycFragment.responseVersion, this.kycFragment.responseAttribute, this.kycFragment.responseFormat, this.kycFragment.responseSubAuth2, this.kycFragment.responseTag, this.kycFragment.responseMsg, this.kycFragment.responseTimestamp, this.kycFragment.responseSubAuth, this.kycFragment.responseStatus2, this.message, this.dob, this.name, this.kycFragment.responseText, this.txnId, this.aadhaarNumber, this.kycFragment.responseUdc, this.kycFragment.responseUid, this.authResponse.getResponse());
                            this.kycFragment.dismiss();
                        } else {
                            // An empty decoded payload only shows a toast and leaves the fragment
                            // open.
                            Toast.makeText(this.activity, StringCipher.decode(""), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        this.kycFragment.resultListener.onDialogResultkycError(this.status, this.message, this.name, this.dob, this.gender, this.kycMessage, this.txnId, this.aadhaarNumber, this.authResponse.getResponse());
                        this.kycFragment.dismiss();
                    }
                } else {
                    // Encoded data present but a different status: error callback with the raw
                    // reply.
                    this.kycFragment.resultListener.onDialogResultkycError(this.status, this.message, this.name, this.dob, this.gender, this.kycMessage, this.txnId, this.aadhaarNumber, this.authResponse.getResponse());
                    this.kycFragment.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.sendResult(String.valueOf(this.authResponse.getStatus()), this.authResponse.getStatusDescription(), this.kycFragment.transactionId, this.kycFragment.resultListener);
                this.kycFragment.dismiss();
            }
        } else {
            // OTP reply: the same keys are read, and the name is also kept in FieldKeys.unsetKey.
            try {
                this.responseJson = new JSONObject(this.authResponse.getResponse());
                this.status = this.responseJson.getString(StringCipher.decode(""));
                this.message = this.responseJson.getString(StringCipher.decode(""));
                this.name = this.responseJson.getString(StringCipher.decode(""));
                this.dob = this.responseJson.getString(StringCipher.decode(""));
                this.txnId = this.responseJson.getString(StringCipher.decode(""));
                this.aadhaarNumber = this.responseJson.getString(StringCipher.decode(""));
                this.gender = this.responseJson.getString(StringCipher.decode(""));
                this.kycMessage = this.responseJson.getString(StringCipher.decode(""));
                this.encodedData = this.responseJson.getString(StringCipher.decode(""));
                FieldKeys.unsetKey = this.name;
                // On success the banner gets the checked icon and decoded text, the send-OTP block
                // gives way to OTP entry, and a 60-second countdown with one-second ticks hides
                // the resend link until it ends.
                if (this.status.equals("")) {
                    this.kycFragment.linearError.setBackgroundColor(Color.parseColor(StringCipher.decode("")));
                    this.kycFragment.tvError.setTextColor(Color.parseColor(StringCipher.decode("")));
                    this.kycFragment.imgError.setImageResource(R.drawable.checked);
                    this.kycFragment.tvError.setText(StringCipher.decode(""));
                    this.kycFragment.llSendOtpCl.setVisibility(View.GONE);
                    this.kycFragment.llOtpAuth.setVisibility(View.VISIBLE);
                    new OtpCountDownTimer(this, 60000L, 1000L).start();
                } else {
                    // On failure the reply's kycMessage is shown; the OTP blocks keep their
                    // current visibility.
                    this.kycFragment.linearError.setBackgroundColor(Color.parseColor(StringCipher.decode("")));
                    this.kycFragment.imgError.setImageResource(R.drawable.error);
                    this.kycFragment.tvError.setTextColor(Color.parseColor(StringCipher.decode("")));
                    this.kycFragment.linearError.setVisibility(View.VISIBLE);
                    this.kycFragment.tvError.setText(this.kycMessage);
                }
                // Shows the banner in both cases.
                this.kycFragment.linearError.setVisibility(View.VISIBLE);
            } catch (JSONException e2) {
                e2.printStackTrace();
                AppUtils.sendResult(String.valueOf(this.authResponse.getStatus()), this.authResponse.getStatusDescription(), this.kycFragment.transactionId, this.kycFragment.resultListener);
                this.kycFragment.dismiss();
            }
        }
    }

    /**
     * On the main thread before the request; touches outside the dialog do not dismiss it.
     */
    @Override
    protected void onPreExecute() {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this.activity);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setMessage(StringCipher.decode(""));
            this.progressDialog.show();
        }
    }

    /**
     * Only the first parameters object is used. An exception returns its message; a service type
     * matching neither branch returns null. Both leave authResponse null, so onPostExecute reports
     * an internal error with that message.
     */
    @Override
    protected String doInBackground(AuaKuaParameters... auaKuaParametersArr) {
        try {
            this.authentication = new Authentication(this.kycFragment.requestJson);
            if (auaKuaParametersArr[0].getSERTYPE().equalsIgnoreCase("")) {
                this.serType = "";
                this.authResponse = this.authentication.generateOTP(auaKuaParametersArr[0]);
            } else if (auaKuaParametersArr[0].getSERTYPE().equalsIgnoreCase(StringCipher.decode("")) || auaKuaParametersArr[0].getSERTYPE().equalsIgnoreCase(StringCipher.decode("")) || auaKuaParametersArr[0].getSERTYPE().equalsIgnoreCase(StringCipher.decode("")) || auaKuaParametersArr[0].getSERTYPE().equalsIgnoreCase(StringCipher.decode("")) || auaKuaParametersArr[0].getSERTYPE().equalsIgnoreCase(StringCipher.decode(""))) {
                this.serType = auaKuaParametersArr[0].getSERTYPE();
                this.authResponse = this.authentication.doKYC(auaKuaParametersArr[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
        return null;
    }

    /**
     * The dialog and activity are kept in fields; the activity also hosts the progress dialog and
     * toasts.
     */
    public KycVerifyTask(KycFragment kycFragment, DialogFragment dialogFragment, Activity activity) {
        this.kycFragment = kycFragment;
        this.dialog = dialogFragment;
        this.activity = activity;
    }
}
