/*
 * Shows a dialog with a company name, logo, SDK version and environment label, a consent language
 * spinner, read-aloud of the consent text through TextToSpeech, and a QR scan whose XML attributes
 * are copied into static FieldKeys fields. The caller must call setArguments before the fragment
 * is attached, because onAttach dismisses when no activity was handed in and onCreateView
 * dereferences the passed strings. A scan result comes back through onActivityResult, then
 * parseXmlResponse and saveSession run, and the dialog closes. The back key and the cancel button
 * both report through AppUtils.sendResult with rrn and listener before dismissing.
 */
package com.evmevel.authdemo;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.evmevel.xop.receivers.OnDialogResultListener;
import com.evmevel.xop.utills.AarConstants;
import com.evmevel.xop.utills.AppUtils;
import com.evmevel.xop.utills.CryptoUtils;
import com.evmevel.xop.utills.FieldKeys;
import com.evmevel.xop.pidxml.PidOpts;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Keeps its inputs in plain fields rather than a Bundle, so state handed in through setArguments
 * exists only on the instance that received it.
 */
public class DemoGraphicsFragment extends DialogFragment {

    ImageView qrView;
    ImageView logoView;
    String logoBase64;
    TextView companyNameView;
    TextView titleView;
    TextView versionView;
    TextView environmentView;
    CheckBox consentCheckBox;
    ImageView audioIcon;
    TextView aadhaarPart1View;
    TextView aadhaarPart2View;
    protected EditText aadhaarInput1;
    protected EditText aadhaarInput2;
    protected EditText aadhaarInput3;
    protected EditText aadhaarInput4;

    String companyName;
    String rrn;
    String consentPurpose;
    private Spinner languageSpinner;
    Locale locale;
    /**
     * True while an utterance started by toggleAudio is assumed to be playing; toggleAudio,
     * onPause and the speech listener's callbacks read or reset it.
     */
    boolean speaking = false;
    /**
     * Created in onAttach, or in onResume when still null; released in onDestroy.
     */
    TextToSpeech tts;
    OnDialogResultListener listener;
    /**
     * Working copy of the consent text inside buildSpeechText; speechText below holds the version
     * toggleAudio speaks.
     */
    String speechSource;
    String speechText;
    String selectedLanguage;
    String pageMode;
    String environment;
    String email;
    String requestToken;
    String captureMode;
    private String sessionKey;
    Activity activity;

    /**
     * Must run before the fragment is shown, since every lifecycle method here reads these fields;
     * onCreateView needs companyName, logoBase64, environment and consentPurpose to be non-null.
     */
    public void setArguments(Activity activity, String requestToken, String captureMode, String pageMode,
                             String companyName, String logoBase64, String consentPurpose,
                             String environment, String rrn, String email, String sessionKey,
                             OnDialogResultListener listener) {
        this.activity = activity;
        this.requestToken = requestToken;
        this.captureMode = captureMode;
        this.pageMode = pageMode;
        this.companyName = companyName;
        this.logoBase64 = logoBase64;
        this.consentPurpose = consentPurpose;
        this.environment = environment;
        this.rrn = rrn;
        this.email = email;
        this.sessionKey = sessionKey;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, fills the header from the arguments, decodes the logo, wires the
        // inputs and click handlers, and hands the spinner to setupLanguageSpinner so that
        // language choice drives the consent text.
        View root = inflater.inflate(R.layout.demographics_activity, container, false);

        qrView = root.findViewById(R.id.imageview_qr);
        logoView = root.findViewById(R.id.img_logo);
        companyNameView = root.findViewById(R.id.tv_companyname);
        titleView = root.findViewById(R.id.tv_title);
        versionView = root.findViewById(R.id.tv_version);
        Button cancelButton = root.findViewById(R.id.btn_cancel_ekyc);
        environmentView = root.findViewById(R.id.tv_environment);
        languageSpinner = root.findViewById(R.id.spinner_languages);
        consentCheckBox = root.findViewById(R.id.cb_consent);
        audioIcon = root.findViewById(R.id.consent_audio);
        aadhaarPart1View = root.findViewById(R.id.tv_aadhaar_number_part1);
        aadhaarPart2View = root.findViewById(R.id.tv_aadhaar_number_part2);
        aadhaarInput1 = root.findViewById(R.id.edt_aadhaar_number_part1);
        aadhaarInput2 = root.findViewById(R.id.edt_aadhaar_number_part2);
        aadhaarInput3 = root.findViewById(R.id.edt_aadhaar_number_part3);
        aadhaarInput4 = root.findViewById(R.id.edt_aadhaar_number_part4);

        String titleText = PidOpts.unscrambleString("");
        titleView.setText(titleText);
        companyNameView.setText(
                new StringBuilder().insert(0, PidOpts.unscrambleString("")).append(companyName).toString()
        );

        String version = AarConstants.SDK_VERSION;

        versionView.setText(PidOpts.unscrambleString("").concat(version));
        // Base64.decode throws IllegalArgumentException on malformed input; BitmapFactory returns
        // null for bytes it cannot decode, and setImageBitmap(null) leaves the view empty.
        byte[] decodedLogo = Base64.decode(logoBase64.getBytes(), Base64.DEFAULT);
        Bitmap logoBitmap = BitmapFactory.decodeByteArray(decodedLogo, 0, decodedLogo.length);
        logoView.setImageBitmap(logoBitmap);

        // Uses the activity passed in setArguments as the context, so that activity must still be
        // alive when the view is built.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.userlanguages, R.layout.spinnertextview);
        languageSpinner.setAdapter(adapter);

        CryptoUtils.setupAadhaarFields(activity, aadhaarInput1, aadhaarInput2, aadhaarInput3, aadhaarPart1View, aadhaarPart2View);

        qrView.setOnClickListener(this::onQrClick);
        cancelButton.setOnClickListener(this::onCancelClick);

        // Only two environment values set a label; any other value leaves the text the layout
        // defines.
        if (environment.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            environmentView.setText(getResources().getString(R.string.preprod));
        } else if (environment.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            environmentView.setText(getResources().getString(R.string.prod));
        }

        // A non-empty consentPurpose is passed on as the spinner's initial selection; an empty one
        // is replaced by a fixed value. A null consentPurpose throws here.
        if (consentPurpose.length() > 0) {
            setupLanguageSpinner(languageSpinner, consentCheckBox, pageMode, consentPurpose);
        } else {
            setupLanguageSpinner(languageSpinner, consentCheckBox, pageMode, PidOpts.unscrambleString(""));
        }

        // Each tap flips between speaking and stopped; see toggleAudio.
        audioIcon.setOnClickListener(this::toggleAudio);
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // recreated by the system without what setArguments hands in: close instead of opening empty
        if (activity == null) {
            dismiss();
            return;
        }
        // TextToSpeech binds to its engine asynchronously, so initTts runs later and uses whatever
        // locale holds at that moment.
        tts = new TextToSpeech(activity, this::initTts);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // DialogFragment installs the view returned by onCreateView into this dialog, so the empty
        // RelativeLayout only serves until then; width is forced to full screen and height wraps
        // the content.
        final RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // With outside touches ignored, the dialog closes only through the back key, the cancel
        // button, a successful scan parse, or an early dismiss in onAttach.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Forwards both the captured dialog and the callback's own DialogInterface; onDialogKey
        // dismisses the captured one.
        dialog.setOnKeyListener(
                (dialog1, keyCode, event) -> onDialogKey(dialog, dialog1, keyCode, event));
        return dialog;
    }


    /**
     * On a successful bind, sets the language and registers DemoGraphicsSpeechListener with this
     * fragment so utterance progress can reach it; a missing or unsupported language is only
     * logged, and the engine stays usable with its previous language.
     */
    private void initTts(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(locale);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
            }
            tts.setOnUtteranceProgressListener(new DemoGraphicsSpeechListener(this));
        } else {
            Log.e(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
        }
    }

    /**
     * Returning true consumes the back key, so the dialog's default cancel does not run after the
     * result is sent; every other key returns false and keeps default handling.
     */
    private boolean onDialogKey(Dialog dialog, DialogInterface arg0, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppUtils.sendResult(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""), rrn, listener);
            dialog.dismiss();
            return true;
        }
        return false;
    }


    /**
     * Sends the same kind of result as the back key, with rrn so the listener can match it to its
     * request.
     */
    private void onCancelClick(View v) {
        AppUtils.sendResult(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""), rrn, listener);
        dismiss();
    }

    private void onQrClick(View view) {
        startQrScan();
    }

    /**
     * When speaking, stops the engine and shows the off icon; otherwise returns early if no engine
     * is installed, else speaks speechText and shows the on icon. QUEUE_FLUSH drops anything still
     * queued, so repeated taps never stack utterances. Any exception is printed and the flag is
     * left as it was.
     */
    private void toggleAudio(View view) {
        try {
            tts.getDefaultEngine();
            if (speaking) {
                tts.stop();
                speaking = false;
                audioIcon.setImageResource(R.drawable.audio_off);
            } else {
                if (tts == null || tts.getEngines().isEmpty()) {
                    return;
                }
                // From API 21 onward, speak takes an utterance id directly; older versions pass it
                // through the params map instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tts.speak(speechText, TextToSpeech.QUEUE_FLUSH, null, PidOpts.unscrambleString(""));
                } else {
                    HashMap<String, String> paramsMap = new HashMap<>();
                    paramsMap.put(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
                    tts.speak(speechText, TextToSpeech.QUEUE_FLUSH, paramsMap);
                }
                speaking = true;
                audioIcon.setImageResource(R.drawable.audio_on);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the parsed fields into static FieldKeys slots, which other code can read after this
     * dialog is gone; an attribute missing from the XML is stored as null, and qrCodeKey is
     * cleared each time.
     */
    private void saveSession() {
        FieldKeys.qrCodeKey = "";
        FieldKeys.uidKey = uid;
        FieldKeys.dobKey = formattedDate;
        FieldKeys.postCodeKey = postalCode;
        FieldKeys.stateKey = state;
        FieldKeys.districtKey = district;
        FieldKeys.postOfficeKey = postOffice;
        FieldKeys.villageKey = villageName;
        FieldKeys.careOfKey = careOf;
        FieldKeys.dobYearKey = yearOfBirth;
        FieldKeys.genderKey = gender;
        FieldKeys.nameKey = fullName;
        FieldKeys.houseKey = houseNumber;
        FieldKeys.locationKey = locality;
        FieldKeys.streetKey = street;
        FieldKeys.landmarkKey = landmark;
        FieldKeys.subDistrictKey = subDistrict;
    }

    /**
     * Filled by parseXmlResponse from the last matching start tag; if the XML has two such tags,
     * the second overwrites the first.
     */
    String uid, fullName, gender, yearOfBirth, careOf, villageName, postOffice, district, state,
            postalCode, formattedDate, houseNumber, locality, street, landmark, subDistrict;

    /**
     * Walks the XML with a pull parser until END_DOCUMENT and, at each start tag whose name
     * matches, reads every attribute into the fields above. Only after the walk completes does it
     * call saveSession and closeDialog; a parse or IO error skips both, so FieldKeys stays
     * unchanged and the dialog stays open. For example, a matching tag carrying only uid leaves
     * uid set and every other field null.
     */
    protected void parseXmlResponse(String xml) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setFeature(PidOpts.unscrambleString(""), false);
            parser.setInput(new StringReader(xml));

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "".equals(parser.getName())) {
                    uid = parser.getAttributeValue(null, "uid");
                    fullName = parser.getAttributeValue(null, "");
                    gender = parser.getAttributeValue(null, "");
                    yearOfBirth = parser.getAttributeValue(null, "");
                    careOf = parser.getAttributeValue(null, "");
                    villageName = parser.getAttributeValue(null, "");
                    postOffice = parser.getAttributeValue(null, "");
                    district = parser.getAttributeValue(null, "");
                    state = parser.getAttributeValue(null, "");
                    postalCode = parser.getAttributeValue(null, "");
                    // formatDate also writes formattedDate itself; this assignment stores the same
                    // value again.
                    formattedDate = formatDate(parser.getAttributeValue(null, ""));
                    houseNumber = parser.getAttributeValue(null, "");
                    locality = parser.getAttributeValue(null, "");
                    street = parser.getAttributeValue(null, "");
                    landmark = parser.getAttributeValue(null, "");
                    subDistrict = parser.getAttributeValue(null, "");
                }
                eventType = parser.next();
            }
            saveSession();
            closeDialog();
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (tts == null) {
            tts = new TextToSpeech(activity, this::onTtsReady);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            String contents = result.getContents();
            if (contents != null && !contents.isEmpty()) {
                if (contents.contains("uid")) {
                    parseXmlResponse(contents);
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.invalid_QR), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, getResources().getString(R.string.str_scan_cancle), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, getResources().getString(R.string.str_no_scan_data), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses dateStr with the input pattern and reformats it with the output pattern, both using
     * the device locale. A null or unparseable input makes parse throw; the exception is printed
     * and null is returned. The formattedDate field is reset to null first, so a failure never
     * leaves an earlier date in place.
     */
    public String formatDate(String dateStr) {
        String outputPattern = PidOpts.unscrambleString("");
        String inputPattern = PidOpts.unscrambleString("");

        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern, Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern, Locale.getDefault());
        Date date;
        formattedDate = null;

        try {
            date = inputFormat.parse(dateStr);
            formattedDate = outputFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Callback for the engine created in onResume; it mirrors initTts without registering the
     * speech listener.
     */
    private void onTtsReady(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(locale);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
            }
        } else {
            Log.e(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
        }
    }

    /**
     * Only attaches the listener; onCreateView passes pageMode as currentLanguageCode and the
     * consent purpose (or its fallback) as selectedItem. The listener gets this fragment, the
     * spinner and the checkbox.
     */
    public void setupLanguageSpinner(Spinner languageSpinner, final CheckBox consentCheckBox, String currentLanguageCode, String selectedItem) {
        languageSpinner.setOnItemSelectedListener(
                new DemoGraphicsSpinnerListener(this, languageSpinner, currentLanguageCode, selectedItem, consentCheckBox));
    }

    /**
     * forFragment routes the scanner's result to this fragment's onActivityResult instead of the
     * host activity's.
     */
    private void startQrScan() {
        IntentIntegrator.forFragment(this).initiateScan();
    }

    private void closeDialog() {
        dismiss();
    }

    /**
     * Looks up the consent text for the language, then for the first mode that matches applies
     * three replacements, inserts extra, and copies the result into speechText for toggleAudio. If
     * no mode matches, the returned value is the unmodified consent text and speechText keeps its
     * earlier value. Order matters: checks run top to bottom and the first match wins.
     */
    final String buildSpeechText(String language, String mode, String extra) {
        speechSource = mapKeyToString(language);
        if (mode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), "");
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), "");
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
            speechSource = speechSource.replace("", extra);
            speechText = speechSource;
        } else if (mode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), "");
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), "");
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
            speechSource = speechSource.replace("", extra);
            speechText = speechSource;
        } else if (mode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), "");
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), "");
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
            speechSource = speechSource.replace("", extra);
            speechText = speechSource;
        } else if (mode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), "");
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), "");
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
            speechSource = speechSource.replace("", extra);
            speechText = speechSource;
        } else if (mode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), "");
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), "");
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
            speechSource = speechSource.replace("", extra);
            speechText = speechSource;
        } else if (mode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), "");
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), "");
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
            speechSource = speechSource.replace("", extra);
            speechText = speechSource;
        } else if (mode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), "");
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), "");
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
            speechSource = speechSource.replace("", extra);
            speechText = speechSource;
        } else if (mode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), "");
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), "");
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
            speechSource = speechSource.replace("", extra);
            speechText = speechSource;
        } else if (mode.equalsIgnoreCase(PidOpts.unscrambleString(""))
                || mode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), "");
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), "");
            speechSource = speechSource.replace(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
            speechSource = speechSource.replace("", extra);
            speechText = speechSource;
        }
        return speechSource;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (speaking) {
            if (tts != null) {
                tts.stop();
                audioIcon.setImageResource(R.drawable.audio_off);
            }
            speaking = false;
        }
    }

    /**
     * Compares a lowercased key against nine language keys and returns the matching consent text
     * stored in SplashFragment's static fields; any other key falls back to the English text. A
     * null language throws.
     */
    private String mapKeyToString(String language) {
        String lowerKey = language.toLowerCase();
        if (lowerKey.equals(PidOpts.unscrambleString(""))) {
            return SplashFragment.hindiConsent;
        }
        if (lowerKey.equals(PidOpts.unscrambleString(""))) {
            return SplashFragment.bengaliConsent;
        }
        if (lowerKey.equals(PidOpts.unscrambleString(""))) {
            return SplashFragment.malayalamConsent;
        }
        if (lowerKey.equals(PidOpts.unscrambleString(""))) {
            return SplashFragment.teluguConsent;
        }
        if (lowerKey.equals(PidOpts.unscrambleString(""))) {
            return SplashFragment.urduConsent;
        }
        if (lowerKey.equals(PidOpts.unscrambleString(""))) {
            return SplashFragment.tamilConsent;
        }
        if (lowerKey.equals(PidOpts.unscrambleString(""))) {
            return SplashFragment.kannadaConsent;
        }
        if (lowerKey.equals(PidOpts.unscrambleString(""))) {
            return SplashFragment.marathiConsent;
        }
        if (lowerKey.equals(PidOpts.unscrambleString(""))) {
            return SplashFragment.gujaratiConsent;
        }
        return SplashFragment.englishConsent;
    }

    /**
     * Maps a lowercased language code to a Locale built from a language and a country part;
     * unknown codes return the device default locale.
     */
    final Locale toLocale(String languageCode) {
        String lowerCode = languageCode.toLowerCase();
        if (lowerCode.equals(PidOpts.unscrambleString(""))) {
            return new Locale(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
        }
        if (lowerCode.equals(PidOpts.unscrambleString(""))) {
            return new Locale(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
        }
        if (lowerCode.equals(PidOpts.unscrambleString(""))) {
            return new Locale(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
        }
        if (lowerCode.equals(PidOpts.unscrambleString(""))) {
            return new Locale(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
        }
        if (lowerCode.equals(PidOpts.unscrambleString(""))) {
            return new Locale(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
        }
        if (lowerCode.equals(PidOpts.unscrambleString(""))) {
            return new Locale(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
        }
        if (lowerCode.equals(PidOpts.unscrambleString(""))) {
            return new Locale(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
        }
        if (lowerCode.equals(PidOpts.unscrambleString(""))) {
            return new Locale(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
        }
        if (lowerCode.equals(PidOpts.unscrambleString(""))) {
            return new Locale(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
        }
        if (lowerCode.equals(PidOpts.unscrambleString(""))) {
            return new Locale(PidOpts.unscrambleString(""), PidOpts.unscrambleString(""));
        }
        return Locale.getDefault(); // default fallback
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            tts.stop();
            audioIcon.setImageResource(R.drawable.audio_off);
            tts.shutdown();
        }
    }

}
