/*
 * Robolectric tests of DemoDataFragment and DemoGraphicsFragment shown on an AppCompatActivity.
 * They cover checkbox-driven blocks, QR scanning through a zxing scan intent, cancel reporting,
 * restoring masked numbers, building a request with null values, keeping one TextToSpeech across
 * pause and resume, and closing after recreation. The RecordingListener keeps only authresponse's
 * rrn and throws on either KYC callback, because these screens must report only through
 * authresponse. Each action is followed by idling the main looper before asserting.
 */
package com.evmevel.authdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.evmevel.xop.receivers.OnDialogResultListener;
import com.evmevel.xop.utills.FieldKeys;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The demographic screens that SplashFragment opens, opened here with the arguments it hands them.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoScreensTest {

    /** Records what a screen reports through OnDialogResultListener.authresponse. */
    static class RecordingListener implements OnDialogResultListener {
        final List<String> rrns = new ArrayList<>();

        @Override
        public void authresponse(String ret, String code, String txn, String ts, String err, String errdesc, String rrn, String ref, String uuid, String xml) {
            // Only the rrn is kept, so a test checks both which request was reported and how many
            // times.
            rrns.add(rrn);
        }

        @Override
        public void onDialogResultkycError(String ret, String code, String txn, String ts, String err, String errdesc, String rrn, String ref, String uuid) {
            // Throwing makes any KYC report from these screens fail the test.
            throw new AssertionError("unexpected kyc error");
        }

        @Override
        public void onDialogResultkycresponse(String highqualFlag, String country, String name, String dob, String gender, String co, String dist, String house, String loc, String pin,
                                              String state, String vtc, String street, String lm, String subDist, String Pobox, String txn, String ts, String firTxn, String pht, String rrn, String Tkn,
                                              String uuid, String mobile, String xml) {
            throw new AssertionError("unexpected kyc response");
        }
    }

    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() {
        // setup brings the activity to resumed, and controller is kept for the pause, resume and
        // recreate calls.
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void demoDataBlocksFollowTheirCheckBoxesAndCancelReports() {
        // Base64 of an empty JSON object, the same value as AuthScreensTest.CONFIG.
        String config = Base64.encodeToString("{}".getBytes(), Base64.NO_WRAP);
        DemoDataFragment fragment = new DemoDataFragment();
        // requestToken, "", status, accountName, accountLogo, consentPurpose, mode, requestId, fieldCountry,
        // consentParam, consentOption, fieldKind, fieldName, fieldKeyName, fieldValue
        fragment.setArguments(activity, "TOKEN-1", "", "DEMO", "Acme", "", "", "PP", "RRN-1", "REF-1",
                config, "TXN-1", "12.97", "77.59", "Asha", "9876543210", listener);
        fragment.show(activity.getFragmentManager(), "");
        idle();

        View root = fragment.getView();
        assertNotNull(root);
        CheckBox pi = root.findViewById(R.id.checkBoxpi);
        CheckBox pa = root.findViewById(R.id.checkBoxpa);
        // Each checkbox drives only its own block: pi checked shows piblock, pa unchecked hides
        // pablock, and swapping both checks swaps the visibilities.
        pi.setChecked(true);
        pa.setChecked(false);
        assertEquals(View.VISIBLE, root.findViewById(R.id.piblock).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.pablock).getVisibility());
        pi.setChecked(false);
        pa.setChecked(true);
        assertEquals(View.GONE, root.findViewById(R.id.piblock).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.pablock).getVisibility());

        // Cancel must report RRN-1, the request id argument, exactly once and then close the
        // dialog.
        root.findViewById(R.id.btncancel).performClick();
        idle();
        assertEquals(List.of("RRN-1"), listener.rrns);
        assertFalse(fragment.isAdded());
    }

    @Test
    public void demographicsQrScanComesBackAndCancelReports() {
        DemoGraphicsFragment fragment = new DemoGraphicsFragment();
        // requestToken, "", status, accountName, accountLogo, consentPurpose, mode, requestId, fieldCountry, fieldOwner
        fragment.setArguments(activity, "TOKEN-1", "", "DEMO", "Acme", "", "", "PP", "RRN-2", "a@b.in", "OWNER", listener);
        fragment.show(activity.getFragmentManager(), "");
        idle();

        View root = fragment.getView();
        root.findViewById(R.id.imageview_qr).performClick();
        // The QR image must start an activity for result with the zxing SCAN action.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(scan);
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // Masking with 0xffff compares only the low 16 bits, where IntentIntegrator.REQUEST_CODE
        // must appear.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode & 0xffff);

        // A scanned text that is not a valid code must be rejected with the invalid_QR toast.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "not an aadhaar code").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        idle();
        assertEquals(activity.getString(R.string.invalid_QR), ShadowToast.getTextOfLatestToast());

        root.findViewById(R.id.imageview_qr).performClick();
        scan = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled scan with no data must show the str_scan_cancle toast instead.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(activity.getString(R.string.str_scan_cancle), ShadowToast.getTextOfLatestToast());

        root.findViewById(R.id.btn_cancel_ekyc).performClick();
        idle();
        assertEquals(List.of("RRN-2"), listener.rrns);
        assertFalse(fragment.isAdded());
        // Cancelling the screen must not start another scan.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private DemoDataFragment openDemoData(String environment, String name, String mobile) {
        String config = Base64.encodeToString("{}".getBytes(), Base64.NO_WRAP);
        DemoDataFragment fragment = new DemoDataFragment();
        // Only environment, name and mobile change between tests. The request id RRN-1 and the
        // other values match the first test.
        fragment.setArguments(activity, "TOKEN-1", "", "DEMO", "Acme", "", "", environment, "RRN-1", "REF-1",
                config, "TXN-1", "12.97", "77.59", name, mobile, listener);
        fragment.show(activity.getFragmentManager(), "");
        idle();
        return fragment;
    }

    private DemoGraphicsFragment openDemographics() {
        DemoGraphicsFragment fragment = new DemoGraphicsFragment();
        fragment.setArguments(activity, "TOKEN-1", "", "DEMO", "Acme", "", "", "PP", "RRN-2", "a@b.in", "OWNER", listener);
        fragment.show(activity.getFragmentManager(), "");
        idle();
        return fragment;
    }

    /**
     * The masking step can't run here (its mask is a hidden string), so the test sets the groups it keeps
     * aside and puts stand-in characters where the mask goes.
     */
    @Test
    public void editedMaskedNumbersAreRestoredFromTheirOwnGroups() {
        DemoDataFragment fragment = openDemoData("PP", "Asha", "9876543210");
        EditText number = fragment.etIdentityNumber;
        fragment.aadhaarPart1 = "2345";
        fragment.aadhaarPart2 = "6789";
        // Only two groups are set, and a 12-character text with a changed last digit must stay
        // exactly as typed.
        number.setText("--------0125"); // a digit of a masked 12-digit number replaced
        assertEquals("--------0125", number.getText().toString());

        fragment.aadhaarPart3 = "0123";
        // Once the third group is set, twelve masked characters plus 456 rebuild 2345 + 6789 +
        // 0123 + 456, which gives 234567890123456.
        number.setText("------------456"); // the last digit of a masked 16-digit number deleted
        assertEquals("234567890123456", number.getText().toString());
    }

    @Test
    public void nullNameAndMobileStillLetTheRequestBeBuilt() {
        // the environment names are hidden strings, which read "" here
        DemoDataFragment fragment = openDemoData("", null, null);
        // jsonConfig must still get the environment key even though name and mobile are null and
        // the environment is empty.
        assertTrue(fragment.jsonConfig.has(FieldKeys.environmentKey));
    }

    @Test
    public void demographicsKeepsOneSpeechEngineAcrossPauses() {
        DemoGraphicsFragment fragment = openDemographics();
        TextToSpeech engine = fragment.tts;
        // Pausing then resuming must not replace the engine. The same instance is required
        // afterwards, not just a working one.
        controller.pause().resume();
        idle();
        assertSame(engine, fragment.tts);
    }

    /** After a rotation the system brings the screens back without setArguments: they close. */
    @Test
    public void recreatedActivityClosesTheScreens() {
        openDemoData("PP", "Asha", "9876543210");
        assertClosedAfterRecreate();
        openDemographics();
        assertClosedAfterRecreate();
    }

    private void assertClosedAfterRecreate() {
        // The recreated activity restores the fragment without setArguments, and it must close
        // itself, leaving nothing under the empty tag.
        activity = controller.recreate().get();
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag(""));
    }
}
