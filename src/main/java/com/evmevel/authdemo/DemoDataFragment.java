/*
 * Shows a form dialog that collects an identity number, consent and personal or address details,
 * checks them, and starts an authentication request through DemoAuthTask. The host must call
 * setArguments before the dialog attaches: onAttach dismisses when no activity was stored, and
 * onCreateView reads the stored environment, mode, branding and config strings directly.
 * onCreateView wires the views, can prefill the fields, decodes the Base64 JSON config and makes
 * sure a partner file exists; onSubmit and validateAndSubmit then collect, check and package the
 * input into AuaKuaParameters. When no coordinates are handed in, a GoogleApiClient location flow
 * fills latitude and longitude for the request, and a TextToSpeech engine can read the consent
 * text aloud. The cancel button and the back key report a cancellation through the result listener
 * before the dialog closes.
 */
package com.evmevel.authdemo;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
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
import android.widget.CompoundButton;
import android.widget.DatePicker;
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
import com.evmevel.xop.receivers.ConnectivityReceiver;
import com.evmevel.xop.receivers.OnDialogResultListener;
import com.evmevel.xop.utills.AarConstants;
import com.evmevel.xop.utills.AarFileSyntizenkua;
import com.evmevel.zenx.gateway.api.sdk.AuaKuaParameters;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Dialog fragment for manually entering demographic details and submitting them for authentication.
 */
public class DemoDataFragment extends DialogFragment implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<LocationSettingsResult>, ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Preferred gap between location updates, 10000 ms or 10 s. createLocationRequest applies it
     * together with FASTEST_INTERVAL_MS, so updates arrive no more often than every 5 s even when
     * fixes are available sooner.
     */
    public static final long UPDATE_INTERVAL_MS = 10000;
    /**
     * Passed to startResolutionForResult in onResult and matched in onActivityResult. It has the
     * value 1, the same as PERMISSION_REQUEST_CODE, but the two do not clash because permission
     * answers come back through onRequestPermissionsResult instead.
     */
    protected static final int RESOLUTION_REQUEST_CODE = 1;
    public static final long FASTEST_INTERVAL_MS = 5000;
    /**
     * onRequestPermissionsResult acts only on this code; fragment requests in onConnected and
     * startLocationUpdates send it.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Two permission names requested together. onRequestPermissionsResult reads the grant results
     * at index 0 and 1 in this same order and continues only when both are granted.
     */
    private static final String[] PERMISSIONS = {com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), com.evmevel.xop.pidxml.PidOpts.unscrambleString("")};
    /**
     * Longitude as text, first taken from setArguments. If it and latitude are both empty,
     * onCreateView starts the location flow. onConnected and onLocationChanged later overwrite it
     * with String.valueOf of the fix, so 77.5946 becomes the text 77.5946.
     */
    String longitude;
    EditText etPhone;
    protected String extraValue;
    EditText etMatchValuePfa;
    private String companyName;
    protected String auxValue;
    /**
     * Rebuilt from scratch on every submit that passes the checks in validateAndSubmit, then
     * handed to DemoAuthTask.
     */
    AuaKuaParameters authParameters;
    /**
     * Receives the cancellation that onCancelClicked and onDialogKey send through
     * AppUtils.sendResult.
     */
    OnDialogResultListener resultListener;
    String auxData;
    CheckBox cbConsent;
    EditText etEmail;
    String altEmail;
    /**
     * Created only when onCreateView finds no coordinates. onStart, onResume,
     * onConnectionSuspended and onDestroy each null-check it before use.
     */
    protected GoogleApiClient googleApiClient;
    /**
     * Path of the partner file chosen by environment in onCreateView. It is also written into
     * jsonConfig.
     */
    protected String filePath;
    String fatherAlt;
    EditText etLmv;
    String genderCode;
    private LinearLayout paBlock;
    protected String sessionId;
    /**
     * Boxed flag that stays null until the result callback of requestLocationUpdates sets it to
     * true.
     */
    protected Boolean locationSettingsOk;
    EditText etFpa;
    private LinearLayout pfaBlock;
    CheckBox cbPfaPartialMatch;
    EditText etPincode;
    String speechText;
    CheckBox cbPfaExactMatch;
    protected LocationSettingsRequest locationSettingsRequest;
    CheckBox cbPartialMatch;
    LinearLayout linearError;
    protected String lastUpdateTime;
    EditText etHouse;
    LinearLayout piBlock;
    private Spinner languageSpinner;
    String mobileValue;
    Properties properties;
    private LinearLayout linearInternet;
    CheckBox cbPaCheck;
    /**
     * Set to an empty string in onCreateView. It is sent both as the device MAC parameter and as
     * the input to CryptoUtils.buildUdc.
     */
    private String deviceMac;
    String uidValue;
    /**
     * Base64 text of a JSON object handed in through setArguments. onCreateView decodes it as
     * UTF-8 into jsonConfig.
     */
    String encodedConfig;
    ImageView imgLogo;
    String ispiValue;
    protected String pidValue;
    CheckBox cbPaExactMatch;
    EditText etLandmark;
    protected String environment;
    String referenceNumber;
    protected String lang;
    /**
     * onTtsInit passes this to TextToSpeech.setLanguage.
     */
    Locale locale;
    TextView tvError;
    /**
     * Most recent fix. onConnected asks for the last known location only while this is still null,
     * so a fix already delivered by onLocationChanged is not replaced.
     */
    protected Location lastLocation;
    EditText etPostOffice;
    String stateValue;
    String xmlAttrValue;
    String nameValue;
    CheckBox cbPiCheck;
    /**
     * Created in onAttach, created again in onResume only when it is null, and stopped and shut
     * down in onDestroy.
     */
    TextToSpeech textToSpeech;
    EditText etFullName;
    private String gatewayMode;
    ImageView consentAudio;
    String addressValue;
    TextView tvVersion;
    String rrn;
    protected String detailValue;
    String processedText;
    /**
     * Host activity handed in through setArguments. It is the context for adapters, the date
     * picker, toasts, permission checks and the location client. If it is null, onAttach dismisses
     * the dialog.
     */
    Activity activity;
    String formValue;
    CheckBox cbExactMatch;
    TextView txtResponse;
    TextView tvTitle;
    private LinearLayout mainLayout;
    TextView inputHeader;
    EditText etEmailId;
    EditText etSubDistrict;
    Button btnSubmit;
    Button btnCancel;
    EditText etVillage;
    protected LocationRequest locationRequest;
    /**
     * Handled the same way as longitude; both must be empty for onCreateView to start the location
     * flow.
     */
    String latitude;
    CheckBox cbPfaCheck;
    EditText etLocation;
    private String consentPurpose;
    String xmlParsedValue;
    String nameOutput, txnValue, authCodeValue, encodedValue;
    String aadhaarPart1, aadhaarPart2, aadhaarPart3;
    protected String pfaMs;
    protected String pfaVersion;
    String noteValue;
    EditText etDistrict;
    Spinner spinnerGender;
    protected String fullAddress;
    TextView tvCompanyName;
    /**
     * Built in onCreateView with Locale.US, so the formatted date does not depend on the device
     * locale.
     */
    private SimpleDateFormat dateFormat;
    ImageView imgError;
    EditText etDob;
    String requestId;
    EditText etIdentityNumber;
    private ArrayAdapter<CharSequence> genderAdapter;
    String txnId;
    EditText etCareOf;
    TextView tvEnvironment;
    protected String pidDobType;
    private DatePickerDialog datePickerDialog;
    String uidCheckValue;
    private String logoBase64;
    EditText etAge;
    String extraText;
    /**
     * Parsed from encodedConfig in onCreateView and then extended with the request id, transaction
     * id, name, mobile, environment and file path.
     */
    JSONObject jsonConfig;
    EditText etState;
    protected String pimsValue;
    EditText etFullAddress;
    EditText etLav;
    String xmlValue;
    TextView txtConsent;
    String auxText;
    EditText etStreet;
    /**
     * These hold the form text that onSubmit copies in. They start empty rather than null, so
     * validateAndSubmit can call isEmpty on them. In prefill mode, onCreateView seeds several of
     * them from FieldKeys. onSubmit overwrites every one except genderInput and aadhaarId.
     */
    String nameInput = "";
    private String dobInput = "";
    protected String genderInput = "";
    protected String ageInput = "";
    protected String phoneInput = "";
    protected String emailInput = "";
    private String careOfInput = "";
    private String houseInput = "";
    private String streetInput = "";
    private String landmarkInput = "";
    private String locationInput = "";
    private String villageInput = "";
    private String districtInput = "";
    private String subDistrictInput = "";
    private String stateInput = "";
    private String pincodeInput = "";
    private String postOfficeInput = "";
    protected String fullAddressInput = "";
    protected String lavInput = "";
    protected String lmvInput = "";
    /**
     * onSubmit checks this identity number by length. It is not read back from etIdentityNumber in
     * onSubmit, so it holds whatever was last assigned to it, such as the FieldKeys value in
     * prefill mode.
     */
    String aadhaarId = "";

    /**
     * True while consent speech is playing. toggleAudio flips it; onPause and resetAudioIcon set
     * it back to false.
     */
    boolean speaking = false;

    /**
     * Requires setArguments first. latitude, longitude, environment, gatewayMode, logoBase64 and
     * consentPurpose are dereferenced here without null checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.demo_manual_data, container, false);
        // Location is only requested when no coordinates were handed in
        if (latitude.isEmpty() && longitude.isEmpty()){
            // These four steps must run in this order. The settings request is built from
            // locationRequest, and the settings check needs both the client and that request.
            buildGoogleApiClient();
            createLocationRequest();
            buildLocationSettingsRequest();
            checkLocationSettings();
        }
        txtConsent = view.findViewById(R.id.txtConsent);
        inputHeader = view.findViewById(R.id.inputHeader);
        etIdentityNumber = view.findViewById(R.id.edtIdentityNumber);
        cbPiCheck = view.findViewById(R.id.checkBoxpi);
        cbPaCheck = view.findViewById(R.id.checkBoxpa);
        cbPfaCheck = view.findViewById(R.id.checkBoxpfa);
        piBlock = view.findViewById(R.id.piblock);
        paBlock = view.findViewById(R.id.pablock);
        pfaBlock = view.findViewById(R.id.pfablock);
        imgLogo = view.findViewById(R.id.img_logo);
        tvCompanyName = view.findViewById(R.id.tv_companyname);
        tvTitle = view.findViewById(R.id.tv_title);
        tvVersion = view.findViewById(R.id.tv_version);
        languageSpinner = view.findViewById(R.id.spinner_languages);
        btnSubmit = view.findViewById(R.id.btnsubmit);
        btnCancel = view.findViewById(R.id.btncancel);
        txtResponse = view.findViewById(R.id.txtresponse);
        linearInternet = view.findViewById(R.id.linear_internet);
        mainLayout = view.findViewById(R.id.linear_main);
        tvEnvironment =view.findViewById(R.id.tv_environment);
        linearError = view.findViewById(R.id.linear_error);
        tvError = view.findViewById(R.id.tv_error);
        imgError = view.findViewById(R.id.img_error);
        cbConsent = view.findViewById(R.id.cb_consent);
        consentAudio = view.findViewById(R.id.consent_audio);
        etFullName = view.findViewById(R.id.et_fullname);
        etDob = view.findViewById(R.id.et_dob);
        spinnerGender = view.findViewById(R.id.spinnergender);
        etPhone = view.findViewById(R.id.et_phone);
        etAge = view.findViewById(R.id.etage);
        etEmailId = view.findViewById(R.id.Emailid);
        cbExactMatch = view.findViewById(R.id.cbExactMatch);
        cbPartialMatch = view.findViewById(R.id.cbpartialMatch);
        cbPaExactMatch = view.findViewById(R.id.cbPaExactMatch);
        etCareOf = view.findViewById(R.id.etcareof);
        etHouse = view.findViewById(R.id.ethouse);
        etStreet = view.findViewById(R.id.etstreet);
        etLandmark = view.findViewById(R.id.etlandmark);
        etLocation = view.findViewById(R.id.etlocation);
        etVillage = view.findViewById(R.id.etvillage);
        etDistrict = view.findViewById(R.id.etdistrict);
        etSubDistrict = view.findViewById(R.id.etsubdistrict);
        etState = view.findViewById(R.id.etstate);
        etPincode = view.findViewById(R.id.etpincode);
        etPostOffice = view.findViewById(R.id.etpostoffice);
        cbPfaExactMatch = view.findViewById(R.id.cbPfaExactMatch);
        cbPfaPartialMatch = view.findViewById(R.id.cbPfaPartialMatch);
        etFullAddress = view.findViewById(R.id.edtfulladdress);
        etLav = view.findViewById(R.id.edtLav);
        etLmv = view.findViewById(R.id.edtLmv);
        etMatchValuePfa = view.findViewById(R.id.edtmatchvaluepfa);
        // Two environment constants choose the preprod or prod label. Any other value leaves the
        // label as the layout inflated it.
        if (environment.equalsIgnoreCase(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""))){
            tvEnvironment.setText(getResources().getString(R.string.preprod));
        }else if (environment.equalsIgnoreCase(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))){
            tvEnvironment.setText(getResources().getString(R.string.prod));
        }
        btnCancel.setOnClickListener(v -> onCancelClicked(v));
        dateFormat = new SimpleDateFormat(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), Locale.US);
        // TYPE_NULL keeps the soft keyboard away. A date reaches this field only through the
        // picker that the click listener opens.
        etDob.setInputType(InputType.TYPE_NULL);
        etDob.requestFocus();
        etDob.setOnClickListener(v -> showDatePicker(v));
        // Prefill mode. All three blocks are shown and ticked, and the identity number and the
        // personal and address fields are seeded from FieldKeys, so the form opens already filled.
        if (gatewayMode.equalsIgnoreCase(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))) {
            paBlock.setVisibility(View.VISIBLE);
            piBlock.setVisibility(View.VISIBLE);
            pfaBlock.setVisibility(View.VISIBLE);
            cbPiCheck.setChecked(true);
            cbPaCheck.setChecked(true);
            cbPfaCheck.setChecked(true);
            aadhaarId = com.evmevel.xop.utills.FieldKeys.uidKey;
            nameInput = com.evmevel.xop.utills.FieldKeys.nameKey;
            genderInput = com.evmevel.xop.utills.FieldKeys.genderKey;
            pidDobType = com.evmevel.xop.utills.FieldKeys.dobYearKey;
            careOfInput = com.evmevel.xop.utills.FieldKeys.careOfKey;
            villageInput = com.evmevel.xop.utills.FieldKeys.villageKey;
            postOfficeInput = com.evmevel.xop.utills.FieldKeys.postOfficeKey;
            districtInput = com.evmevel.xop.utills.FieldKeys.districtKey;
            stateInput = com.evmevel.xop.utills.FieldKeys.stateKey;
            pincodeInput = com.evmevel.xop.utills.FieldKeys.postCodeKey;
            dobInput = com.evmevel.xop.utills.FieldKeys.dobKey;
            locationInput = com.evmevel.xop.utills.FieldKeys.locationKey;
            streetInput = com.evmevel.xop.utills.FieldKeys.streetKey;
            houseInput = com.evmevel.xop.utills.FieldKeys.houseKey;
            landmarkInput = com.evmevel.xop.utills.FieldKeys.landmarkKey;
            subDistrictInput = com.evmevel.xop.utills.FieldKeys.subDistrictKey;
            etFullName.setText(nameInput);
            etDob.setText(dobInput);
            etCareOf.setText(careOfInput);
            etHouse.setText(houseInput);
            etStreet.setText(streetInput);
            etLandmark.setText(landmarkInput);
            etLocation.setText(locationInput);
            etVillage.setText(villageInput);
            etDistrict.setText(districtInput);
            etSubDistrict.setText(subDistrictInput);
            etState.setText(stateInput);
            etPincode.setText(pincodeInput);
            etPostOffice.setText(postOfficeInput);
            // Joins the seeded values into one line, with separators that alternate between the
            // two decoders. The order is care-of, landmark, location, house, street, village, post
            // office, pincode, name, date of birth, gender, district, then sub-district. onSubmit
            // later reads the edited text back from etFullAddress.
            fullAddress = new StringBuilder().insert(0, careOfInput).append(com.evmevel.xop.pidxml.PidOpts.unscrambleString("")).append(landmarkInput)
                .append(com.evmevel.xop.utills.PrintFieldKeys.decodeXor("")).append(locationInput).append(com.evmevel.xop.pidxml.PidOpts.unscrambleString("")).append(houseInput)
                .append(com.evmevel.xop.utills.PrintFieldKeys.decodeXor("")).append(streetInput).append(com.evmevel.xop.pidxml.PidOpts.unscrambleString("")).append(villageInput)
                .append(com.evmevel.xop.utills.PrintFieldKeys.decodeXor("")).append(postOfficeInput).append(com.evmevel.xop.pidxml.PidOpts.unscrambleString("")).append(pincodeInput)
                .append(com.evmevel.xop.utills.PrintFieldKeys.decodeXor("")).append(nameInput).append(com.evmevel.xop.pidxml.PidOpts.unscrambleString("")).append(dobInput)
                .append(com.evmevel.xop.utills.PrintFieldKeys.decodeXor("")).append(genderInput).append(com.evmevel.xop.pidxml.PidOpts.unscrambleString("")).append(districtInput)
                .append(com.evmevel.xop.utills.PrintFieldKeys.decodeXor("")).append(subDistrictInput).toString();
            etFullAddress.setText(fullAddress);
        }
        // Everything in this try is best effort. A bad Base64 string, invalid JSON or a failed
        // asset copy is printed and skipped, and the dialog still opens with jsonConfig in
        // whatever state it reached.
        try {
            byte[] decodedBytes = Base64.decode(encodedConfig, Base64.DEFAULT);
            String originalString = new String(decodedBytes, StandardCharsets.UTF_8);
            jsonConfig = new JSONObject(originalString);
            File authPartnerFile = null;
            // Each of two environments has its own partner file under getRootDirectory. Only when
            // that file is missing is CryptoUtils.copyAssetFile called, with the asset name read
            // from a config entry.
            if (environment.equalsIgnoreCase(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""))) {
                authPartnerFile = new File(new StringBuilder().insert(0, getRootDirectory().getPath()).append(File.separator)
                    .append(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))
                    .toString());
                if (!authPartnerFile.exists()) {
                    com.evmevel.xop.utills.CryptoUtils.copyAssetFile(getActivity(), jsonConfig.getString(com.evmevel.xop.pidxml.PidOpts.unscrambleString("")));
                }
            } else if (environment.equalsIgnoreCase(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))) {
                authPartnerFile = new File(new StringBuilder().insert(0, getRootDirectory().getPath()).append(File.separator)
                    .append(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""))
                    .toString());
                if (!authPartnerFile.exists()) {
                    com.evmevel.xop.utills.CryptoUtils.copyAssetFile(getActivity(), jsonConfig.getString(com.evmevel.xop.utills.PrintFieldKeys.decodeXor("")));
                }}
            filePath = authPartnerFile.getPath();
            // A fixed entry, then the request id and transaction id from setArguments, are added
            // to the decoded config.
            jsonConfig.put(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""));
            jsonConfig.put("", requestId);
            jsonConfig.put(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), txnId);
            // Name and mobile are written as a pair. If either one is null or empty, both entries
            // become empty strings; for example, a name with an empty mobile stores two empty
            // values.
            if ((nameValue == null || nameValue.isEmpty()) || (mobileValue == null || mobileValue.isEmpty())) {
                jsonConfig.put(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), "");
                jsonConfig.put(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), "");
            } else {
                jsonConfig.put(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), nameValue);
                jsonConfig.put(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), mobileValue);
            }
            // For the matching environment, the environment entry is set to an empty string and
            // the partner file path is stored under a second key.
            if (environment.equalsIgnoreCase(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))){
                jsonConfig.put(com.evmevel.xop.utills.FieldKeys.environmentKey, "");
                jsonConfig.put(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), filePath);
            }else if (environment.equalsIgnoreCase(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))){
                jsonConfig.put(com.evmevel.xop.utills.FieldKeys.environmentKey, "");
                jsonConfig.put(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), filePath);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        genderAdapter = ArrayAdapter.createFromResource(activity, R.array.Gender, R.layout.my_spinner_textview);
        spinnerGender.setAdapter(genderAdapter);
        // An empty MAC feeds both setDEVMACID and the buildUdc call in validateAndSubmit.
        deviceMac = "";
        tvTitle.setText(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""));
        // The company label is a fixed prefix followed by companyName; the version label is a
        // fixed prefix followed by AarConstants.SDK_VERSION.
        tvCompanyName.setText(new StringBuilder().insert(0, com.evmevel.xop.pidxml.PidOpts.unscrambleString("")).append(companyName).toString());
        String appVersion = AarConstants.SDK_VERSION;
        tvVersion.setText(com.evmevel.xop.utills.PrintFieldKeys.decodeXor("").concat(appVersion));
        // The logo arrives as Base64 text and is decoded to a bitmap. BitmapFactory returns null
        // for bytes that are not an image, and setImageBitmap with null just leaves the view
        // empty.
        byte[] decodedLogo = Base64.decode(logoBase64.getBytes(), Base64.DEFAULT);
        imgLogo.setImageBitmap(BitmapFactory.decodeByteArray(decodedLogo, 0, decodedLogo.length));
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(activity, R.array.userlanguages, R.layout.spinnertextview);
        languageSpinner.setAdapter(spinnerAdapter);
        // An empty consentPurpose falls back to a fixed text. Whichever text is chosen goes to the
        // language listener through bindSpinnerListener.
        if (consentPurpose.length() > 0) {
            bindSpinnerListener(languageSpinner, cbConsent, gatewayMode, consentPurpose);
        } else {
            bindSpinnerListener(languageSpinner, cbConsent, gatewayMode, com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
        }
        // Listeners are attached last, after every view reference above is set, because their
        // callbacks use those fields.
        etIdentityNumber.addTextChangedListener(new DemoDataAadhaarWatcher(this));
        consentAudio.setOnClickListener(v -> toggleAudio(v));
        cbPiCheck.setOnCheckedChangeListener((v, targetValue) -> onPiCheckedChanged(v, targetValue));
        cbPaCheck.setOnCheckedChangeListener((v, targetValue) -> onPaCheckedChanged(v, targetValue));
        spinnerGender.setOnItemSelectedListener(new DemoDataSpinnerListener(this));
        btnSubmit.setOnClickListener(v -> onSubmit(v));
        return view;
    }

    /**
     * Stores every input the dialog needs and must run before the dialog is shown. onAttach
     * dismisses when activity is null, and onCreateView reads most of these strings without null
     * checks. Passing empty latitude and longitude makes the dialog find the location itself.
     */
    public void setArguments(Activity activity, String requestContext, String sessionContext, String gatewayModeValue, String organizationName, String logoImage, String consentPurpose, String serverEnvironment, String rrnValue, String referenceValue, String jsonConfigValue, String transactionId, String latitudeValue, String longitudeValue, String nameValue, String mobileValue, OnDialogResultListener resultListener) {
        this.activity = activity;
        this.requestId = requestContext;
        this.sessionId = sessionContext;
        this.gatewayMode = gatewayModeValue;
        this.companyName = organizationName;
        this.logoBase64 = logoImage;
        this.consentPurpose = consentPurpose;
        this.environment = serverEnvironment;
        this.rrn = rrnValue;
        this.referenceNumber = referenceValue;
        this.encodedConfig = jsonConfigValue;
        this.txnId = transactionId;
        this.latitude = latitudeValue;
        this.longitude = longitudeValue;
        this.nameValue = nameValue;
        this.mobileValue = mobileValue;
        this.resultListener = resultListener;
    }

    /**
     * Reports a cancellation made of two fixed values plus rrn, so the caller can match it to its
     * request, then closes the dialog.
     */
    private void onCancelClicked(View view) {
        com.evmevel.xop.utills.AppUtils.sendResult(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), rrn, resultListener);
        dismiss();
    }

    /**
     * The picker opens at today's date each time, and the chosen date comes back through
     * onDateSet.
     */
    private void showDatePicker(View view) {
        Calendar calendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(activity, (picker, year, month, day) -> onDateSet(picker, year, month, day), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setTitle("");
        datePickerDialog.show();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The framework DialogFragment later sets the view returned by onCreateView as this
        // dialog's content, so this bare layout only serves until then.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // Touches outside the dialog do not close it, and the back key goes to onDialogKey, so
        // leaving the dialog reports a cancellation instead of closing silently.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> onDialogKey(dialog, dialogInterface, keyCode, event));
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // recreated by the system without what setArguments hands in: close instead of opening empty
        if (activity == null) {
            dismiss();
            return;
        }
        // The speech engine is created here. onResume creates one again only if this field is
        // still null, so a normal start builds a single engine.
        initTextToSpeech();
    }

    /**
     * Reports a cancellation and closes the dialog when back is pressed.
     */
    private boolean onDialogKey(Dialog dialog, DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Only the back key is consumed. Returning false for other keys lets the dialog handle
        // them as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            com.evmevel.xop.utills.AppUtils.sendResult(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), rrn, resultListener);
            dialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * DatePicker months are zero-based and so are Calendar months, so they pass straight through.
     * Picking 5 March 2001 gives month 2, and Calendar.set(2001, 2, 5) is March 5, which is then
     * formatted with dateFormat.
     */
    private void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        etDob.setText(dateFormat.format(calendar.getTime()));
    }

    private void onSubmit(View view) {
        try {
            // Every text field is copied into its input field first, so validateAndSubmit works on
            // one snapshot of the form. The gender and identity fields are not refreshed here.
            nameInput = etFullName.getText().toString();
            dobInput = etDob.getText().toString();
            phoneInput = etPhone.getText().toString();
            ageInput = etAge.getText().toString();
            emailInput = etEmailId.getText().toString();
            careOfInput = etCareOf.getText().toString();
            houseInput = etHouse.getText().toString();
            streetInput = etStreet.getText().toString();
            landmarkInput = etLandmark.getText().toString();
            locationInput = etLocation.getText().toString();
            villageInput = etVillage.getText().toString();
            districtInput = etDistrict.getText().toString();
            subDistrictInput = etSubDistrict.getText().toString();
            stateInput = etState.getText().toString();
            pincodeInput = etPincode.getText().toString();
            postOfficeInput = etPostOffice.getText().toString();
            fullAddressInput = etFullAddress.getText().toString();
            lmvInput = etLmv.getText().toString();
            lavInput = etLav.getText().toString();
            // The checks run in order: an id was entered, then the consent box is ticked, then the
            // id length is right. Each failure shows its message in the error strip and stops
            // there.
            if (!aadhaarId.isEmpty()) {
                if (cbConsent.isChecked()) {
                    // Length decides the path. 12 characters must also pass AadhaarValidator; 16
                    // or 72 characters go straight on to the field checks. For example, 11
                    // characters fall through to the invaliduid message.
                    if (aadhaarId.length() == 12) {
                        if (com.evmevel.xop.utills.AadhaarValidator.isValidAadhaar(aadhaarId)) {
                            validateAndSubmit();
                        } else {
                            linearError.setVisibility(View.VISIBLE);
                            imgError.setImageResource(R.drawable.error);
                            linearError.setBackgroundColor(Color.parseColor(com.evmevel.xop.utills.PrintFieldKeys.decodeXor("")));
                            tvError.setText(getResources().getString(R.string.validuid));
                        }
                    } else if (aadhaarId.length() == 16) {
                        validateAndSubmit();
                    } else if (aadhaarId.length() == 72) {
                        validateAndSubmit();
                    } else {
                        // Only the visibility and the text change in this case; the icon and
                        // background keep whatever an earlier error set.
                        linearError.setVisibility(View.VISIBLE);
                        tvError.setText(getResources().getString(R.string.invaliduid));
                    }
                } else {
                    linearError.setVisibility(View.VISIBLE);
                    imgError.setImageResource(R.drawable.error);
                    linearError.setBackgroundColor(Color.parseColor(com.evmevel.xop.pidxml.PidOpts.unscrambleString("")));
                    tvError.setText(getResources().getString(R.string.checkboxinval));
                }
            } else {
                linearError.setVisibility(View.VISIBLE);
                imgError.setImageResource(R.drawable.error);
                linearError.setBackgroundColor(Color.parseColor(com.evmevel.xop.utills.PrintFieldKeys.decodeXor("")));
                tvError.setText(getResources().getString(R.string.uid));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops speech that is playing, or starts reading speechText. The icon tracks the speaking
     * flag in both directions.
     */
    private void toggleAudio(View view) {
        try {
            if (speaking) {
                textToSpeech.stop();
                speaking = false;
                consentAudio.setImageResource(R.drawable.audio_off);
            } else {
                // With no engine object, or no installed engines, the tap does nothing, and
                // speaking and the icon stay off.
                if (!(textToSpeech != null && !textToSpeech.getEngines().isEmpty())) {
                    return;
                }
                speaking = true;
                consentAudio.setImageResource(R.drawable.audio_on);
                // QUEUE_FLUSH drops any speech still queued, so repeated taps never stack
                // readings. When the utterance ends, the completion listener resets the icon.
                textToSpeech.speak(speechText, TextToSpeech.QUEUE_FLUSH, null, com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows or hides the personal block to match the box. validateAndSubmit reads the same box to
     * decide which fields to check.
     */
    private void onPiCheckedChanged(CompoundButton buttonView, boolean targetValue) {
        if (cbPiCheck.isChecked()) {
            piBlock.setVisibility(View.VISIBLE);
        } else {
            piBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Validates the checked identity and address sections and starts the authentication request.
     */
    private void validateAndSubmit() {
        // The ticked boxes choose one of three paths: personal and address together, personal
        // only, or address only. cbPfaCheck plays no part in this choice.
        boolean isPiVisible = cbPiCheck.isChecked();
        boolean isPaVisible = cbPaCheck.isChecked();
        // With both boxes clear there is nothing to send, so a short toast is shown and no request
        // is built.
        if (!isPiVisible && !isPaVisible) {
            Toast.makeText(activity, com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isPiVisible && isPaVisible) {
            // Gender counts as missing when the spinner text is empty or equals a fixed
            // placeholder value.
            boolean genderError = spinnerGender.getSelectedItem().toString().isEmpty() || spinnerGender.getSelectedItem().toString().equalsIgnoreCase(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
            boolean personalError = false;
            String personalMessage = "";
            // Checking only fails here when all five personal inputs are absent. Any single filled
            // one moves on to the per-field rules below.
            if(nameInput.isEmpty()&&dobInput.isEmpty()&&genderError&&phoneInput.isEmpty()&&emailInput.isEmpty()){
                personalError = true;
                personalMessage = com.evmevel.xop.utills.PrintFieldKeys.decodeXor("");
            }else {
                // A name needs at least 3 characters and must pass isValidNumericText; for
                // example, Al fails on length alone.
                if (!nameInput.isEmpty()) {
                    if (nameInput.length() < 3 || !com.evmevel.xop.utills.InputValidator.isValidNumericText(nameInput)) {
                        personalError = true;
                        personalMessage = com.evmevel.xop.pidxml.PidOpts.unscrambleString("");
                    }
                }
                if ((personalError || spinnerGender.getSelectedItem().toString().isEmpty()) && spinnerGender.getSelectedItem().toString().equalsIgnoreCase(com.evmevel.xop.utills.PrintFieldKeys.decodeXor("")) && !personalError) {
                    personalError = true;
                    personalMessage = com.evmevel.xop.pidxml.PidOpts.unscrambleString("");
                }
                // Each later rule runs only while no error has been found, so the toast shows the
                // first failure. A phone needs at least 10 characters and must pass
                // isValidCodeText; 98765 fails on length.
                if (!personalError && !phoneInput.isEmpty()) {
                    if (phoneInput.length() < 10||!com.evmevel.xop.utills.InputValidator.isValidCodeText(phoneInput)) {
                        personalError = true;
                        personalMessage = com.evmevel.xop.utills.PrintFieldKeys.decodeXor("");
                    }
                }
                if (!personalError && !emailInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidEmail(emailInput)) {
                        personalError = true;
                        personalMessage = com.evmevel.xop.pidxml.PidOpts.unscrambleString("");
                    }
                }
            }
            // A personal error stops the submit before the address section is checked.
            if (personalError) {
                Toast.makeText(activity, personalMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            boolean addressError = false;
            String addressMessage = "";
            // The address fails only when all eleven address inputs are empty. Otherwise, each
            // filled field is checked against its own rule.
            if (careOfInput.isEmpty() && houseInput.isEmpty() && landmarkInput.isEmpty() && streetInput.isEmpty() && locationInput.isEmpty() && villageInput.isEmpty() && districtInput.isEmpty() && subDistrictInput.isEmpty() && stateInput.isEmpty() && pincodeInput.isEmpty()&&postOfficeInput.isEmpty()) {
                addressError = true;
                addressMessage = com.evmevel.xop.utills.PrintFieldKeys.decodeXor("");
            } else {
                // Care-of is checked first, so it needs no guard on an earlier error. Each check
                // after it runs only while addressError is still false.
                if (!careOfInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidNumericText(careOfInput)) {
                        addressError = true;
                        addressMessage = com.evmevel.xop.pidxml.PidOpts.unscrambleString("");
                    }
                }
                if (!addressError && !houseInput.isEmpty()) {
                    // House, street, landmark and location use isValidPlainText. Care-of, village,
                    // district, sub-district, state and post office use isValidNumericText.
                    if (!com.evmevel.xop.utills.InputValidator.isValidPlainText(houseInput)) {
                        addressError = true;
                        addressMessage = com.evmevel.xop.utills.PrintFieldKeys.decodeXor("");
                    }
                }
                if (!addressError && !streetInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidPlainText(streetInput)) {
                        addressError = true;
                        addressMessage = com.evmevel.xop.pidxml.PidOpts.unscrambleString("");
                    }
                }
                if (!addressError && !landmarkInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidPlainText(landmarkInput)) {
                        addressError = true;
                        addressMessage = com.evmevel.xop.utills.PrintFieldKeys.decodeXor("");
                    }
                }
                if (!addressError && !locationInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidPlainText(locationInput)) {
                        addressError = true;
                        addressMessage = com.evmevel.xop.pidxml.PidOpts.unscrambleString("");
                    }
                }
                if (!addressError && !villageInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidNumericText(villageInput)) {
                        addressError = true;
                        addressMessage = com.evmevel.xop.utills.PrintFieldKeys.decodeXor("");
                    }
                }
                if (!addressError && !districtInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidNumericText(districtInput)) {
                        addressError = true;
                        addressMessage = com.evmevel.xop.pidxml.PidOpts.unscrambleString("");
                    }
                }
                if (!addressError && !subDistrictInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidNumericText(subDistrictInput)) {
                        addressError = true;
                        addressMessage = com.evmevel.xop.utills.PrintFieldKeys.decodeXor("");
                    }
                }
                if (!addressError && !stateInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidNumericText(stateInput)) {
                        addressError = true;
                        addressMessage = com.evmevel.xop.pidxml.PidOpts.unscrambleString("");
                    }
                }
                if (!addressError && !pincodeInput.isEmpty()) {
                    // A pincode needs exactly 6 characters and must pass isValidAlphaText. 56001
                    // fails on length; 560001 passes the length test and then goes to the
                    // validator.
                    if (pincodeInput.length() != 6||!com.evmevel.xop.utills.InputValidator.isValidAlphaText(pincodeInput)) {
                        addressError = true;
                        addressMessage = com.evmevel.xop.utills.PrintFieldKeys.decodeXor("");
                    }
                }
                if (!addressError && !postOfficeInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidNumericText(postOfficeInput)) {
                        addressError = true;
                        addressMessage = com.evmevel.xop.pidxml.PidOpts.unscrambleString("");
                    }
                }
            }
            if (addressError) {
                Toast.makeText(activity, addressMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            // A fresh parameter object per submit. The flag and match-strategy fields are reset to
            // empty strings before it is filled, so nothing is carried over from an earlier
            // attempt.
            authParameters = new AuaKuaParameters();
            ispiValue = "";
            pidValue = "";
            pfaMs = "";
            extraValue = "";
            pimsValue = "";
            authParameters.setISPA("");
            authParameters.setISPFA(pfaMs);
            authParameters.setISPI(ispiValue);
            // The combined path fills both the personal and the address setters and blanks every
            // PFA setter. The two single-section paths below fill only their own section.
            authParameters.setNAME(nameInput);
            authParameters.setPILNAME("");
            authParameters.setPIDOBT("");
            authParameters.setPIMS(pimsValue);
            authParameters.setPIMV(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""));
            authParameters.setPIGENDER(genderInput);
            authParameters.setPIDOB(dobInput);
            authParameters.setPIAGE("");
            authParameters.setPIPHONE(phoneInput);
            authParameters.setPIEMAIL(emailInput);
            authParameters.setPAMS("");
            authParameters.setPACO(careOfInput);
            authParameters.setPAHOUSE(houseInput);
            authParameters.setPASTREET(streetInput);
            authParameters.setPALM(landmarkInput);
            authParameters.setPALOC(locationInput);
            authParameters.setPAVTC(villageInput);
            authParameters.setPASUBDIST(subDistrictInput);
            authParameters.setPADIST(districtInput);
            authParameters.setPASTATE(stateInput);
            authParameters.setPAPC(pincodeInput);
            authParameters.setPAPO(postOfficeInput);
            authParameters.setPFAMS("");
            authParameters.setPFAMV("");
            authParameters.setPFAAV("");
            authParameters.setPFALAV("");
            authParameters.setPFALMV("");
            // These fields are common to all three paths: the id, the coordinate text, the device
            // data, AarConstants values for consent, version and environment, and rrn and the
            // reference handed in through setArguments.
            authParameters.setAADHAARID(aadhaarId);
            authParameters.setLAT(String.valueOf(latitude));
            authParameters.setLONG(String.valueOf(longitude));
            authParameters.setDEVMACID(deviceMac);
            authParameters.setDEVID(AarConstants.deviceid);
            authParameters.setCONSENT(AarConstants.rc);
            authParameters.setSHRC(AarConstants.shrc);
            authParameters.setVER(AarConstants.version);
            authParameters.setSERTYPE(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
            authParameters.setENV(AarConstants.env);
            // The UDC is derived from deviceMac by CryptoUtils.buildUdc, so it follows whatever
            // MAC value was set in onCreateView.
            authParameters.setUDC(com.evmevel.xop.utills.CryptoUtils.buildUdc(deviceMac));
            authParameters.setRRN(rrn);
            authParameters.setREF(referenceNumber);
            authParameters.setLANG("");

            // Without an active connected network the request is not started; a long toast is
            // shown and the form keeps its input for another submit.
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""));
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                // DemoAuthTask receives this fragment twice plus the host activity and runs with
                // the filled parameters.
                new DemoAuthTask(this, this, activity).execute(authParameters);
            } else {
                Toast.makeText(activity, com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), Toast.LENGTH_LONG).show();
            }
        } else if (isPiVisible) {
            // The personal-only path repeats the personal rules of the combined path, with the
            // same first-failure order, and then sends only the personal and common fields.
            boolean genderError = spinnerGender.getSelectedItem().toString().isEmpty() || spinnerGender.getSelectedItem().toString().equalsIgnoreCase(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""));
            boolean piError = false;
            String piMessage = "";
            if(nameInput.isEmpty()&&dobInput.isEmpty()&&genderError&&phoneInput.isEmpty()&&emailInput.isEmpty()){
                piError = true;
                piMessage = com.evmevel.xop.pidxml.PidOpts.unscrambleString("");
            }else {
                if (!nameInput.isEmpty()) {
                    if (nameInput.length() < 3||!com.evmevel.xop.utills.InputValidator.isValidNumericText(nameInput)) {
                        piError = true;
                        piMessage = com.evmevel.xop.utills.PrintFieldKeys.decodeXor("");
                    }
                }
                if ((piError || spinnerGender.getSelectedItem().toString().isEmpty()) && spinnerGender.getSelectedItem().toString().equalsIgnoreCase(com.evmevel.xop.pidxml.PidOpts.unscrambleString("")) && !piError) {
                    piError = true;
                    piMessage = com.evmevel.xop.utills.PrintFieldKeys.decodeXor("");
                }
                if (!piError && !phoneInput.isEmpty()) {
                    if (phoneInput.length() < 10||!com.evmevel.xop.utills.InputValidator.isValidCodeText(phoneInput)) {
                        piError = true;
                        piMessage = com.evmevel.xop.pidxml.PidOpts.unscrambleString("");
                    }
                }
                if (!piError && !emailInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidEmail(emailInput)) {
                        piError = true;
                        piMessage = com.evmevel.xop.utills.PrintFieldKeys.decodeXor("");
                    }
                }
            }

            if (piError) {
                Toast.makeText(activity, piMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            authParameters = new AuaKuaParameters();
            ispiValue = "";
            pidValue = "";
            pfaMs = "";
            extraValue = "";
            pimsValue = "";
            authParameters.setISPA("");
            authParameters.setISPFA(pfaMs);
            authParameters.setISPI(ispiValue);
            authParameters.setNAME(nameInput);
            authParameters.setPILNAME("");
            authParameters.setPIDOBT("");
            authParameters.setPIMS(pimsValue);
            authParameters.setPIMV(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
            authParameters.setPIGENDER(genderInput);
            authParameters.setPIDOB(dobInput);
            authParameters.setPIAGE("");
            authParameters.setPIPHONE(phoneInput);
            authParameters.setPIEMAIL(emailInput);
            authParameters.setAADHAARID(aadhaarId);
            authParameters.setLAT(String.valueOf(latitude));
            authParameters.setLONG(String.valueOf(longitude));
            authParameters.setDEVMACID(deviceMac);
            authParameters.setDEVID(AarConstants.deviceid);
            authParameters.setCONSENT(AarConstants.rc);
            authParameters.setSHRC(AarConstants.shrc);
            authParameters.setVER(AarConstants.version);
            authParameters.setSERTYPE(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""));
            authParameters.setENV(AarConstants.env);
            authParameters.setUDC(com.evmevel.xop.utills.CryptoUtils.buildUdc(deviceMac));
            authParameters.setRRN(rrn);
            authParameters.setREF(referenceNumber);
            authParameters.setLANG("");

            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                new DemoAuthTask(this, this, activity).execute(authParameters);
            } else {
                Toast.makeText(activity, com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), Toast.LENGTH_LONG).show();
            }
        } else if (isPaVisible) {
            // The address-only path repeats the eleven address rules of the combined path and then
            // sends the address and blank PFA fields with the common ones.
            boolean paError = false;
            String paMessage = "";
            if (careOfInput.isEmpty()&&houseInput.isEmpty()&&locationInput.isEmpty()&&streetInput.isEmpty()&&landmarkInput.isEmpty()&&villageInput.isEmpty()&&districtInput.isEmpty()&&subDistrictInput.isEmpty()&&stateInput.isEmpty()&&pincodeInput.isEmpty()&&postOfficeInput.isEmpty()) {
                paError = true;
                paMessage = com.evmevel.xop.pidxml.PidOpts.unscrambleString("");
            }else {
                if (!careOfInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidNumericText(careOfInput)) {
                        paError = true;
                        paMessage = com.evmevel.xop.utills.PrintFieldKeys.decodeXor("");
                    }
                }
                if (!paError&& !houseInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidPlainText(houseInput)) {
                        paError = true;
                        paMessage = com.evmevel.xop.pidxml.PidOpts.unscrambleString("");
                    }
                }
                if (!paError && !streetInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidPlainText(streetInput)) {
                        paError = true;
                        paMessage = com.evmevel.xop.utills.PrintFieldKeys.decodeXor("");
                    }
                }
                if (!paError && !landmarkInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidPlainText(landmarkInput)) {
                        paError = true;
                        paMessage = com.evmevel.xop.pidxml.PidOpts.unscrambleString("");
                    }
                }
                if (!paError && !locationInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidPlainText(locationInput)) {
                        paError = true;
                        paMessage = com.evmevel.xop.utills.PrintFieldKeys.decodeXor("");
                    }
                }
                if (!paError && !villageInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidNumericText(villageInput)) {
                        paError = true;
                        paMessage = com.evmevel.xop.pidxml.PidOpts.unscrambleString("");
                    }
                }
                if (!paError && !districtInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidNumericText(districtInput)) {
                        paError = true;
                        paMessage = com.evmevel.xop.utills.PrintFieldKeys.decodeXor("");
                    }
                }
                if (!paError && !subDistrictInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidNumericText(subDistrictInput)) {
                        paError = true;
                        paMessage = com.evmevel.xop.pidxml.PidOpts.unscrambleString("");
                    }
                }
                if (!paError && !stateInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidNumericText(stateInput)) {
                        paError = true;
                        paMessage = com.evmevel.xop.utills.PrintFieldKeys.decodeXor("");
                    }
                }
                if (!paError && !pincodeInput.isEmpty()) {
                    if (pincodeInput.length() != 6||!com.evmevel.xop.utills.InputValidator.isValidAlphaText(pincodeInput)) {
                        paError = true;
                        paMessage = com.evmevel.xop.pidxml.PidOpts.unscrambleString("");
                    }
                }
                if (!paError && !postOfficeInput.isEmpty()) {
                    if (!com.evmevel.xop.utills.InputValidator.isValidNumericText(postOfficeInput)) {
                        paError = true;
                        paMessage = com.evmevel.xop.utills.PrintFieldKeys.decodeXor("");
                    }
                }
            }
            if (paError) {
                Toast.makeText(activity, paMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            // Built the same way as in the other paths, so every accepted submit sends a new
            // object, whatever was sent before.
            authParameters = new AuaKuaParameters();
            ispiValue = "";
            pidValue = "";
            pfaMs = "";
            extraValue = "";
            pimsValue = "";
            authParameters.setISPA("");
            authParameters.setISPFA(pfaMs);
            authParameters.setISPI(ispiValue);
            authParameters.setPAMS("");
            authParameters.setPACO(careOfInput);
            authParameters.setPAHOUSE(houseInput);
            authParameters.setPASTREET(streetInput);
            authParameters.setPALM(landmarkInput);
            authParameters.setPALOC(locationInput);
            authParameters.setPAVTC(villageInput);
            authParameters.setPASUBDIST(subDistrictInput);
            authParameters.setPADIST(districtInput);
            authParameters.setPASTATE(stateInput);
            authParameters.setPAPC(pincodeInput);
            authParameters.setPAPO(postOfficeInput);
            authParameters.setPFAMS("");
            authParameters.setPFAMV("");
            authParameters.setPFAAV("");
            authParameters.setPFALAV("");
            authParameters.setPFALMV("");
            authParameters.setAADHAARID(aadhaarId);
            authParameters.setLAT(String.valueOf(latitude));
            authParameters.setLONG(String.valueOf(longitude));
            authParameters.setDEVMACID(deviceMac);
            authParameters.setDEVID(AarConstants.deviceid);
            authParameters.setCONSENT(AarConstants.rc);
            authParameters.setSHRC(AarConstants.shrc);
            authParameters.setVER(AarConstants.version);
            authParameters.setSERTYPE(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
            authParameters.setENV(AarConstants.env);
            authParameters.setUDC(com.evmevel.xop.utills.CryptoUtils.buildUdc(deviceMac));
            authParameters.setRRN(rrn);
            authParameters.setREF(referenceNumber);
            authParameters.setLANG("");

            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""));
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                new DemoAuthTask(this, this, activity).execute(authParameters);
            } else {
                Toast.makeText(activity, com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows or hides the address block to match the box, just as onPiCheckedChanged does for the
     * personal block.
     */
    private void onPaCheckedChanged(CompoundButton buttonView, boolean targetValue) {
        if (cbPaCheck.isChecked()) {
            paBlock.setVisibility(View.VISIBLE);
        } else {
            paBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the text for the key, applies the replacements of the matching variant
     * and keeps the result for speech output.
     */
    final String normalizeText(String language, String gateway, String extra) {
        // The base text comes from resolveTextValue. If the mode matches none of the branches
        // below, the unchanged text is returned and speechText keeps its earlier value.
        processedText = resolveTextValue(language);
        // Each branch runs the same four replacements in the same order: two markers removed, one
        // marker swapped for another text, then extra substituted. The result is stored as both
        // the return value and speechText.
        if (gateway.equalsIgnoreCase(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""))) {
            processedText = processedText.replace(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), "");
            processedText = processedText.replace(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), "");
            processedText = processedText.replace(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
            processedText = processedText.replace("", extra);
            speechText = processedText;
        } else if (gateway.equalsIgnoreCase(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))) {
            processedText = processedText.replace(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), "");
            processedText = processedText.replace(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), "");
            processedText = processedText.replace(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""));
            processedText = processedText.replace("", extra);
            speechText = processedText;
        } else if (gateway.equalsIgnoreCase(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""))) {
            processedText = processedText.replace(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), "");
            processedText = processedText.replace(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), "");
            processedText = processedText.replace(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
            processedText = processedText.replace("", extra);
            speechText = processedText;
        } else if (gateway.equalsIgnoreCase(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))) {
            processedText = processedText.replace(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), "");
            processedText = processedText.replace(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), "");
            processedText = processedText.replace(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""));
            processedText = processedText.replace("", extra);
            speechText = processedText;
        } else if (gateway.equalsIgnoreCase(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""))) {
            processedText = processedText.replace(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), "");
            processedText = processedText.replace(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), "");
            processedText = processedText.replace(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
            processedText = processedText.replace("", extra);
            speechText = processedText;
        } else if (gateway.equalsIgnoreCase(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))) {
            processedText = processedText.replace(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), "");
            processedText = processedText.replace(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), "");
            processedText = processedText.replace(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""));
            processedText = processedText.replace("", extra);
            speechText = processedText;
        } else if (gateway.equalsIgnoreCase(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""))) {
            processedText = processedText.replace(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), "");
            processedText = processedText.replace(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), "");
            processedText = processedText.replace(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
            processedText = processedText.replace("", extra);
            speechText = processedText;
        } else if (gateway.equalsIgnoreCase(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))) {
            processedText = processedText.replace(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), "");
            processedText = processedText.replace(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), "");
            processedText = processedText.replace(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""));
            processedText = processedText.replace("", extra);
            speechText = processedText;
        } else if (gateway.equalsIgnoreCase(com.evmevel.xop.pidxml.PidOpts.unscrambleString("")) || gateway.equalsIgnoreCase(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))) {
            processedText = processedText.replace(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), "");
            processedText = processedText.replace(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), "");
            processedText = processedText.replace(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""));
            processedText = processedText.replace("", extra);
            speechText = processedText;
        }
        return processedText;
    }

    /**
     * Maps a key to one of the texts held by {@link SplashFragment}.
     */
    private String resolveTextValue(String language) {
        // The key is lowercased, so its case does not matter. Nine keys pick a text held in a
        // SplashFragment field, and any other key gets englishConsent.
        String key = language.toLowerCase();
        if (key.equals(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))) {
            return SplashFragment.teluguConsent;
        } else if (key.equals(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""))) {
            return SplashFragment.hindiConsent;
        } else if (key.equals(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))) {
            return SplashFragment.bengaliConsent;
        } else if (key.equals(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""))) {
            return SplashFragment.marathiConsent;
        } else if (key.equals(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))) {
            return SplashFragment.tamilConsent;
        } else if (key.equals(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""))) {
            return SplashFragment.urduConsent;
        } else if (key.equals(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))) {
            return SplashFragment.kannadaConsent;
        } else if (key.equals(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""))) {
            return SplashFragment.gujaratiConsent;
        } else if (key.equals(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))) {
            return SplashFragment.malayalamConsent;
        }
        return SplashFragment.englishConsent;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] applyResult) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                try {
                    // Both results must be granted to start location updates. Any denial finishes
                    // the host activity, and the dialog goes with it. A result array shorter than
                    // two throws, and the catch below absorbs it.
                    if (applyResult[0] == PackageManager.PERMISSION_GRANTED && applyResult[1] == PackageManager.PERMISSION_GRANTED) {
                        startLocationUpdates();
                    } else {
                        activity.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        // The superclass still sees every request code, including codes this switch ignores.
        super.onRequestPermissionsResult(requestCode, permissions, applyResult);
    }

    /**
     * Walks the XML with a namespace-aware pull parser, so getName returns local tag names. At
     * each start tag that matches a fixed name it stores one attribute in xmlParsedValue, so the
     * last matching tag wins. A parse error is printed and keeps the last value read.
     */
    public void parseXmlFragment(String variables) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(variables));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String currentTag = parser.getName();
                    if (com.evmevel.xop.pidxml.PidOpts.unscrambleString("").equals(currentTag)) {
                        xmlParsedValue = parser.getAttributeValue(null, com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""));
                    }
                }
                eventType = parser.next();
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 23 and later, returns a named folder inside the app files directory. mkdir creates
     * just this one level, and getFilesDir already provides its parent.
     */
    public File getRootDirectory() {
        File rootDirectory = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rootDirectory = new File(getContext().getFilesDir(),com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""));
        }
        if (!rootDirectory.exists()) {
            rootDirectory.mkdir();
        }
        return rootDirectory;
    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        // SUCCESS starts updates straight away. RESOLUTION_REQUIRED opens the system dialog
        // through the host activity, and onActivityResult checks again if that dialog is refused.
        // Other status codes do nothing.
        switch (status.getStatusCode()) {

            case LocationSettingsStatusCodes.SUCCESS:
                startLocationUpdates();
                break;

            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    status.startResolutionForResult(activity, RESOLUTION_REQUEST_CODE);

                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Maps a key to its locale, falling back to the default locale.
     */
    final Locale toLocale(String language) {
        // The key is lowercased, so case does not matter. Ten keys map to a Locale built from
        // language and country constants, and any other key gets the device default locale.
        String key = language.toLowerCase();
        if (key.equals(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))) {
            return new Locale(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
        } else if (key.equals(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""))) {
            return new Locale(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
        } else if (key.equals(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))) {
            return new Locale(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
        } else if (key.equals(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""))) {
            return new Locale(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
        } else if (key.equals(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))) {
            return new Locale(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
        } else if (key.equals(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""))) {
            return new Locale(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
        } else if (key.equals(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))) {
            return new Locale(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
        } else if (key.equals(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""))) {
            return new Locale(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
        } else if (key.equals(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""))) {
            return new Locale(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
        } else if (key.equals(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""))) {
            return new Locale(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
        }
        return Locale.getDefault();
    }

    private void onTtsInit(int ttsStatus) {
        if (ttsStatus == TextToSpeech.SUCCESS) {
            // A missing or unsupported language is only logged. The listener below is still
            // registered, so the engine works with its current language.
            int result = textToSpeech.setLanguage(locale);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
            }
            // From Lollipop the progress listener class handles speech events. Older versions use
            // the completion callback, which routes to onUtteranceDone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textToSpeech.setOnUtteranceProgressListener(new DemoDataSpeechListener(this));
            } else {
                textToSpeech.setOnUtteranceCompletedListener(utteranceId -> onUtteranceDone(utteranceId));
            }
        } else {
            Log.e(com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""), com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // After a suspension the same client reconnects, and onConnected runs again when it
        // succeeds.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    /**
     * Asks for the location permissions if missing and subscribes to location updates.
     */
    protected void startLocationUpdates() {
        try {
            // Permissions are requested only when both are missing. When a rationale should be
            // shown, the fragment asks for both and its onRequestPermissionsResult gets the
            // answer; otherwise the activity asks for the single permission.
            if (ContextCompat.checkSelfPermission(activity, com.evmevel.xop.pidxml.PidOpts.unscrambleString("")) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                    activity,
                    com.evmevel.xop.utills.PrintFieldKeys.decodeXor("")) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, com.evmevel.xop.pidxml.PidOpts.unscrambleString(""))) {
                    this.requestPermissions(PERMISSIONS, PERMISSION_REQUEST_CODE);
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{com.evmevel.xop.utills.PrintFieldKeys.decodeXor("")},
                            PERMISSION_REQUEST_CODE);
                }
            }

            // Subscribes this fragment to fixes at the intervals from createLocationRequest. Any
            // exception, such as one raised while permission is still missing, is printed, and no
            // updates are subscribed.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleApiClient, locationRequest, this).setResultCallback(status -> onLocationSettingsOk(status));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment with the shared connectivity source, so
        // onNetworkConnectionChanged can switch between the form and the no-internet view.
        AarFileSyntizenkua.getInstance().setConnectivityListener(this);
        // When coming back while the client is still connected, location updates are subscribed
        // again.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            startLocationUpdates();
        }
        if (textToSpeech == null) {
            initTextToSpeech();
        }
    }

    /**
     * Same walk as parseXmlFragment, but a matching tag yields two attributes, one into xmlValue
     * and one into xmlParsedValue. The last matching tag overwrites both.
     */
    public void parseXmlEnvelope(String xml) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String currentTag = parser.getName();
                    if (com.evmevel.xop.pidxml.PidOpts.unscrambleString("").equals(currentTag)) {
                        xmlValue = parser.getAttributeValue(null, com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""));
                        xmlParsedValue = parser.getAttributeValue(null, com.evmevel.xop.pidxml.PidOpts.unscrambleString(""));
                    }
                }
                eventType = parser.next();
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Speech stops when the dialog leaves the foreground. The flag is cleared even when no
        // engine exists, so the next tap starts speech instead of trying to stop it.
        if (speaking) {
            if (textToSpeech != null) {
                textToSpeech.stop();
                consentAudio.setImageResource(R.drawable.audio_off);
            }
            speaking = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (googleApiClient != null) {
            // Connecting starts the flow that ends in onConnected. A dialog created with
            // coordinates has no client, so it skips this.
            googleApiClient.connect();
        }
    }

    private void onLocationSettingsOk(Status s) {
        // Called as the result callback of requestLocationUpdates, and sets the flag whatever
        // status it receives.
        locationSettingsOk = true;
    }

    protected void createLocationRequest() {
        // High-accuracy updates every 10 s, and no faster than every 5 s.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL_MS);
        locationRequest.setFastestInterval(FASTEST_INTERVAL_MS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void checkLocationSettings() {
        // The answer arrives in onResult, because this fragment is registered as the
        // ResultCallback.
        LocationServices.SettingsApi.checkLocationSettings(
                googleApiClient,
                locationSettingsRequest
        ).setResultCallback(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the user answers the settings dialog, anything but RESULT_OK runs the settings
        // check again, which can open the dialog again.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case RESOLUTION_REQUEST_CODE:
                // Ask again until the user enables the required location settings
                if (resultCode != Activity.RESULT_OK) {
                    checkLocationSettings();
                }
                break;
        }
    }

    private void resetAudioIcon() {
        // Runs on the UI thread through onUtteranceDone, because it touches a view.
        consentAudio.setImageResource(R.drawable.audio_off);
        speaking = false;
    }

    protected void buildLocationSettingsRequest() {
        // Wraps locationRequest, so createLocationRequest must run first; onCreateView calls them
        // in that order.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces the stored coordinates, so the next submit sends the newest position;
        // a null fix leaves the text values as they were.
        lastLocation = location;
        lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        if (lastLocation != null) {
            latitude = String.valueOf(lastLocation.getLatitude());
            longitude = String.valueOf(lastLocation.getLongitude());
        }
    }

    protected synchronized void buildGoogleApiClient() {
        // Synchronized so the client is built under the fragment lock. This fragment receives both
        // the connection callbacks and the failure callbacks.
        googleApiClient = new GoogleApiClient.Builder(activity).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    /**
     * Shows the form when a connection is available, otherwise the no-internet view.
     */
    @Override
    public void onNetworkConnectionChanged(boolean value) {
        // true shows the form and hides the no-internet view; false does the opposite.
        if (value) {
            mainLayout.setVisibility(View.VISIBLE);
            linearInternet.setVisibility(View.GONE);
        } else {
            mainLayout.setVisibility(View.GONE);
            linearInternet.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        String lowerTarget = com.evmevel.xop.utills.PrintFieldKeys.decodeXor("");
        // Only the first permission is checked here. Without it, both are requested and the answer
        // goes to onRequestPermissionsResult.
        int locationPermission = ContextCompat.checkSelfPermission(activity,
                lowerTarget);
        if (locationPermission == PackageManager.PERMISSION_GRANTED) {
            Log.d(com.evmevel.xop.pidxml.PidOpts.unscrambleString(""), com.evmevel.xop.utills.PrintFieldKeys.decodeXor(""));
            // The last known location is used only when no fix has arrived yet. It can still be
            // null, and then the coordinate text stays as it was.
            if (lastLocation == null) {
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                if (lastLocation != null) {
                    this.latitude = String.valueOf(lastLocation.getLatitude());
                    this.longitude = String.valueOf(lastLocation.getLongitude());
                }
            }
        } else {
            this.requestPermissions(PERMISSIONS, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Speech is stopped and the engine shut down so it releases its resources with the
        // fragment.
        if (textToSpeech != null) {
            textToSpeech.stop();
            consentAudio.setImageResource(R.drawable.audio_off);
            textToSpeech.shutdown();
        }
        if (googleApiClient != null) {
            // removeLocationUpdates needs a connected client, so it runs only when the client is
            // connected; disconnect runs in both cases.
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            googleApiClient.disconnect();
        }
    }

    private void initTextToSpeech() {
        // Engine setup finishes asynchronously in onTtsInit, which sets the language and registers
        // the completion listener.
        textToSpeech = new TextToSpeech(activity, status -> onTtsInit(status));
    }

    public void bindSpinnerListener(Spinner languageSpinner, CheckBox consentCheckbox, String gatewayModeRaw, String normalizedWeb) {
        // Attaches SpinnerLanguageListener with this fragment, the spinner, the mode and the
        // consent text chosen in onCreateView.
        languageSpinner.setOnItemSelectedListener(new SpinnerLanguageListener(this, languageSpinner, gatewayModeRaw, normalizedWeb));
    }

    private void onUtteranceDone(String utteranceId) {
        // Completion callbacks are not guaranteed to run on the UI thread, so the icon reset is
        // posted to the host activity.
        activity.runOnUiThread(() -> resetAudioIcon());
    }

    @Override
    public void onConnectionFailed(ConnectionResult cr) {
    }
}
