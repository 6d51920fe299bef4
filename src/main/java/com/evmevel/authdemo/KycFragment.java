/*
 * Shows an identity-verification dialog that collects an identity number and a consent tick,
 * launches an external capture app for OTP, fingerprint, iris or face, and hands what comes back
 * to KycVerifyTask as an AuaKuaParameters request. setArguments must fill the fields before the
 * dialog is shown, because onCreateView reads them right away to decode the logo and the Base64
 * JSON payload. Each button handler runs the same validation ladder and then calls handleAuthMode,
 * which picks a launcher from pageMode and a request mode. Capture results come back through
 * onActivityResult into parseAuthXml and sendEkycRequest, or into sendAuthRequest. GoogleApiClient
 * location callbacks keep the shared latitude and longitude fields current for every request, and
 * a TextToSpeech engine reads the consent text aloud.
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
import com.evmevel.xop.utills.PrintFieldKeys;
import com.evmevel.zenx.gateway.api.sdk.AuaKuaParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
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

public class KycFragment extends DialogFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<LocationSettingsResult>, ConnectivityReceiver.ConnectivityReceiverListener {
    /**
     * Passed to requestPermissions from requestLocationPermission and onConnected;
     * onRequestPermissionsResult reads grantResults[0] and grantResults[1], so the array has to
     * keep exactly two entries in this order.
     */
    private static final String[] PERMISSIONS = {PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor("")};
    /**
     * Shares the value 1 with REQUEST_CODE without clashing, because permission results arrive in
     * onRequestPermissionsResult and activity results in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Request code used by most capture launchers; onActivityResult sends its successful results
     * to parseAuthXml.
     */
    protected static final int REQUEST_CODE = 1;
    /**
     * Used when the location-settings dialog is started from onResult; onActivityResult checks the
     * settings again if the user declines.
     */
    protected static final int REQUEST_RESOLUTION = 2;
    /**
     * Used only by startIrisCapture, so its result goes to sendAuthRequest and skips the
     * parseAuthXml path taken by REQUEST_CODE.
     */
    private static final int AUTH_REQUEST_CODE = 123;
    /**
     * Static, so every instance of this fragment shares one map; the static block below seeds it
     * with one entry set to true.
     */
    protected static HashMap<String, Boolean> enabledFlags = new HashMap<>();
    /**
     * Normal location update interval in milliseconds, 10000 ms = 10 s, applied in
     * createLocationRequest.
     */
    public final static long UPDATE_INTERVAL_MS = 10000L;
    /**
     * Fastest rate at which fused location fixes are accepted, 5000 ms = 5 s, half of
     * UPDATE_INTERVAL_MS.
     */
    public final static long FASTEST_INTERVAL_MS = 5000L;

    static {
        enabledFlags.put(PidOpts.unscrambleString(""), true);
    }

    protected Button btnAuthenticateOtp;
    protected Button btnBackFace;
    protected Button btnBackFp;
    protected Button btnBackIris;
    protected Button btnCancelOtp;
    protected Button btnFace;
    protected Button btnFingerprint;
    protected Button btnIris;
    protected Button btnOk;
    protected Button btnOtpBack;
    protected Button btnSendOtp;
    CheckBox cbConsent;
    CheckBox cbEmail;
    CheckBox cbSms;
    EditText edtIdentityNumber;
    /**
     * Built only when onCreateView finds both coordinates empty, so onStart, onResume,
     * onConnectionSuspended and onDestroy each null-check it before use.
     */
    protected GoogleApiClient googleApiClient;
    protected ImageView consentAudio;
    protected ImageView imgError;
    protected ImageView imgLogo;
    protected LinearLayout LinearIris;
    protected LinearLayout llOtpAuth;
    protected LinearLayout llSendOtpCl;
    protected LinearLayout linearBio;
    protected LinearLayout linearError;
    protected LinearLayout linearErrIris;
    protected LinearLayout linearFace;
    protected LinearLayout linearInternet;
    protected LinearLayout linearIrisError;
    protected LinearLayout linearMain;
    protected LinearLayout linearOtp;
    protected LocationRequest locationRequest;
    protected LocationSettingsRequest locationSettingsRequest;
    protected Spinner languageSpinner;
    protected TextView tvAadhaarPart1;
    protected TextView tvAadhaarPart2;
    protected TextView tvCompanyName;
    protected TextView tvEnvironment;
    protected TextView tvError;
    protected TextView tvInputHeader;
    protected TextView tvLicense;
    protected TextView tvResend;
    protected TextView tvResendTimer;
    protected TextView tvTitle;
    protected TextView tvVersion;
    protected TextView txtConsent;
    /**
     * Base64 text of a JSON object; onCreateView decodes it as UTF-8 into requestJson and then
     * adds session, certificate and path entries.
     */
    String encodedPayload;
    /**
     * Sent back with every AppUtils.sendResult call and set as RRN on every outgoing
     * AuaKuaParameters request.
     */
    String transactionId;
    String referenceId;
    private String outputPath;
    private String audioPayload;
    private String otpReference;
    /**
     * Starts as an empty string rather than null, so the isEmpty check at the top of each click
     * handler shows the "uid" error instead of throwing when nothing has been entered.
     */
    protected String aadhaarNumber = "";
    /**
     * Latitude and longitude start with the values from setArguments and are overwritten as
     * strings by onConnected and onLocationChanged; each request copies whatever they hold at send
     * time.
     */
    private String latitude;
    private String longitude;
    protected String authType;
    protected String environment;
    /**
     * Selects which panel onCreateView shows and which branch handleAuthMode follows; both compare
     * it case-insensitively against the same set of values.
     */
    protected String pageMode;
    protected String companyName;
    protected String logoData;
    protected String consentPurpose;
    protected String sessionId;
    String certificateInfo;
    protected String deviceMacId;
    /**
     * Holds the OTP field contents after trimming; submitOtp accepts it only when exactly 6
     * characters remain.
     */
    protected String trimmedOtp;
    protected String channelMode;
    protected String deviceTagValue;
    protected String encryptedPayload;
    protected String inputData;
    protected String serialNumber;
    /**
     * Read from the capture XML by parseAuthXml; sendEkycRequest uses it to choose the service
     * type, so parseAuthXml must run first.
     */
    protected String responseAuthType;
    protected String errorCode;
    protected String errorMessage;
    protected String lastLocationTime;
    /**
     * Set to true by onLocationStatus whatever the reported status, so it records only that the
     * update request got an answer.
     */
    protected Boolean locationResolved;
    protected Location location;
    Activity activity;
    AuaKuaParameters authLat;
    JSONObject requestJson;
    Locale locale;
    Properties settings;
    OnDialogResultListener resultListener;
    /**
     * Created by initSpeech from onAttach, or from onResume if still null; initialization finishes
     * asynchronously in onSpeechInit and onDestroy shuts it down.
     */
    TextToSpeech tts;
    /**
     * buildConsentText writes the same substituted text into both consentText and speechText;
     * toggleSpeech reads speechText aloud.
     */
    String consentText;
    String speechText;
    String aadhaarPart2;
    String appName;
    String appInfo;
    String aadhaarPart1, aadhaarPart3;
    private boolean uidValid;
    /**
     * Tracks whether the engine is reading; toggleSpeech flips it, and onPause and hideSpeechIcon
     * reset it together with the audio icon.
     */
    boolean speaking = false;
    private EditText edtAadhaarPart1;
    private EditText edtAadhaarPart2;
    private EditText edtAadhaarPart3;
    private EditText etOtp;
    /**
     * The response fields below are filled only by parseResponseXml, each from one attribute or
     * text node; an attribute missing from the XML leaves its field null.
     */
    protected String responseResCode;
    protected String responseUdc;
    protected String responseTxn;
    protected String responseCustom;
    protected String responseLanguage;
    protected String responseVersion;
    protected String responseFormat;
    protected String responseStatus2;
    protected String responseSubAuth2;
    protected String responseMsg;
    protected String responseSubAuth;
    protected String responseTag;
    protected String responseTimestamp;
    protected String responseAttribute;
    protected String responseStatus;
    protected String responseInfo;
    protected String responseCode;
    protected String responseTxnId;
    protected String responseUid;
    protected String responseText;

    /**
     * Inflates the layout, runs the location setup when no coordinates were supplied, fills the
     * header from the injected fields, prepares requestJson, then shows the panel for pageMode and
     * attaches click listeners; the Activity and other inputs come from setArguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment places this view into its dialog itself.
        View view = inflater.inflate(R.layout.ekyc_activity, container, false);

        try {
            // Location lookup starts only when both coordinates are empty. The order matters:
            // checkLocationSettings needs the client from createGoogleClient and the settings
            // request, which buildLocationSettingsRequest builds from the LocationRequest made by
            // createLocationRequest.
            if (latitude.isEmpty() && longitude.isEmpty()) {
                createGoogleClient();
                createLocationRequest();
                buildLocationSettingsRequest();
                checkLocationSettings();
            }

            // Every view reference is looked up here before any of them is used; later methods
            // assume these fields are set.
            txtConsent = view.findViewById(R.id.txtConsent);
            llSendOtpCl = view.findViewById(R.id.llsendotpcl);
            btnCancelOtp = view.findViewById(R.id.btn_cancel_otp);
            tvResend = view.findViewById(R.id.tvResend);
            tvResendTimer = view.findViewById(R.id.tvResendTimer);
            llOtpAuth = view.findViewById(R.id.llOtpAuthCl);
            edtIdentityNumber = view.findViewById(R.id.edtIdentityNumber);
            tvInputHeader = view.findViewById(R.id.inputHeader);
            imgLogo = view.findViewById(R.id.img_logo);
            imgError = view.findViewById(R.id.img_error);
            tvCompanyName = view.findViewById(R.id.tv_companyname);
            tvEnvironment = view.findViewById(R.id.tv_environment);
            tvTitle = view.findViewById(R.id.tv_title);
            tvError = view.findViewById(R.id.tv_error);
            tvLicense = view.findViewById(R.id.tv_license);
            tvVersion = view.findViewById(R.id.tv_version);
            cbEmail = view.findViewById(R.id.cb_email);
            cbSms = view.findViewById(R.id.cb_sms);
            cbConsent = view.findViewById(R.id.cb_consent);
            btnSendOtp = view.findViewById(R.id.btn_send_otp);
            linearOtp = view.findViewById(R.id.linear_otp);
            linearBio = view.findViewById(R.id.linear_bio);
            linearError = view.findViewById(R.id.linear_error);
            LinearIris = view.findViewById(R.id.linear_iris);
            edtAadhaarPart1 = view.findViewById(R.id.edt_aadhaar_number_part1);
            etOtp = view.findViewById(R.id.et_otp_ekyc);
            btnAuthenticateOtp = view.findViewById(R.id.btn_authenticateotp);
            btnOtpBack = view.findViewById(R.id.otp_back_btn);
            btnFingerprint = view.findViewById(R.id.btn_fp);
            btnBackFp = view.findViewById(R.id.btn_back_fp);
            btnIris = view.findViewById(R.id.btn_iris);
            btnBackIris = view.findViewById(R.id.btn_backiris);
            btnBackFace = view.findViewById(R.id.btn_backface);
            btnFace = view.findViewById(R.id.btn_face);
            btnOk = view.findViewById(R.id.btn_ok);
            linearInternet = view.findViewById(R.id.linear_internet);
            linearMain = view.findViewById(R.id.linear_main);
            linearIrisError = view.findViewById(R.id.linear_iriserror);
            linearErrIris = view.findViewById(R.id.linear_erriris);
            linearFace = view.findViewById(R.id.linear_face);
            languageSpinner = view.findViewById(R.id.spinner_languages);
            tvAadhaarPart1 = view.findViewById(R.id.tv_aadhaar_number_part1);
            tvAadhaarPart2 = view.findViewById(R.id.tv_aadhaar_number_part2);

            edtAadhaarPart2 = view.findViewById(R.id.edt_aadhaar_number_part2);
            edtAadhaarPart3 = view.findViewById(R.id.edt_aadhaar_number_part3);

            consentAudio = view.findViewById(R.id.consent_audio);

            String sdkVer = AarConstants.SDK_VERSION;
            // The version label is a fixed prefix followed by AarConstants.SDK_VERSION.
            tvVersion.setText(PrintFieldKeys.decodeXor("").concat(sdkVer));
            tvCompanyName.setText(PidOpts.unscrambleString("").concat(companyName));
            // The logo arrives as Base64 text; invalid Base64 throws into the outer catch, while
            // bytes that decode but are not an image make decodeByteArray return null and leave
            // the ImageView empty.
            byte[] data = Base64.decode(logoData.getBytes(), Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            imgLogo.setImageBitmap(bmp);

            // Case-insensitive match picks the environment label; a value matching neither branch
            // leaves the label text as the layout sets it.
            if (environment.equalsIgnoreCase(PrintFieldKeys.decodeXor(""))) {
                tvEnvironment.setText(getResources().getString(R.string.preprod));
            } else if (environment.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                tvEnvironment.setText(getResources().getString(R.string.prod));
            }

            // The spinner entries come from the userlanguages array resource;
            // LanguageSpinnerListener, attached later through bindLanguageSpinner, reacts to the
            // choice.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.userlanguages, R.layout.spinnertextview);
            languageSpinner.setAdapter(adapter);
            // Reset to empty here; submitOtp and sendOtpRequest pass it through
            // CryptoUtils.buildUdc, and sendEkycRequest uses it as is.
            deviceMacId = "";
            // CryptoUtils wires the three number fields and two labels together; only the first
            // field is explicitly enabled next.
            CryptoUtils.setupAadhaarFields(activity, edtAadhaarPart1, edtAadhaarPart2, edtAadhaarPart3, tvAadhaarPart1, tvAadhaarPart2);

            edtAadhaarPart1.setEnabled(true);
            try {
                // Decoding happens in its own try so a bad payload only skips the requestJson
                // setup and not the panel and listener setup that follows the outer try.
                byte[] decodedS = Base64.decode(encodedPayload, Base64.DEFAULT);
                String decodedString = new String(decodedS, StandardCharsets.UTF_8);
                requestJson = new JSONObject(decodedString);
                File offlineKycFolder = null;
                // For each environment a folder under getRootDirectory is checked, and when absent
                // an asset is copied, its name read from requestJson, so the copy happens only on
                // first use.
                if (environment.equalsIgnoreCase(PrintFieldKeys.decodeXor(""))) {
                    offlineKycFolder = new File(getRootDirectory().getPath() + File.separator + PidOpts.unscrambleString(""));
                    if (!offlineKycFolder.exists()) {
                        CryptoUtils.copyAssetFile(activity, requestJson.getString(PrintFieldKeys.decodeXor("")));
                    }
                } else if (environment.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                    offlineKycFolder = new File(getRootDirectory().getPath() + File.separator + PrintFieldKeys.decodeXor(""));
                    if (!offlineKycFolder.exists()) {
                        CryptoUtils.copyAssetFile(activity, requestJson.getString(PidOpts.unscrambleString("")));
                    }
                }
                // If environment matched neither branch, offlineKycFolder is still null here and
                // getPath throws into the catch, leaving requestJson without the entries added
                // below.
                outputPath = offlineKycFolder.getPath();
                requestJson.put(PrintFieldKeys.decodeXor(""), PidOpts.unscrambleString(""));
                requestJson.put("", sessionId);
                requestJson.put(PrintFieldKeys.decodeXor(""), certificateInfo);
                try {
                    // The audio payload and OTP reference are stored as a pair: if either one is
                    // null or empty, both are written as empty strings, so the JSON never holds
                    // just one of them.
                    if ((audioPayload == null || audioPayload.isEmpty()) || (otpReference == null || otpReference.isEmpty())) {
                        requestJson.put(PidOpts.unscrambleString(""), "");
                        requestJson.put(PrintFieldKeys.decodeXor(""), "");
                    } else {
                        requestJson.put(PidOpts.unscrambleString(""), audioPayload);
                        requestJson.put(PrintFieldKeys.decodeXor(""), otpReference);
                    }
                    // Both branches write the environment key and the outputPath chosen above
                    // under the same key names.
                    if (environment.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                        requestJson.put(FieldKeys.environmentKey, "");
                        requestJson.put(PrintFieldKeys.decodeXor(""), outputPath);
                    } else if (environment.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                        requestJson.put(FieldKeys.environmentKey, "");
                        requestJson.put(PrintFieldKeys.decodeXor(""), outputPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Any exception in the setup above ends here and the view is returned early, before
            // the panel selection and click listeners below, so the buttons stay without handlers.
            Log.e(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""));
            e.printStackTrace();
            return view;
        }
        try {
            // Shows one of four panels and sets the title to match; if pageMode matches none of
            // them, all panels stay as the layout defines them.
            if (pageMode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                tvTitle.setText(getResources().getString(R.string.ekycwithotp));
                linearOtp.setVisibility(View.VISIBLE);
            } else if (pageMode.equalsIgnoreCase(PrintFieldKeys.decodeXor(""))) {
                tvTitle.setText(getResources().getString(R.string.ekycwithfp));
                linearBio.setVisibility(View.VISIBLE);
            } else if (pageMode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                tvTitle.setText(getResources().getString(R.string.ekycwithiris));
                LinearIris.setVisibility(View.VISIBLE);
            } else if (pageMode.equalsIgnoreCase(PrintFieldKeys.decodeXor(""))) {
                tvTitle.setText(getResources().getString(R.string.ekycwithface));
                linearFace.setVisibility(View.VISIBLE);
            }
            // An empty consentPurpose is replaced by a fixed default before the spinner listener
            // receives it.
            if (consentPurpose.length() > 0) {
                bindLanguageSpinner(languageSpinner, cbConsent, pageMode, consentPurpose);
            } else {
                bindLanguageSpinner(languageSpinner, cbConsent, pageMode, PidOpts.unscrambleString(""));
            }

            // This setDeviceState(true) call is undone by onBackFpClick for the same authType
            // value.
            if (authType.equalsIgnoreCase(PrintFieldKeys.decodeXor(""))) {
                CryptoUtils.setDeviceState(true);
            }
            // KycAadhaarWatcher receives this fragment so it can act on text entered in
            // edtIdentityNumber.
            edtIdentityNumber.addTextChangedListener(new KycAadhaarWatcher(this));
            // Each listener forwards to a private handler; the handlers that submit share the same
            // validation ladder before calling handleAuthMode or submitOtp.
            consentAudio.setOnClickListener(view1 -> toggleSpeech(view1));
            btnCancelOtp.setOnClickListener(view1 -> onCancelOtpClick(view1));
            btnBackFp.setOnClickListener(view1 -> onBackFpClick(view1));
            btnOtpBack.setOnClickListener(view1 -> onOtpBackClick(view1));
            btnBackIris.setOnClickListener(view1 -> onBackIrisClick(view1));
            btnBackFace.setOnClickListener(view1 -> onBackFaceClick(view1));
            tvResend.setOnClickListener(view1 -> onResendClick(view1));
            btnIris.setOnClickListener(view1 -> onIrisClick(view1));
            btnFace.setOnClickListener(view1 -> onFaceClick(view1));
            btnFingerprint.setOnClickListener(view1 -> onFpClick(view1));
            btnSendOtp.setOnClickListener(view1 -> onSendOtpClick(view1));
            btnAuthenticateOtp.setOnClickListener(view1 -> onAuthClick(view1));
        } catch (Exception e) {
            Log.e(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""));
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Reports a fixed result with the transaction id to the listener, then dismisses; sending
     * first means the listener hears the outcome while the fragment is still attached.
     */
    private void onBackIrisClick(View view) {
        AppUtils.sendResult(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""), transactionId, resultListener);
        dismiss();
    }

    /**
     * Builds an untitled dialog holding an empty RelativeLayout; DialogFragment later replaces
     * that content with the view from onCreateView.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout kycLayout = new RelativeLayout(getActivity());
        kycLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Dialog kycDialog = new Dialog(getActivity());
        kycDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        kycDialog.setContentView(kycLayout);
        // Touches outside do not close the dialog, so it closes only through the back key handler
        // or a button that calls dismiss.
        kycDialog.setCanceledOnTouchOutside(false);
        // The window is set to full width and content height after setContentView, so the dialog
        // spans the screen horizontally.
        kycDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // onDialogKey handles back so the listener gets a result before the dialog closes.
        kycDialog.setOnKeyListener((dialogInterface, keyCode, event) -> onDialogKey(kycDialog, dialogInterface, keyCode, event));
        return kycDialog;
    }

    /**
     * Stops speech when the fragment leaves the foreground so it does not keep talking behind
     * another screen; speaking is reset even when tts is null.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (speaking && tts != null) {
            tts.stop();
            consentAudio.setImageResource(R.drawable.audio_off);
        }
        speaking = false;
    }

    /**
     * Hosted without a dialog (embedded as a plain fragment), setShowsDialog(false) is set before
     * super runs so the superclass does not try to put the view into a missing dialog.
     */
    @Override
    public void onActivityCreated(Bundle arguments) {
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(arguments);
    }

    /**
     * Takes every input in one call and must be called before the fragment is shown; values held
     * only in fields are lost if the system recreates the fragment, which onAttach checks for.
     */
    public void setArguments(Activity activity, String sessionId, String authType, String pageMode, String companyName, String logoData, String consentPurpose, String environment, String transactionId, String referenceId, String encodedPayload, String certificateInfo, String latitude, String longitude, String audioPayload, String otpReference, OnDialogResultListener resultListener) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.authType = authType;
        this.pageMode = pageMode;
        this.companyName = companyName;
        this.logoData = logoData;
        this.consentPurpose = consentPurpose;
        this.environment = environment;
        this.transactionId = transactionId;
        this.referenceId = referenceId;
        this.encodedPayload = encodedPayload;
        this.certificateInfo = certificateInfo;
        this.latitude = latitude;
        this.longitude = longitude;
        this.audioPayload = audioPayload;
        this.otpReference = otpReference;
        this.resultListener = resultListener;
    }

    /**
     * The engine starts asynchronously; onSpeechInit finishes setup when the engine reports its
     * status.
     */
    private void initSpeech() {
        tts = new TextToSpeech(activity, status -> onSpeechInit(status));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // recreated by the system without what setArguments hands in: close instead of opening empty
        if (activity == null) {
            dismiss();
            return;
        }
        // Speech is started at attach time so the engine is usually ready by the time the user
        // taps the audio icon.
        initSpeech();
    }

    /**
     * Resend repeats the checks of the other handlers: empty number shows "uid", unticked consent
     * shows "checkboxinval", 12 characters must pass AadhaarValidator or show "validuid", 16 or 72
     * characters skip the validator, and any other length shows "invaliduid". An 11-character
     * entry, for example, lands in the "invaliduid" branch.
     */
    private void onResendClick(View v) {
        try {
            if (!aadhaarNumber.isEmpty()) {
                if (cbConsent.isChecked()) {
                    if (aadhaarNumber.length() == 12) {
                        uidValid = AadhaarValidator.isValidAadhaar(aadhaarNumber);
                        if (uidValid) {
                            // The empty request mode is passed with pageMode, so handleAuthMode
                            // acts through pageMode alone for this path.
                            handleAuthMode("", pageMode);
                        } else {
                            linearError.setVisibility(View.VISIBLE);
                            imgError.setImageResource(R.drawable.error);
                            linearError.setBackgroundColor(Color.parseColor(PrintFieldKeys.decodeXor("")));
                            tvError.setText(getResources().getString(R.string.validuid));
                        }
                    } else if (aadhaarNumber.length() == 16) {
                        handleAuthMode("", pageMode);
                    } else if (aadhaarNumber.length() == 72) {
                        handleAuthMode("", pageMode);
                    } else {
                        linearError.setVisibility(View.VISIBLE);
                        imgError.setImageResource(R.drawable.error);
                        linearError.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                        tvError.setText(getResources().getString(R.string.invaliduid));
                    }
                } else {
                    linearError.setVisibility(View.VISIBLE);
                    imgError.setImageResource(R.drawable.error);
                    linearError.setBackgroundColor(Color.parseColor(PrintFieldKeys.decodeXor("")));
                    tvError.setText(getResources().getString(R.string.checkboxinval));
                }
            } else {
                linearError.setVisibility(View.VISIBLE);
                imgError.setImageResource(R.drawable.error);
                linearError.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                tvError.setText(getResources().getString(R.string.uid));
            }
        } catch (Exception e) {
            // Unlike most handlers, an exception here is shown to the user as a long Toast with
            // its message.
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Back sends a result to the listener, closes the dialog, and returns true so the dialog's own
     * cancel handling does not also run; other keys return false and pass through.
     */
    private boolean onDialogKey(Dialog kycDialog, DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppUtils.sendResult(PrintFieldKeys.decodeXor(""), PidOpts.unscrambleString(""), transactionId, resultListener);
            kycDialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Tapping while speaking stops playback; otherwise speech starts only when tts exists and at
     * least one engine is installed, and the icon flips to match.
     */
    private void toggleSpeech(View view) {
        try {
            if (speaking) {
                tts.stop();
                speaking = false;
                consentAudio.setImageResource(R.drawable.audio_off);
            } else {
                if (tts != null && !tts.getEngines().isEmpty()) {
                    speaking = true;
                    consentAudio.setImageResource(R.drawable.audio_on);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // From API 21 the utterance id is an argument; QUEUE_FLUSH drops anything
                        // still queued so repeated taps restart the text.
                        tts.speak(speechText, TextToSpeech.QUEUE_FLUSH, null, PidOpts.unscrambleString(""));
                    } else {
                        // Older APIs take the utterance id through a parameter map; it needs to be
                        // there for the completion listener set in onSpeechInit to fire.
                        HashMap<String, String> p = new HashMap<>();
                        p.put(PrintFieldKeys.decodeXor(""), PidOpts.unscrambleString(""));
                        tts.speak(speechText, TextToSpeech.QUEUE_FLUSH, p);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a fixed result for the face panel's back button and dismisses; it sends a different
     * pair of result strings than onBackIrisClick.
     */
    private void onBackFaceClick(View view) {
        AppUtils.sendResult(PrintFieldKeys.decodeXor(""), PidOpts.unscrambleString(""), transactionId, resultListener);
        dismiss();
    }

    /**
     * Same validation ladder as onResendClick, but it forwards authType as the request mode, so
     * handleAuthMode can pick the capture app from it.
     */
    private void onIrisClick(View view) {
        try {
            if (!aadhaarNumber.isEmpty()) {
                if (cbConsent.isChecked()) {
                    if (aadhaarNumber.length() == 12) {
                        uidValid = AadhaarValidator.isValidAadhaar(aadhaarNumber);
                        if (uidValid) {
                            handleAuthMode(authType, pageMode);
                        } else {
                            linearError.setVisibility(View.VISIBLE);
                            imgError.setImageResource(R.drawable.error);
                            linearError.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                            tvError.setText(getResources().getString(R.string.validuid));
                        }
                    } else if (aadhaarNumber.length() == 16) {
                        handleAuthMode(authType, pageMode);
                    } else if (aadhaarNumber.length() == 72) {
                        handleAuthMode(authType, pageMode);
                    } else {
                        linearError.setVisibility(View.VISIBLE);
                        imgError.setImageResource(R.drawable.error);
                        linearError.setBackgroundColor(Color.parseColor(PrintFieldKeys.decodeXor("")));
                        tvError.setText(getResources().getString(R.string.invaliduid));
                    }
                } else {
                    linearError.setVisibility(View.VISIBLE);
                    imgError.setImageResource(R.drawable.error);
                    linearError.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                    tvError.setText(getResources().getString(R.string.checkboxinval));
                }
            } else {
                linearError.setVisibility(View.VISIBLE);
                imgError.setImageResource(R.drawable.error);
                linearError.setBackgroundColor(Color.parseColor(PrintFieldKeys.decodeXor("")));
                tvError.setText(getResources().getString(R.string.uid));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same ladder as onIrisClick with authType as the request mode, but without a try block, so an
     * exception here propagates to the click dispatch.
     */
    private void onFpClick(View view) {
        if (!aadhaarNumber.isEmpty()) {
            if (cbConsent.isChecked()) {
                if (aadhaarNumber.length() == 12) {
                    uidValid = AadhaarValidator.isValidAadhaar(aadhaarNumber);
                    if (uidValid) {
                        handleAuthMode(authType, pageMode);
                    } else {
                        linearError.setVisibility(View.VISIBLE);
                        imgError.setImageResource(R.drawable.error);
                        linearError.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                        tvError.setText(getResources().getString(R.string.validuid));
                    }
                } else if (aadhaarNumber.length() == 16) {
                    handleAuthMode(authType, pageMode);
                } else if (aadhaarNumber.length() == 72) {
                    handleAuthMode(authType, pageMode);
                } else {
                    linearError.setVisibility(View.VISIBLE);
                    imgError.setImageResource(R.drawable.error);
                    linearError.setBackgroundColor(Color.parseColor(PrintFieldKeys.decodeXor("")));
                    tvError.setText(getResources().getString(R.string.invaliduid));
                }
            } else {
                linearError.setVisibility(View.VISIBLE);
                imgError.setImageResource(R.drawable.error);
                linearError.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                tvError.setText(getResources().getString(R.string.checkboxinval));
            }
        } else {
            linearError.setVisibility(View.VISIBLE);
            imgError.setImageResource(R.drawable.error);
            linearError.setBackgroundColor(Color.parseColor(PrintFieldKeys.decodeXor("")));
            tvError.setText(getResources().getString(R.string.uid));
        }
    }

    /**
     * Same ladder, forwarding the empty request mode so the pageMode branch decides what runs.
     */
    private void onFaceClick(View view) {
        if (!aadhaarNumber.isEmpty()) {
            if (cbConsent.isChecked()) {
                if (aadhaarNumber.length() == 12) {
                    uidValid = AadhaarValidator.isValidAadhaar(aadhaarNumber);
                    if (uidValid) {
                        handleAuthMode("", pageMode);
                    } else {
                        linearError.setVisibility(View.VISIBLE);
                        imgError.setImageResource(R.drawable.error);
                        linearError.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                        tvError.setText(getResources().getString(R.string.validuid));
                    }
                } else if (aadhaarNumber.length() == 16) {
                    handleAuthMode("", pageMode);
                } else if (aadhaarNumber.length() == 72) {
                    handleAuthMode("", pageMode);
                } else {
                    linearError.setVisibility(View.VISIBLE);
                    imgError.setImageResource(R.drawable.error);
                    linearError.setBackgroundColor(Color.parseColor(PrintFieldKeys.decodeXor("")));
                    tvError.setText(getResources().getString(R.string.invaliduid));
                }
            } else {
                linearError.setVisibility(View.VISIBLE);
                imgError.setImageResource(R.drawable.error);
                linearError.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                tvError.setText(getResources().getString(R.string.checkboxinval));
            }
        } else {
            linearError.setVisibility(View.VISIBLE);
            imgError.setImageResource(R.drawable.error);
            linearError.setBackgroundColor(Color.parseColor(PrintFieldKeys.decodeXor("")));
            tvError.setText(getResources().getString(R.string.uid));
        }
    }

    /**
     * Undoes the setDeviceState(true) made in onCreateView for the same authType before reporting
     * and dismissing.
     */
    private void onBackFpClick(View view) {
        if (authType.equalsIgnoreCase(PrintFieldKeys.decodeXor(""))) {
            CryptoUtils.setDeviceState(false);
        }
        AppUtils.sendResult(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""), transactionId, resultListener);
        dismiss();
    }

    /**
     * The OTP back and cancel buttons report the same result strings and both dismiss.
     */
    private void onOtpBackClick(View view) {
        AppUtils.sendResult(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""), transactionId, resultListener);
        dismiss();
    }

    private void onCancelOtpClick(View view) {
        AppUtils.sendResult(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""), transactionId, resultListener);
        dismiss();
    }

    /**
     * Validation matches the other handlers; on success handleAuthMode reaches sendOtpRequest when
     * pageMode selects the OTP branch.
     */
    private void onSendOtpClick(View view) {
        if (!aadhaarNumber.isEmpty()) {
            if (cbConsent.isChecked()) {
                if (aadhaarNumber.length() == 12) {
                    uidValid = AadhaarValidator.isValidAadhaar(aadhaarNumber);
                    if (uidValid) {
                        handleAuthMode("", pageMode);
                    } else {
                        linearError.setVisibility(View.VISIBLE);
                        imgError.setImageResource(R.drawable.error);
                        linearError.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                        tvError.setText(getResources().getString(R.string.validuid));
                    }
                } else if (aadhaarNumber.length() == 16) {
                    handleAuthMode("", pageMode);
                } else if (aadhaarNumber.length() == 72) {
                    handleAuthMode("", pageMode);
                } else {
                    linearError.setVisibility(View.VISIBLE);
                    imgError.setImageResource(R.drawable.error);
                    linearError.setBackgroundColor(Color.parseColor(PrintFieldKeys.decodeXor("")));
                    tvError.setText(getResources().getString(R.string.invaliduid));
                }
            } else {
                linearError.setVisibility(View.VISIBLE);
                imgError.setImageResource(R.drawable.error);
                linearError.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                tvError.setText(getResources().getString(R.string.checkboxinval));
            }
        } else {
            linearError.setVisibility(View.VISIBLE);
            imgError.setImageResource(R.drawable.error);
            linearError.setBackgroundColor(Color.parseColor(PrintFieldKeys.decodeXor("")));
            tvError.setText(getResources().getString(R.string.uid));
        }
    }

    /**
     * The ladder is the same, but a valid number goes to submitOtp, which checks the OTP length
     * and sends the verification request, rather than to handleAuthMode.
     */
    private void onAuthClick(View view) {
        if (!aadhaarNumber.isEmpty()) {
            if (cbConsent.isChecked()) {
                if (aadhaarNumber.length() == 12) {
                    uidValid = AadhaarValidator.isValidAadhaar(aadhaarNumber);
                    if (uidValid) {
                        submitOtp();
                    } else {
                        linearError.setVisibility(View.VISIBLE);
                        imgError.setImageResource(R.drawable.error);
                        linearError.setBackgroundColor(Color.parseColor(PrintFieldKeys.decodeXor("")));
                        tvError.setText(getResources().getString(R.string.validuid));
                    }
                } else if (aadhaarNumber.length() == 16) {
                    submitOtp();
                } else if (aadhaarNumber.length() == 72) {
                    submitOtp();
                } else {
                    linearError.setVisibility(View.VISIBLE);
                    imgError.setImageResource(R.drawable.error);
                    linearError.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                    tvError.setText(getResources().getString(R.string.invaliduid));
                }
            } else {
                linearError.setVisibility(View.VISIBLE);
                imgError.setImageResource(R.drawable.error);
                linearError.setBackgroundColor(Color.parseColor(PrintFieldKeys.decodeXor("")));
                tvError.setText(getResources().getString(R.string.checkboxinval));
            }
        } else {
            linearError.setVisibility(View.VISIBLE);
            imgError.setImageResource(R.drawable.error);
            linearError.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
            tvError.setText(getResources().getString(R.string.uid));
        }
    }

    /**
     * Bound only to the OK button that handleAuthMode shows on the iris license error panel.
     */
    private void onDismissClick(View view) {
        dismiss();
    }

    /**
     * Derives a value from a fixed string with CryptoUtils.toBytes, Base64-encodes it, encrypts it
     * per environment, and launches a capture app in a fixed package; the result returns to
     * onActivityResult under REQUEST_CODE.
     */
    private void startOtpCapture() {
        try {
            byte[] wadhHash = CryptoUtils.toBytes(PrintFieldKeys.decodeXor(""));
            // Base64.DEFAULT inserts line breaks, so trim() removes the trailing newline before
            // the value is encrypted.
            String wadh = Base64.encodeToString(wadhHash, Base64.DEFAULT).trim();
            encryptedPayload = PayloadCipher.encryptPayload(wadh, environment);
            // A null cipher result means no intent is started and the user sees nothing, unlike an
            // exception, which shows the error dialog.
            if (encryptedPayload != null) {
                Intent offline = new Intent(PidOpts.unscrambleString(""), null);
                offline.putExtra(PrintFieldKeys.decodeXor(""), encryptedPayload);
                offline.setPackage(PidOpts.unscrambleString(""));
                startActivityForResult(offline, REQUEST_CODE);
            }
        } catch (Exception e) {
            showErrorDialog(activity, PrintFieldKeys.decodeXor(""), PidOpts.unscrambleString(""));
        }
    }

    /**
     * The input string is stored in inputData and built again for the extra; the target package
     * comes from setIntentPackage using authType.
     */
    private void startIrisDevice() {
        try {
            inputData = getInputData();
            Intent irisCls = new Intent();
            irisCls.setAction(PidOpts.unscrambleString(""));
            irisCls.putExtra(PrintFieldKeys.decodeXor(""), getInputData());
            // If authType matches neither value in setIntentPackage, the intent keeps no package
            // and Android resolves it by action alone.
            setIntentPackage(irisCls, authType);
            startActivityForResult(irisCls, REQUEST_CODE);
        } catch (Exception e) {
            // Failures, including no app handling the action, are only logged here; the other
            // launchers show an error dialog instead.
            Log.e(PidOpts.unscrambleString(""), e.toString());
        }
    }

    // Builds the consent text for the selected language and authentication mode.
    String buildConsentText(String language, String mode, String extra) {
        // mapLanguageCode chooses the template; each mode branch then drops two placeholders,
        // replaces a third with a mode-specific string, and inserts extra. A mode matching no
        // branch returns the raw template and leaves speechText unchanged from the previous call.
        consentText = mapLanguageCode(language);
        if (mode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            speechText = consentText = consentText.replace(PrintFieldKeys.decodeXor(""), "")
                    .replace(PidOpts.unscrambleString(""), "")
                    .replace(PrintFieldKeys.decodeXor(""), PidOpts.unscrambleString(""))
                    .replace("", extra);
        } else if (mode.equalsIgnoreCase(PrintFieldKeys.decodeXor(""))) {
            speechText = consentText = consentText.replace(PidOpts.unscrambleString(""), "")
                    .replace(PrintFieldKeys.decodeXor(""), "")
                    .replace(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""))
                    .replace("", extra);
        } else if (mode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            speechText = consentText = consentText.replace(PrintFieldKeys.decodeXor(""), "")
                    .replace(PidOpts.unscrambleString(""), "")
                    .replace(PrintFieldKeys.decodeXor(""), PidOpts.unscrambleString(""))
                    .replace("", extra);
        } else if (mode.equalsIgnoreCase(PrintFieldKeys.decodeXor(""))) {
            speechText = consentText = consentText.replace(PidOpts.unscrambleString(""), "")
                    .replace(PrintFieldKeys.decodeXor(""), "")
                    .replace(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""))
                    .replace("", extra);
        } else if (mode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            speechText = consentText = consentText.replace(PrintFieldKeys.decodeXor(""), "")
                    .replace(PidOpts.unscrambleString(""), "")
                    .replace(PrintFieldKeys.decodeXor(""), PidOpts.unscrambleString(""))
                    .replace("", extra);
        } else if (mode.equalsIgnoreCase(PrintFieldKeys.decodeXor(""))) {
            speechText = consentText = consentText.replace(PidOpts.unscrambleString(""), "")
                    .replace(PrintFieldKeys.decodeXor(""), "")
                    .replace(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""))
                    .replace("", extra);
        } else if (mode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            speechText = consentText = consentText.replace(PrintFieldKeys.decodeXor(""), "")
                    .replace(PidOpts.unscrambleString(""), "")
                    .replace(PrintFieldKeys.decodeXor(""), PidOpts.unscrambleString(""))
                    .replace("", extra);
        } else if (mode.equalsIgnoreCase(PrintFieldKeys.decodeXor(""))) {
            speechText = consentText = consentText.replace(PidOpts.unscrambleString(""), "")
                    .replace(PrintFieldKeys.decodeXor(""), "")
                    .replace(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""))
                    .replace("", extra);
        } else if (mode.equalsIgnoreCase(PidOpts.unscrambleString(""))
                || mode.equalsIgnoreCase(PrintFieldKeys.decodeXor(""))) {
            speechText = consentText = consentText.replace(PidOpts.unscrambleString(""), "")
                    .replace(PrintFieldKeys.decodeXor(""), "")
                    .replace(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""))
                    .replace("", extra);
        }
        return consentText;
    }

    /**
     * Concatenates a fixed prefix, the upper-cased environment, the trimmed Base64 value and a
     * fixed suffix into one string for startIrisDevice.
     */
    private String getInputData() {
        byte[] wadhHash = CryptoUtils.toBytes(PidOpts.unscrambleString(""));
        String wadh = Base64.encodeToString(wadhHash, Base64.DEFAULT).trim();
        String irisPayload = PrintFieldKeys.decodeXor("") + environment.toUpperCase() + PidOpts.unscrambleString("") +
                wadh.trim() + PrintFieldKeys.decodeXor("");
        return irisPayload;
    }

    /**
     * Same pattern as startOtpCapture, but the encrypted payload goes into the intent without a
     * null check.
     */
    private void startFingerCapture() {
        try {
            byte[] wadhHash = CryptoUtils.toBytes(PidOpts.unscrambleString(""));
            String wadh = Base64.encodeToString(wadhHash, Base64.DEFAULT).trim();
            Intent biokycCls = new Intent(PrintFieldKeys.decodeXor(""), null);
            String payload = PayloadCipher.encryptPayload(wadh, environment);
            biokycCls.putExtra(PidOpts.unscrambleString(""), payload);
            biokycCls.setPackage(PrintFieldKeys.decodeXor(""));
            startActivityForResult(biokycCls, REQUEST_CODE);
        } catch (Exception e) {
            showErrorDialog(activity, PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""));
        }
    }

    /**
     * Instead of encrypting, this builds a plain tag: prefix, Base64 value, separator, upper-cased
     * environment, suffix. insert(0, ...) on an empty builder behaves like append.
     */
    private void startFingerDevice() {
        try {
            byte[] wadhHash = CryptoUtils.toBytes(PrintFieldKeys.decodeXor(""));
            String wadh = Base64.encodeToString(wadhHash, Base64.DEFAULT).trim();
            deviceTagValue = new StringBuilder()
                    .insert(0, PidOpts.unscrambleString(""))
                    .append(wadh).append(PrintFieldKeys.decodeXor(""))
                    .append(environment.toUpperCase())
                    .append(PidOpts.unscrambleString(""))
                    .toString();
            Intent biokycCls = new Intent(PrintFieldKeys.decodeXor(""), null);
            biokycCls.putExtra(PidOpts.unscrambleString(""), deviceTagValue);
            biokycCls.setPackage(PrintFieldKeys.decodeXor(""));
            startActivityForResult(biokycCls, REQUEST_CODE);
        } catch (Exception e) {
            showErrorDialog(activity, PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""));
        }
    }

    // Dispatches to the capture flow for the given authentication mode and page mode.
    void handleAuthMode(String requestCodeMode, String pageMode) {
        // The error panel is hidden first so a message from an earlier failed attempt does not
        // stay visible after a valid submit.
        linearError.setVisibility(View.GONE);
        // The hash code is checked before equals in each branch; a differing hash rules the value
        // out cheaply, and equals guards against two strings sharing a hash. No match gives mode
        // -1, which does nothing.
        int hashCode = pageMode.hashCode();
        int mode;
        if (hashCode == 1542 && pageMode.equals(PrintFieldKeys.decodeXor(""))) {
            mode = 0;
        } else if (hashCode == 1541 && pageMode.equals(PidOpts.unscrambleString(""))) {
            mode = 1;
        } else if (hashCode == 1603 && pageMode.equals(PrintFieldKeys.decodeXor(""))) {
            mode = 2;
        } else if (hashCode == 1601 && pageMode.equals(PidOpts.unscrambleString(""))) {
            mode = 3;
        } else {
            mode = -1;
        }
        switch (mode) {
            case 0:
                // The first two tests both start startIrisDevice; the third shows the license
                // panel naming the device model and an OK button that dismisses.
                if (requestCodeMode.equalsIgnoreCase("")) {
                    startIrisDevice();
                } else if (requestCodeMode.equalsIgnoreCase("")) {
                    startIrisDevice();
                } else if (requestCodeMode.equalsIgnoreCase(PrintFieldKeys.decodeXor(""))) {
                    String modelIris = Build.MODEL;
                    linearIrisError.setVisibility(View.VISIBLE);
                    linearErrIris.setVisibility(View.VISIBLE);
                    LinearIris.setVisibility(View.GONE);
                    tvLicense.setText(new StringBuilder().insert(0, PidOpts.unscrambleString("")).append(modelIris).append(PrintFieldKeys.decodeXor("")).toString());
                    btnOk.setVisibility(View.VISIBLE);
                    btnOk.setOnClickListener(view -> onDismissClick(view));
                }
                break;
            case 1:
                // The OTP branch ignores requestCodeMode and always sends the OTP request, which
                // checks the channel checkboxes itself.
                sendOtpRequest();
                break;
            case 2:
                // Eleven launchers are tried in order and the first matching request mode wins; a
                // mode matching none of them starts nothing and leaves the error panel hidden.
                if (requestCodeMode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                    startOtpCapture();
                } else if (requestCodeMode.equalsIgnoreCase(PrintFieldKeys.decodeXor(""))) {
                    startFaceCaptureAlt();
                } else if (requestCodeMode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                    startFingerCapture();
                } else if (requestCodeMode.equalsIgnoreCase(PrintFieldKeys.decodeXor(""))) {
                    startOtpDevice();
                } else if (requestCodeMode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                    startFaceDevice();
                } else if (requestCodeMode.equalsIgnoreCase(PrintFieldKeys.decodeXor(""))) {
                    startFingerDevice();
                } else if (requestCodeMode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                    startFingerDevice2();
                } else if (requestCodeMode.equalsIgnoreCase(PrintFieldKeys.decodeXor(""))) {
                    startEmailSmsOtp();
                } else if (requestCodeMode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                    startIrisCaptureAlt();
                } else if (requestCodeMode.equalsIgnoreCase(PrintFieldKeys.decodeXor(""))) {
                    startBioCapture();
                } else if (requestCodeMode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                    startFaceCapture();
                }
                break;
            case 3:
                // This branch goes to startIrisCapture, whose result returns under
                // AUTH_REQUEST_CODE and is handled by sendAuthRequest.
                startIrisCapture();
                break;
            default:
                break;
        }
    }

    /**
     * Encrypted-payload launcher like startOtpCapture, but without the null check on the cipher
     * output; an exception shows the error dialog.
     */
    private void startBioCapture() {
        try {
            byte[] wadhHash = CryptoUtils.toBytes(PrintFieldKeys.decodeXor(""));
            String wadh = Base64.encodeToString(wadhHash, Base64.DEFAULT).trim();
            Intent bioCapIris = new Intent(PidOpts.unscrambleString(""), null);
            bioCapIris.putExtra(PrintFieldKeys.decodeXor(""), PayloadCipher.encryptPayload(wadh, environment));
            bioCapIris.setPackage(PidOpts.unscrambleString(""));
            startActivityForResult(bioCapIris, REQUEST_CODE);
        } catch (Exception e) {
            showErrorDialog(activity, PrintFieldKeys.decodeXor(""), PidOpts.unscrambleString(""));
        }
    }

    /**
     * Same shape as startBioCapture with its own action, extra key and package.
     */
    private void startIrisCaptureAlt() {
        try {
            byte[] wadhHash = CryptoUtils.toBytes(PrintFieldKeys.decodeXor(""));
            String wadh = Base64.encodeToString(wadhHash, Base64.DEFAULT).trim();
            Intent irisCap = new Intent(PidOpts.unscrambleString(""), null);
            String payload = PayloadCipher.encryptPayload(wadh, environment);
            irisCap.putExtra(PrintFieldKeys.decodeXor(""), payload);
            irisCap.setPackage(PidOpts.unscrambleString(""));
            startActivityForResult(irisCap, REQUEST_CODE);
        } catch (Exception e) {
            showErrorDialog(activity, PrintFieldKeys.decodeXor(""), PidOpts.unscrambleString(""));
        }
    }

    /**
     * Same encrypted-payload shape; the capture app's reply comes back under REQUEST_CODE.
     */
    private void startFingerDevice2() {
        try {
            byte[] wadhHash = CryptoUtils.toBytes(PidOpts.unscrambleString(""));
            String wadh = Base64.encodeToString(wadhHash, Base64.DEFAULT).trim();
            Intent captureIntent = new Intent(PrintFieldKeys.decodeXor(""), null);
            captureIntent.putExtra(PidOpts.unscrambleString(""), PayloadCipher.encryptPayload(wadh, environment));
            captureIntent.setPackage(PrintFieldKeys.decodeXor(""));
            startActivityForResult(captureIntent, REQUEST_CODE);
        } catch (Exception e) {
            showErrorDialog(activity, PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""));
        }
    }

    /**
     * Builds the plain tag the same way as startFingerDevice, inline, with its own action, extra
     * key and package.
     */
    private void startFaceDevice() {
        try {
            byte[] wadhHash = CryptoUtils.toBytes(PrintFieldKeys.decodeXor(""));
            String wadh = Base64.encodeToString(wadhHash, Base64.DEFAULT).trim();
            Intent captureIntent = new Intent(PidOpts.unscrambleString(""), null);
            captureIntent.putExtra(PrintFieldKeys.decodeXor(""), new StringBuilder()
                    .insert(0, PidOpts.unscrambleString(""))
                    .append(wadh).append(PrintFieldKeys.decodeXor(""))
                    .append(environment.toUpperCase())
                    .append(PidOpts.unscrambleString(""))
                    .toString());
            captureIntent.setPackage(PrintFieldKeys.decodeXor(""));
            startActivityForResult(captureIntent, REQUEST_CODE);
        } catch (Exception e) {
            showErrorDialog(activity, PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""));
        }
    }

    /**
     * Like startOtpCapture, it stores the ciphertext in encryptedPayload and launches only when
     * encryption returned non-null.
     */
    private void startFaceCaptureAlt() {
        try {
            byte[] wadhHash = CryptoUtils.toBytes(PrintFieldKeys.decodeXor(""));
            String wadh = Base64.encodeToString(wadhHash, Base64.DEFAULT).trim();
            encryptedPayload = PayloadCipher.encryptPayload(wadh, environment);
            if (encryptedPayload != null) {
                Intent faceIntent = new Intent(PidOpts.unscrambleString(""), null);
                faceIntent.putExtra(PrintFieldKeys.decodeXor(""), encryptedPayload);
                faceIntent.setPackage(PidOpts.unscrambleString(""));
                startActivityForResult(faceIntent, REQUEST_CODE);
            }
        } catch (Exception e) {
            showErrorDialog(activity, PrintFieldKeys.decodeXor(""), PidOpts.unscrambleString(""));
        }
    }

    /**
     * The only launcher whose error dialog includes the exception's message, appended after a
     * fixed prefix.
     */
    private void startFaceCapture() {
        try {
            byte[] wadhHash = CryptoUtils.toBytes(PidOpts.unscrambleString(""));
            String wadh = Base64.encodeToString(wadhHash, Base64.DEFAULT).trim();
            Intent faceIntentCommercial = new Intent(PrintFieldKeys.decodeXor(""), null);
            String payload = PayloadCipher.encryptPayload(wadh, environment);
            faceIntentCommercial.putExtra(PidOpts.unscrambleString(""), payload);
            faceIntentCommercial.setPackage(PrintFieldKeys.decodeXor(""));
            startActivityForResult(faceIntentCommercial, REQUEST_CODE);
        } catch (Exception e2) {
            showErrorDialog(activity, new StringBuilder().insert(0, PidOpts.unscrambleString("")).append(e2.getMessage()).toString(), PrintFieldKeys.decodeXor(""));
        }
    }

    /**
     * Same encrypted-payload shape as startFingerCapture, with different fixed strings.
     */
    private void startOtpDevice() {
        try {
            byte[] wadhHash = CryptoUtils.toBytes(PrintFieldKeys.decodeXor(""));
            String wadh = Base64.encodeToString(wadhHash, Base64.DEFAULT).trim();
            Intent captureIntent = new Intent(PidOpts.unscrambleString(""), null);
            String payload = PayloadCipher.encryptPayload(wadh, environment);
            captureIntent.putExtra(PrintFieldKeys.decodeXor(""), payload);
            captureIntent.setPackage(PidOpts.unscrambleString(""));
            startActivityForResult(captureIntent, REQUEST_CODE);
        } catch (Exception e) {
            showErrorDialog(activity, PrintFieldKeys.decodeXor(""), PidOpts.unscrambleString(""));
        }
    }

    /**
     * Stores the ciphertext in encryptedPayload and launches only when it is non-null, like
     * startOtpCapture.
     */
    private void startEmailSmsOtp() {
        try {
            byte[] wadhHash = CryptoUtils.toBytes(PrintFieldKeys.decodeXor(""));
            String wadh = Base64.encodeToString(wadhHash, Base64.DEFAULT).trim();
            encryptedPayload = PayloadCipher.encryptPayload(wadh, environment);
            if (encryptedPayload != null) {
                Intent captureIntent = new Intent(PidOpts.unscrambleString(""), null);
                captureIntent.putExtra(PrintFieldKeys.decodeXor(""), encryptedPayload);
                captureIntent.setPackage(PidOpts.unscrambleString(""));
                startActivityForResult(captureIntent, REQUEST_CODE);
            }
        } catch (Exception e) {
            showErrorDialog(activity, PrintFieldKeys.decodeXor(""), PidOpts.unscrambleString(""));
        }
    }

    /**
     * Walks the XML with a namespace-aware pull parser; on each start tag the name is mapped to a
     * slot by hash code and equals, then that slot's attributes are copied into the response
     * fields. A tag seen twice overwrites earlier values, and a parse error keeps whatever was
     * read before it.
     */
    public void parseResponseXml(String responseXml) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(responseXml));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    int tag = -1;
                    // Hash code then equals, as in handleAuthMode; unknown tag names keep tag at
                    // -1 and are skipped.
                    switch (name.hashCode()) {
                        case -2033003573:
                            if (name.equals(PidOpts.unscrambleString(""))) {
                                tag = 0;
                            }
                            break;
                        case 80220:
                            if (name.equals(PidOpts.unscrambleString(""))) {
                                tag = 4;
                            }
                            break;
                        case 80418:
                            if (name.equals(PrintFieldKeys.decodeXor(""))) {
                                tag = 1;
                            }
                            break;
                        case 80426:
                            if (name.equals(PrintFieldKeys.decodeXor(""))) {
                                tag = 3;
                            }
                            break;
                        case 1228937210:
                            if (name.equals(PidOpts.unscrambleString(""))) {
                                tag = 2;
                            }
                            break;
                        default:
                            break;
                    }
                    switch (tag) {
                        case 4:
                            // Slot 4 takes the element's text only when the very next event is
                            // TEXT; the loop's own next() then moves past it.
                            if (parser.next() == XmlPullParser.TEXT) {
                                responseText = parser.getText();
                            }
                            break;
                        case 2:
                            responseTxnId = parser.getAttributeValue(null, PidOpts.unscrambleString(""));
                            // getAttributeValue with a null namespace returns null when the
                            // attribute is absent, so these fields can be null after parsing.
                            responseUid = parser.getAttributeValue(null, "uid");
                            break;
                        case 3:
                            responseStatus = parser.getAttributeValue(null, "");
                            responseInfo = parser.getAttributeValue(null, "");
                            responseCode = parser.getAttributeValue(null, "");
                            break;
                        case 1:
                            responseTxn = parser.getAttributeValue(null, "");
                            responseCustom = parser.getAttributeValue(null, PrintFieldKeys.decodeXor(""));
                            responseLanguage = parser.getAttributeValue(null, "");
                            responseVersion = parser.getAttributeValue(null, "");
                            responseFormat = parser.getAttributeValue(null, "");
                            responseStatus2 = parser.getAttributeValue(null, "");
                            responseSubAuth2 = parser.getAttributeValue(null, "");
                            responseMsg = parser.getAttributeValue(null, "");
                            responseSubAuth = parser.getAttributeValue(null, "");
                            responseTag = parser.getAttributeValue(null, "");
                            responseTimestamp = parser.getAttributeValue(null, "");
                            responseAttribute = parser.getAttributeValue(null, "");
                            break;
                        case 0:
                            responseResCode = parser.getAttributeValue(null, PrintFieldKeys.decodeXor(""));
                            responseUdc = parser.getAttributeValue(null, PidOpts.unscrambleString(""));
                            break;
                        default:
                            break;
                    }
                }
                eventType = parser.next();
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lower-cases the language name and maps it through hash code plus equals to one of nine
     * SplashFragment consent strings; any other name, including an unknown one, gets
     * englishConsent.
     */
    private String mapLanguageCode(String lang) {
        String lower = lang.toLowerCase();
        int index;
        switch (lower.hashCode()) {
            case -1287649015:
                index = lower.equals(PidOpts.unscrambleString("")) ? 7 : -1;
                break;
            case -939365560:
                index = lower.equals(PrintFieldKeys.decodeXor("")) ? 6 : -1;
                break;
            case -877376984:
                index = lower.equals(PrintFieldKeys.decodeXor("")) ? 0 : -1;
                break;
            case -222655774:
                index = lower.equals(PrintFieldKeys.decodeXor("")) ? 2 : -1;
                break;
            case 3598318:
                index = lower.equals(PidOpts.unscrambleString("")) ? 5 : -1;
                break;
            case 99283154:
                index = lower.equals(PidOpts.unscrambleString("")) ? 1 : -1;
                break;
            case 110126275:
                index = lower.equals(PrintFieldKeys.decodeXor("")) ? 4 : -1;
                break;
            case 838966994:
                index = lower.equals(PidOpts.unscrambleString("")) ? 3 : -1;
                break;
            case 2062757159:
                index = lower.equals(PrintFieldKeys.decodeXor("")) ? 8 : -1;
                break;
            default:
                index = -1;
                break;
        }
        switch (index) {
            case 0:
                return SplashFragment.bengaliConsent;
            case 1:
                return SplashFragment.tamilConsent;
            case 2:
                return SplashFragment.gujaratiConsent;
            case 3:
                return SplashFragment.malayalamConsent;
            case 4:
                return SplashFragment.marathiConsent;
            case 5:
                return SplashFragment.kannadaConsent;
            case 6:
                return SplashFragment.urduConsent;
            case 7:
                return SplashFragment.hindiConsent;
            case 8:
                return SplashFragment.teluguConsent;
            default:
                return SplashFragment.englishConsent;
        }
    }

    /**
     * Same lookup scheme with ten entries, each giving a Locale built from a language and a
     * country string; unmatched names fall back to the device default locale.
     */
    final Locale toLocale(String lang) {
        String lower = lang.toLowerCase();
        int index;
        switch (lower.hashCode()) {
            case -1603757456:
                index = lower.equals(PidOpts.unscrambleString("")) ? 0 : -1;
                break;
            case -1287649015:
                index = lower.equals(PidOpts.unscrambleString("")) ? 8 : -1;
                break;
            case -939365560:
                index = lower.equals(PrintFieldKeys.decodeXor("")) ? 7 : -1;
                break;
            case -877376984:
                index = lower.equals(PrintFieldKeys.decodeXor("")) ? 1 : -1;
                break;
            case -222655774:
                index = lower.equals(PrintFieldKeys.decodeXor("")) ? 3 : -1;
                break;
            case 3598318:
                index = lower.equals(PidOpts.unscrambleString("")) ? 6 : -1;
                break;
            case 99283154:
                index = lower.equals(PidOpts.unscrambleString("")) ? 2 : -1;
                break;
            case 110126275:
                index = lower.equals(PrintFieldKeys.decodeXor("")) ? 5 : -1;
                break;
            case 838966994:
                index = lower.equals(PidOpts.unscrambleString("")) ? 4 : -1;
                break;
            case 2062757159:
                index = lower.equals(PrintFieldKeys.decodeXor("")) ? 9 : -1;
                break;
            default:
                index = -1;
                break;
        }
        switch (index) {
            case 0:
                return new Locale(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""));
            case 1:
                return new Locale(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""));
            case 2:
                return new Locale(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""));
            case 3:
                return new Locale(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""));
            case 4:
                return new Locale(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""));
            case 5:
                return new Locale(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""));
            case 6:
                return new Locale(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""));
            case 7:
                return new Locale(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""));
            case 8:
                return new Locale(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""));
            case 9:
                return new Locale(PidOpts.unscrambleString(""), PrintFieldKeys.decodeXor(""));
            default:
                return Locale.getDefault();
        }
    }

    /**
     * Only an OTP of exactly 6 characters after trimming is sent: " 123456 " trims to 6 and
     * passes, "12345" shows the "otpvalue" error.
     */
    private void submitOtp() {
        trimmedOtp = etOtp.getText().toString().trim();
        if (trimmedOtp.length() == 6) {
            AuaKuaParameters authKycparam = new AuaKuaParameters();
            authKycparam.setLAT(latitude);
            authKycparam.setLONG(longitude);
            authKycparam.setDEVMACID(deviceMacId);
            authKycparam.setDEVID(AarConstants.deviceid);
            authKycparam.setCONSENT(AarConstants.rc);
            authKycparam.setSHRC(AarConstants.shrc);
            authKycparam.setVER(AarConstants.version);
            authKycparam.setSERTYPE(PidOpts.unscrambleString(""));
            authKycparam.setENV(AarConstants.env);
            authKycparam.setAADHAARID(aadhaarNumber);
            authKycparam.setPFR(AarConstants.pfr);
            authKycparam.setLANG(AarConstants.lr);
            // TXN is set from FieldKeys.unsetKey, while the transaction id travels as RRN two
            // lines below.
            authKycparam.setTXN(FieldKeys.unsetKey);
            authKycparam.setUDC(CryptoUtils.buildUdc(deviceMacId));
            authKycparam.setOTP(trimmedOtp);
            authKycparam.setRRN(transactionId);
            authKycparam.setREF(referenceId);
            // Connectivity is checked just before sending; without an active connected network
            // only a Toast appears and no task is created.
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(PrintFieldKeys.decodeXor(""));
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (isConnected) {
                // KycVerifyTask receives this fragment twice and the activity, then executes with
                // the filled parameters.
                KycVerifyTask kycVerifyTask = new KycVerifyTask(this, this, activity);
                kycVerifyTask.execute(authKycparam);
            } else {
                Toast.makeText(activity, PidOpts.unscrambleString(""), Toast.LENGTH_LONG).show();
            }
        } else {
            linearError.setVisibility(View.VISIBLE);
            linearError.setBackgroundColor(Color.parseColor(PrintFieldKeys.decodeXor("")));
            imgError.setImageResource(R.drawable.error);
            tvError.setTextColor(Color.parseColor(PidOpts.unscrambleString("")));
            tvError.setText(getResources().getString(R.string.otpvalue));
        }
    }

    /**
     * Any status sets locationResolved, successful or not.
     */
    private void onLocationStatus(Status status) {
        locationResolved = true;
    }

    /**
     * The dialog cannot be dismissed by back or outside touch; its single positive button cancels
     * it through onErrorDialogOk.
     */
    private void showErrorDialog(Activity activity, String message, String title) {
        new AlertDialog.Builder(activity).setCancelable(false).setTitle(title).setMessage(message).setPositiveButton(PidOpts.unscrambleString(""), (dialogInterface, i) -> onErrorDialogOk(dialogInterface, i)).show();
    }

    /**
     * On success the engine's language is set from locale; a missing or unsupported language is
     * only logged, and the progress listener is registered anyway.
     */
    private void onSpeechInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(locale);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(PrintFieldKeys.decodeXor(""), PidOpts.unscrambleString(""));
            }
            // The listener type matches the speak variant toggleSpeech uses at the same API level,
            // so completion is reported either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.setOnUtteranceProgressListener(new ConsentUtteranceListener(this));
            } else {
                tts.setOnUtteranceCompletedListener(utteranceId -> onUtteranceDone(utteranceId));
            }
        } else {
            Log.e(PrintFieldKeys.decodeXor(""), PidOpts.unscrambleString(""));
        }
    }

    private static void onErrorDialogOk(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    /**
     * Utterance callbacks arrive off the main thread, so the icon change is posted to the UI
     * thread.
     */
    private void onUtteranceDone(String utteranceId) {
        activity.runOnUiThread(() -> hideSpeechIcon());
    }

    private void hideSpeechIcon() {
        consentAudio.setImageResource(R.drawable.audio_off);
        speaking = false;
    }

    /**
     * Both boxes unticked shows an error and returns before anything is built. The both-ticked
     * test comes before the single-box tests; otherwise a double tick would match the email
     * branch.
     */
    private void sendOtpRequest() {
        if (!cbSms.isChecked() && !cbEmail.isChecked()) {
            linearError.setVisibility(View.VISIBLE);
            imgError.setImageResource(R.drawable.error);
            linearError.setBackgroundColor(Color.parseColor(PrintFieldKeys.decodeXor("")));
            tvError.setText(PidOpts.unscrambleString(""));
            return;
        } else if (cbSms.isChecked() && cbEmail.isChecked()) {
            channelMode = "";
        } else if (cbEmail.isChecked()) {
            channelMode = "";
        } else if (cbSms.isChecked()) {
            channelMode = "";
        }
        // No OTP is set here; the service type comes from AarConstants.Servicetypeforotpkyc and CH
        // carries the chosen channel.
        authLat = new AuaKuaParameters();
        authLat.setLAT(latitude);
        authLat.setLONG(longitude);
        authLat.setDEVMACID(deviceMacId);
        authLat.setDEVID(AarConstants.deviceid);
        authLat.setCONSENT(AarConstants.rc);
        authLat.setSHRC(AarConstants.shrc);
        authLat.setVER(AarConstants.version);
        authLat.setSERTYPE(AarConstants.Servicetypeforotpkyc);
        authLat.setENV(AarConstants.env);
        authLat.setCH(channelMode);
        authLat.setUDC(CryptoUtils.buildUdc(deviceMacId));
        authLat.setAADHAARID(aadhaarNumber);
        authLat.setLANG(AarConstants.lr);
        authLat.setRRN(transactionId);
        authLat.setREF(referenceId);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(PrintFieldKeys.decodeXor(""));
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected) {
            KycVerifyTask kycVerifyTask = new KycVerifyTask(this, this, activity);
            kycVerifyTask.execute(authLat);
        } else {
            Toast.makeText(activity, PidOpts.unscrambleString(""), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the full capture XML as DATA. responseAuthType chooses between two service types, and
     * SRNO takes the serialNumber that parseAuthXml just set, so this must follow that parse.
     */
    private void sendEkycRequest(String fingerIntentRes) {
        try {
            if (!fingerIntentRes.isEmpty()) {
                if (responseAuthType.equalsIgnoreCase(PrintFieldKeys.decodeXor("")) || responseAuthType.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                    authLat = new AuaKuaParameters();
                    authLat.setSERTYPE(PrintFieldKeys.decodeXor(""));
                } else {
                    authLat = new AuaKuaParameters();
                    authLat.setSERTYPE(PidOpts.unscrambleString(""));
                }
                authLat.setLAT(latitude);
                authLat.setLONG(longitude);
                authLat.setDEVMACID(deviceMacId);
                authLat.setDEVID(AarConstants.deviceid);
                authLat.setCONSENT(AarConstants.rc);
                authLat.setSHRC(AarConstants.shrc);
                authLat.setVER(AarConstants.version);
                authLat.setENV(AarConstants.env);
                // UDC is the raw deviceMacId here, while submitOtp and sendOtpRequest pass it
                // through CryptoUtils.buildUdc.
                authLat.setUDC(deviceMacId);
                authLat.setAADHAARID(aadhaarNumber);
                authLat.setDATA(fingerIntentRes);
                authLat.setSRNO(serialNumber);
                authLat.setPFR(AarConstants.pfr);
                authLat.setLANG(AarConstants.lr);
                authLat.setRRN(transactionId);
                authLat.setREF(referenceId);
                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(PrintFieldKeys.decodeXor(""));
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                if (isConnected) {
                    KycVerifyTask kycVerifyTask = new KycVerifyTask(this, this, activity);
                    kycVerifyTask.execute(authLat);
                } else {
                    Toast.makeText(activity, PidOpts.unscrambleString(""), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches by action alone, with no package, using AUTH_REQUEST_CODE so the result goes to
     * sendAuthRequest.
     */
    private void startIrisCapture() {
        try {
            Intent biokycCls = new Intent(PidOpts.unscrambleString(""));
            String addHash = buildDeviceTag(environment.toUpperCase());
            biokycCls.putExtra(PrintFieldKeys.decodeXor(""), addHash);
            // The inner catch keeps a failed launch, such as no matching app, from reaching the
            // outer catch; both only print the trace.
            try {
                startActivityForResult(biokycCls, AUTH_REQUEST_CODE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Assembles prefix, the given value, a separator, CryptoUtils.getInputValue() and a suffix,
     * then runs the result through String.format with no arguments.
     */
    private String buildDeviceTag(String addVal) {
        return String.format(new StringBuilder()
                .insert(0, PidOpts.unscrambleString(""))
                .append(addVal)
                .append(PrintFieldKeys.decodeXor(""))
                .append(CryptoUtils.getInputValue())
                .append(PidOpts.unscrambleString(""))
                .toString());
    }

    /**
     * Needs locationRequest already built by createLocationRequest; checkLocationSettings then
     * sends the built request.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();
    }

    /**
     * Routes results by request code: a successful REQUEST_CODE capture goes to parseAuthXml, a
     * declined location resolution triggers another settings check, and a successful
     * AUTH_REQUEST_CODE capture with a non-null extra goes to sendAuthRequest. Cancelled captures
     * are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent responseRaw) {
        super.onActivityResult(requestCode, resultCode, responseRaw);
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String fingerIntentRes = responseRaw.getStringExtra(PrintFieldKeys.decodeXor(""));
                parseAuthXml(fingerIntentRes);
            }
        } else if (requestCode == REQUEST_RESOLUTION) {
            // Only a non-OK result rechecks, so a user who declines the settings change is
            // prompted again.
            if (resultCode != Activity.RESULT_OK) {
                checkLocationSettings();
            }
        } else if (requestCode == AUTH_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String fingerIntentRes = responseRaw.getStringExtra(PidOpts.unscrambleString(""));
                if (fingerIntentRes != null) {
                    sendAuthRequest(fingerIntentRes);
                }
            }
        }
    }

    /**
     * Builds a request with a fixed service type, a fixed DEVMACID, and UDC derived from a fixed
     * string; no serial number is set, unlike sendEkycRequest.
     */
    private void sendAuthRequest(String fingerIntentRes) {
        if (!fingerIntentRes.isEmpty()) {
            authLat = new AuaKuaParameters();
            authLat.setLAT(latitude);
            authLat.setLONG(longitude);
            authLat.setDEVMACID(PrintFieldKeys.decodeXor(""));
            authLat.setDEVID(AarConstants.deviceid);
            authLat.setCONSENT(AarConstants.rc);
            authLat.setSHRC(AarConstants.shrc);
            authLat.setVER(AarConstants.version);
            authLat.setSERTYPE(PidOpts.unscrambleString(""));
            authLat.setENV(AarConstants.env);
            authLat.setUDC(CryptoUtils.buildUdc(PrintFieldKeys.decodeXor("")));
            authLat.setAADHAARID(aadhaarNumber);
            authLat.setRRN(transactionId);
            authLat.setDATA(fingerIntentRes);
            authLat.setPFR(AarConstants.pfr);
            authLat.setLANG(AarConstants.lr);
            authLat.setREF(referenceId);
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(PidOpts.unscrambleString(""));
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (isConnected) {
                KycVerifyTask kycVerifyTask = new KycVerifyTask(this, this, activity);
                kycVerifyTask.execute(authLat);
            } else {
                Toast.makeText(activity, PrintFieldKeys.decodeXor(""), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Registers this fragment for connection callbacks and failures; connect() is called later in
     * onStart.
     */
    protected synchronized void createGoogleClient() {
        googleApiClient = new GoogleApiClient.Builder(activity).addConnectionCallbacks(KycFragment.this).addOnConnectionFailedListener(KycFragment.this).addApi(LocationServices.API).build();
    }

    /**
     * Continues to location updates only when both requested permissions were granted; otherwise
     * the host activity is finished. A cancelled request yields empty arrays, and the resulting
     * index exception is caught.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                try {
                    if ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                        requestLocationPermission();
                    } else {
                        activity.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Swaps between the main panel and the no-internet panel; the fragment registers as the
     * connectivity listener in onResume.
     */
    @Override
    public void onNetworkConnectionChanged(boolean show) {
        if (show) {
            linearMain.setVisibility(View.VISIBLE);
            linearInternet.setVisibility(View.GONE);
        } else {
            linearMain.setVisibility(View.GONE);
            linearInternet.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a folder inside the app's internal files directory, creating that one level on first
     * use.
     */
    public File getRootDirectory() {
        File appFolder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            appFolder = new File(getContext().getFilesDir(), PrintFieldKeys.decodeXor(""));
        }
        if (!appFolder.exists()) {
            appFolder.mkdir();
        }
        return appFolder;
    }

    /**
     * The result comes back to onResult, because this fragment is passed as the callback.
     */
    protected void checkLocationSettings() {
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, locationSettingsRequest).setResultCallback(this);
    }

    /**
     * The enabledFlags parameter carries the consent purpose from onCreateView and hides the
     * static map of the same name inside this method.
     */
    public void bindLanguageSpinner(final Spinner langSpinner, final CheckBox cb, final String pageMode, final String enabledFlags) {
        langSpinner.setOnItemSelectedListener(new LanguageSpinnerListener(this, langSpinner, pageMode, enabledFlags));
    }

    /**
     * Parses the capture app's XML into a DOM. A non-empty error code shows "code + separator +
     * message" and stops; otherwise the auth type and a serial number are read and the raw XML is
     * sent on through sendEkycRequest.
     */
    public void parseAuthXml(String res) {
        try {
            System.out.println(PrintFieldKeys.decodeXor("").concat(res));
            ByteArrayInputStream bs = new ByteArrayInputStream(res.getBytes());
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setIgnoringComments(true);
            DocumentBuilder dBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = dBuilder.parse(bs);
            // item(0) is null when the element is missing, so getAttributes throws and the outer
            // catch ends the parse without sending anything.
            errorCode = document.getElementsByTagName(PidOpts.unscrambleString("")).item(0).getAttributes().getNamedItem(PrintFieldKeys.decodeXor("")).getTextContent();
            errorMessage = document.getElementsByTagName(PidOpts.unscrambleString("")).item(0).getAttributes().getNamedItem(PrintFieldKeys.decodeXor("")).getTextContent();
            if (!errorCode.equals("")) {
                linearError.setVisibility(View.VISIBLE);
                imgError.setImageResource(R.drawable.error);
                linearError.setBackgroundColor(Color.parseColor(PidOpts.unscrambleString("")));
                tvError.setText(errorCode.concat(PrintFieldKeys.decodeXor("").concat(errorMessage)));
                return;
            }
            serialNumber = "";
            responseAuthType = "";
            responseAuthType = document.getElementsByTagName(PidOpts.unscrambleString("")).item(0).getAttributes().getNamedItem(PrintFieldKeys.decodeXor("")).getTextContent();
            // For two auth types the serial comes from CryptoUtils.getSerialNumber instead of the
            // XML.
            if (responseAuthType.equalsIgnoreCase(PidOpts.unscrambleString("")) || responseAuthType.equalsIgnoreCase(PrintFieldKeys.decodeXor(""))) {
                serialNumber = CryptoUtils.getSerialNumber();
            } else {
                try {
                    // For six authType values the serial is read from a child of the first
                    // matching element, preferring the respMdService child and falling back to
                    // mdService.
                    if (authType.equalsIgnoreCase(PidOpts.unscrambleString("")) || authType.equalsIgnoreCase(PrintFieldKeys.decodeXor("")) || authType.equalsIgnoreCase(PidOpts.unscrambleString("")) || authType.equalsIgnoreCase(PrintFieldKeys.decodeXor("")) || authType.equalsIgnoreCase(PidOpts.unscrambleString("")) || authType.equalsIgnoreCase(PrintFieldKeys.decodeXor(""))) {
                        Node rdService = document.getElementsByTagName(PidOpts.unscrambleString("")).item(0);
                        Node respMdService = findChildNode(rdService, PrintFieldKeys.decodeXor(""));
                        Node mdService = findChildNode(rdService, PidOpts.unscrambleString(""));
                        if (respMdService != null) {
                            serialNumber = respMdService.getAttributes().getNamedItem(PrintFieldKeys.decodeXor("")).getTextContent();
                        } else {
                            assert mdService != null;
                            serialNumber = mdService.getAttributes().getNamedItem(PidOpts.unscrambleString("")).getTextContent();
                        }
                    } else {
                        serialNumber = document.getElementsByTagName(PrintFieldKeys.decodeXor("")).item(0).getAttributes().getNamedItem(PidOpts.unscrambleString("")).getTextContent();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sendEkycRequest(res);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans only direct children, considers only nodes with one of two names, and returns the
     * first whose attribute equals tagName; no match returns null.
     */
    private Node findChildNode(Node rdService, String tagName) {
        NodeList childNodes = rdService.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (PidOpts.unscrambleString("").equals(node.getNodeName()) || PrintFieldKeys.decodeXor("").equals(node.getNodeName())) {
                if (tagName.equals(node.getAttributes().getNamedItem("").getTextContent())) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * High-accuracy fixes every 10 s, accepted no faster than every 5 s.
     */
    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL_MS);
        locationRequest.setFastestInterval(FASTEST_INTERVAL_MS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Each fix overwrites the coordinate fields and records the local time, so a request built
     * later picks up the newest position.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        lastLocationTime = DateFormat.getTimeInstance().format(new Date());
        if (this.location != null) {
            latitude = String.valueOf(this.location.getLatitude());
            longitude = String.valueOf(this.location.getLongitude());
        }
    }

    /**
     * SUCCESS moves on to permissions and updates, RESOLUTION_REQUIRED opens the system dialog
     * whose outcome returns under REQUEST_RESOLUTION, and other codes are ignored.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();

        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                requestLocationPermission();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    status.startResolutionForResult(activity, REQUEST_RESOLUTION);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Permissions are requested only when both checked permissions are denied. The rationale path
     * asks through the fragment with the two-entry array, so the answer reaches
     * onRequestPermissionsResult here; the other path asks through the activity, whose callback
     * receives it.
     */
    protected void requestLocationPermission() {
        try {
            int permissionLocation = ContextCompat.checkSelfPermission(activity, PidOpts.unscrambleString(""));
            int permissionLocationCoarse = ContextCompat.checkSelfPermission(activity, PrintFieldKeys.decodeXor(""));
            if (permissionLocation != PackageManager.PERMISSION_GRANTED && permissionLocationCoarse != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, PidOpts.unscrambleString(""))) {
                    requestPermissions(PERMISSIONS, PERMISSION_REQUEST_CODE);
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{PrintFieldKeys.decodeXor("")}, PERMISSION_REQUEST_CODE);
                }
            }
            // Updates are requested right after, even if permission is still pending; an exception
            // from this call lands in the catch below.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, KycFragment.this).setResultCallback(status -> KycFragment.this.onLocationStatus(status));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps mode to one of two packages using hash code plus equals; any other mode leaves the
     * intent's package untouched.
     */
    void setIntentPackage(Intent intent, String mode) {
        int hashCode = mode.hashCode();
        int index;
        if (hashCode == 1567 && mode.equals("")) {
            index = 0;
        } else if (hashCode == 1545 && mode.equals("")) {
            index = 1;
        } else {
            index = -1;
        }
        if (index == 0) {
            intent.setPackage(PidOpts.unscrambleString(""));
        } else if (index == 1) {
            intent.setPackage(PrintFieldKeys.decodeXor(""));
        }
    }

    /**
     * Connecting here leads to onConnected once the client is ready; a null client means
     * onCreateView found coordinates and skipped location setup.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    /**
     * Registers for connectivity changes on each resume, restarts location updates if the client
     * is already connected, and rebuilds the speech engine if it is missing.
     */
    @Override
    public void onResume() {
        super.onResume();
        AarFileSyntizenkua.getInstance().setConnectivityListener(this);
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                requestLocationPermission();
            }
        }
        if (tts == null) {
            initSpeech();
        }
    }

    /**
     * After a suspension the client reconnects at once, and onConnected runs again when it
     * succeeds.
     */
    @Override
    public void onConnectionSuspended(int i) {
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    /**
     * With the permission granted and no fix yet, the last known location seeds latitude and
     * longitude; without it, both permissions are requested and the answer arrives in
     * onRequestPermissionsResult.
     */
    @Override
    public void onConnected(Bundle bundle) {
        int locationPermission = ContextCompat.checkSelfPermission(activity, PrintFieldKeys.decodeXor(""));
        if (locationPermission == PackageManager.PERMISSION_GRANTED) {
            if (location == null) {
                location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                lastLocationTime = DateFormat.getTimeInstance().format(new Date());
                if (location != null) {
                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());
                }
            }
        } else {
            requestPermissions(PERMISSIONS, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * No action is taken, so latitude and longitude keep their values from setArguments or earlier
     * fixes.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Stops and shuts down the speech engine to release it, removes location updates only while
     * connected, then disconnects the client.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            tts.stop();
            consentAudio.setImageResource(R.drawable.audio_off);
            tts.shutdown();
        }
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            googleApiClient.disconnect();
        }
    }
}
