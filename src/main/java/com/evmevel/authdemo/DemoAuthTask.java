/*
 * Runs a demographic authentication call off the main thread and hands the parsed result to the
 * owning DemoDataFragment. doInBackground builds an Authentication from the owner's jsonConfig and
 * calls DoDemoAuth only when the service type matches a fixed value, storing the reply in
 * authResponse. onPostExecute then reads that field on the main thread. For one auth type, a
 * non-OK status fills the owner's error views. Otherwise the reply JSON is copied field by field
 * into the owner, an optional Base64 XML payload is decoded and parsed, and the owner's
 * resultListener receives the values before the fragment is dismissed.
 */
package com.evmevel.authdemo;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;

import com.evmevel.zenx.gateway.api.sdk.AuaKuaParameters;
import com.evmevel.zenx.gateway.api.sdk.AuaKuaResponse;
import com.evmevel.zenx.gateway.api.sdk.Authentication;

import com.evmevel.xop.utills.AppUtils;
import com.evmevel.xop.utills.FieldKeys;
import com.evmevel.xop.pidxml.PidOptions;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class DemoAuthTask extends AsyncTask<AuaKuaParameters, Void, String> {
    /**
     * Written in doInBackground and read in onPostExecute. It stays null when the call throws or
     * the service type does not match, and onPostExecute treats null as a failed call.
     */
    public AuaKuaResponse authResponse;
    /**
     * Set only together with authResponse, so onPostExecute reads it only after the null check has
     * passed.
     */
    String authType;
    Authentication authentication;
    JSONObject responseJson = null;
    DialogFragment dialog;
    Activity activity;
    /**
     * Created in onPreExecute; onPostExecute relies on it being there when it dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Fragment whose views, fields and resultListener receive each outcome of this task.
     */
    final DemoDataFragment owner;

    @Override
    protected String doInBackground(AuaKuaParameters... params) {
        try {
            // A new Authentication is built from the owner's configuration on each run.
            this.authentication = new Authentication(owner.jsonConfig);
            // Only the first parameter is used. Any other service type leaves authResponse null
            // and returns null, so onPostExecute reports a 500 with a null description.
            if (params[0].getSERTYPE().equalsIgnoreCase(StringXorUtils.xorString(""))) {
                authType = params[0].getSERTYPE();
                authResponse = authentication.DoDemoAuth(params[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception message becomes onPostExecute's result and is passed on as the error
            // description.
            return e.getMessage();
        }
        return null;
    }

    public DemoAuthTask(DemoDataFragment demoDataFragment, DialogFragment dialogFragment, Activity activity) {
        this.owner = demoDataFragment;
        this.dialog = dialogFragment;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // The null check means at most one dialog is created per task instance.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this.activity);
            // Touches outside do not close it, so it stays up until onPostExecute dismisses it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(PidOptions.unscrambleString(""));
            progressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        // The failure is sent with code 500, the background exception message as the text and the
        // owner's rrn.
        if (authResponse == null) {
            // the call threw or the service type matched none: report it as a failed call
            AppUtils.sendResult(String.valueOf(HttpURLConnection.HTTP_INTERNAL_ERROR), result, owner.rrn, owner.resultListener);
            owner.dismiss();
            return;
        }
        // Two reply layouts are handled. This branch checks the HTTP status first. The else branch
        // parses the body directly and falls back to sendResult on any exception.
        if (authType.equalsIgnoreCase(PidOptions.unscrambleString(""))) {
            try {
                // A non-OK status only updates the error banner with the status description;
                // neither the listener nor dismiss is called here.
                if (authResponse.getStatus() != HttpURLConnection.HTTP_OK) {
                    owner.linearError.setBackgroundColor(Color.parseColor(StringXorUtils.xorString("")));
                    owner.imgError.setImageResource(R.drawable.error);
                    owner.tvError.setTextColor(Color.parseColor(PidOptions.unscrambleString("")));
                    owner.linearError.setVisibility(View.VISIBLE);
                    owner.tvError.setText(authResponse.getStatusDescription());
                } else if (!authResponse.getResponse().isEmpty()) {
                    // An OK status with an empty body matches neither branch, so nothing is
                    // reported and the fragment stays open.
                    responseJson = new JSONObject(authResponse.getResponse());
                    // getString throws JSONException when a key is absent. The catch below only
                    // prints it, so fields assigned before that key stay set on the owner.
                    owner.xmlAttrValue = responseJson.getString(StringXorUtils.xorString(""));
                    owner.nameOutput = responseJson.getString(PidOptions.unscrambleString(""));
                    owner.uidValue = responseJson.getString(StringXorUtils.xorString(""));
                    owner.txnValue = responseJson.getString(PidOptions.unscrambleString(""));
                    owner.uidCheckValue = responseJson.getString(StringXorUtils.xorString(""));
                    owner.stateValue = responseJson.getString(PidOptions.unscrambleString(""));
                    owner.authCodeValue = responseJson.getString(StringXorUtils.xorString(""));
                    owner.addressValue = responseJson.getString(PidOptions.unscrambleString(""));
                    owner.encodedValue = responseJson.getString(StringXorUtils.xorString(""));
                    // The uid value is also stored in the static FieldKeys.unsetKey, where it is
                    // visible beyond this fragment.
                    FieldKeys.unsetKey = owner.uidValue;
                    // There are three outcomes. With no encoded payload, empty strings are sent
                    // for the parsed XML and the raw reply. With an empty xml attribute, the
                    // payload is Base64-decoded as UTF-8 and parsed. Otherwise a fixed value takes
                    // the place of the parsed XML.
                    if (!owner.encodedValue.isEmpty()) {
                        if (owner.xmlAttrValue.equalsIgnoreCase("")) {
                            byte[] data = Base64.decode(owner.encodedValue, Base64.DEFAULT);
                            String parsedXmlResult = new String(data, StandardCharsets.UTF_8);
                            // owner.xmlParsedValue is passed to the listener right after this
                            // call, so the parse runs first.
                            owner.parseXmlEnvelope(parsedXmlResult);
                            owner.resultListener.authresponse(owner.xmlAttrValue, owner.nameOutput, owner.uidValue,
                                    owner.txnValue, owner.authCodeValue, owner.addressValue, owner.uidCheckValue, owner.stateValue,
                                    owner.xmlParsedValue, authResponse.getResponse());
                            owner.dismiss();
                        } else {
                            owner.resultListener.authresponse(owner.xmlAttrValue, owner.nameOutput, owner.uidValue,
                                    owner.txnValue, owner.authCodeValue, owner.addressValue, owner.uidCheckValue, owner.stateValue,
                                    PidOptions.unscrambleString(""), authResponse.getResponse());
                            owner.dismiss();
                        }
                    } else {
                        owner.resultListener.authresponse(owner.xmlAttrValue, owner.nameOutput, owner.uidValue,
                                owner.txnValue, owner.authCodeValue, owner.addressValue, owner.uidCheckValue,
                                owner.stateValue, "", "");
                        owner.dismiss();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // This branch has no status check. A body that is not JSON, or that lacks a key,
                // goes to the catch, which reports the service's own status and description.
                responseJson = new JSONObject(authResponse.getResponse());
                owner.xmlAttrValue = responseJson.getString(StringXorUtils.xorString(""));
                owner.nameOutput = responseJson.getString(PidOptions.unscrambleString(""));
                owner.uidValue = responseJson.getString(StringXorUtils.xorString(""));
                owner.txnValue = responseJson.getString(PidOptions.unscrambleString(""));
                owner.authCodeValue = responseJson.getString(StringXorUtils.xorString(""));
                owner.addressValue = responseJson.getString(PidOptions.unscrambleString(""));
                owner.uidCheckValue = responseJson.getString(StringXorUtils.xorString(""));
                owner.stateValue = responseJson.getString(PidOptions.unscrambleString(""));
                owner.encodedValue = responseJson.getString(StringXorUtils.xorString(""));
                if (owner.encodedValue.isEmpty()) {
                    owner.resultListener.authresponse(owner.xmlAttrValue, owner.nameOutput, owner.uidValue,
                            owner.txnValue, owner.authCodeValue, owner.addressValue, owner.uidCheckValue, owner.stateValue, "", "");
                    owner.dismiss();
                } else if (!owner.encodedValue.isEmpty()) {
                    if (owner.xmlAttrValue.equalsIgnoreCase("")) {
                        // An invalid Base64 payload makes decode throw IllegalArgumentException,
                        // which the catch below also reports.
                        byte[] data = Base64.decode(owner.encodedValue, Base64.DEFAULT);
                        String xmlResultParsed = new String(data, StandardCharsets.UTF_8);
                        owner.parseXmlEnvelope(xmlResultParsed);
                        owner.resultListener.authresponse(owner.xmlAttrValue, owner.nameOutput,
                                owner.uidValue, owner.txnValue, owner.authCodeValue, owner.addressValue,
                                owner.uidCheckValue, owner.stateValue, owner.xmlParsedValue, authResponse.getResponse());
                        owner.dismiss();
                    } else {
                        owner.resultListener.authresponse(owner.xmlAttrValue, owner.nameOutput,
                                owner.uidValue, owner.txnValue, owner.authCodeValue, owner.addressValue,
                                owner.uidCheckValue, owner.stateValue, PidOptions.unscrambleString(""),
                                authResponse.getResponse());
                        owner.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in this branch is reported with the reply's status code and
                // description instead of a fixed 500.
                AppUtils.sendResult(String.valueOf(authResponse.getStatus()), authResponse.getStatusDescription(), owner.rrn, owner.resultListener);
                owner.dismiss();
            }
        }
    }
}
