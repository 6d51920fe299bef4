/*
 * Handles the reply of a configuration download for SplashFragment. A non-200 reply, an error
 * status in the body or any exception is reported through the owner's resultListener, and the
 * fragment is then dismissed. On success, a Base64 field is decoded into nested JSON. Its service
 * URLs and settings are copied to the owner and to the static AarConstants, and a certificate
 * asset is copied when its folder is missing. A follow-up JSON request carrying the owner's
 * requestToken is then posted to requestUrl. onFailure only cancels the call, hides the dialog and
 * shows a toast.
 */
package com.evmevel.authdemo;

import android.app.ProgressDialog;
import android.util.Base64;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.evmevel.xop.utills.AarConstants;
import com.evmevel.xop.utills.CryptoUtils;
import com.evmevel.xop.pidxml.PidOpts;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class SplashDownloadCallback implements Callback<ResponseBody> {
    final SplashFragment owner;
    final ProgressDialog dialog;

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // The progress dialog closes before any branch runs, so no outcome leaves it showing.
        if (dialog.isShowing())
            dialog.dismiss();
        try {
            if (response.code() != HttpURLConnection.HTTP_OK) {
                // Here the listener's fifth and sixth arguments carry the HTTP code and message,
                // followed by requestId and fieldCountry.
                owner.resultListener.authresponse("", "", "", "",
                        String.valueOf(response.code()), response.message(), owner.requestId, owner.fieldCountry, "", "");
                owner.dismiss();
            } else {
                // OkHttp's string() consumes the body, so it is read exactly once here.
                JSONObject responseObject = new JSONObject(response.body().string());
                String status = responseObject.getString(PidOpts.unscrambleString(""));
                String description = responseObject.getString(StringXorUtils.xorString(""));
                String error = responseObject.getString(PidOpts.unscrambleString(""));
                // The reply is treated as an error only when both status and description differ
                // from their fixed values; if either one matches, the success path runs.
                if (!status.equalsIgnoreCase("") &&
                        !description.equalsIgnoreCase(StringXorUtils.xorString(""))) {
                    owner.resultListener.authresponse(status, "", "", "",
                            description, error, owner.requestId, owner.fieldCountry, "", "");
                    owner.dismiss();
                } else {
                    owner.consentParam = responseObject.getString(PidOpts.unscrambleString(""));
                    // The payload is JSON encoded in Base64 and decoded as UTF-8. A bad payload
                    // throws and reaches the outer catch.
                    byte[] data = Base64.decode(responseObject.getString(StringXorUtils.xorString("")), Base64.DEFAULT);
                    String decodedString = new String(data, StandardCharsets.UTF_8);
                    JSONObject envelopeObject = new JSONObject(decodedString);
                    owner.fieldSecond = envelopeObject.getString("");
                    owner.kycUrl = envelopeObject.getString("");
                    owner.fieldLabel = envelopeObject.getString("");
                    owner.fieldPrefix = envelopeObject.getString("");
                    owner.requestUrl = envelopeObject.getString(PidOpts.unscrambleString(""));
                    owner.consentOption = envelopeObject.getString(StringXorUtils.xorString(""));
                    String certificateUrl = envelopeObject.getString(PidOpts.unscrambleString(""));
                    owner.fieldMemo = envelopeObject.getString(StringXorUtils.xorString(""));
                    // base URL up to and including the last '/'
                    owner.fieldQualifier = certificateUrl.substring(0, certificateUrl.lastIndexOf('/') + 1);
                    // The prefix just taken becomes UIDAI_CERT_URL. For example, a/b/c.cer gives
                    // a/b/, and a URL with no '/' gives -1 + 1 = 0, an empty prefix. These statics
                    // are process-wide, so later readers anywhere in the app see this
                    // environment's URLs.
                    AarConstants.ENvironmentval = owner.mode;
                    AarConstants.UIDAI_CERT_URL = owner.fieldQualifier;
                    AarConstants.AUTHURL_Value = owner.fieldSecond;
                    AarConstants.KYCURL_Value = owner.kycUrl;
                    AarConstants.DEMOURL_Value = owner.fieldLabel;
                    AarConstants.OTPURL_Value = owner.fieldPrefix;
                    try {
                        File certificateDir = null;
                        // Each of the two modes maps to its own folder under the root directory.
                        // The asset named by fieldMemo is copied only when that folder does not
                        // exist.
                        if (owner.mode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                            certificateDir = new File(owner.getRootDirectory().getPath() +
                                    File.separator + StringXorUtils.xorString(""));
                            if (!certificateDir.exists())
                                CryptoUtils.copyAssetFile(owner.hostActivity, owner.fieldMemo);
                        } else if (owner.mode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                            certificateDir = new File(owner.getRootDirectory().getPath() +
                                    File.separator + StringXorUtils.xorString(""));
                            if (!certificateDir.exists())
                                CryptoUtils.copyAssetFile(owner.hostActivity, owner.fieldMemo);
                        }
                        // A mode that matches neither value leaves certificateDir null. The
                        // resulting exception is caught here, certificatePath stays unchanged, and
                        // the follow-up post still runs.
                        owner.certificatePath = certificateDir.getPath();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    JsonObject object = new JsonObject();
                    object.addProperty(PidOpts.unscrambleString(""), owner.requestToken);
                    // The next step of the flow starts from postJson, with only the request token
                    // in the body.
                    owner.postJson(object, owner.requestUrl);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any parsing or decoding exception is reported like a non-200 reply, using the HTTP
            // code and message.
            owner.resultListener.authresponse("", "", "", "",
                    String.valueOf(response.code()), response.message(), owner.requestId, owner.fieldCountry, "", "");
            owner.dismiss();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // The listener is not called and the fragment is not dismissed here; the user sees only
        // the error message in a toast.
        call.cancel();
        if (dialog.isShowing())
            dialog.dismiss();
        Toast.makeText(owner.hostActivity, t.getMessage(), Toast.LENGTH_LONG).show();
    }

    SplashDownloadCallback(SplashFragment splashFragment, ProgressDialog progressDialog) {
        owner = splashFragment;
        dialog = progressDialog;
    }
}
