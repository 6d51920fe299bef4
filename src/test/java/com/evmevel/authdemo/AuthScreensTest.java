/*
 * Robolectric tests of AuthFragment and KycFragment, each shown as a dialog on a plain
 * AppCompatActivity after setArguments with fixed values and a RecordingListener that logs every
 * report by its rrn. setUp stores the consent text in SplashFragment.englishConsent and registers
 * a text-to-speech engine service so the screens' TextToSpeech has an engine to bind. Shared
 * helpers then check view lookups, the language spinner, consent audio, connectivity switching,
 * back buttons, mask restoring and closing after recreation. Every interaction is followed by
 * idling the main looper, so posted work, broadcasts and fragment transactions finish before the
 * asserts. AuthTasksTest reuses TXN, CONFIG and RecordingListener from here.
 */
package com.evmevel.authdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evmevel.xop.receivers.OnDialogResultListener;
import com.evmevel.xop.utills.FieldKeys;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * AuthFragment and KycFragment opened as SplashFragment opens them (its setArguments call, then
 * show on the host activity's fragment manager), since every flow stops at a hidden string inside
 * SplashFragment before it gets there.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthScreensTest {

    /**
     * Passed as the request id. Every report the screens make is expected to carry it as rrn.
     */
    static final String TXN = "TXN0001";
    /**
     * The text txtConsent must show after a language is picked. setUp stores it in
     * SplashFragment.englishConsent, and the consent audio must speak exactly this string.
     */
    static final String CONSENT = "I agree to share my Aadhaar details";
    /** The base64 request JSON the configuration server hands SplashFragment (consentParam). */
    static final String CONFIG = Base64.encodeToString("{}".getBytes(), Base64.NO_WRAP);

    /**
     * Ids each screen must find in its inflated view. KycFragment must have all of them except
     * btn_back, plus KYC_EXTRA_IDS.
     */
    static final int[] AUTH_IDS = {R.id.txtConsent, R.id.llsendotpcl, R.id.btn_cancel_otp, R.id.tvResend, R.id.tvResendTimer,
            R.id.llOtpAuthCl, R.id.edtIdentityNumber, R.id.inputHeader, R.id.cb_consent, R.id.spinner_languages, R.id.img_logo,
            R.id.img_error, R.id.tv_companyname, R.id.tv_environment, R.id.tv_title, R.id.tv_error, R.id.tv_license, R.id.tv_version,
            R.id.cb_email, R.id.cb_sms, R.id.btn_send_otp, R.id.linear_otp, R.id.linear_bio, R.id.linear_error, R.id.linear_iris,
            R.id.linear_face, R.id.et_otp_ekyc, R.id.btn_authenticateotp, R.id.otp_back_btn, R.id.btn_fp, R.id.btn_back, R.id.btn_iris,
            R.id.btn_face, R.id.btn_backiris, R.id.btn_backface, R.id.btn_ok, R.id.linear_internet, R.id.linear_main,
            R.id.linear_iriserror, R.id.linear_erriris, R.id.consent_audio};
    static final int[] KYC_EXTRA_IDS = {R.id.btn_back_fp, R.id.edt_aadhaar_number_part1, R.id.edt_aadhaar_number_part2,
            R.id.edt_aadhaar_number_part3, R.id.tv_aadhaar_number_part1, R.id.tv_aadhaar_number_part2};

    /** Records what the screens report, as the plug-in's listener would receive it. */
    static class RecordingListener implements OnDialogResultListener {
        /**
         * Kept in order and with duplicates, so a test can tell that one action was reported
         * exactly once and not twice.
         */
        final List<String> reports = new ArrayList<>();
        /**
         * Only authresponse sets lastErr. AuthTasksTest compares it with the status code it
         * expects, such as 500 or 404.
         */
        String lastErr;

        @Override
        public void authresponse(String ret, String code, String txn, String ts, String err, String errdesc, String rrn, String ref, String uuid, String xml) {
            // Every back or cancel path is expected to arrive here, including on KycFragment.
            reports.add("auth rrn=" + rrn);
            lastErr = err;
        }

        @Override
        public void onDialogResultkycError(String ret, String code, String txn, String ts, String err, String errdesc, String rrn, String ref, String uuid) {
            reports.add("kycError rrn=" + rrn);
        }

        @Override
        public void onDialogResultkycresponse(String highqualFlag, String country, String name, String dob, String gender, String co, String dist, String house, String loc, String pin,
                                              String state, String vtc, String street, String lm, String subDist, String Pobox, String txn, String ts, String firTxn, String pht, String rrn, String Tkn,
                                              String uuid, String mobile, String xml) {
            reports.add("kyc rrn=" + rrn);
        }
    }

    /**
     * Kept so assertClosedAfterRecreate can recreate the activity. The activity field is then
     * replaced with the new instance.
     */
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() {
        // set by UserConsentCallback from the consent server's answer before SplashFragment routes on
        SplashFragment.englishConsent = CONSENT;
        // setup runs create, start and resume, so the fragment manager can show dialogs straight
        // away.
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        // one TTS engine on the device, so that the consent audio has something to speak with
        ComponentName engine = new ComponentName(activity.getPackageName(), "com.example.tts.Engine");
        // The service entry plus an intent filter for the TTS service action with the DEFAULT
        // category let TextToSpeech.getEngines find this engine. assertConsentAudio requires that
        // list to be non-empty.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(engine);
        IntentFilter ttsService = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        ttsService.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(engine, ttsService);
    }

    private static void idle() {
        // Robolectric queues main-looper work until idled. Without this, clicks, broadcasts and
        // dialog commits would not take effect before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As SplashFragment.routeByStatus opens it (the argument values it holds by then). */
    private AuthFragment openAuth() {
        AuthFragment fragment = new AuthFragment();
        // The arguments follow AuthFragment.setArguments' order. The last number, 234567890124,
        // must show in edtIdentityNumber ending in 0124, and the listener receives every report.
        fragment.setArguments(activity, "LK-0001", "04", "02", "Demo Merchant", "", "Authentication", "PP", TXN, "Ref:" + TXN,
                CONFIG, "", "", "", "", "", "234567890124", listener);
        return show(fragment);
    }

    private KycFragment openKyc() {
        KycFragment fragment = new KycFragment();
        // Same values as openAuth except the service code 05 and title eKYC. There is no identity
        // number, which KycFragment.setArguments does not take.
        fragment.setArguments(activity, "LK-0001", "04", "05", "Demo Merchant", "", "eKYC", "PP", TXN, "Ref:" + TXN,
                CONFIG, "", "", "", "", "", listener);
        return show(fragment);
    }

    private <T extends DialogFragment> T show(T fragment) {
        // The empty tag is the one assertClosedAfterRecreate looks up. Idling lets the show
        // transaction commit, so the fragment is added and its view exists.
        fragment.show(activity.getFragmentManager(), "");
        idle();
        assertTrue(fragment.isAdded());
        return fragment;
    }

    private static int iconOf(View root) {
        // The resource id the drawable was created from tells audio_on apart from audio_off.
        return shadowOf(((ImageView) root.findViewById(R.id.consent_audio)).getDrawable()).getCreatedFromResId();
    }

    private static void assertLanguagesListed(View root) {
        Spinner spinner = root.findViewById(R.id.spinner_languages);
        String[] languages = root.getResources().getStringArray(R.array.userlanguages);
        // The spinner must list R.array.userlanguages in the same order and count.
        assertEquals(languages.length, spinner.getAdapter().getCount());
        for (int i = 0; i < languages.length; i++) {
            assertEquals(languages[i], spinner.getAdapter().getItem(i).toString());
        }
        // Changing the selection, here to index 2, must leave txtConsent showing CONSENT.
        spinner.setSelection(2);
        idle();
        assertEquals(CONSENT, ((TextView) root.findViewById(R.id.txtConsent)).getText().toString());
    }

    /** Speaks, stops, speaks again until the engine reports the utterance done. */
    private static void assertConsentAudio(View root, TextToSpeech speech, Class<?> progressListener) {
        ShadowTextToSpeech engine = shadowOf(speech);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine's answer to the bind
        // The progress listener class is passed in because AuthFragment and KycFragment each
        // register a different one.
        assertTrue(progressListener.isInstance(engine.getUtteranceProgressListener()));
        View audio = root.findViewById(R.id.consent_audio);
        assertFalse("engines", speech.getEngines().isEmpty());

        // First click speaks CONSENT and shows audio_on. A second click while still speaking stops
        // the engine and shows audio_off.
        audio.performClick();
        assertEquals(CONSENT, engine.getLastSpokenText());
        assertEquals(R.drawable.audio_on, iconOf(root));
        audio.performClick();
        assertTrue(engine.isStopped());
        assertEquals(R.drawable.audio_off, iconOf(root));

        // Third click speaks again; idling lets the engine finish, so the icon goes back to
        // audio_off with no click. The fourth click then speaks again, which makes three spoken
        // texts (clicks one, three and four).
        audio.performClick();
        idle(); // the shadow engine calls onStart, then onDone
        assertEquals(R.drawable.audio_off, iconOf(root));
        audio.performClick(); // not speaking any more: a click speaks again
        assertEquals(3, engine.getSpokenTextList().size());
    }

    /** Each back/cancel button reports the cancel once, with the request id, and closes the screen. */
    private void assertBackButtonsReport(java.util.function.Supplier<? extends DialogFragment> open, int... buttons) {
        // Each button gets a freshly opened screen, because each click closes the screen before
        // it.
        for (int id : buttons) {
            listener.reports.clear();
            DialogFragment fragment = open.get();
            fragment.getView().findViewById(id).performClick();
            idle();
            // One entry, auth rrn=TXN, must arrive per click. A KYC screen's cancel must also go
            // through authresponse rather than onDialogResultkycError.
            assertEquals(name(id), List.of("auth rrn=" + TXN), listener.reports);
            assertFalse(name(id), fragment.isAdded());
        }
    }

    private String name(int id) {
        // Entry names make a failing assert say which button or view id it was.
        return activity.getResources().getResourceEntryName(id);
    }

    /** Sends the system's connectivity broadcast, which the manifest hands to ConnectivityReceiver. */
    private void assertNetworkSwitch(View root) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        View main = root.findViewById(R.id.linear_main);
        View offline = root.findViewById(R.id.linear_internet);

        // Going offline first: the broadcast is limited to this package so the app's receiver gets
        // it, and it must hide linear_main and show linear_internet.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(activity.getPackageName()));
        idle();
        assertEquals(View.GONE, main.getVisibility());
        assertEquals(View.VISIBLE, offline.getVisibility());

        // Then back online, which must reverse both visibilities, so the switch is checked in both
        // directions.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(activity.getPackageName()));
        idle();
        assertEquals(View.VISIBLE, main.getVisibility());
        assertEquals(View.GONE, offline.getVisibility());
    }

    @Test
    public void authScreenOpensWithEveryViewItLooksUp() {
        // Every view id the screen uses must exist in its layout.
        View root = openAuth().getView();
        for (int id : AUTH_IDS) {
            assertNotNull(name(id), root.findViewById(id));
        }
        TextView number = root.findViewById(R.id.edtIdentityNumber);
        // Only the last four digits are checked. The identity field must also be read-only.
        assertTrue(number.getText().toString().endsWith("0124"));
        assertFalse(number.isEnabled());
    }

    @Test
    public void authLanguagesConsentAudioAndNetwork() {
        AuthFragment fragment = openAuth();
        assertLanguagesListed(fragment.getView());
        // AuthFragment exposes its engine as speech and must listen with TtsProgressListener.
        assertConsentAudio(fragment.getView(), fragment.speech, TtsProgressListener.class);
        assertNetworkSwitch(fragment.getView());
    }

    @Test
    public void authBackAndCancelButtonsReportAndClose() {
        // Each back or cancel button of the auth screen, including the OTP, iris and face steps.
        assertBackButtonsReport(this::openAuth, R.id.btn_back, R.id.btn_cancel_otp, R.id.otp_back_btn, R.id.btn_backiris, R.id.btn_backface);
    }

    @Test
    public void kycScreenOpensWithEveryViewItLooksUp() {
        View root = openKyc().getView();
        for (int[] ids : new int[][]{AUTH_IDS, KYC_EXTRA_IDS}) {
            for (int id : ids) {
                // btn_back is not required of KycFragment; its back button test uses btn_back_fp
                // instead.
                if (id != R.id.btn_back) {
                    assertNotNull(name(id), root.findViewById(id));
                }
            }
        }
    }

    @Test
    public void kycLanguagesConsentAudioAndNetwork() {
        KycFragment fragment = openKyc();
        assertLanguagesListed(fragment.getView());
        // KycFragment exposes its engine as tts and must listen with ConsentUtteranceListener.
        assertConsentAudio(fragment.getView(), fragment.tts, ConsentUtteranceListener.class);
        assertNetworkSwitch(fragment.getView());
    }

    @Test
    public void kycBackAndCancelButtonsReportAndClose() {
        // Same check as the auth screen, with btn_back_fp in place of btn_back.
        assertBackButtonsReport(this::openKyc, R.id.btn_back_fp, R.id.btn_cancel_otp, R.id.otp_back_btn, R.id.btn_backiris, R.id.btn_backface);
    }

    /** The masking step can't run here (its mask is a hidden string), so the test sets the groups it keeps aside. */
    @Test
    public void editedSixteenDigitMaskRestoresTheWholeNumber() {
        AuthFragment auth = openAuth();
        // The three four-digit groups the field rebuilds the number from. The same values are set
        // on both screens, so both must restore the same digits.
        auth.aadhaarPart1 = "2345";
        auth.aadhaarPart2 = "6789";
        auth.aadhaarPart3 = "0123";
        assertSixteenDigitsRestored(auth.identityNumberInput);
        KycFragment kyc = openKyc();
        kyc.aadhaarPart1 = "2345";
        kyc.aadhaarPart2 = "6789";
        kyc.aadhaarPart3 = "0123";
        assertSixteenDigitsRestored(kyc.edtIdentityNumber);
    }

    /** Twelve stand-in characters for the mask, then the last four digits with one deleted. */
    private static void assertSixteenDigitsRestored(EditText field) {
        // The text must become part1, part2, part3, then 456: 2345 + 6789 + 0123 + 456 gives
        // 234567890123456.
        field.setText("------------456");
        assertEquals("234567890123456", field.getText().toString());
    }

    @Test
    public void nullNameAndMobileStillLetTheRequestBeBuilt() {
        AuthFragment fragment = new AuthFragment();
        // the environment names are hidden strings, which read "" here
        fragment.setArguments(activity, "LK-0001", "04", "02", "Demo Merchant", "", "Authentication", "", TXN, "Ref:" + TXN,
                CONFIG, "", "", "", null, null, "", listener);
        show(fragment);
        assertTrue(fragment.requestJson.has(FieldKeys.environmentKey));
    }

    @Test
    public void kycCaptureResultWithoutDataIsIgnored() {
        KycFragment fragment = openKyc();
        // A RESULT_OK with no extras must neither close the screen nor report anything. 123 is
        // just a request code passed to onActivityResult.
        fragment.onActivityResult(123, Activity.RESULT_OK, new Intent());
        idle();
        assertTrue(fragment.isAdded());
        assertTrue(listener.reports.isEmpty());
    }

    /** After a rotation the system brings the screens back without setArguments: they close. */
    @Test
    public void recreatedActivityClosesTheScreens() {
        openAuth();
        assertClosedAfterRecreate();
        openKyc();
        assertClosedAfterRecreate();
    }

    private void assertClosedAfterRecreate() {
        // recreate returns a new activity instance. The restored fragments come back without
        // setArguments and must remove themselves, so nothing is found under the empty tag.
        activity = controller.recreate().get();
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag(""));
    }
}
