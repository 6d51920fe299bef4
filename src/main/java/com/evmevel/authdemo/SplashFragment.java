/*
 * Validates a 12- or 16-character input number, then, if a request token is present and the device
 * is online, posts a request built from filePath and mode, with SplashDownloadCallback handling
 * the reply. routeByStatus picks the next screen from status and userType: KycFragment,
 * AuthFragment, DemoGraphicsFragment or DemoDataFragment, or navigateByType. navigateByType maps
 * userType to an app package and a capture mode, then opens auth or KYC, or InstallScreen when the
 * package is absent. setArguments must run before the fragment is shown, because onCreateView
 * reads inputNumber, requestToken, filePath and hostActivity. Rejected input or a missing token
 * reports through resultListener and dismisses.
 */
package com.evmevel.authdemo;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.evmevel.xop.service.GenericPostService;
import com.evmevel.xop.service.HeaderPostService;
import com.evmevel.xop.bean.UserConsentResponseBean;
import com.evmevel.xop.pidxml.PidOpts;
import com.evmevel.xop.receivers.ConnectivityReceiver;
import com.evmevel.xop.receivers.OnDialogResultListener;
import com.evmevel.xop.scanners.InstallScreen;
import com.evmevel.xop.utills.AadhaarValidator;
import com.evmevel.xop.utills.AarFileSyntizenkua;
import com.evmevel.xop.utills.AppUtils;
import com.evmevel.xop.utills.CryptoUtils;
import com.evmevel.xop.utills.RetrofitSSLCertificate;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Splash fragment that validates the input number, checks connectivity
 * and routes the user to the screen that matches the status and user type.
 */
public class SplashFragment extends DialogFragment implements ConnectivityReceiver.ConnectivityReceiverListener {
    String requestId;
    String installLabel;
    String fieldNote;
    String fieldJurisdiction;
    String fieldUnit;
    String installExtra;
    String filePath;
    String installSource;
    String status;
    String requestToken;
    String fieldHint;
    String consentParam;
    String fieldCountry;
    String fieldName;
    String fieldKeyName;
    String fieldValue;

    /**
     * Number checked in onCreateView; it is passed on to AuthFragment and InstallScreen.
     */
    String inputNumber;
    /**
     * Directory part of filePath, including its trailing slash. It is set just before
     * submitRequest and read by getInterface.
     */
    String baseUrl;
    /**
     * Compared with a decoded value in submitRequest and passed to every next screen.
     */
    String mode;
    /**
     * Drives the branches in routeByStatus and the package and capture-mode choice in
     * navigateByType, so it must be non-null when those run.
     */
    String userType;
    String fieldKind;
    String accountName;

    String fieldPrefix;
    String fieldMemo;
    String fieldMarker;
    public String resultMessage;
    String fieldQualifier;

    String fieldOwner;
    String consentOption;
    String consentPurpose;
    String fieldLabel;
    String fieldSecond;
    String accountLogo;
    String kycUrl, requestUrl, certificatePath, accountType;

    /**
     * A new instance is made at the end of onCreateView on every path that does not return early.
     */
    UserConsentResponseBean consentBean;
    /**
     * These per-language strings are static, so all instances and other classes see the same
     * values.
     */
    public static String teluguConsent;
    public static String tamilConsent;
    public static String kannadaConsent;
    public static String marathiConsent;
    public static String urduConsent;
    Activity hostActivity;
    public static String malayalamConsent;
    public static String bengaliConsent;
    public static String gujaratiConsent;

    public static String hindiConsent;

    public static String englishConsent;
    OnDialogResultListener resultListener;

    /**
     * Bound in onCreateView and toggled by onNetworkConnectionChanged; both stay null until the
     * view exists.
     */
    private ImageView splashLogo;
    private ImageView internetIcon;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Dialog licenseDialog = new Dialog(getActivity());
        licenseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        licenseDialog.setContentView(relativeLayout);
        // Outside touches do not close the splash, so only the code paths below dismiss it.
        licenseDialog.setCanceledOnTouchOutside(false);

        // Set dialog size
        licenseDialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        return licenseDialog;

    }

    /**
     * Routes the user to the screen that matches the request status.
     */
    final void routeByStatus() {
        // Status branches are tested top to bottom and the first match wins. A status matching
        // none of them leaves the splash open with no next screen.
        if (status.equalsIgnoreCase(CryptoUtils.decodeXor(""))) {
            navigateByType(PidOpts.unscrambleString(""));
        }
        else if (status.equalsIgnoreCase(CryptoUtils.decodeXor(""))) {

            // Comparing with an empty literal matches only an empty userType, so an empty type
            // goes through navigateByType.
            if (userType.equalsIgnoreCase("") || userType.equalsIgnoreCase("")) {

                navigateByType(PidOpts.unscrambleString(""));

            }
            else if(userType.equalsIgnoreCase(CryptoUtils.decodeXor("")))
            {

            // The splash is dismissed before the next fragment is shown on the host's fragment
            // manager.
            dismiss();
            FragmentManager fm = hostActivity.getFragmentManager();
            KycFragment kycFragment = new KycFragment();
            kycFragment.setArguments(hostActivity, requestToken, userType, status, accountName, accountLogo, consentPurpose, mode, requestId,
                    fieldCountry, consentParam, consentOption, fieldKind, fieldName, fieldKeyName, fieldValue, resultListener);
                kycFragment.show(fm, "");

            }
        }

        else if (status.equalsIgnoreCase(PidOpts.unscrambleString("")) || status.equalsIgnoreCase(CryptoUtils.decodeXor(""))) {

            dismiss();

            FragmentManager fm = hostActivity.getFragmentManager();
            KycFragment kycFragment = new KycFragment();
            // Unlike the branch above, this one passes an empty string in the userType position.
            kycFragment.setArguments(hostActivity, requestToken, "", status, accountName, accountLogo, consentPurpose, mode, requestId,
                    fieldCountry, consentParam, consentOption, fieldKind, fieldName, fieldKeyName, fieldValue, resultListener);
            kycFragment.show(fm, "");

        } else if(status.equalsIgnoreCase(PidOpts.unscrambleString("")))
        {

            navigateByType(CryptoUtils.decodeXor(""));

        }
        else if (status.equalsIgnoreCase(PidOpts.unscrambleString(""))) {

            // Runs only for a non-empty userType; an empty one falls to navigateByType in the else
            // branch.
            if (!userType.equalsIgnoreCase("") && !userType.equalsIgnoreCase("")) {


                // Only this one decoded user type dismisses the splash. For any other type the
                // splash stays open while AuthFragment is shown.
                if (userType.equalsIgnoreCase(PidOpts.unscrambleString(""))) {


                    dismiss();

                }
                FragmentManager fm = hostActivity.getFragmentManager();
                AuthFragment authFragment = new AuthFragment();
                authFragment.setArguments(hostActivity, requestToken, userType, status, accountName, accountLogo, consentPurpose, mode, requestId, fieldCountry, consentParam, consentOption, fieldKind, fieldName, fieldKeyName, fieldValue, inputNumber, resultListener);
                authFragment.show(fm, "");
            }
            else
            {

                navigateByType(CryptoUtils.decodeXor(""));

            }

        } else if (status.equalsIgnoreCase(CryptoUtils.decodeXor("")) || status.equalsIgnoreCase(PidOpts.unscrambleString(""))) {

            dismiss();
            FragmentManager fm = hostActivity.getFragmentManager();
            AuthFragment authFragment = new AuthFragment();
            authFragment.setArguments(hostActivity, requestToken, "", status, accountName, accountLogo, consentPurpose, mode, requestId, fieldCountry, consentParam, consentOption, fieldKind, fieldName, fieldKeyName, fieldValue, inputNumber, resultListener);
            authFragment.show(fm, "");

        } else if (status.equalsIgnoreCase(CryptoUtils.decodeXor(""))) {

            dismiss();
            FragmentManager fm = hostActivity.getFragmentManager();
            DemoGraphicsFragment demoGraphicsFragment = new DemoGraphicsFragment();
            // DemoGraphicsFragment takes a shorter argument list, with fieldOwner in place of the
            // consent and field values.
            demoGraphicsFragment.setArguments(hostActivity, requestToken, "", status, accountName, accountLogo, consentPurpose, mode, requestId, fieldCountry, fieldOwner, resultListener);
            demoGraphicsFragment.show(fm, "");

        } else if (status.equalsIgnoreCase(PidOpts.unscrambleString(""))) {

            dismiss();
            FragmentManager fm = hostActivity.getFragmentManager();
            DemoDataFragment demoDataFragment = new DemoDataFragment();
            demoDataFragment.setArguments(hostActivity, requestToken, "", status, accountName, accountLogo, consentPurpose, mode, requestId, fieldCountry, consentParam, consentOption, fieldKind, fieldName, fieldKeyName, fieldValue, resultListener);
            demoDataFragment.show(fm, "");


        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_splash, container, false);
        splashLogo = view.findViewById(R.id.linear_splash);
        internetIcon = view.findViewById(R.id.linear_internet);


        // Reject input numbers that match either pattern or fail the 12-digit check
        if (inputNumber.trim().length() == 12 || inputNumber.trim().length() == 16) {

            String virtualRegex = PidOpts.unscrambleString("");
            String mobileRegex = CryptoUtils.decodeXor("");
            Pattern patternVID = Pattern.compile(virtualRegex);
            Pattern patternMobile = Pattern.compile(mobileRegex);

            // Both matchers run on the untrimmed string, so leading or trailing spaces make
            // matches() fail even when the trimmed length passed.
            Matcher virtualMatcher = patternVID.matcher(inputNumber);
            Matcher mobileMatcher = patternMobile.matcher(inputNumber);

            if (mobileMatcher.matches() || virtualMatcher.matches()) {


                AppUtils.sendResult(PidOpts.unscrambleString(""), CryptoUtils.decodeXor(""), requestId, resultListener);

                dismiss();
                // Returning null gives this fragment no view; dismissal has already been
                // requested.
                return null;
            } else {
                // Only 12-character input gets the Aadhaar check. A 16-character value that
                // matched neither pattern continues to the request.
                if (inputNumber.trim().length() == 12 && !AadhaarValidator.isValidAadhaar(inputNumber.trim())) {
                    AppUtils.sendResult(PidOpts.unscrambleString(""), CryptoUtils.decodeXor(""), requestId, resultListener);

                    dismiss();
                    return null;
                }
            }
        }


        // Without a token no request can be built, so the else branch reports a result and closes
        // instead.
        if (requestToken != null) {

            try {

                // getActiveNetworkInfo can return null when there is no network, so the null test
                // comes before isConnected.
                ConnectivityManager cm = (ConnectivityManager) hostActivity.getSystemService(PidOpts.unscrambleString(""));
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                if (isConnected) {

                    // Splits at the last slash: for a/b/c.xml, baseUrl becomes a/b/ and
                    // submitRequest gets c.xml. With no slash, lastIndexOf gives -1, so baseUrl is
                    // empty and the whole path is passed.
                    baseUrl = filePath.substring(0, filePath.lastIndexOf('/') + 1);
                    submitRequest(filePath.substring(baseUrl.length()));

                } else {
                    Toast.makeText(hostActivity, CryptoUtils.decodeXor(""), Toast.LENGTH_SHORT).show();
                    dismiss();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        } else {

            AppUtils.sendResult(PidOpts.unscrambleString(""), CryptoUtils.decodeXor(""), requestId, resultListener);

            dismiss();
        }

        consentBean = new UserConsentResponseBean();

        return view;
    }

    /**
     * Sets the arguments for the fragment.
     */
    public void setArguments(Activity activity, String filepath, String requesttoken, String mode, String userType, String status, String requestId, String fieldCountry,
                             String fieldKind, String fieldName, String fieldKeyName, String fieldValue, String number, OnDialogResultListener listener) {


        this.hostActivity = activity;

        this.filePath = filepath;
        this.requestToken = requesttoken;
        this.mode = mode;
        this.userType = userType;
        this.status = status;
        this.requestId = requestId;
        this.fieldCountry = fieldCountry;
        this.fieldKind = fieldKind;
        this.fieldName = fieldName;
        this.fieldKeyName = fieldKeyName;
        this.fieldValue = fieldValue;
        this.inputNumber = number;
        this.resultListener = listener;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Null check

        if (getDialog() == null) {
            // As in onActivityCreated's usual use, switching off showsDialog keeps the base call
            // from using a missing dialog.
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Retrieves the service with headers for network calls.
     * @return The HeaderPostService interface
     */
    private HeaderPostService getInterface() {

        // A new Retrofit instance is built on each call. Retrofit requires a base URL ending in a
        // slash, which the split in onCreateView gives unless baseUrl is empty, in which case
        // build throws.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(RetrofitSSLCertificate.getClient())
                .build();
        HeaderPostService service = retrofit.create(HeaderPostService.class);
        return service;
    }

    /**
     * Prepares the generic service with dynamic base URL.
     * @param baseurl The base URL for the request
     * @return The GenericPostService interface
     */
    private GenericPostService createService(String baseurl) {
        // Same client setup as getInterface, but the base URL comes from the caller, so postJson
        // can reach a host other than baseUrl.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(baseurl)
                .addConverterFactory(GsonConverterFactory.create()).client(RetrofitSSLCertificate.getClient()).build();
        return retrofit.create(GenericPostService.class);
    }

    /**
     * Opens the auth or KYC screen for the given type, or the install screen
     * when the check for the user type's app fails.
     * @param type The status to continue with
     */
    private void navigateByType(String type) {
        // Each branch sets the package checked for installation and the capture mode passed on; an
        // unmatched userType leaves both empty.
        String appPackage;
        String captureMode;
        if (userType.equals(PidOpts.unscrambleString(""))) {
            appPackage = CryptoUtils.decodeXor("");
            captureMode = PidOpts.unscrambleString("");
        } else if (userType.equals(CryptoUtils.decodeXor(""))) {
            appPackage = CryptoUtils.decodeXor("");
            captureMode = PidOpts.unscrambleString("");
        } else if (userType.equals(PidOpts.unscrambleString(""))) {
            appPackage = CryptoUtils.decodeXor("");
            captureMode = PidOpts.unscrambleString("");
        } else if (userType.equals(CryptoUtils.decodeXor(""))) {
            appPackage = CryptoUtils.decodeXor("");
            captureMode = PidOpts.unscrambleString("");
        } else if (userType.equals(PidOpts.unscrambleString(""))) {
            appPackage = CryptoUtils.decodeXor("");
            captureMode = PidOpts.unscrambleString("");
        } else if (userType.equals(CryptoUtils.decodeXor(""))) {
            appPackage = CryptoUtils.decodeXor("");
            captureMode = PidOpts.unscrambleString("");
        } else if (userType.equals(PidOpts.unscrambleString(""))) {
            appPackage = CryptoUtils.decodeXor("");
            captureMode = PidOpts.unscrambleString("");
        } else if (userType.equals(CryptoUtils.decodeXor(""))) {
            appPackage = CryptoUtils.decodeXor("");
            captureMode = PidOpts.unscrambleString("");
        } else if (userType.equals("")) {
            appPackage = CryptoUtils.decodeXor("");
            captureMode = "";
        } else if (userType.equals("")) {
            appPackage = PidOpts.unscrambleString("");
            captureMode = "";
        } else if (userType.equals(PidOpts.unscrambleString(""))) {
            appPackage = CryptoUtils.decodeXor("");
            captureMode = PidOpts.unscrambleString("");
        } else if (userType.equals(CryptoUtils.decodeXor(""))) {
            appPackage = CryptoUtils.decodeXor("");
            captureMode = PidOpts.unscrambleString("");
        } else if (userType.equals(PidOpts.unscrambleString(""))) {
            appPackage = CryptoUtils.decodeXor("");
            captureMode = PidOpts.unscrambleString("");
        } else {
            appPackage = "";
            captureMode = "";
        }

        // When the package is installed, type chooses between AuthFragment and KycFragment. A type
        // matching neither leaves the splash open.
        if (AppUtils.isAppInstalled(appPackage, hostActivity)) {

            if (type != null && type.equalsIgnoreCase(CryptoUtils.decodeXor("")) || type.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                dismiss();
                FragmentManager fm = hostActivity.getFragmentManager();
                AuthFragment authFragment = new AuthFragment();
                authFragment.setArguments(hostActivity, requestToken, captureMode, type, accountName, accountLogo, consentPurpose, mode, requestId, fieldCountry, consentParam, consentOption, fieldKind, fieldName, fieldKeyName, fieldValue, inputNumber, resultListener);
                authFragment.show(fm, "");


            } else if (type.equalsIgnoreCase(CryptoUtils.decodeXor("")) || type.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                dismiss();
                FragmentManager fm = hostActivity.getFragmentManager();
                KycFragment kycFragment = new KycFragment();
                kycFragment.setArguments(hostActivity, requestToken, captureMode, type, accountName, accountLogo, consentPurpose, mode, requestId, fieldCountry, consentParam, consentOption, fieldKind, fieldName, fieldKeyName, fieldValue, resultListener);
                kycFragment.show(fm, "");


            }


        } else {

            // With the package missing, InstallScreen receives filePath, captureMode and type
            // together with the request values.
            dismiss();
            FragmentManager fm = hostActivity.getFragmentManager();

            InstallScreen installScreen = new InstallScreen();
            installScreen.setArguments(hostActivity, filePath, requestToken, installSource, installLabel, fieldNote, fieldJurisdiction, fieldUnit, installExtra, mode, captureMode, type, requestId,
                    fieldCountry, fieldKind, fieldName, fieldKeyName, fieldValue, inputNumber, resultListener);
            installScreen.show(fm, "");


        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume through the shared singleton, so connectivity changes reach
        // onNetworkConnectionChanged while the fragment is active.
        AarFileSyntizenkua.getInstance().setConnectivityListener(this);
    }

    /**
     * Sends the request for the given path while a progress dialog is shown.
     * @param path The path relative to the base URL
     */
    public void submitRequest(String path) {
        try {

            final ProgressDialog progressDialog = new ProgressDialog(hostActivity);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(CryptoUtils.decodeXor(""));
            progressDialog.setCanceledOnTouchOutside(false);
            // The progress dialog is handed to SplashDownloadCallback; this method never dismisses
            // it.
            progressDialog.show();

            HeaderPostService service = getInterface();
            String endpoint;
            if (mode.equalsIgnoreCase(PidOpts.unscrambleString(""))) {
                endpoint = "";
            } else {
                endpoint = "";
            }
            // Perform asynchronous call
            service.postWithHeaders(requestToken, endpoint, path)
                    .enqueue(new SplashDownloadCallback(this, progressDialog));

        } catch (Exception e) {
            // Failures while building or sending are only printed.
            e.printStackTrace();
        }

    }


    /**
     * Shows the splash image when connected, otherwise the no-internet image.
     * @param isConnected true to show the splash image, false to show the no-internet image
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Precondition: onCreateView has already bound both images, or these calls hit null
        // fields.
        if (isConnected) {
            splashLogo.setVisibility(View.VISIBLE);
            internetIcon.setVisibility(View.GONE);
        } else {

            splashLogo.setVisibility(View.GONE);
            internetIcon.setVisibility(View.VISIBLE);

        }
    }


    /**
     * Returns the app's root directory, creating it if needed.
     * @return The root File directory
     */
    public File getRootDirectory() {
        File dir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // The directory sits under the app's private files directory, with a decoded name.
            // mkdir creates just this one level, which is enough because getFilesDir returns an
            // existing directory.
            dir = new File(getContext().getFilesDir(), CryptoUtils.decodeXor(""));
        }
        if (!dir.exists()) {
            dir.mkdir();
        }

        return dir;
    }


    /**
     * Performs a generic JSON POST to a dynamically provided URL.
     * @param body The JSON body
     * @param url  The target URL
     */
    public void postJson(JsonObject body, String url) {

        final ProgressDialog progressDialog = new ProgressDialog(hostActivity);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(CryptoUtils.decodeXor(""));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();


        String dynamicBaseUrl;
        String tokenUrl;

        // Same split as in onCreateView: for a/b/submit, the base is a/b/ and the method path is
        // submit.
        dynamicBaseUrl = url.substring(0, url.lastIndexOf('/') + 1);
        tokenUrl = url.substring(dynamicBaseUrl.length());


        GenericPostService service = createService(dynamicBaseUrl);


        // One fixed decoded entry is always sent. The caller's key and value are added only when
        // both are non-empty.
        Map<String, String> params = new HashMap<>();
        params.put(PidOpts.unscrambleString(""), CryptoUtils.decodeXor(""));


        // Both fields must be non-null, because isEmpty is called on each. A key equal to the
        // fixed one replaces that entry in the map.
        if(!this.fieldKeyName.isEmpty() && !fieldValue.isEmpty())
        {

            params.put(this.fieldKeyName,this.fieldValue);



        }

        // The reply goes to UserConsentCallback along with the progress dialog shown above.
        service.postJsonToMethod(

                params,
                tokenUrl,
                body
        ).enqueue(new UserConsentCallback(this, progressDialog));
    }


}
