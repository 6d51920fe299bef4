/*
 * Runs one gateway call off the main thread and turns its reply into screen changes or a listener
 * callback on AuthFragment. onPreExecute shows a progress dialog. doInBackground builds an
 * Authentication from the fragment's requestJson and calls generateOTP or doAUTH by the first
 * parameter's service type, keeping the reply and the chosen authType in fields. onPostExecute
 * reads those fields on the main thread: an OTP reply updates the fragment's status views and
 * switches it to OTP entry, while an authentication reply is parsed, reported through
 * owner.resultListener, and the fragment is dismissed.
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

import com.evmevel.zenx.gateway.api.sdk.AuaKuaParameters;
import com.evmevel.zenx.gateway.api.sdk.AuaKuaResponse;
import com.evmevel.zenx.gateway.api.sdk.Authentication;

import com.evmevel.xop.utills.AppUtils;
import com.evmevel.xop.utills.CryptoUtils;
import com.evmevel.xop.utills.FieldKeys;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthAsyncTask extends AsyncTask<AuaKuaParameters, Void, String> {
	/**
	 * Set only in doInBackground; it stays null when the call throws or no service type matches,
	 * which onPostExecute checks before anything else.
	 */
	public AuaKuaResponse authResponse;
	Authentication authentication;
	JSONObject responseJson = null;
	String resultCode;
	String txnId;
	String uidValue;
	String timeValue;
	String versionValue;
	String extraValue;
	String messageValue;
	String errorMessage;
	DialogFragment dialog;
	Activity activity;
	String encodedResponse;
	/**
	 * Set in doInBackground together with authResponse; onPostExecute uses it to tell an OTP reply
	 * from an authentication reply.
	 */
	String authType;
	/**
	 * Created in onPreExecute and dereferenced in onPostExecute, so the task must be started
	 * through execute so that onPreExecute runs first.
	 */
	private ProgressDialog progressDialog;
	final AuthFragment owner;

	@Override
	protected void onPostExecute(String result) {
		if (this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
		if (this.authResponse == null) {
			// the call threw or the service type matched none: report it as a failed call
			AppUtils.sendResult(String.valueOf(HttpURLConnection.HTTP_INTERNAL_ERROR), result, this.owner.rrn, this.owner.resultListener);
			this.owner.dismiss();
			return;
		}
		// Taken when authType holds the marker doInBackground stores after generateOTP; any other
		// authType means doAUTH ran.
		if (this.authType.equalsIgnoreCase("")) {
			try {
				// A non-200 status only shows a toast; the screen stays as it was and the listener
				// is not called.
				if (this.authResponse.getStatus() != HttpURLConnection.HTTP_OK) {
					Toast.makeText(this.activity, StringXorUtils.xorString("").concat(StringXorUtils.xorString("").concat(String.valueOf(this.authResponse.getResponse())).concat(StringXorUtils.xorString("").concat(this.authResponse.getStatusDescription()))), Toast.LENGTH_SHORT).show();
				} else {
					// getString throws JSONException for any missing key, so all nine keys must be
					// present or none of the view changes below happen; the exception is only
					// printed.
					this.responseJson = new JSONObject(this.authResponse.getResponse());
					this.resultCode = this.responseJson.getString(StringXorUtils.xorString(""));
					this.txnId = this.responseJson.getString(StringXorUtils.xorString(""));
					this.uidValue = this.responseJson.getString(StringXorUtils.xorString(""));
					this.timeValue = this.responseJson.getString(StringXorUtils.xorString(""));
					this.versionValue = this.responseJson.getString(StringXorUtils.xorString(""));
					this.extraValue = this.responseJson.getString(StringXorUtils.xorString(""));
					this.messageValue = this.responseJson.getString(StringXorUtils.xorString(""));
					this.errorMessage = this.responseJson.getString(StringXorUtils.xorString(""));
					this.encodedResponse = this.responseJson.getString(StringXorUtils.xorString(""));
					// Publishes the third value read in a static field of FieldKeys, where it
					// outlives this task.
					FieldKeys.unsetKey = this.uidValue;
					// Success swaps the send-OTP layout for the OTP entry layout; failure keeps
					// the send layout and shows the reply's error message.
					if (this.resultCode.equals("")) {
						this.owner.errorLayout.setBackgroundColor(Color.parseColor(StringXorUtils.xorString("")));
						this.owner.errorText.setTextColor(Color.parseColor(StringXorUtils.xorString("")));
						this.owner.errorImage.setImageResource(R.drawable.checked);
						this.owner.errorText.setText(StringXorUtils.xorString(""));
						this.owner.sendOtpLayout.setVisibility(View.GONE);
						this.owner.otpAuthLayout.setVisibility(View.VISIBLE);
						// one-minute countdown before the OTP can be resent
						new ResendCountdownTimer(this, 60000, 1000).start();
					} else {
						this.owner.errorLayout.setBackgroundColor(Color.parseColor(StringXorUtils.xorString("")));
						this.owner.errorImage.setImageResource(R.drawable.error);
						this.owner.errorText.setTextColor(Color.parseColor(StringXorUtils.xorString("")));
						this.owner.errorText.setText(this.errorMessage);
					}
					// The status row is shown in both outcomes; only its colours, icon and text
					// differ.
					this.owner.errorLayout.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// For one capture mode the device-session flag is cleared as soon as a reply arrives,
			// before parsing, so it is cleared even when parsing fails.
			if (this.owner.captureMode.equalsIgnoreCase(StringXorUtils.xorString(""))) {
				CryptoUtils.setDeviceState(false);
			}
			try {
				// There is no status check here: a body that is not JSON or lacks a key goes to
				// the catch below.
				this.responseJson = new JSONObject(this.authResponse.getResponse());
				this.resultCode = this.responseJson.getString(StringXorUtils.xorString(""));
				this.txnId = this.responseJson.getString(StringXorUtils.xorString(""));
				this.uidValue = this.responseJson.getString(StringXorUtils.xorString(""));
				this.timeValue = this.responseJson.getString(StringXorUtils.xorString(""));
				this.messageValue = this.responseJson.getString(StringXorUtils.xorString(""));
				this.errorMessage = this.responseJson.getString(StringXorUtils.xorString(""));
				this.versionValue = this.responseJson.getString(StringXorUtils.xorString(""));
				this.extraValue = this.responseJson.getString(StringXorUtils.xorString(""));
				this.encodedResponse = this.responseJson.getString(StringXorUtils.xorString(""));
				// On success the Base64 payload is decoded as UTF-8 XML and given to the owner
				// before the listener is called, so owner.responseTxn is read only after
				// parseXmlResponse has run.
				if (this.resultCode.equalsIgnoreCase("")) {
					if (!this.encodedResponse.isEmpty()) {
						byte[] data = Base64.decode(this.encodedResponse, Base64.DEFAULT);
						String parsedXmlResult = new String(data, StandardCharsets.UTF_8);
						this.owner.parseXmlResponse(parsedXmlResult);
						this.owner.resultListener.authresponse(this.resultCode, this.txnId, this.uidValue, this.timeValue, this.messageValue, this.errorMessage, this.versionValue, this.extraValue, this.owner.responseTxn, this.authResponse.getResponse());
						this.owner.dismiss();
					} else {
						// With an empty payload only a toast appears; the fragment stays open and
						// the listener is not called.
						Toast.makeText(this.activity, StringXorUtils.xorString(""), Toast.LENGTH_SHORT).show();
					}
				} else {
					// Any other result code is still passed to authresponse with the parsed
					// fields, a fixed string as the uuid argument and the raw reply.
					this.owner.resultListener.authresponse(this.resultCode, this.txnId, this.uidValue, this.timeValue, this.messageValue, this.errorMessage, this.versionValue, this.extraValue, StringXorUtils.xorString(""), this.authResponse.getResponse());
					this.owner.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Reports the reply's HTTP status and description, not the exception, with the
				// request id as rrn.
				AppUtils.sendResult(String.valueOf(this.authResponse.getStatus()), this.authResponse.getStatusDescription(), this.owner.rrn, this.owner.resultListener);
				this.owner.dismiss();
			}
		}
	}

	@Override
	protected void onPreExecute() {
		if (this.progressDialog == null) {
			// Each task is new, so this always runs; touching outside does not close the dialog,
			// and onPostExecute dismisses it when the call ends.
			this.progressDialog = new ProgressDialog(this.activity);
			this.progressDialog.setCanceledOnTouchOutside(false);
			this.progressDialog.setMessage(StringXorUtils.xorString(""));
			this.progressDialog.show();
		}
	}

	public AuthAsyncTask(AuthFragment authFragment, DialogFragment dialogFragment, Activity activity) {
		this.owner = authFragment;
		this.dialog = dialogFragment;
		this.activity = activity;
	}

	@Override
	protected String doInBackground(AuaKuaParameters... params) {
		try {
			// A new Authentication is built from the owner's requestJson on every run, so a
			// changed request takes effect on the next task.
			this.authentication = new Authentication(this.owner.requestJson);
			// Only params[0] is read; a null service type throws and is reported like any other
			// exception.
			if (params[0].getSERTYPE().equalsIgnoreCase("")) {
				this.authResponse = this.authentication.generateOTP(params[0]);
				this.authType = "";
			} else if (params[0].getSERTYPE().equalsIgnoreCase(StringXorUtils.xorString("")) ||
					params[0].getSERTYPE().equalsIgnoreCase(StringXorUtils.xorString("")) ||
					params[0].getSERTYPE().equalsIgnoreCase(StringXorUtils.xorString("")) ||
					params[0].getSERTYPE().equalsIgnoreCase(StringXorUtils.xorString(""))||
					params[0].getSERTYPE().equalsIgnoreCase(StringXorUtils.xorString(""))) {
				// In this branch authType is set before the call, so it is kept even if doAUTH
				// throws; in the OTP branch it is set only after generateOTP returns.
				this.authType = params[0].getSERTYPE();
				this.authResponse = this.authentication.doAUTH(params[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The message becomes onPostExecute's result and is sent as the description with code
			// 500.
			return e.getMessage();
		}
		return null;
	}
}
