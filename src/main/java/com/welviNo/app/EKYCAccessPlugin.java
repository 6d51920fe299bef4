/*
 * Connects calls from a Cordova web view to a dialog fragment from an external SDK, and sends the
 * dialog's results back to JavaScript as JSON. execute refreshes three shared configuration fields
 * from the first argument object, then dispatches on the action name to coolMethod or to one of
 * five flow methods. Each flow builds a SplashFragment, passes it the shared configuration, two
 * fixed code strings, fresh timestamp-based transaction and reference values, an optional message
 * and a result listener, then shows it and returns. Every listener captures the CallbackContext of
 * the call that built it. It turns whichever of its three callbacks fires into a JSON object whose
 * status field tells JavaScript whether the step succeeded.
 */
package com.welviNo.app;

import android.app.FragmentManager;
import android.util.Log;
import android.widget.Button;

import com.evmevel.authdemo.SplashFragment;
import com.evmevel.xop.receivers.OnDialogResultListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that wraps the eKYC mobile SDK.
 */
public class EKYCAccessPlugin extends CordovaPlugin {
    /**
     * Holds the argument array of the most recent execute call; each call overwrites it, so it
     * reflects only the latest request.
     */
    JSONArray ConfigArr;
    Button btnekycfp, btnekycotp, btn_ekyc_face, btn_ekyc_iris, btnauthfp, btn_auth_iris, btnauth_face, btnauthotp;
    /**
     * Written only by otpSend. The listeners report through the context captured when they were
     * built, so this field does not decide where a result is delivered.
     */
    CallbackContext callbackContext;
    String deviceId = "";
    String irisid = "";
    /**
     * lkValue, configURL and Environmentvalue are reassigned from the request object at the start
     * of every execute. Every flow passes them to setArguments as its second to fourth arguments,
     * so a dialog uses the values of the call that opened it.
     */
    String AUTHURL = "", KYCURL = "", DEMOURL = "", OTPURL = "", lkValue = "", consentsUrl = "", consentsMethod = "";
    String Environmentvalue = "", certificatedownloadurl = "", configURL = "";

    /**
     * Executes the request.
     *
     * @param action          The action to execute.
     * @param args            JSONArry of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return True if the action was valid, or false if not.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        // Logs the action name before any argument is parsed, so the log shows the action even if
        // parsing below throws.
        Log.d("cordovaLog", action);
        ConfigArr = args;
        // Precondition for every action, coolMethod included: element 0 must be a JSON object. If
        // it is not, getJSONObject throws a JSONException that leaves execute before any dispatch.
        JSONObject jsonobj = ConfigArr.getJSONObject(0);
        // get throws JSONException when the key is absent, and toString turns any JSON value into
        // text; for example, a number 5 becomes "5" and a JSON null becomes "null".
        lkValue = jsonobj.get("lkValue").toString();

        // The JSON key is "configUrl", spelled differently from the field it fills; the request
        // must use the key exactly as written here.
        configURL = jsonobj.get("configUrl").toString();
        Environmentvalue = jsonobj.get("Environmentvalue").toString();
        Log.d("cordovaLog", lkValue + " " + configURL + " " + Environmentvalue);

        // Each handled branch returns true as soon as its dialog is launched. The actual result
        // reaches JavaScript later, when the listener calls success or error on the captured
        // context.
        if (action.equals("coolMethod")) {
            // Reads element 0 as a string, which is the same element the configuration object was
            // just read from.
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        } else if (action.equals("otpSend")) {
            Log.d("cordovaLog", "otpSend");
            this.otpSend(callbackContext);
            return true;
        } else if (action.equals("kycWithOTP")) {
            Log.d("cordovaLog", "kycWithOTP");
            this.getKYCByOTP(callbackContext);
            return true;
        } else if (action.equals("kycWithFP")) {
            Log.d("cordovaLog", "kycWithFP");
            this.getKYCWithFingerprint(callbackContext);
            return true;
        } else if (action.equals("authWithFP")) {
            // The auth actions need a second array element; getString(1) throws JSONException if
            // it is missing. The value becomes the thirteenth setArguments argument of
            // getAuthWithFingerPrint.
            String message = args.getString(1);
            Log.d("cordovaLog", "authWithFP1");
            Log.d("cordovaLog", message);
            this.getAuthWithFingerPrint(callbackContext, message);
            return true;
        } else if (action.equals("authWithOTP")) {
            Log.d("cordovaLog", "authWithOTP");
            // As with authWithFP, element 1 is required and is passed through as the message
            // argument of getAuthByOTP.
            this.getAuthByOTP(callbackContext, args.getString(1));
            return true;
        }
        // Returning false tells Cordova that the action is not handled by this plugin. The
        // configuration fields have still been overwritten by this call at this point.
        return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        // Echoes the message back on success. A null or zero-length string instead gets the fixed
        // error text, so "" never reaches the success path.
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Launches the dialog with a listener built for this call, so the result goes to this call's
     * context even when a second otpSend arrives before the first finishes.
     */
    public void otpSend(CallbackContext callbackContext) {
        try {
            Log.d("plugin method", "OTP call");
            // the most recent otpSend context; the listener reports to its own call's context
            this.callbackContext = callbackContext;

            // Uses the platform android.app FragmentManager of the Cordova activity, matching the
            // show(FragmentManager, String) call below.
            android.app.FragmentManager fm = this.cordova.getActivity().getFragmentManager();
            SplashFragment splashFragment = new SplashFragment();
            // The fifth argument is "04" in every flow, and the sixth is "02" here as in
            // getAuthByOTP. createTxn is called twice and reads the clock each time, so the
            // transaction value and the "Ref:" value can differ by a few milliseconds. Here the
            // message slot, the thirteenth argument, is left empty.
            splashFragment.setArguments(this.cordova.getActivity(), configURL, lkValue, Environmentvalue, "04", "02", this.createTxn(), "Ref:" + this.createTxn(), "", "", "", "", "", listener(callbackContext));
            // show only schedules the dialog and returns, so otpSend finishes before any result
            // exists; the listener delivers the result afterwards.
            splashFragment.show(fm, "");
        } catch (Exception e) {
            // Only exceptions thrown while building or showing the dialog land here. Failures
            // inside the dialog arrive through the listener callbacks instead.
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Each call builds its own listener that captures this callbackContext. Concurrent calls
     * therefore report to their own JavaScript callbacks, as otpSend's do.
     */
    public void getKYCByOTP(final CallbackContext callbackContext) {
        try {


            // Same launch sequence as otpSend, but the listener is an anonymous class defined
            // inline, and the sixth argument is "05".
            android.app.FragmentManager fm = this.cordova.getActivity().getFragmentManager();
            SplashFragment splashFragment = new SplashFragment();
            splashFragment.setArguments(this.cordova.getActivity(), configURL, lkValue, Environmentvalue, "04", "05", this.createTxn(), "Ref:" + this.createTxn(), "", "", "", "", "", new OnDialogResultListener() {
                @Override
                public void onDialogResultkycError(String ret, String code, String txn, String ts, String err, String errdesc, String rrn, String ref, String uuid) {

                    // An SDK error is sent through success, not error. JavaScript tells the
                    // outcome apart by reading the "status" field, which is "failure" here.
                    JSONObject responseObj = new JSONObject();
                    try {
                        // The error object carries eight keys. The ref and uuid parameters are not
                        // copied into it.
                        responseObj.put("status", "failure");
                        responseObj.put("ret", ret);
                        responseObj.put("Code", code);
                        responseObj.put("Txn", txn);
                        responseObj.put("Ts", ts);
                        responseObj.put("err", err);
                        responseObj.put("errdesc", errdesc);
                        responseObj.put("Rrn", rrn);
                        // The error callback of CallbackContext is reached only when building the
                        // JSON itself throws.
                        callbackContext.success(responseObj);
                    } catch (JSONException e) {
                        callbackContext.error(e.getMessage());
                    }
                }

                @Override
                public void onDialogResultkycresponse(String highqualFlag, String country, String name, String dob, String gender, String co, String dist, String house, String loc, String pin,
                                                      String state, String vtc, String street, String lm, String subDist, String Pobox, String txn, String ts, String firTxn, String pht, String rrn, String Tkn,
                                                      String uuid, String mobile, String xml) {
                    // A successful detail result is flattened into one JSON object whose keys do
                    // not always match the parameter names; JavaScript code reads these keys, so
                    // renaming one here breaks the page that consumes it.
                    JSONObject responseObj = new JSONObject();
                    try {
                        responseObj.put("status", "success");
                        // The value stored under "Token" comes from the highqualFlag parameter,
                        // not from Tkn.
                        responseObj.put("Token", highqualFlag);
                        responseObj.put("Country", country);
                        responseObj.put("Name", name);
                        responseObj.put("Dob", dob);
                        responseObj.put("Gender", gender);
                        responseObj.put("careof", co);
                        responseObj.put("District", dist);
                        responseObj.put("House", house);
                        responseObj.put("Location", loc);
                        responseObj.put("Pincode", pin);
                        responseObj.put("State", state);
                        responseObj.put("Village", vtc);
                        responseObj.put("Street", street);
                        responseObj.put("Landmark", lm);
                        responseObj.put("Subdist", subDist);
                        responseObj.put("Postoffice", Pobox);
                        // "Code" receives the txn parameter and "Txn" receives firTxn; the error
                        // and auth objects instead put code under "Code".
                        responseObj.put("Code", txn);
                        responseObj.put("Ts", ts);
                        responseObj.put("Txn", firTxn);
                        responseObj.put("Pht", pht);
                        responseObj.put("rrn", rrn);
                        // The Tkn parameter is exposed under the lower-case key "ref", while the
                        // auth object uses "Ref" for its ref parameter.
                        responseObj.put("ref", Tkn);
                        responseObj.put("uuid", uuid);
                        // The raw response XML is passed along unchanged next to the parsed
                        // fields. The mobile parameter is not copied into the object.
                        responseObj.put("responseXML", xml);
                        callbackContext.success(responseObj);
                    } catch (JSONException e) {
                        callbackContext.error(e.getMessage());
                    }
                }

                @Override
                public void authresponse(String ret, String code, String txn, String ts, String err, String errdesc, String rrn, String ref, String uuid, String xml) {
                    JSONObject authresponse = new JSONObject();
                    try {
                        Log.d("auth res", code + " " + err + " " + errdesc);
                        // Status is "success" only when err equals "000" and errdesc is empty. For
                        // example, err "000" with errdesc "" gives success, while err "000" with
                        // errdesc "timeout" or err "300" gives failure. Both strings must be
                        // non-null, because equals is called on them and the catch below handles
                        // only JSONException.
                        if (err.equals("000") && (errdesc.equals("") || errdesc.equals(null))) {
                            authresponse.put("status", "success");
                        } else {
                            authresponse.put("status", "failure");
                        }
                        authresponse.put("ret", ret);
                        authresponse.put("Code", code);
                        authresponse.put("Txn", txn);
                        authresponse.put("Ts", ts);
                        authresponse.put("err", err);
                        authresponse.put("errdesc", errdesc);
                        authresponse.put("Rrn", rrn);
                        authresponse.put("Ref", ref);
                        // As with the error callback, a failed authentication still goes through
                        // success; only the status field marks it.
                        callbackContext.success(authresponse);

                    } catch (JSONException e) {
                        // Logs the JSON failure before reporting it, so the cause shows in the
                        // device log as well as reaching JavaScript.
                        Log.d("auth err", e.toString());
                        callbackContext.error(e.getMessage());

                    }

                }
            });
            splashFragment.show(fm, "");


        } catch (Exception e) {
            // Prints the stack trace and then reports the exception message to the captured
            // context; e.getMessage() may be null for some exception types.
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    public void getKYCWithFingerprint(final CallbackContext callbackContext) {
        try {
            // Same launch sequence as getKYCByOTP with the sixth argument "25"; the message slot
            // stays empty.
            android.app.FragmentManager fm = this.cordova.getActivity().getFragmentManager();
            SplashFragment splashFragment = new SplashFragment();
            splashFragment.setArguments(this.cordova.getActivity(), configURL, lkValue, Environmentvalue, "04", "25", this.createTxn(), "Ref:" + this.createTxn(), "", "", "", "", "", new OnDialogResultListener() {
                @Override
                public void onDialogResultkycError(String ret, String code, String txn, String ts, String err, String errdesc, String rrn, String ref, String uuid) {
                    // Identical mapping to the other error callbacks; status "failure" is
                    // delivered through success.
                    JSONObject responseObj = new JSONObject();
                    try {
                        responseObj.put("status", "failure");
                        responseObj.put("ret", ret);
                        responseObj.put("Code", code);
                        responseObj.put("Txn", txn);
                        responseObj.put("Ts", ts);
                        responseObj.put("err", err);
                        responseObj.put("errdesc", errdesc);
                        responseObj.put("Rrn", rrn);
                        callbackContext.success(responseObj);
                    } catch (JSONException e) {
                        callbackContext.error(e.getMessage());
                    }
                }

                @Override
                public void onDialogResultkycresponse(String highqualFlag, String country, String name, String dob, String gender, String co, String dist, String house, String loc, String pin,
                                                      String state, String vtc, String street, String lm, String subDist, String Pobox, String txn, String ts, String firTxn, String pht, String rrn, String Tkn,
                                                      String uuid, String mobile, String xml) {
                    // Same key mapping as the OTP detail result, including "Token" from
                    // highqualFlag and "Txn" from firTxn, so JavaScript can treat both flows
                    // alike.
                    JSONObject responseObj = new JSONObject();
                    try {
                        responseObj.put("status", "success");
                        responseObj.put("Token", highqualFlag);
                        responseObj.put("Country", country);
                        responseObj.put("Name", name);
                        responseObj.put("Dob", dob);
                        responseObj.put("Gender", gender);
                        responseObj.put("careof", co);
                        responseObj.put("District", dist);
                        responseObj.put("House", house);
                        responseObj.put("Location", loc);
                        responseObj.put("Pincode", pin);
                        responseObj.put("State", state);
                        responseObj.put("Village", vtc);
                        responseObj.put("Street", street);
                        responseObj.put("Landmark", lm);
                        responseObj.put("Subdist", subDist);
                        responseObj.put("Postoffice", Pobox);
                        responseObj.put("Code", txn);
                        responseObj.put("Ts", ts);
                        responseObj.put("Txn", firTxn);
                        responseObj.put("Pht", pht);
                        responseObj.put("rrn", rrn);
                        responseObj.put("ref", Tkn);
                        responseObj.put("uuid", uuid);
                        responseObj.put("responseXML", xml);

                        callbackContext.success(responseObj);
                    } catch (JSONException e) {
                        callbackContext.error(e.getMessage());
                    }
                }

                @Override
                public void authresponse(String ret, String code, String txn, String ts, String err, String errdesc, String rrn, String ref, String uuid, String xml) {
                    JSONObject authresponse = new JSONObject();
                    try {
                        Log.d("auth res", code + " " + err + " " + errdesc);
                        // Same status rule as the other auth callbacks: err must be exactly "000"
                        // and errdesc empty, and both must be non-null.
                        if (err.equals("000") && (errdesc.equals("") || errdesc.equals(null))) {
                            authresponse.put("status", "success");
                        } else {
                            authresponse.put("status", "failure");
                        }
                        authresponse.put("ret", ret);
                        authresponse.put("Code", code);
                        authresponse.put("Txn", txn);
                        authresponse.put("Ts", ts);
                        authresponse.put("err", err);
                        authresponse.put("errdesc", errdesc);
                        authresponse.put("Rrn", rrn);
                        authresponse.put("Ref", ref);
                        callbackContext.success(authresponse);

                    } catch (JSONException e) {
                        Log.d("auth err", e.toString());
                        callbackContext.error(e.getMessage());

                    }

                }
            });
            splashFragment.show(fm, "");

        } catch (Exception e) {
            // This catch reports the message to JavaScript without printing a stack trace.
            callbackContext.error(e.getMessage());
        }
    }


    public void getAuthWithFingerPrint(final CallbackContext callbackContext, String message) {
        try {

            // Auth-by-fingerprint launch: the sixth argument is "24", and the caller's message is
            // passed as the thirteenth argument, where the KYC flows pass "".
            android.app.FragmentManager fm = this.cordova.getActivity().getFragmentManager();
            SplashFragment splashFragment = new SplashFragment();
            splashFragment.setArguments(this.cordova.getActivity(), configURL, lkValue, Environmentvalue, "04", "24", this.createTxn(), "Ref:" + this.createTxn(), "", "", "", "", message, new OnDialogResultListener() {
                @Override
                public void onDialogResultkycError(String ret, String code, String txn, String ts, String err, String errdesc, String rrn, String ref, String uuid) {
                    // Even in an auth flow the listener must implement the detail and error
                    // callbacks, because the same listener type serves every flow; whichever one
                    // the SDK invokes answers the call.
                    JSONObject responseObj = new JSONObject();
                    try {
                        responseObj.put("status", "failure");
                        responseObj.put("ret", ret);
                        responseObj.put("Code", code);
                        responseObj.put("Txn", txn);
                        responseObj.put("Ts", ts);
                        responseObj.put("err", err);
                        responseObj.put("errdesc", errdesc);
                        responseObj.put("Rrn", rrn);
                        callbackContext.success(responseObj);
                    } catch (JSONException e) {
                        callbackContext.error(e.getMessage());
                    }
                }

                @Override
                public void onDialogResultkycresponse(String highqualFlag, String country, String name, String dob, String gender, String co, String dist, String house, String loc, String pin,
                                                      String state, String vtc, String street, String lm, String subDist, String Pobox, String txn, String ts, String firTxn, String pht, String rrn, String Tkn,
                                                      String uuid, String mobile, String xml) {
                    // Same flattening as the other detail callbacks; the keys must stay aligned
                    // across flows for shared JavaScript handling.
                    JSONObject responseObj = new JSONObject();
                    try {
                        responseObj.put("status", "success");
                        responseObj.put("Token", highqualFlag);
                        responseObj.put("Country", country);
                        responseObj.put("Name", name);
                        responseObj.put("Dob", dob);
                        responseObj.put("Gender", gender);
                        responseObj.put("careof", co);
                        responseObj.put("District", dist);
                        responseObj.put("House", house);
                        responseObj.put("Location", loc);
                        responseObj.put("Pincode", pin);
                        responseObj.put("State", state);
                        responseObj.put("Village", vtc);
                        responseObj.put("Street", street);
                        responseObj.put("Landmark", lm);
                        responseObj.put("Subdist", subDist);
                        responseObj.put("Postoffice", Pobox);
                        responseObj.put("Code", txn);
                        responseObj.put("Ts", ts);
                        responseObj.put("Txn", firTxn);
                        responseObj.put("Pht", pht);
                        responseObj.put("rrn", rrn);
                        responseObj.put("ref", Tkn);
                        responseObj.put("uuid", uuid);

                        responseObj.put("responseXML", xml);
                        callbackContext.success(responseObj);
                    } catch (JSONException e) {
                        callbackContext.error(e.getMessage());
                    }
                }

                @Override
                public void authresponse(String ret, String code, String txn, String ts, String err, String errdesc, String rrn, String ref, String uuid, String xml) {
                    JSONObject authresponse = new JSONObject();
                    try {
                        Log.d("auth res", code + " " + err + " " + errdesc);
                        // Success needs both conditions; a non-"000" code or any non-empty
                        // description gives "failure", and the full set of fields is returned
                        // either way.
                        if (err.equals("000") && (errdesc.equals("") || errdesc.equals(null))) {
                            authresponse.put("status", "success");
                        } else {
                            authresponse.put("status", "failure");
                        }
                        authresponse.put("ret", ret);
                        authresponse.put("Code", code);
                        authresponse.put("Txn", txn);
                        authresponse.put("Ts", ts);
                        authresponse.put("err", err);
                        authresponse.put("errdesc", errdesc);
                        authresponse.put("Rrn", rrn);
                        authresponse.put("Ref", ref);
                        callbackContext.success(authresponse);

                    } catch (JSONException e) {


                        Log.d("auth err", e.toString());
                        callbackContext.error(e.getMessage());

                    }

                }
            });
            splashFragment.show(fm, "");
        } catch (Exception e) {
            // Logs the launch failure under the same tag as the callback JSON errors before
            // reporting it to JavaScript.
            Log.d("auth err", e.toString());
            callbackContext.error(e.getMessage());
        }
    }


    /**
     * Uses the same sixth argument as otpSend. It differs by passing message; like otpSend it
     * reports through its own captured context.
     */
    public void getAuthByOTP(final CallbackContext callbackContext, String message) {
        try {

            // Same launch sequence as otpSend, including the sixth argument "02", but the listener
            // is defined inline instead of coming from listener().
            android.app.FragmentManager fm = this.cordova.getActivity().getFragmentManager();
            SplashFragment splashFragment = new SplashFragment();

            // The message read from args element 1 in execute fills the thirteenth argument.
            splashFragment.setArguments(this.cordova.getActivity(), configURL, lkValue, Environmentvalue, "04", "02", this.createTxn(), "Ref:" + this.createTxn(), "", "", "", "", message, new OnDialogResultListener() {
                @Override
                public void onDialogResultkycError(String ret, String code, String txn, String ts, String err, String errdesc, String rrn, String ref, String uuid) {

                    // Error results keep the same eight-key shape in every flow, so JavaScript can
                    // parse them with one routine.
                    JSONObject responseObj = new JSONObject();
                    try {
                        responseObj.put("status", "failure");
                        responseObj.put("ret", ret);
                        responseObj.put("Code", code);
                        responseObj.put("Txn", txn);
                        responseObj.put("Ts", ts);
                        responseObj.put("err", err);
                        responseObj.put("errdesc", errdesc);
                        responseObj.put("Rrn", rrn);
                        callbackContext.success(responseObj);
                    } catch (JSONException e) {
                        callbackContext.error(e.getMessage());
                    }
                }

                @Override
                public void onDialogResultkycresponse(String highqualFlag, String country, String name, String dob, String gender, String co, String dist, String house, String loc, String pin,
                                                      String state, String vtc, String street, String lm, String subDist, String Pobox, String txn, String ts, String firTxn, String pht, String rrn, String Tkn,
                                                      String uuid, String mobile, String xml) {
                    // Same detail mapping as the other flows; uuid and the raw XML are included,
                    // mobile is not.
                    JSONObject responseObj = new JSONObject();
                    try {
                        responseObj.put("status", "success");
                        responseObj.put("Token", highqualFlag);
                        responseObj.put("Country", country);
                        responseObj.put("Name", name);
                        responseObj.put("Dob", dob);
                        responseObj.put("Gender", gender);
                        responseObj.put("careof", co);
                        responseObj.put("District", dist);
                        responseObj.put("House", house);
                        responseObj.put("Location", loc);
                        responseObj.put("Pincode", pin);
                        responseObj.put("State", state);
                        responseObj.put("Village", vtc);
                        responseObj.put("Street", street);
                        responseObj.put("Landmark", lm);
                        responseObj.put("Subdist", subDist);
                        responseObj.put("Postoffice", Pobox);
                        responseObj.put("Code", txn);
                        responseObj.put("Ts", ts);
                        responseObj.put("Txn", firTxn);
                        responseObj.put("Pht", pht);
                        responseObj.put("rrn", rrn);
                        responseObj.put("ref", Tkn);
                        responseObj.put("uuid", uuid);

                        responseObj.put("responseXML", xml);
                        callbackContext.success(responseObj);
                    } catch (JSONException e) {
                        callbackContext.error(e.getMessage());
                    }
                }

                @Override
                public void authresponse(String ret, String code, String txn, String ts, String err, String errdesc, String rrn, String ref, String uuid, String xml) {
                    JSONObject authresponse = new JSONObject();
                    try {
                        // This line only logs diagnostic values. The status decision is made by
                        // the equals checks on the next line.
                        Log.d("auth res otp", code + " " + err + " " + errdesc + " " + (errdesc == "" || errdesc == null) + " " + (err == "000"));
                        // err must be exactly "000" and errdesc empty for "success"; for example,
                        // err "000" with errdesc "" passes and err "000" with errdesc "expired"
                        // fails.
                        if (err.equals("000") && (errdesc.equals("") || errdesc.equals(null))) {
                            authresponse.put("status", "success");
                        } else {
                            authresponse.put("status", "failure");
                        }
                        authresponse.put("ret", ret);
                        authresponse.put("Code", code);
                        authresponse.put("Txn", txn);
                        authresponse.put("Ts", ts);
                        authresponse.put("err", err);
                        authresponse.put("errdesc", errdesc);
                        authresponse.put("Rrn", rrn);
                        authresponse.put("Ref", ref);
                        callbackContext.success(authresponse);

                    } catch (JSONException e) {

                        Log.d("auth err", e.toString());
                        callbackContext.error(e.getMessage());

                    }

                }
            });
            splashFragment.show(fm, "");

        } catch (Exception e) {
            // Launch failures are reported to this call's context; results that arrive later go
            // through the inline listener.
            callbackContext.error(e.getMessage());

        }
    }


    /**
     * otpSend's listener, built for each call: it reports to the callbackContext it is given, the
     * one of the otpSend call that opened the dialog.
     */
    final OnDialogResultListener listener(final CallbackContext callbackContext) {
        // Returns a new listener on each call, so two otpSend calls whose dialogs overlap each
        // report to their own context.
        return new OnDialogResultListener() {
        @Override
        public void onDialogResultkycresponse(String highqualFlag, String country, String name, String dob, String gender, String co, String dist, String house, String loc, String pin, String state, String vtc, String street, String lm, String subDist, String Pobox, String txn, String ts, String firTxn, String pht, String rrn, String Tkn, String uuid, String mobile, String xml) {
            // Same flattening as the inline detail callbacks, with the same key names, so otpSend
            // results parse the same way as those of the other flows.
            JSONObject responseObj = new JSONObject();
            try {
                responseObj.put("status", "success");
                responseObj.put("Token", highqualFlag);
                responseObj.put("Country", country);
                responseObj.put("Name", name);
                responseObj.put("Dob", dob);
                responseObj.put("Gender", gender);
                responseObj.put("careof", co);
                responseObj.put("District", dist);
                responseObj.put("House", house);
                responseObj.put("Location", loc);
                responseObj.put("Pincode", pin);
                responseObj.put("State", state);
                responseObj.put("Village", vtc);
                responseObj.put("Street", street);
                responseObj.put("Landmark", lm);
                responseObj.put("Subdist", subDist);
                responseObj.put("Postoffice", Pobox);
                responseObj.put("Code", txn);
                responseObj.put("Ts", ts);
                responseObj.put("Txn", firTxn);
                responseObj.put("Pht", pht);
                responseObj.put("rrn", rrn);
                responseObj.put("ref", Tkn);
                responseObj.put("uuid", uuid);
                responseObj.put("responseXML", xml);

                // The context that receives this result is the one of the otpSend call that
                // opened this dialog.
                callbackContext.success(responseObj);
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
            }
        }

        @Override
        public void onDialogResultkycError(String ret, String code, String txn, String ts, String err, String errdesc, String rrn, String ref, String uuid) {

            // An error from the SDK becomes a "failure" object delivered through success; error is
            // used only if building the JSON throws.
            JSONObject responseObj = new JSONObject();
            try {
                responseObj.put("status", "failure");
                responseObj.put("ret", ret);
                responseObj.put("Code", code);
                responseObj.put("Txn", txn);
                responseObj.put("Ts", ts);
                responseObj.put("err", err);
                responseObj.put("errdesc", errdesc);
                responseObj.put("Rrn", rrn);
                callbackContext.success(responseObj);
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
            }
        }

        @Override
        public void authresponse(String ret, String code, String txn, String ts, String err, String errdesc, String rrn, String ref, String uuid, String xml) {
            JSONObject authresponse = new JSONObject();
            try {
                // Unlike the inline auth callbacks, this one logs nothing before deciding. The
                // status rule is the same: err "000" and an empty errdesc give "success", and
                // anything else gives "failure".
                if (err.equals("000") && (errdesc.equals("") || errdesc.equals(null))) {
                    authresponse.put("status", "success");
                } else {
                    authresponse.put("status", "failure");
                }
                authresponse.put("ret", ret);
                authresponse.put("Code", code);
                authresponse.put("Txn", txn);
                authresponse.put("Ts", ts);
                authresponse.put("err", err);
                authresponse.put("errdesc", errdesc);
                authresponse.put("Rrn", rrn);
                authresponse.put("Ref", ref);
                // Sends the full auth object whatever its status, so JavaScript always receives
                // ret, Code, Txn, Ts, err, errdesc, Rrn and Ref.
                callbackContext.success(authresponse);
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
            }
        }
    };
    }

    /**
     * Builds transaction and reference values from the current time; every flow calls it twice per
     * launch.
     */
    public String createTxn() {
        // The pattern yields 17 characters: a 4-digit year, 2-digit month, day, hour (hh is the 01
        // to 12 clock field), minute and second, then 3 digits of milliseconds. A new formatter is
        // made on each call, so no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddhhmmssSSS", Locale.getDefault());
        Date today = new Date();
        return df.format(today);
    }
}
