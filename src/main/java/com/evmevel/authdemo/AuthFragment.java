/*
 * Runs an identity-check dialog that collects an identity number and consent, then takes one of
 * several routes: OTP, or capture through an external app for fingerprint, iris or face. The host
 * must call setArguments before the fragment attaches, and onCreateView reads those values to bind
 * views, build requestJson, show the panel for authType and, when no coordinates were passed in,
 * start a location lookup through GoogleApiClient. Each submit button applies the same checks to
 * aadhaarNumber and the consent box, then dispatchAuthMode either sends an OTP request or launches
 * a capture activity with startActivityForResult. Results return through onActivityResult to
 * parseResponse or submitAuthData, which fill AuaKuaParameters with location, device and reference
 * fields and run AuthAsyncTask. Cancel, back and exit paths report through AppUtils.sendResult to
 * resultListener before dismissing.
 */
package com.evmevel.authdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.evmevel.xop.pidxml.PidOpts;
import com.evmevel.xop.receivers.ConnectivityReceiver;
import com.evmevel.xop.receivers.OnDialogResultListener;
import com.evmevel.xop.utills.AadhaarValidator;
import com.evmevel.xop.utills.AarConstants;
import com.evmevel.xop.utills.AarFileSyntizenkua;
import com.evmevel.xop.utills.AppUtils;
import com.evmevel.xop.utills.CryptoUtils;
import com.evmevel.xop.utills.FieldKeys;
import com.evmevel.xop.utills.PayloadCipher;
import com.evmevel.zenx.gateway.api.sdk.AuaKuaParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AuthFragment extends DialogFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener,
        ResultCallback<LocationSettingsResult>, ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Request code passed to both permission-request calls; onRequestPermissionsResult acts only
     * on results that carry this code.
     */
    private static final int REQUEST_PERMISSION = 1;
    /**
     * Request code for the location-settings resolution screen started in onResult;
     * onActivityResult sees it again when that screen closes.
     */
    protected static final int REQUEST_RESOLUTION = 2;
    /**
     * Location update interval of 10,000 ms (10 s), set on locationRequest in
     * setupLocationRequest.
     */
    public static final long LOCATION_INTERVAL_MS = 10000;
    /**
     * Updates arriving from other clients are accepted no more often than every 5,000 ms (5 s),
     * half the regular interval.
     */
    public static final long FASTEST_INTERVAL_MS = 5000;
    /**
     * Static, so every instance of this fragment shares it; the static block below puts one entry
     * into it when the class loads.
     */
    protected static HashMap<String, Boolean> sStatusMap = new HashMap<>();
    /**
     * Two permission names that are requested together; onRequestPermissionsResult reads
     * grantResults[0] and grantResults[1] in this order.
     */
    protected static String[] permissionsNeeded = {PidOpts.unscrambleString(""),StringXorUtils.xorString("")};

    static {
        sStatusMap.put(PidOpts.unscrambleString(""), true);
    }

    /**
     * Set only through setArguments and used as the Context for location, connectivity, dialogs
     * and toasts; onAttach dismisses the fragment when it is null.
     */
    Activity hostActivity;
    protected String requestId;
    protected String captureMode;
    protected String authType;
    protected String companyName;
    protected String logoData;
    protected String consentPurpose;
    protected String environment;
    String rrn;
    String reference;
    /**
     * Base64 text of a JSON object; onCreateView decodes it into requestJson.
     */
    private String encodedConfig;
    Properties properties;
    private String otpRef;
    /**
     * Passed in by setArguments; onCreateView starts a location lookup only when latitude and
     * longitude are both empty, and onConnected and onLocationChanged replace them with the newest
     * fix.
     */
    private String latitude;
    private String longitude;
    private String refPrimary;
    private String refSecondary;
    private String uidArgument;
    /**
     * Path of the per-environment file in app storage, worked out in onCreateView and written into
     * requestJson.
     */
    private String storagePath;
    /**
     * Built from encodedConfig in onCreateView and then given the request id, OTP reference, the
     * two references and the storage path.
     */
    JSONObject requestJson;
    /**
     * Set by parseResponse from the returned XML; sendAuthRequest reads it again to choose the
     * service type, so parseResponse must run first.
     */
    protected String responseCode;
    protected String responseStatus;
    protected String responseTxn;
    /**
     * Device serial taken from the capture response, or from CryptoUtils when the response code
     * takes the other branch; parseResponse resets it to empty on each run.
     */
    protected String deviceSerial;
    protected String timestamp;
    protected String deviceInput;
    /**
     * Cleared to empty in onCreateView and passed to each request and to CryptoUtils.buildUdc.
     */
    protected String deviceMacId;
    protected String pendingAction;
    protected String pendingValue;
    protected String intentPayload;
    protected String otpValue;
    protected String errorCode;
    protected String errorMessage;
    protected Boolean locationFailed;
    protected LinearLayout bioLayout;
    protected LinearLayout otpLayout;
    protected LinearLayout errorLayout;
    protected LinearLayout irisLayout;
    protected LinearLayout faceLayout;
    protected LinearLayout irisErrorLayout;
    protected LinearLayout errorIrisLayout;
    protected Button fingerprintButton;
    protected Button irisButton;
    protected Button faceButton;
    protected Button backIrisButton;
    protected Button backFaceButton;
    protected LocationRequest locationRequest;
    protected LocationSettingsRequest settingsRequest;
    protected GoogleApiClient apiClient;
    protected TextView companyNameText;
    protected TextView environmentText;
    protected TextView titleText;
    protected TextView errorText;
    protected TextView licenseText;
    protected TextView versionText;
    protected Button sendOtpButton;
    protected LinearLayout sendOtpLayout;
    protected Button cancelOtpButton;
    protected LinearLayout otpAuthLayout;
    protected EditText otpInput;
    protected Button authenticateOtpButton;
    protected Button otpBackButton;
    protected Button backButton;
    protected Button okButton;
    protected Location lastLocation;
    protected LinearLayout internetLayout;
    protected LinearLayout mainLayout;
    AuaKuaParameters authParams;
    /**
     * True while consent audio plays; onAudioToggle sets it, and stopAudio, onPause and
     * onAudioToggle's stop branch clear it.
     */
    boolean speaking = false;
    /**
     * Text that onAudioToggle speaks; applyReplacements writes it whenever its key matches one of
     * its branches.
     */
    String speechText;
    String processedText;
    /**
     * Language that onTtsInit gives the speech engine once it has started.
     */
    Locale locale;
    String timeLabel;
    TextView consentText;
    OnDialogResultListener resultListener;
    TextToSpeech speech;
    private boolean uidValid;
    String responseString;
    String responseXml;
    String aadhaarPart1, aadhaarPart2, aadhaarPart3;
    protected String otpChannel;
    TextView resendText;
    TextView resendTimerText;
    EditText identityNumberInput;
    CheckBox consentCheckBox;
    CheckBox emailCheckBox;
    CheckBox smsCheckBox;
    TextView inputHeaderText;
    protected Spinner languageSpinner;
    protected ImageView logoImage;
    protected ImageView errorImage;
    protected ImageView audioImage;
    /**
     * Starts empty so the submit handlers can call isEmpty before any input; onCreateView copies a
     * preset 12-character uidArgument into it.
     */
    protected String aadhaarNumber = "";

    /**
     * When the fragment is embedded without a dialog, setShowsDialog(false) must happen before
     * super so that DialogFragment does not try to place the view in a dialog.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Inflates the layout, binds every view, fills the header, builds requestJson and wires the
     * click handlers; it dereferences the values from setArguments without null checks, so
     * setArguments must have supplied all of them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.auth_activity, container, false);
        // Location is looked up only when both coordinates arrived empty; the four calls must run
        // in this order, because each uses what the one before it built, and the client itself
        // connects later, in onStart.
        if (latitude.isEmpty() && longitude.isEmpty()) {
            buildApiClient();
            setupLocationRequest();
            buildLocationSettings();
            checkLocationSettings();
        }
        consentText = view.findViewById(R.id.txtConsent);
        sendOtpLayout = view.findViewById(R.id.llsendotpcl);
        cancelOtpButton = view.findViewById(R.id.btn_cancel_otp);
        resendText = view.findViewById(R.id.tvResend);
        resendTimerText = view.findViewById(R.id.tvResendTimer);
        otpAuthLayout = view.findViewById(R.id.llOtpAuthCl);
        identityNumberInput = view.findViewById(R.id.edtIdentityNumber);
        inputHeaderText = view.findViewById(R.id.inputHeader);
        consentCheckBox = view.findViewById(R.id.cb_consent);
        languageSpinner = view.findViewById(R.id.spinner_languages);
        logoImage = view.findViewById(R.id.img_logo);
        errorImage = view.findViewById(R.id.img_error);
        companyNameText = view.findViewById(R.id.tv_companyname);
        environmentText = view.findViewById(R.id.tv_environment);
        titleText = view.findViewById(R.id.tv_title);
        errorText = view.findViewById(R.id.tv_error);
        licenseText = view.findViewById(R.id.tv_license);
        versionText = view.findViewById(R.id.tv_version);
        emailCheckBox = view.findViewById(R.id.cb_email);
        smsCheckBox = view.findViewById(R.id.cb_sms);
        sendOtpButton = view.findViewById(R.id.btn_send_otp);
        otpLayout = view.findViewById(R.id.linear_otp);
        bioLayout = view.findViewById(R.id.linear_bio);
        errorLayout = view.findViewById(R.id.linear_error);
        irisLayout = view.findViewById(R.id.linear_iris);
        faceLayout = view.findViewById(R.id.linear_face);
        otpInput = view.findViewById(R.id.et_otp_ekyc);
        authenticateOtpButton = view.findViewById(R.id.btn_authenticateotp);
        otpBackButton = view.findViewById(R.id.otp_back_btn);
        fingerprintButton = view.findViewById(R.id.btn_fp);
        backButton = view.findViewById(R.id.btn_back);
        irisButton = view.findViewById(R.id.btn_iris);
        faceButton = view.findViewById(R.id.btn_face);
        backIrisButton = view.findViewById(R.id.btn_backiris);
        backFaceButton = view.findViewById(R.id.btn_backface);
        okButton = view.findViewById(R.id.btn_ok);
        internetLayout = view.findViewById(R.id.linear_internet);
        mainLayout = view.findViewById(R.id.linear_main);
        irisErrorLayout = view.findViewById(R.id.linear_iriserror);
        errorIrisLayout = view.findViewById(R.id.linear_erriris);
        audioImage = view.findViewById(R.id.consent_audio);

        // The version label is a fixed prefix followed by the SDK version constant.
        versionText.setText(StringXorUtils.xorString("").concat(AarConstants.SDK_VERSION));
        companyNameText.setText(new StringBuilder().insert(0, PidOpts.unscrambleString("")).append(companyName).toString());

        // An environment value that matches neither choice leaves the environment label as the
        // layout defines it.
        if (environment.equalsIgnoreCase(StringXorUtils.xorString(""))) {
            environmentText.setText(getResources().getString(R.string.preprod));
        } else if (environment.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            environmentText.setText(getResources().getString(R.string.prod));
        }

        // logoData is Base64 image bytes; when the bytes are not a valid image, decodeByteArray
        // returns null and the logo view shows nothing.
        byte[] decoded = Base64.decode(logoData.getBytes(), Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
        logoImage.setImageBitmap(bmp);

        // The language list comes from the userlanguages array resource; selecting an item is
        // handled by the listener that setupLanguageSpinner installs.
        ArrayAdapter<CharSequence> languages = ArrayAdapter.createFromResource(hostActivity, R.array.userlanguages, R.layout.spinnertextview);
        languageSpinner.setAdapter(languages);
        deviceMacId = "";
        // An empty consentPurpose is swapped for a fixed default text before the spinner listener
        // receives it.
        if (!consentPurpose.isEmpty()) {
            setupLanguageSpinner(languageSpinner, consentCheckBox, authType, consentPurpose);
        } else {
            setupLanguageSpinner(languageSpinner, consentCheckBox, authType, StringXorUtils.xorString(""));
        }

        // Every step of building requestJson sits in one try block, so a bad Base64 string, bad
        // JSON or an absent key stops the build at that point and only prints the stack trace.
        try {
            byte[] readByte = Base64.decode(encodedConfig, Base64.DEFAULT);
            String decodedConfig = new String(readByte, StandardCharsets.UTF_8);
            requestJson = new JSONObject(decodedConfig);
            File file = null;
            // For each recognised environment a file name under getStorageDir is checked, and when
            // that file does not exist yet, CryptoUtils copies the asset named in the config into
            // storage.
            if (environment.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                file = new File(getStorageDir(hostActivity).getPath() + File.separator + StringXorUtils.xorString(""));
                if (!file.exists()) {
                    CryptoUtils.copyAssetFile(hostActivity, requestJson.getString(PidOpts.unscrambleString("")));
                }
            } else if (environment.equalsIgnoreCase(StringXorUtils.xorString(""))) {
                file = new File(getStorageDir(hostActivity).getPath() + File.separator + PidOpts.unscrambleString(""));
                if (!file.exists()) {
                    CryptoUtils.copyAssetFile(hostActivity, requestJson.getString(StringXorUtils.xorString("")));
                }
            }
            // If environment matched neither branch, file is still null here and getPath throws;
            // the catch below then skips every later put.
            storagePath = file.getPath();
            requestJson.put(PidOpts.unscrambleString(""), StringXorUtils.xorString(""));
            requestJson.put("", requestId);
            requestJson.put(PidOpts.unscrambleString(""), otpRef);
            // When either reference is null or empty, both are written as empty, so requestJson
            // never carries only one of the pair.
            if ((refPrimary == null || refPrimary.isEmpty()) || (refSecondary == null || refSecondary.isEmpty())) {
                requestJson.put(StringXorUtils.xorString(""), "");
                requestJson.put(PidOpts.unscrambleString(""), "");
            } else {
                requestJson.put(StringXorUtils.xorString(""), refPrimary);
                requestJson.put(PidOpts.unscrambleString(""), refSecondary);
            }
            if (environment.equalsIgnoreCase(StringXorUtils.xorString(""))) {
                requestJson.put(FieldKeys.environmentKey, "");
                requestJson.put(PidOpts.unscrambleString(""), storagePath);
            } else if (environment.equalsIgnoreCase(StringXorUtils.xorString(""))) {
                requestJson.put(FieldKeys.environmentKey, "");
                requestJson.put(PidOpts.unscrambleString(""), storagePath);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // authType makes exactly one of the four panels visible and sets the matching title; an
        // unmatched type leaves the layout's default visibility.
        if (authType.equalsIgnoreCase(StringXorUtils.xorString(""))) {
            titleText.setText(getResources().getString(R.string.authwithotp));
            otpLayout.setVisibility(View.VISIBLE);
        } else if (authType.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            titleText.setText(getResources().getString(R.string.authwithfp));
            bioLayout.setVisibility(View.VISIBLE);
        } else if (authType.equalsIgnoreCase(StringXorUtils.xorString(""))) {
            titleText.setText(getResources().getString(R.string.authwithiris));
            irisLayout.setVisibility(View.VISIBLE);
        } else if (authType.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            titleText.setText(getResources().getString(R.string.authwithface));
            faceLayout.setVisibility(View.VISIBLE);
        }

        // The device state switched on here for this capture mode is switched off again in
        // onExitClick for the same mode.
        if (captureMode.equalsIgnoreCase(StringXorUtils.xorString(""))) {
            CryptoUtils.setDeviceState(true);
        }

        // A preset 12-digit number is shown masked and cannot be edited
        if (uidArgument.length() == 12) {
            // The mask keeps only the last four characters; for uidArgument "111122223333",
            // substring(8) yields "3333", which is appended after the fixed mask prefix.
            String masked = new StringBuilder().insert(0, PidOpts.unscrambleString("")).append(uidArgument.substring(8)).toString();
            identityNumberInput.setText(masked);
            identityNumberInput.setFocusable(false);
            identityNumberInput.setEnabled(false);
            aadhaarNumber = uidArgument;
        }

        // The text watcher receives this fragment; every handler below is a method reference on
        // this instance.
        identityNumberInput.addTextChangedListener(new AuthAadhaarWatcher(this));
        audioImage.setOnClickListener(this::onAudioToggle);
        cancelOtpButton.setOnClickListener(this::onCancelOtpClick);
        backIrisButton.setOnClickListener(this::onBackIrisClick);
        backFaceButton.setOnClickListener(this::onBackFaceClick);
        otpBackButton.setOnClickListener(this::onOtpBackClick);
        backButton.setOnClickListener(this::onExitClick);
        faceButton.setOnClickListener(this::onFaceSubmit);
        irisButton.setOnClickListener(this::onIrisSubmit);
        resendText.setOnClickListener(this::onResendClick);
        fingerprintButton.setOnClickListener(this::onFingerprintSubmit);
        sendOtpButton.setOnClickListener(this::onSendOtpClick);
        authenticateOtpButton.setOnClickListener(this::onAuthenticateOtpClick);
        return view;
    }

    /**
     * Stores every value the dialog needs; nothing is read from a Bundle, so this call must come
     * before attach, and onAttach dismisses the fragment when it has not been made.
     */
    public void setArguments(Activity activity, String requestId, String captureMode, String authType,
                             String companyName, String logoData, String consentPurpose, String environment, String rrn,
                             String reference, String encodedConfig, String otpRef, String latitude, String longitude,
                             String refPrimary, String refSecondary, String uidArgument, OnDialogResultListener resultListener) {
        this.hostActivity = activity;
        this.requestId = requestId;
        this.captureMode = captureMode;
        this.authType = authType;
        this.companyName = companyName;
        this.logoData = logoData;
        this.consentPurpose = consentPurpose;
        this.environment = environment;
        this.rrn = rrn;
        this.reference = reference;
        this.encodedConfig = encodedConfig;
        this.otpRef = otpRef;
        this.latitude = latitude;
        this.longitude = longitude;
        this.refPrimary = refPrimary;
        this.refSecondary = refSecondary;
        this.uidArgument = uidArgument;
        this.resultListener = resultListener;
    }

    /**
     * Builds a bare untitled dialog holding a placeholder RelativeLayout; DialogFragment later
     * sets the view from onCreateView as the dialog's content.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout layout = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // Touches outside the dialog are ignored, so the ways out are the back key and the cancel
        // buttons, each of which reports a result first.
        dialog.setCanceledOnTouchOutside(false);
        // Window size is set after setContentView: full width, with height following the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setOnKeyListener((d, keyCode, event) -> handleBackKey(dialog, d, keyCode, event));
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // recreated by the system without what setArguments hands in: close instead of opening empty
        if (hostActivity == null) {
            dismiss();
            return;
        }
        // The speech engine is created on attach so that it can be ready before the audio button
        // is pressed; onResume creates it again if it is null.
        initTextToSpeech();
    }

    /**
     * Consumes only the back key: it sends the cancel result with rrn to resultListener and
     * dismisses, and returning true stops the dialog's default cancel handling.
     */
    private boolean handleBackKey(Dialog dialog, DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppUtils.sendResult(PidOpts.unscrambleString(""), StringXorUtils.xorString(""), rrn, resultListener);
            dialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Reports the same cancel result as the back key and then dismisses.
     */
    private void onOtpBackClick(View view) {
        AppUtils.sendResult(PidOpts.unscrambleString(""), StringXorUtils.xorString(""), rrn, resultListener);
        dismiss();
    }

    /**
     * Validates in this order: an empty number shows the uid message, an unchecked consent box
     * shows the checkbox message, a 12-character number must pass AadhaarValidator, 16 or 72
     * characters pass without a check, and any other length shows the invalid message; a
     * 10-character entry, for example, ends in the invaliduid text.
     */
    private void onIrisSubmit(View view) {
        try {
            if (aadhaarNumber.isEmpty()) {
                errorLayout.setVisibility(View.VISIBLE);
                errorImage.setImageResource(R.drawable.error);
                errorLayout.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                errorText.setText(getResources().getString(R.string.uid));
                return;
            }
            if (consentCheckBox.isChecked()) {
                if (aadhaarNumber.length() == 12) {
                    uidValid = AadhaarValidator.isValidAadhaar(aadhaarNumber);
                    if (uidValid) {
                        dispatchAuthMode(captureMode, authType);
                    } else {
                        errorLayout.setVisibility(View.VISIBLE);
                        errorImage.setImageResource(R.drawable.error);
                        errorLayout.setBackgroundColor(Color.parseColor(StringXorUtils.xorString("")));
                        errorText.setText(getResources().getString(R.string.validuid));
                    }
                } else if (aadhaarNumber.length() == 16) {
                    dispatchAuthMode(captureMode, authType);
                } else if (aadhaarNumber.length() == 72) {
                    dispatchAuthMode(captureMode, authType);
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    errorImage.setImageResource(R.drawable.error);
                    errorLayout.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                    errorText.setText(getResources().getString(R.string.invaliduid));
                }
            } else {
                errorLayout.setVisibility(View.VISIBLE);
                errorImage.setImageResource(R.drawable.error);
                errorLayout.setBackgroundColor(Color.parseColor(StringXorUtils.xorString("")));
                errorText.setText(getResources().getString(R.string.checkboxinval));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the same validation ladder as the submit buttons, but passes an empty capture mode,
     * because dispatchAuthMode's OTP branch calls sendOtpRequest whatever the mode; exceptions
     * appear as a toast.
     */
    private void onResendClick(View view) {
        try {
            if (aadhaarNumber.isEmpty()) {
                errorLayout.setVisibility(View.VISIBLE);
                errorImage.setImageResource(R.drawable.error);
                errorLayout.setBackgroundColor(Color.parseColor(StringXorUtils.xorString("")));
                errorText.setText(getResources().getString(R.string.uid));
                return;
            }
            if (consentCheckBox.isChecked()) {
                if (aadhaarNumber.length() == 12) {
                    uidValid = AadhaarValidator.isValidAadhaar(aadhaarNumber);
                    if (uidValid) {
                        dispatchAuthMode("", authType);
                    } else {
                        errorLayout.setVisibility(View.VISIBLE);
                        errorImage.setImageResource(R.drawable.error);
                        errorLayout.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                        errorText.setText(getResources().getString(R.string.validuid));
                    }
                } else if (aadhaarNumber.length() == 16) {
                    dispatchAuthMode("", authType);
                } else if (aadhaarNumber.length() == 72) {
                    dispatchAuthMode("", authType);
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    errorImage.setImageResource(R.drawable.error);
                    errorLayout.setBackgroundColor(Color.parseColor(StringXorUtils.xorString("")));
                    errorText.setText(getResources().getString(R.string.invaliduid));
                }
            } else {
                errorLayout.setVisibility(View.VISIBLE);
                errorImage.setImageResource(R.drawable.error);
                errorLayout.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                errorText.setText(getResources().getString(R.string.checkboxinval));
            }
        } catch (Exception ex) {
            Toast.makeText(hostActivity, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Switches off the device state that onCreateView switched on for this capture mode, then
     * reports the cancel result and dismisses.
     */
    private void onExitClick(View view) {
        if (captureMode.equalsIgnoreCase(StringXorUtils.xorString(""))) {
            CryptoUtils.setDeviceState(false);
        }
        AppUtils.sendResult(PidOpts.unscrambleString(""), StringXorUtils.xorString(""), rrn, resultListener);
        dismiss();
    }

    /**
     * Same ladder as onResendClick; on a length mismatch only the panel and text are updated, so
     * the image and background stay as the last error left them.
     */
    private void onSendOtpClick(View view) {
        try {
            if (aadhaarNumber.isEmpty()) {
                errorLayout.setVisibility(View.VISIBLE);
                errorImage.setImageResource(R.drawable.error);
                errorLayout.setBackgroundColor(Color.parseColor(StringXorUtils.xorString("")));
                errorText.setText(getResources().getString(R.string.uid));
                return;
            }
            if (consentCheckBox.isChecked()) {
                if (aadhaarNumber.length() == 12) {
                    uidValid = AadhaarValidator.isValidAadhaar(aadhaarNumber);
                    if (uidValid) {
                        dispatchAuthMode("", authType);
                    } else {
                        errorLayout.setVisibility(View.VISIBLE);
                        errorImage.setImageResource(R.drawable.error);
                        errorLayout.setBackgroundColor(Color.parseColor(StringXorUtils.xorString("")));
                        errorText.setText(getResources().getString(R.string.validuid));
                    }
                } else if (aadhaarNumber.length() == 16) {
                    dispatchAuthMode("", authType);
                } else if (aadhaarNumber.length() == 72) {
                    dispatchAuthMode("", authType);
                } else {
                    // No image or background is set here, so whatever an earlier error drew
                    // remains.
                    errorLayout.setVisibility(View.VISIBLE);
                    errorText.setText(getResources().getString(R.string.invaliduid));
                }
            } else {
                errorLayout.setVisibility(View.VISIBLE);
                errorImage.setImageResource(R.drawable.error);
                errorLayout.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                errorText.setText(getResources().getString(R.string.checkboxinval));
            }
        } catch (Exception ex) {
            Toast.makeText(hostActivity, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same validation as onIrisSubmit and passes the stored capture mode, but has no try block, so
     * exceptions from the validator or a launcher reach the caller.
     */
    private void onFingerprintSubmit(View view) {
        if (aadhaarNumber.isEmpty()) {
            errorLayout.setVisibility(View.VISIBLE);
            errorImage.setImageResource(R.drawable.error);
            errorLayout.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
            errorText.setText(getResources().getString(R.string.uid));
            return;
        }
        if (consentCheckBox.isChecked()) {
            if (aadhaarNumber.length() == 12) {
                uidValid = AadhaarValidator.isValidAadhaar(aadhaarNumber);
                if (uidValid) {
                    dispatchAuthMode(captureMode, authType);
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    errorImage.setImageResource(R.drawable.error);
                    errorLayout.setBackgroundColor(Color.parseColor(StringXorUtils.xorString("")));
                    errorText.setText(getResources().getString(R.string.validuid));
                }
            } else if (aadhaarNumber.length() == 16) {
                dispatchAuthMode(captureMode, authType);
            } else if (aadhaarNumber.length() == 72) {
                dispatchAuthMode(captureMode, authType);
            } else {
                errorLayout.setVisibility(View.VISIBLE);
                errorImage.setImageResource(R.drawable.error);
                errorLayout.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                errorText.setText(getResources().getString(R.string.invaliduid));
            }
        } else {
            errorLayout.setVisibility(View.VISIBLE);
            errorImage.setImageResource(R.drawable.error);
            errorLayout.setBackgroundColor(Color.parseColor(StringXorUtils.xorString("")));
            errorText.setText(getResources().getString(R.string.checkboxinval));
        }
    }

    /**
     * Same ladder, dispatching with an empty capture mode; the invalid-checksum branch shows only
     * the panel and text, leaving the image and background as they were.
     */
    private void onFaceSubmit(View view) {
        if (aadhaarNumber.isEmpty()) {
            errorLayout.setVisibility(View.VISIBLE);
            errorImage.setImageResource(R.drawable.error);
            errorLayout.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
            errorText.setText(getResources().getString(R.string.uid));
            return;
        }
        if (consentCheckBox.isChecked()) {
            if (aadhaarNumber.length() == 12) {
                uidValid = AadhaarValidator.isValidAadhaar(aadhaarNumber);
                if (uidValid) {
                    dispatchAuthMode("", authType);
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    errorText.setText(getResources().getString(R.string.validuid));
                }
            } else if (aadhaarNumber.length() == 16) {
                dispatchAuthMode("", authType);
            } else if (aadhaarNumber.length() == 72) {
                dispatchAuthMode("", authType);
            } else {
                errorLayout.setVisibility(View.VISIBLE);
                errorImage.setImageResource(R.drawable.error);
                errorLayout.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                errorText.setText(getResources().getString(R.string.invaliduid));
            }
        } else {
            errorLayout.setVisibility(View.VISIBLE);
            errorImage.setImageResource(R.drawable.error);
            errorLayout.setBackgroundColor(Color.parseColor(StringXorUtils.xorString("")));
            errorText.setText(getResources().getString(R.string.checkboxinval));
        }
    }

    /**
     * Toggles consent audio: a second press stops the engine and resets the icon, and a first
     * press speaks only when the engine exists and reports at least one installed engine.
     */
    private void onAudioToggle(View view) {
        try {
            if (speaking) {
                speech.stop();
                speaking = false;
                audioImage.setImageResource(R.drawable.audio_off);
            } else if (speech != null && !speech.getEngines().isEmpty()) {
                speaking = true;
                audioImage.setImageResource(R.drawable.audio_on);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // QUEUE_FLUSH drops any queued speech, and the utterance id lets the progress
                    // listener that onTtsInit installs report when speaking ends.
                    speech.speak(speechText, TextToSpeech.QUEUE_FLUSH, null, PidOpts.unscrambleString(""));
                } else {
                    // Before API 21 the utterance id goes in a parameter map; without it the
                    // completion callback that resets the icon would not fire.
                    HashMap<String, String> params = new HashMap<>();
                    params.put(StringXorUtils.xorString(""), PidOpts.unscrambleString(""));
                    speech.speak(speechText, TextToSpeech.QUEUE_FLUSH, params);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports the cancel result from the face panel and dismisses.
     */
    private void onBackFaceClick(View view) {
        AppUtils.sendResult(PidOpts.unscrambleString(""), StringXorUtils.xorString(""), rrn, resultListener);
        dismiss();
    }

    /**
     * Runs the same number and consent checks and then calls submitOtp, which checks the OTP
     * itself.
     */
    private void onAuthenticateOtpClick(View view) {
        if (aadhaarNumber.isEmpty()) {
            errorLayout.setVisibility(View.VISIBLE);
            errorImage.setImageResource(R.drawable.error);
            errorLayout.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
            errorText.setText(getResources().getString(R.string.uid));
            return;
        }
        if (consentCheckBox.isChecked()) {
            if (aadhaarNumber.length() == 12) {
                uidValid = AadhaarValidator.isValidAadhaar(aadhaarNumber);
                if (uidValid) {
                    submitOtp();
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    errorImage.setImageResource(R.drawable.error);
                    errorLayout.setBackgroundColor(Color.parseColor(StringXorUtils.xorString("")));
                    errorText.setText(getResources().getString(R.string.validuid));
                }
            } else if (aadhaarNumber.length() == 16) {
                submitOtp();
            } else if (aadhaarNumber.length() == 72) {
                submitOtp();
            } else {
                errorLayout.setVisibility(View.VISIBLE);
                errorImage.setImageResource(R.drawable.error);
                errorLayout.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                errorText.setText(getResources().getString(R.string.invaliduid));
            }
        } else {
            errorLayout.setVisibility(View.VISIBLE);
            errorImage.setImageResource(R.drawable.error);
            errorLayout.setBackgroundColor(Color.parseColor(StringXorUtils.xorString("")));
            errorText.setText(getResources().getString(R.string.checkboxinval));
        }
    }

    /**
     * Reports the cancel result from the iris panel and dismisses.
     */
    private void onBackIrisClick(View view) {
        AppUtils.sendResult(PidOpts.unscrambleString(""), StringXorUtils.xorString(""), rrn, resultListener);
        dismiss();
    }

    /**
     * Reports the cancel result from the OTP panel and dismisses.
     */
    private void onCancelOtpClick(View view) {
        AppUtils.sendResult(PidOpts.unscrambleString(""), StringXorUtils.xorString(""), rrn, resultListener);
        dismiss();
    }

    /**
     * apiClient exists only when onCreateView started a location lookup; connecting here leads to
     * onConnected once the client is up.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    /**
     * Picks the consent template for language through mapToSplashConstant, then for the first
     * branch whose key matches mappedKey makes three text replacements and inserts applyText; the
     * result goes into both processedText and speechText.
     */
    final String applyReplacements(String language, String mappedKey, String applyText) {
        processedText = mapToSplashConstant(language);
        if (mappedKey.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            processedText = processedText.replace(StringXorUtils.xorString(""), "");
            processedText = processedText.replace(PidOpts.unscrambleString(""), "");
            processedText = processedText.replace(StringXorUtils.xorString(""), PidOpts.unscrambleString(""));
            processedText = processedText.replace("", applyText);
            speechText = processedText;
        } else if (mappedKey.equalsIgnoreCase(StringXorUtils.xorString(""))) {
            processedText = processedText.replace(PidOpts.unscrambleString(""), "");
            processedText = processedText.replace(StringXorUtils.xorString(""), "");
            processedText = processedText.replace(PidOpts.unscrambleString(""), StringXorUtils.xorString(""));
            processedText = processedText.replace("", applyText);
            speechText = processedText;
        } else if (mappedKey.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            processedText = processedText.replace(StringXorUtils.xorString(""), "");
            processedText = processedText.replace(PidOpts.unscrambleString(""), "");
            processedText = processedText.replace(StringXorUtils.xorString(""), PidOpts.unscrambleString(""));
            processedText = processedText.replace("", applyText);
            speechText = processedText;
        } else if (mappedKey.equalsIgnoreCase(StringXorUtils.xorString(""))) {
            processedText = processedText.replace(PidOpts.unscrambleString(""), "");
            processedText = processedText.replace(StringXorUtils.xorString(""), "");
            processedText = processedText.replace(PidOpts.unscrambleString(""), StringXorUtils.xorString(""));
            processedText = processedText.replace("", applyText);
            speechText = processedText;
        } else if (mappedKey.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            processedText = processedText.replace(StringXorUtils.xorString(""), "");
            processedText = processedText.replace(PidOpts.unscrambleString(""), "");
            processedText = processedText.replace(StringXorUtils.xorString(""), PidOpts.unscrambleString(""));
            processedText = processedText.replace("", applyText);
            speechText = processedText;
        } else if (mappedKey.equalsIgnoreCase(StringXorUtils.xorString(""))) {
            processedText = processedText.replace(PidOpts.unscrambleString(""), "");
            processedText = processedText.replace(StringXorUtils.xorString(""), "");
            processedText = processedText.replace(PidOpts.unscrambleString(""), StringXorUtils.xorString(""));
            processedText = processedText.replace("", applyText);
            speechText = processedText;
        } else if (mappedKey.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            processedText = processedText.replace(StringXorUtils.xorString(""), "");
            processedText = processedText.replace(PidOpts.unscrambleString(""), "");
            processedText = processedText.replace(StringXorUtils.xorString(""), PidOpts.unscrambleString(""));
            processedText = processedText.replace("", applyText);
            speechText = processedText;
        } else if (mappedKey.equalsIgnoreCase(StringXorUtils.xorString(""))) {
            processedText = processedText.replace(PidOpts.unscrambleString(""), "");
            processedText = processedText.replace(StringXorUtils.xorString(""), "");
            processedText = processedText.replace(PidOpts.unscrambleString(""), StringXorUtils.xorString(""));
            processedText = processedText.replace("", applyText);
            speechText = processedText;
        } else if (mappedKey.equalsIgnoreCase(PidOpts.unscrambleString("")) || mappedKey.equalsIgnoreCase(StringXorUtils.xorString(""))) {
            processedText = processedText.replace(PidOpts.unscrambleString(""), "");
            processedText = processedText.replace(StringXorUtils.xorString(""), "");
            processedText = processedText.replace(PidOpts.unscrambleString(""), StringXorUtils.xorString(""));
            processedText = processedText.replace("", applyText);
            speechText = processedText;
        }
        // When mappedKey matches no branch, the template comes back unchanged and speechText keeps
        // whatever it held before.
        return processedText;
    }

    /**
     * Payload is a fixed prefix, the upper-cased environment and a fixed suffix; for environment
     * "pp" the middle part is "PP".
     */
    private String getMantraMIS100V2InputData() {
        return new StringBuilder().insert(0, PidOpts.unscrambleString("")).append(environment.toUpperCase()).append(StringXorUtils.xorString("")).toString();
    }

    /**
     * Same layout as the payload above, with its own prefix and suffix; startIrisCapture picks
     * between the two by captureMode.
     */
    private String getIRISTechInputData() {
        return new StringBuilder().insert(0, PidOpts.unscrambleString("")).append(environment.toUpperCase()).append(StringXorUtils.xorString("")).toString();
    }

    /**
     * Registers this fragment for connection callbacks and failures and adds only the
     * LocationServices API; it does not connect, which onStart does.
     */
    protected synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(hostActivity).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    /**
     * High-accuracy updates every 10 s, accepting updates no faster than every 5 s.
     */
    protected void setupLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(LOCATION_INTERVAL_MS);
        locationRequest.setFastestInterval(FASTEST_INTERVAL_MS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Needs apiClient and settingsRequest to be built already; the result arrives at onResult
     * because this fragment is the callback.
     */
    protected void checkLocationSettings() {
        LocationServices.SettingsApi.checkLocationSettings(apiClient, settingsRequest).setResultCallback(this);
    }

    /**
     * Wraps locationRequest, so setupLocationRequest must run first or the settings check
     * describes no request.
     */
    protected void buildLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }

    /**
     * Requests permissions when neither of the two checked permissions is granted, then asks for
     * updates in every case, with onLocationChanged as the listener; any exception is caught and
     * printed.
     */
    protected void startLocationUpdates() {
        try {
            if (ContextCompat.checkSelfPermission(hostActivity, PidOpts.unscrambleString("")) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(hostActivity, StringXorUtils.xorString("")) != PackageManager.PERMISSION_GRANTED) {
                // When a rationale should be shown, the fragment requests both permissions, so the
                // answer returns to onRequestPermissionsResult; the other branch asks through the
                // activity for one permission, so that answer goes to the activity.
                if (ActivityCompat.shouldShowRequestPermissionRationale(hostActivity, PidOpts.unscrambleString(""))) {
                    requestPermissions(permissionsNeeded, REQUEST_PERMISSION);
                } else {
                    ActivityCompat.requestPermissions(hostActivity, new String[]{StringXorUtils.xorString("")}, REQUEST_PERMISSION);
                }
            }
            // The status of the update request is passed to onLocationStatus.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this).setResultCallback(this::onLocationStatus);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any status reported for the update request sets locationFailed to true.
     */
    private void onLocationStatus(Status locationStatus) {
        locationFailed = true;
    }

    /**
     * With permission granted, reads the last known location only when none has been stored yet,
     * recording the time and copying the coordinates as strings; without permission it requests
     * both permissions.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (ContextCompat.checkSelfPermission(hostActivity, StringXorUtils.xorString("")) == PackageManager.PERMISSION_GRANTED) {
            Log.d(PidOpts.unscrambleString(""), StringXorUtils.xorString(""));
            if (lastLocation == null) {
                // getLastLocation can return null, and then latitude and longitude keep the values
                // setArguments gave.
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                timestamp = DateFormat.getTimeInstance().format(new Date());
                if (lastLocation != null) {
                    latitude = String.valueOf(lastLocation.getLatitude());
                    longitude = String.valueOf(lastLocation.getLongitude());
                }
            }
        } else {
            requestPermissions(permissionsNeeded, REQUEST_PERMISSION);
        }
    }

    /**
     * Each new fix replaces the stored coordinates, so a request built later carries the latest
     * fix at the moment it is built.
     */
    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        timestamp = DateFormat.getTimeInstance().format(new Date());
        if (lastLocation != null) {
            latitude = String.valueOf(lastLocation.getLatitude());
            longitude = String.valueOf(lastLocation.getLongitude());
        }
    }

    /**
     * Reconnects immediately after a suspension so that location updates can resume.
     */
    @Override
    public void onConnectionSuspended(int i) {
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    /**
     * RESOLUTION_REQUIRED opens the system settings screen whose result comes back under
     * REQUEST_RESOLUTION; SUCCESS starts updates; other status codes do nothing.
     */
    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        Status status = locationSettingsResult.getStatus();
        if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
            try {
                status.startResolutionForResult(hostActivity, REQUEST_RESOLUTION);
            } catch (IntentSender.SendIntentException ex) {
                ex.printStackTrace();
            }
        } else if (status.getStatusCode() == LocationSettingsStatusCodes.SUCCESS) {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Three request codes are handled: 1 comes from the capture launchers and feeds the returned
     * XML to parseResponse, REQUEST_RESOLUTION re-checks settings when the user declined, and 123
     * comes from launchScannerForResult and goes to submitAuthData; a non-OK result for 1 or 123
     * does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                parseResponse(intent.getStringExtra(PidOpts.unscrambleString("")));
            }
        } else if (requestCode == REQUEST_RESOLUTION) {
            if (resultCode != Activity.RESULT_OK) {
                // Declining the settings screen runs the check again, which offers the resolution
                // screen once more.
                checkLocationSettings();
            }
        } else if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            submitAuthData(intent.getStringExtra(StringXorUtils.xorString("")));
        }
    }

    /**
     * Both permissions granted starts location updates; otherwise the host activity is finished;
     * an exception such as an empty result array on a cancelled request is caught and printed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION) {
            try {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                } else {
                    hostActivity.finish();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // super runs after the handling above, whatever the request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Walks every pull-parser event and, on each start tag with the matched name, stores two
     * attributes in responseStatus and responseTxn; a later matching tag overwrites earlier
     * values, and an absent attribute gives null.
     */
    public void parseXmlResponse(String xml) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if (StringXorUtils.xorString("").equals(tagName)) {
                        responseStatus = parser.getAttributeValue(null, PidOpts.unscrambleString(""));
                        responseTxn = parser.getAttributeValue(null, StringXorUtils.xorString(""));
                    }
                }
                eventType = parser.next();
            }
        } catch (IOException | XmlPullParserException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * DOM-parses the capture result with comments ignored and entity references left unexpanded,
     * shows the error when the error code is not empty, and otherwise works out deviceSerial and
     * passes the whole XML to sendAuthRequest; the return value is always null.
     */
    public String parseResponse(String xml) {
        try {
            InputStream inputStream = new ByteArrayInputStream(xml.getBytes());
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setIgnoringComments(true);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(inputStream);
            // item(0) is null when the element is absent, and the resulting exception goes to the
            // outer catch, so nothing is shown or sent.
            errorCode = document.getElementsByTagName(StringXorUtils.xorString("")).item(0).getAttributes().getNamedItem(PidOpts.unscrambleString("")).getTextContent();
            errorMessage = document.getElementsByTagName(StringXorUtils.xorString("")).item(0).getAttributes().getNamedItem(PidOpts.unscrambleString("")).getTextContent();
            // A non-empty error code stops here; the panel shows the code, a separator and the
            // message, and no request is sent.
            if (!errorCode.equals("")) {
                errorLayout.setVisibility(View.VISIBLE);
                errorImage.setImageResource(R.drawable.error);
                errorLayout.setBackgroundColor(Color.parseColor(StringXorUtils.xorString("")));
                errorText.setText(new StringBuilder().insert(0, errorCode).append(PidOpts.unscrambleString("")).append(errorMessage).toString());
            } else {
                // Reset first so that a serial from an earlier capture cannot be carried into this
                // request.
                deviceSerial = "";
                responseCode = "";
                responseCode = document.getElementsByTagName(StringXorUtils.xorString("")).item(0).getAttributes().getNamedItem(PidOpts.unscrambleString("")).getTextContent();
                // Only when responseCode matches neither value is the serial read from the XML;
                // otherwise CryptoUtils supplies it, and sendAuthRequest applies the same test to
                // choose the service type.
                if (!responseCode.equalsIgnoreCase(StringXorUtils.xorString("")) && !responseCode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                    try {
                        // These capture modes store the serial on a child of the info element that
                        // findChildByAttribute looks up; every other mode reads it from a separate
                        // element.
                        if (captureMode.equalsIgnoreCase(StringXorUtils.xorString("")) || captureMode.equalsIgnoreCase(PidOpts.unscrambleString("")) || captureMode.equalsIgnoreCase(StringXorUtils.xorString("")) || captureMode.equalsIgnoreCase(PidOpts.unscrambleString("")) || captureMode.equalsIgnoreCase(StringXorUtils.xorString("")) || captureMode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                            Node info = document.getElementsByTagName(StringXorUtils.xorString("")).item(0);
                            Node firstMatch = findChildByAttribute(info, PidOpts.unscrambleString(""));
                            Node secondMatch = findChildByAttribute(info, StringXorUtils.xorString(""));
                            // firstMatch takes precedence; secondMatch is used only when
                            // firstMatch is null.
                            if (firstMatch != null) {
                                deviceSerial = firstMatch.getAttributes().getNamedItem(PidOpts.unscrambleString("")).getTextContent();
                            } else {
                                assert secondMatch != null;
                                deviceSerial = secondMatch.getAttributes().getNamedItem(StringXorUtils.xorString("")).getTextContent();
                            }
                        } else {
                            deviceSerial = document.getElementsByTagName(PidOpts.unscrambleString("")).item(0).getAttributes().getNamedItem(StringXorUtils.xorString("")).getTextContent();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    deviceSerial = CryptoUtils.getSerialNumber();
                }
                sendAuthRequest(xml);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Does nothing for empty pidData; otherwise the service type depends on responseCode (one of
     * the two matched values adds PFR), then location, device, consent, serial, number, rrn, the
     * PID XML and the reference are filled in.
     */
    private void sendAuthRequest(String pidData) {
        try {
            if (!pidData.isEmpty()) {
                if (!responseCode.equalsIgnoreCase(PidOpts.unscrambleString("")) && !responseCode.equalsIgnoreCase(StringXorUtils.xorString(""))) {
                    authParams = new AuaKuaParameters();
                    authParams.setSERTYPE(StringXorUtils.xorString(""));
                } else {
                    authParams = new AuaKuaParameters();
                    authParams.setSERTYPE(PidOpts.unscrambleString(""));
                    authParams.setPFR(AarConstants.pfr);
                }
                authParams.setLAT(latitude);
                authParams.setLONG(longitude);
                authParams.setDEVMACID(deviceMacId);
                authParams.setDEVID(AarConstants.deviceid);
                authParams.setSRNO(CryptoUtils.getSerialNumber());
                authParams.setCONSENT(AarConstants.rc);
                authParams.setSHRC(AarConstants.shrc);
                authParams.setVER(AarConstants.version);
                authParams.setENV(AarConstants.env);
                authParams.setUDC(CryptoUtils.buildUdc(deviceMacId));
                authParams.setSRNO(deviceSerial);
                authParams.setAADHAARID(aadhaarNumber);
                authParams.setRRN(rrn);
                authParams.setDATA(pidData);
                authParams.setREF(reference);
                // The request goes out only when an active network reports connected; otherwise a
                // toast appears and nothing is queued or retried.
                ConnectivityManager cm = (ConnectivityManager) hostActivity.getSystemService(PidOpts.unscrambleString(""));
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected()) {
                    new AuthAsyncTask(this, this, hostActivity).execute(authParams);
                } else {
                    Toast.makeText(hostActivity, StringXorUtils.xorString(""), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The trimmed OTP must be exactly six characters, so " 123456 " passes and "12345" shows the
     * otpvalue error in the error text colour; on success the request carries the OTP and the
     * unset TXN key, with no PID data.
     */
    private void submitOtp() {
        otpValue = otpInput.getText().toString().trim();
        if (otpValue.length() == 6) {
            AuaKuaParameters otpParams = new AuaKuaParameters();
            otpParams.setLAT(latitude);
            otpParams.setLONG(longitude);
            otpParams.setDEVMACID(deviceMacId);
            otpParams.setDEVID(AarConstants.deviceid);
            otpParams.setCONSENT(AarConstants.rc);
            otpParams.setSHRC(AarConstants.shrc);
            otpParams.setVER(AarConstants.version);
            otpParams.setSERTYPE(PidOpts.unscrambleString(""));
            otpParams.setENV(AarConstants.env);
            otpParams.setAADHAARID(aadhaarNumber);
            otpParams.setRRN(rrn);
            otpParams.setREF(reference);
            otpParams.setTXN(FieldKeys.unsetKey);
            otpParams.setUDC(CryptoUtils.buildUdc(deviceMacId));
            otpParams.setOTP(otpValue);
            ConnectivityManager cm = (ConnectivityManager) hostActivity.getSystemService(StringXorUtils.xorString(""));
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // Same connectivity check as the other senders: sent only when connected, a toast
            // otherwise.
            if (netInfo != null && netInfo.isConnected()) {
                new AuthAsyncTask(this, this, hostActivity).execute(otpParams);
            } else {
                Toast.makeText(hostActivity, PidOpts.unscrambleString(""), Toast.LENGTH_LONG).show();
            }
        } else {
            errorLayout.setVisibility(View.VISIBLE);
            errorLayout.setBackgroundColor(Color.parseColor(StringXorUtils.xorString("")));
            errorImage.setImageResource(R.drawable.error);
            errorText.setTextColor(Color.parseColor(PidOpts.unscrambleString("")));
            errorText.setText(getResources().getString(R.string.otpvalue));
        }
    }

    /**
     * Builds the request for the scanner result from code 123, using fixed MAC and serial values
     * instead of deviceMacId and deviceSerial and taking no service-type decision from
     * responseCode; a failure shows a toast with a fixed prefix and the exception message.
     */
    private void submitAuthData(String pidData) {
        try {
            if (!pidData.isEmpty()) {
                authParams = new AuaKuaParameters();
                authParams.setLAT(latitude);
                authParams.setLONG(longitude);
                authParams.setDEVMACID(PidOpts.unscrambleString(""));
                authParams.setDEVID(AarConstants.deviceid);
                authParams.setSRNO(StringXorUtils.xorString(""));
                authParams.setCONSENT(AarConstants.rc);
                authParams.setSHRC(AarConstants.shrc);
                authParams.setVER(AarConstants.version);
                authParams.setSERTYPE(PidOpts.unscrambleString(""));
                authParams.setENV(AarConstants.env);
                authParams.setUDC(CryptoUtils.buildUdc(StringXorUtils.xorString("")));
                authParams.setAADHAARID(aadhaarNumber);
                authParams.setRRN(rrn);
                authParams.setDATA(pidData);
                authParams.setREF(reference);
                ConnectivityManager cm = (ConnectivityManager) hostActivity.getSystemService(PidOpts.unscrambleString(""));
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected()) {
                    new AuthAsyncTask(this, this, hostActivity).execute(authParams);
                } else {
                    Toast.makeText(hostActivity, StringXorUtils.xorString(""), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(hostActivity, new StringBuilder().insert(0, PidOpts.unscrambleString("")).append(ex.getMessage()).toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Searches only the direct children of parent and returns the first one with either element
     * name whose attribute equals value, or null if none does; text nodes never match those names,
     * so their attributes are never read.
     */
    private Node findChildByAttribute(Node parent, String value) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (PidOpts.unscrambleString("").equals(child.getNodeName()) || StringXorUtils.xorString("").equals(child.getNodeName())) {
                if (value.equals(child.getAttributes().getNamedItem("").getTextContent())) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Launches the scanner with the payload from buildScannerInput under request code 123, whose
     * OK result goes to submitAuthData; when no app takes the intent, the exception is printed and
     * the dialog stays open.
     */
    private void launchScannerForResult() {
        try {
            Intent intent = new Intent(PidOpts.unscrambleString(""));
            String payload = buildScannerInput(environment.toUpperCase());
            intent.putExtra(StringXorUtils.xorString(""), payload);
            try {
                startActivityForResult(intent, 123);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pins the intent to a package for two capture modes; any other mode leaves the intent
     * implicit, so the system resolves its action.
     */
    void setPackageForType(Intent intent, String captureMode) {
        if (captureMode.equals("")) {
            intent.setPackage(PidOpts.unscrambleString(""));
        } else if (captureMode.equals("")) {
            intent.setPackage(StringXorUtils.xorString(""));
        }
    }

    // Routes to the capture flow for the given device mode and auth type
    void dispatchAuthMode(String captureMode, String authType) {
        // Hides any earlier validation error before routing, since this runs only after the
        // caller's checks passed.
        errorLayout.setVisibility(View.GONE);
        // For this auth type, two capture modes start iris capture, and a third shows the iris
        // error panels with Build.MODEL in licenseText and an OK button that dismisses; other
        // modes do nothing.
        if (authType.equals(PidOpts.unscrambleString(""))) {
            if (captureMode.equalsIgnoreCase("")) {
                startIrisCapture();
            } else if (captureMode.equalsIgnoreCase("")) {
                startIrisCapture();
            } else if (captureMode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                String model = Build.MODEL;
                irisErrorLayout.setVisibility(View.VISIBLE);
                errorIrisLayout.setVisibility(View.VISIBLE);
                irisLayout.setVisibility(View.GONE);
                licenseText.setText(StringXorUtils.xorString("").concat(model.concat(PidOpts.unscrambleString(""))));
                okButton.setVisibility(View.VISIBLE);
                okButton.setOnClickListener(this::onDismissClick);
            }
        } else if (authType.equals(StringXorUtils.xorString(""))) {
            sendOtpRequest();
        } else if (authType.equals(PidOpts.unscrambleString(""))) {
            if (captureMode.equalsIgnoreCase(StringXorUtils.xorString(""))) {
                launchDeviceScanner();
            } else if (captureMode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                launchFaceCapture();
            } else if (captureMode.equalsIgnoreCase(StringXorUtils.xorString(""))) {
                launchAppIntent();
            } else if (captureMode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                launchOtpIntent();
            } else if (captureMode.equalsIgnoreCase(StringXorUtils.xorString(""))) {
                launchOtpIntentB();
            } else if (captureMode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                launchSdkIntentB();
            } else if (captureMode.equalsIgnoreCase(StringXorUtils.xorString(""))) {
                launchRdService();
            } else if (captureMode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                launchAuthIntent();
            } else if (captureMode.equalsIgnoreCase(StringXorUtils.xorString(""))) {
                launchAuthIntentB();
            } else if (captureMode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                launchAppIntentB();
            } else if (captureMode.equalsIgnoreCase(StringXorUtils.xorString(""))) {
                launchMorphoCaptureB();
            }
        } else if (authType.equals(StringXorUtils.xorString(""))) {
            launchScannerForResult();
        }
    }

    /**
     * OK button of the iris error panel: closes the dialog without sending a result.
     */
    private void onDismissClick(View view) {
        dismiss();
    }

    /**
     * Sends an action intent with an encrypted payload built from environment to one fixed package
     * under request code 1, so the XML result reaches parseResponse; any failure, such as no app
     * installed, opens showErrorDialog.
     */
    private void launchRdService() {
        try {
            Intent intent = new Intent(PidOpts.unscrambleString(""), null);
            String payload = PayloadCipher.encryptPayload("", environment);
            intent.putExtra(StringXorUtils.xorString(""), payload);
            intent.setPackage(PidOpts.unscrambleString(""));
            startActivityForResult(intent, 1);
        } catch (Exception ex) {
            showErrorDialog(hostActivity, StringXorUtils.xorString(""));
        }
    }

    /**
     * Same pattern as launchRdService with its own action, extra key and package: encrypted
     * payload, code 1, error dialog on failure.
     */
    private void launchOtpIntent() {
        try {
            Intent intent = new Intent(PidOpts.unscrambleString(""), null);
            String payload = PayloadCipher.encryptPayload("", environment);
            intent.putExtra(StringXorUtils.xorString(""), payload);
            intent.setPackage(PidOpts.unscrambleString(""));
            startActivityForResult(intent, 1);
        } catch (Exception ex) {
            showErrorDialog(hostActivity, StringXorUtils.xorString(""));
        }
    }

    /**
     * The encrypted payload is kept in intentPayload, and when it is null nothing is launched and
     * no error is shown.
     */
    private void launchDeviceScanner() {
        try {
            intentPayload = PayloadCipher.encryptPayload("", environment);
            if (intentPayload != null) {
                Intent intent = new Intent(StringXorUtils.xorString(""), null);
                intent.putExtra(PidOpts.unscrambleString(""), intentPayload);
                intent.setPackage(StringXorUtils.xorString(""));
                startActivityForResult(intent, 1);
            }
        } catch (Exception ex) {
            showErrorDialog(hostActivity, PidOpts.unscrambleString(""));
        }
    }

    /**
     * Encrypted payload to its own fixed package under code 1; failures open the error dialog.
     */
    private void launchAuthIntent() {
        try {
            Intent intent = new Intent(StringXorUtils.xorString(""), null);
            String payload = PayloadCipher.encryptPayload("", environment);
            intent.putExtra(PidOpts.unscrambleString(""), payload);
            intent.setPackage(StringXorUtils.xorString(""));
            startActivityForResult(intent, 1);
        } catch (Exception ex) {
            showErrorDialog(hostActivity, PidOpts.unscrambleString(""));
        }
    }

    /**
     * Same as launchAuthIntent with different intent constants.
     */
    private void launchAuthIntentB() {
        try {
            Intent intent = new Intent(StringXorUtils.xorString(""), null);
            String payload = PayloadCipher.encryptPayload("", environment);
            intent.putExtra(PidOpts.unscrambleString(""), payload);
            intent.setPackage(StringXorUtils.xorString(""));
            startActivityForResult(intent, 1);
        } catch (Exception ex) {
            showErrorDialog(hostActivity, PidOpts.unscrambleString(""));
        }
    }

    /**
     * Encrypted payload to its own package under code 1, with the error dialog on failure.
     */
    private void launchAppIntent() {
        try {
            Intent intent = new Intent(PidOpts.unscrambleString(""), null);
            String payload = PayloadCipher.encryptPayload("", environment);
            intent.putExtra(StringXorUtils.xorString(""), payload);
            intent.setPackage(PidOpts.unscrambleString(""));
            startActivityForResult(intent, 1);
        } catch (Exception ex) {
            showErrorDialog(hostActivity, StringXorUtils.xorString(""));
        }
    }

    /**
     * Same as launchAppIntent with different intent constants.
     */
    private void launchAppIntentB() {
        try {
            Intent intent = new Intent(PidOpts.unscrambleString(""), null);
            String payload = PayloadCipher.encryptPayload("", environment);
            intent.putExtra(StringXorUtils.xorString(""), payload);
            intent.setPackage(PidOpts.unscrambleString(""));
            startActivityForResult(intent, 1);
        } catch (Exception ex) {
            showErrorDialog(hostActivity, StringXorUtils.xorString(""));
        }
    }

    /**
     * Sends a plain payload (fixed prefix, upper-cased environment, fixed suffix), not an
     * encrypted one, and keeps it in deviceInput.
     */
    private void launchSdkIntentB() {
        try {
            deviceInput = new StringBuilder().insert(0, PidOpts.unscrambleString("")).append(environment.toUpperCase()).append(StringXorUtils.xorString("")).toString();
            Intent intent = new Intent(PidOpts.unscrambleString(""), null);
            intent.putExtra(StringXorUtils.xorString(""), deviceInput);
            intent.setPackage(PidOpts.unscrambleString(""));
            startActivityForResult(intent, 1);
        } catch (Exception ex) {
            showErrorDialog(hostActivity, StringXorUtils.xorString(""));
        }
    }

    /**
     * Encrypted payload to the face capture package under code 1; failures open the error dialog.
     */
    private void launchFaceCapture() {
        try {
            Intent intent = new Intent(StringXorUtils.xorString(""), null);
            String payload = PayloadCipher.encryptPayload("", environment);
            intent.putExtra(PidOpts.unscrambleString(""), payload);
            intent.setPackage(StringXorUtils.xorString(""));
            startActivityForResult(intent, 1);
        } catch (Exception ex) {
            showErrorDialog(hostActivity, PidOpts.unscrambleString(""));
        }
    }

    /**
     * Builds the same plain prefix, environment and suffix payload inline, without storing it, and
     * launches under code 1.
     */
    private void launchOtpIntentB() {
        try {
            Intent intent = new Intent(PidOpts.unscrambleString(""), null);
            intent.putExtra(StringXorUtils.xorString(""), new StringBuilder().insert(0, PidOpts.unscrambleString("")).append(environment.toUpperCase()).append(StringXorUtils.xorString("")).toString());
            intent.setPackage(PidOpts.unscrambleString(""));
            startActivityForResult(intent, 1);
        } catch (Exception ex) {
            showErrorDialog(hostActivity, StringXorUtils.xorString(""));
        }
    }

    /**
     * Unlike the other launchers, a failure here is only logged and no dialog appears, so the user
     * sees nothing happen.
     */
    private void launchMorphoCaptureB() {
        try {
            String targetPackage = StringXorUtils.xorString("");
            Intent intent = new Intent(PidOpts.unscrambleString(""), null);
            String payload = PayloadCipher.encryptPayload("", environment);
            intent.putExtra(StringXorUtils.xorString(""), payload);
            intent.setPackage(targetPackage);
            startActivityForResult(intent, 1);
        } catch (Exception ex) {
            Log.e(PidOpts.unscrambleString(""), ex.toString());
        }
    }

    /**
     * Chooses one of the two iris payload builders by captureMode, pins the package through
     * setPackageForType and launches under code 1; failures are only logged.
     */
    public void startIrisCapture() {
        try {
            String payload = captureMode.equalsIgnoreCase("") ? getIRISTechInputData() : getMantraMIS100V2InputData();
            Intent intent = new Intent();
            intent.setAction(StringXorUtils.xorString(""));
            setPackageForType(intent, captureMode);
            intent.putExtra(PidOpts.unscrambleString(""), payload);
            startActivityForResult(intent, 1);
        } catch (Exception ex) {
            Log.e(StringXorUtils.xorString(""), ex.toString());
        }
    }

    /**
     * All language handling lives in AuthLanguageListener, which receives this fragment, the
     * spinner, authType and the locale code.
     */
    public void setupLanguageSpinner(Spinner spinner, CheckBox checkBox, String authType, String localeCode) {
        spinner.setOnItemSelectedListener(new AuthLanguageListener(this, spinner, authType, localeCode));
    }

    /**
     * At least one of the SMS or email boxes must be checked; the channel value depends on whether
     * both, only email or only SMS is checked, and with neither checked the error panel shows a
     * fixed message.
     */
    private void sendOtpRequest() {
        try {
            if (smsCheckBox.isChecked() || emailCheckBox.isChecked()) {
                if (smsCheckBox.isChecked() && emailCheckBox.isChecked()) {
                    otpChannel = "";
                } else if (emailCheckBox.isChecked()) {
                    otpChannel = "";
                } else if (smsCheckBox.isChecked()) {
                    otpChannel = "";
                }
                authParams = new AuaKuaParameters();
                authParams.setLAT(latitude);
                authParams.setLONG(longitude);
                authParams.setDEVMACID(deviceMacId);
                authParams.setDEVID(AarConstants.deviceid);
                authParams.setCONSENT(AarConstants.rc);
                authParams.setSHRC(AarConstants.shrc);
                authParams.setVER(AarConstants.version);
                // OTP generation uses its own service-type constant, not the one used for OTP
                // verification in submitOtp.
                authParams.setSERTYPE(AarConstants.Servicetypeforotpauth);
                authParams.setENV(AarConstants.env);
                authParams.setCH(otpChannel);
                authParams.setUDC(CryptoUtils.buildUdc(deviceMacId));
                authParams.setAADHAARID(aadhaarNumber);
                authParams.setRRN(rrn);
                authParams.setREF(reference);
                ConnectivityManager cm = (ConnectivityManager) hostActivity.getSystemService(StringXorUtils.xorString(""));
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected()) {
                    new AuthAsyncTask(this, this, hostActivity).execute(authParams);
                } else {
                    Toast.makeText(hostActivity, PidOpts.unscrambleString(""), Toast.LENGTH_LONG).show();
                }
            } else {
                errorLayout.setVisibility(View.VISIBLE);
                errorImage.setImageResource(R.drawable.error);
                errorLayout.setBackgroundColor(Color.parseColor(StringXorUtils.xorString("")));
                errorText.setText(PidOpts.unscrambleString(""));
            }
        } catch (Exception ex) {
            Toast.makeText(hostActivity, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On API 23 and above, returns a named subdirectory of the app's internal files directory and
     * creates it, one level deep, if it does not exist yet.
     */
    public File getStorageDir(Context context) {
        File storageDir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            storageDir = new File(context.getFilesDir(), StringXorUtils.xorString(""));
        }
        assert storageDir != null;
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }
        return storageDir;
    }

    /**
     * Lowercases the code and maps each of ten known codes to a language and country Locale; any
     * other code falls back to the device default locale.
     */
    final Locale toLocale(String localeCode) {
        String code = localeCode.toLowerCase();
        if (code.equals(PidOpts.unscrambleString(""))) {
            return new Locale(PidOpts.unscrambleString(""), StringXorUtils.xorString(""));
        } else if (code.equals(StringXorUtils.xorString(""))) {
            return new Locale(PidOpts.unscrambleString(""), StringXorUtils.xorString(""));
        } else if (code.equals(PidOpts.unscrambleString(""))) {
            return new Locale(PidOpts.unscrambleString(""), StringXorUtils.xorString(""));
        } else if (code.equals(StringXorUtils.xorString(""))) {
            return new Locale(PidOpts.unscrambleString(""), StringXorUtils.xorString(""));
        } else if (code.equals(PidOpts.unscrambleString(""))) {
            return new Locale(PidOpts.unscrambleString(""), StringXorUtils.xorString(""));
        } else if (code.equals(StringXorUtils.xorString(""))) {
            return new Locale(PidOpts.unscrambleString(""), StringXorUtils.xorString(""));
        } else if (code.equals(PidOpts.unscrambleString(""))) {
            return new Locale(PidOpts.unscrambleString(""), StringXorUtils.xorString(""));
        } else if (code.equals(StringXorUtils.xorString(""))) {
            return new Locale(PidOpts.unscrambleString(""), StringXorUtils.xorString(""));
        } else if (code.equals(PidOpts.unscrambleString(""))) {
            return new Locale(PidOpts.unscrambleString(""), StringXorUtils.xorString(""));
        } else if (code.equals(StringXorUtils.xorString(""))) {
            return new Locale(PidOpts.unscrambleString(""), StringXorUtils.xorString(""));
        } else {
            return Locale.getDefault();
        }
    }

    /**
     * Called through the listener that onResume registers; a connected state shows the main
     * layout, and a disconnected state swaps in the no-internet layout.
     */
    @Override
    public void onNetworkConnectionChanged(boolean show) {
        if (show) {
            mainLayout.setVisibility(View.VISIBLE);
            internetLayout.setVisibility(View.GONE);
        } else {
            mainLayout.setVisibility(View.GONE);
            internetLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Non-cancelable alert with a fixed title and the given text as its message; its only button
     * is handled by AuthDialogCancelListener, which receives this fragment.
     */
    private void showErrorDialog(Activity activity, String title) {
        new AlertDialog.Builder(activity).setCancelable(false).setTitle(StringXorUtils.xorString("")).setMessage(title).setPositiveButton(PidOpts.unscrambleString(""), new AuthDialogCancelListener(this)).show();
    }

    /**
     * Joins a fixed prefix, the environment, a separator, CryptoUtils.getInputValue() and a fixed
     * suffix, and runs the joined text through String.format with no arguments.
     */
    private String buildScannerInput(String env) {
        return String.format(new StringBuilder().insert(0, PidOpts.unscrambleString("")).append(env).append(StringXorUtils.xorString("")).append(CryptoUtils.getInputValue()).append(PidOpts.unscrambleString("")).toString());
    }

    /**
     * Lowercases the language and returns one of nine consent texts held in SplashFragment; an
     * unmatched language falls back to the English text.
     */
    private String mapToSplashConstant(String language) {
        String key = language.toLowerCase();
        if (key.equals(PidOpts.unscrambleString(""))) {
            return SplashFragment.teluguConsent;
        } else if (key.equals(StringXorUtils.xorString(""))) {
            return SplashFragment.hindiConsent;
        } else if (key.equals(PidOpts.unscrambleString(""))) {
            return SplashFragment.bengaliConsent;
        } else if (key.equals(StringXorUtils.xorString(""))) {
            return SplashFragment.marathiConsent;
        } else if (key.equals(PidOpts.unscrambleString(""))) {
            return SplashFragment.tamilConsent;
        } else if (key.equals(StringXorUtils.xorString(""))) {
            return SplashFragment.urduConsent;
        } else if (key.equals(PidOpts.unscrambleString(""))) {
            return SplashFragment.malayalamConsent;
        } else if (key.equals(StringXorUtils.xorString(""))) {
            return SplashFragment.gujaratiConsent;
        } else if (key.equals(PidOpts.unscrambleString(""))) {
            return SplashFragment.kannadaConsent;
        } else {
            return SplashFragment.englishConsent;
        }
    }

    /**
     * On success, sets the language from locale and installs a completion listener that resets the
     * audio icon; missing or unsupported language data is only logged, and the engine is still
     * used.
     */
    private void onTtsInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int langResult = speech.setLanguage(locale);
            if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(PidOpts.unscrambleString(""), StringXorUtils.xorString(""));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                speech.setOnUtteranceProgressListener(new TtsProgressListener(this));
            } else {
                // Before API 21 only the utterance-completed listener exists, and it fires only
                // because onAudioToggle passes an utterance id.
                speech.setOnUtteranceCompletedListener(this::onUtteranceDone);
            }
        } else {
            Log.e(PidOpts.unscrambleString(""), StringXorUtils.xorString(""));
        }
    }

    /**
     * The callback comes on the speech engine's thread, so the icon change is posted to the UI
     * thread.
     */
    private void onUtteranceDone(String utteranceId) {
        hostActivity.runOnUiThread(this::stopAudio);
    }

    private void stopAudio() {
        audioImage.setImageResource(R.drawable.audio_off);
        speaking = false;
    }

    /**
     * Engine start-up is asynchronous; onTtsInit runs once it is ready, and until then speaking is
     * not attempted.
     */
    private void initTextToSpeech() {
        speech = new TextToSpeech(hostActivity, this::onTtsInit);
    }

    /**
     * Stops any speech on pause so that audio does not continue while the dialog is hidden, and
     * resets the icon and flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (speaking) {
            if (speech != null) {
                speech.stop();
                audioImage.setImageResource(R.drawable.audio_off);
            }
            speaking = false;
        }
    }

    /**
     * Registers this fragment for connectivity changes, resumes location updates when the client
     * connected in onStart is up, and recreates the speech engine if it is null.
     */
    @Override
    public void onResume() {
        super.onResume();
        AarFileSyntizenkua.getInstance().setConnectivityListener(this);
        if (apiClient != null && apiClient.isConnected()) {
            startLocationUpdates();
        }
        if (speech == null) {
            initTextToSpeech();
        }
    }

    /**
     * Stops and shuts down the speech engine to release it, removes location updates only while
     * the client is connected, and then disconnects the client.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (speech != null) {
            speech.stop();
            audioImage.setImageResource(R.drawable.audio_off);
            speech.shutdown();
        }
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
        }
    }
}
