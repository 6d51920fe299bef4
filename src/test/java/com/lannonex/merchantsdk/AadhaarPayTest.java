/*
 * Runs the Aadhaar payment flow end to end under Robolectric against a local gateway from
 * GatewayFixture. openAadhaar calls makePayment in DIALOG mode, builds the PaymentsOption it
 * starts, and waits until the service charge and bank list have arrived. Tests then pick a bank,
 * enter a number and press proceed to get the capture fragment. Pressing capture sends an info
 * request and then a capture request to the RD service app, which reply answers in order.
 * awaitResponse then polls until the listener has been called. Global defaults and the message map
 * are reset after every test.
 */
package com.lannonex.merchantsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lannonex.merchantsdk.cbm.CaptureActivity;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import standin.RdServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class AadhaarPayTest {

    /**
     * The fixture owns the app context, the local gateway server and the shared preferences the
     * SDK writes to.
     */
    private GatewayFixture f;
    /**
     * Each listener call is recorded as its code and response map, in arrival order. Tests read
     * the first entry.
     */
    private final List<Object[]> responses = new ArrayList<>();
    /**
     * The default locale and time zone are saved at construction so tearDown can undo tests that
     * change them.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        f = GatewayFixture.start();
        // the RD service app installed on the device
        ResolveInfo rdApp = new ResolveInfo();
        rdApp.activityInfo = new ActivityInfo();
        rdApp.activityInfo.packageName = "standin.rdservice";
        rdApp.activityInfo.name = "standin.rdservice.InfoActivity";
        // Registering this entry lets the info intent resolve to an activity on Robolectric's
        // package manager.
        shadowOf(f.context.getPackageManager()).addResolveInfoForIntent(new Intent(RdServiceStandIn.ACTION_INFO), rdApp);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
        // The SDK keeps the message map statically, so it is cleared here to keep it out of later
        // tests.
        LannoNexSdk.setLocalizedMessageMap(null);
        f.stop();
    }

    @Test
    public void unpaidCaptureIsReportedAndStored() throws Exception {
        // a device time zone in which it is now afternoon (15h)
        int offset = 15 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // Worked examples: at 20h UTC the offset is -5, giving GMT-05:00 and 15h local. At 1h UTC
        // it is 14, which is above twelve and wraps to -10, giving 15h on the previous day. %+03d
        // always prints a sign and two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
        LannoNexSdk.setMerchantName(f.context, "Standin Stores", LannoNexSdk.NO);
        Map<String, String> params = GatewayFixture.params("100.00", "AAD-UNPAID-1", "aadhaar");
        // a currency other than 356 shows that the secure hash signs the currency posted
        params.put("CurrencyCode", "840");
        PaymentsOption activity = openAadhaar(params, listener());

        // The fixture charges one percent, so 100.00 gives a 1.00 charge and a 101.00 total. Both
        // rows are shown because the charge is above zero.
        assertEquals("1.00", text(activity, R.id.servicechargeamt));
        assertEquals("101.00", text(activity, R.id.aadhaartotalamt));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.serviceRowId).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.totamountrowId).getVisibility());

        ListView banks = openBankPicker(activity);
        // The fixture's bank list has three entries. Typing in the search box filters the adapter,
        // and hdfc matches one bank despite the difference in case.
        assertEquals(3, banks.getAdapter().getCount());
        searchBox(banks).setText("hdfc");
        assertEquals(1, banks.getAdapter().getCount());
        // Position 0 of the filtered list is the only remaining bank, not the first bank of the
        // full list.
        banks.performItemClick(null, 0, 0);
        assertEquals("HDFC Bank", text(activity, R.id.listOfBanks));

        ((EditText) activity.findViewById(R.id.uidId)).setText("123456789012");
        // proceed returns the fragment only when all of the screen's checks passed; null would
        // mean the input was refused.
        CaptureActivity capture = proceed(activity);
        assertNotNull(capture);
        // The capture screen shows the number masked, exactly as Utility.getMasked renders it.
        assertEquals(Utility.getMasked("123456789012"), ((TextView) capture.getView().findViewById(R.id.aadharNoId)).getText().toString());

        RdServiceStandIn rd = new RdServiceStandIn();
        capture.getView().findViewById(R.id.btnCapture).performClick();
        // reply asserts the action, so this pair proves the fragment asks for device info before
        // it asks for a capture.
        reply(activity, rd, RdServiceStandIn.ACTION_INFO);
        Intent captureRequest = reply(activity, rd, RdServiceStandIn.ACTION_CAPTURE);
        // The PID options handed to the RD service carry the payment's environment, PP here.
        assertTrue(captureRequest.getStringExtra("PID_OPTIONS").contains("env=\"PP\""));

        // Before the sale answer arrives, the row is already stored with status REQ and the plain
        // amount, not the total with the charge.
        JSONObject stored = storedRow("AAD-UNPAID-1");
        assertEquals("REQ", stored.getString("txnStatus"));
        assertEquals("100.00", stored.getString("amount"));

        awaitResponse();
        // The sale posts the bank picked above, the full unmasked number, the charge and the
        // currency given in the params.
        Map<String, String> sale = f.gateway.lastRequest("pg/api/sale");
        assertEquals("607152", sale.get("bankiin"));
        assertEquals("123456789012", sale.get("paymentInstID"));
        assertEquals("1.00", sale.get("serviceCharge"));
        assertEquals("840", sale.get("currencyCode"));

        // -1 is the listener code for a completed sale whether paid or not. The gateway's own
        // outcome is in responseCode.
        assertEquals(-1, responses.get(0)[0]);
        Map<String, String> response = (Map<String, String>) responses.get(0)[1];
        assertEquals("R1001", response.get("responseCode"));
        assertEquals("AAD-UNPAID-1", response.get("merchantTxnNo"));
        assertEquals("100.00", response.get("amount"));
        assertFalse(response.get("txnID").isEmpty());

        // The same row is updated rather than a second one added, since storedRow asserts a single
        // row. The failure code maps to status Fail.
        stored = storedRow("AAD-UNPAID-1");
        assertEquals("R1001", stored.getString("responseCode"));
        assertEquals("Fail", stored.getString("txnStatus"));
        assertEquals(response.get("txnID"), stored.getString("txnID"));
        assertEquals(response.get("respDescription"), stored.getString("respDescription"));
        assertTrue(activity.isFinishing());
        // the time of this last payment is stored as it is, not twelve hours earlier
        assertTrue(Math.abs(System.currentTimeMillis() - f.prefs().getLong("lastConsumerDateTime", 0)) < 60_000);
        // voiceOut NO: the amount is spoken
        assertNotNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void paidCaptureReportsSuccessAndBankNameToExListener() throws Exception {
        LannoNexSdk.setMerchantName(f.context, "Standin Stores", LannoNexSdk.YES);
        // markPaid makes the fixture gateway answer this transaction number as paid.
        f.gateway.markPaid("AAD-PAID-1");
        // A one-element array lets the anonymous listener hand the extra data back to the test.
        final Map<String, String>[] extra = new Map[1];
        PaymentsOption activity = openAadhaar(GatewayFixture.params("250", "AAD-PAID-1", "aadhaar"),
                new LannoNexSdk.IAppPaymentResponseListenerEx() {
                    @Override
                    public void onPaymentResponse(int code, Map<String, String> response, Map<String, String> extraPaymentData) {
                        extra[0] = extraPaymentData;
                        responses.add(new Object[]{code, response});
                    }

                    @Override
                    public void onPaymentResponse(int code, Map<String, String> response) {
                        responses.add(new Object[]{code, response});
                    }
                });

        // Position 2 of the unfiltered list is the third bank.
        openBankPicker(activity).performItemClick(null, 2, 0);
        assertEquals("State Bank of India", text(activity, R.id.listOfBanks));
        ((EditText) activity.findViewById(R.id.uidId)).setText("1234567890123456");
        CaptureActivity capture = proceed(activity);
        captureAndAwaitResponse(activity, capture);

        assertEquals(-1, responses.get(0)[0]);
        Map<String, String> response = (Map<String, String>) responses.get(0)[1];
        assertEquals("0000", response.get("responseCode"));
        // The amount given as 250 comes back with two decimals.
        assertEquals("250.00", response.get("amount"));
        assertEquals("State Bank of India", extra[0].get("bankName"));

        JSONObject stored = storedRow("AAD-PAID-1");
        assertEquals("0000", stored.getString("responseCode"));
        assertEquals("Success", stored.getString("txnStatus"));
        // The payment ID and time from the response are copied into the stored row.
        assertEquals(response.get("paymentID"), stored.getString("paymentID"));
        assertEquals(response.get("paymentDateTime"), stored.getString("paymentDateTime"));
        // voiceOut YES: nothing is spoken
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void proceedChecksBankThenNumberThenLength() throws Exception {
        // Keys 14, 15 and 16 replace the toast texts for a missing bank, an empty number and a
        // wrong length, so each toast shows which check fired.
        Map<Integer, String> messages = new HashMap<>();
        messages.put(14, "m14 bank");
        messages.put(15, "m15 number");
        messages.put(16, "m16 length");
        LannoNexSdk.setLocalizedMessageMap(messages);
        // 1% of 0.01 rounds to a zero charge: the charge and total rows stay hidden
        PaymentsOption activity = openAadhaar(GatewayFixture.params("0.01", "AAD-CHECK-1", "aadhaar"), listener());
        // Hidden rows are INVISIBLE, not GONE, so they keep their space in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.serviceRowId).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.totamountrowId).getVisibility());
        EditText uid = activity.findViewById(R.id.uidId);

        // Five digits would fail the length check, but with no bank chosen the bank check fires
        // first.
        uid.setText("12345");
        assertNull(proceed(activity));
        assertEquals("m14 bank", ShadowToast.getTextOfLatestToast());

        openBankPicker(activity).performItemClick(null, 1, 0);
        uid.setText("");
        // With a bank chosen, an empty number fails the number check rather than the length check.
        assertNull(proceed(activity));
        assertEquals("m15 number", ShadowToast.getTextOfLatestToast());

        // Dashes are not counted: 1234-5678-901 has eleven digits and fails, while 1234-5678-9012
        // has twelve and passes.
        uid.setText("1234-5678-901");
        assertNull(proceed(activity));
        assertEquals("m16 length", ShadowToast.getTextOfLatestToast());

        uid.setText("1234-5678-9012");
        assertNotNull(proceed(activity));
    }

    @Test
    public void numberIsHiddenUntilToggled() throws Exception {
        PaymentsOption activity = openAadhaar(GatewayFixture.params("100.00", "AAD-TOGGLE-1", "aadhaar"), listener());
        EditText uid = activity.findViewById(R.id.uidId);
        // The field starts masked by a password transformation, and each press of the toggle flips
        // between that and no transformation.
        assertTrue(uid.getTransformationMethod() instanceof PasswordTransformationMethod);
        activity.findViewById(R.id.passwordtoggleId).performClick();
        assertNull(uid.getTransformationMethod());
        activity.findViewById(R.id.passwordtoggleId).performClick();
        assertTrue(uid.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void refusedChargeRequestReportsCode4AndCloses() throws Exception {
        Map<String, String> params = GatewayFixture.params("100.00", "AAD-REFUSED-1", "aadhaar");
        // A token the gateway does not accept makes the charge request fail. That reports code 4
        // at once, before any bank or capture step.
        params.put("SecureToken", "not-the-merchants-token");
        PaymentsOption activity = openAadhaar(params, listener());

        assertEquals(4, responses.get(0)[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceNotReadyShowsMessageAndCapturesNothing() throws Exception {
        PaymentsOption activity = openAadhaar(GatewayFixture.params("100.00", "AAD-NOTREADY-1", "aadhaar"), listener());
        openBankPicker(activity).performItemClick(null, 0, 0);
        ((EditText) activity.findViewById(R.id.uidId)).setText("123456789012");
        CaptureActivity capture = proceed(activity);
        capture.getView().findViewById(R.id.btnCapture).performClick();
        // The RD service answers the info request as not ready, so the fragment shows a message
        // and never sends a capture request.
        reply(activity, new RdServiceStandIn(false), RdServiceStandIn.ACTION_INFO);

        assertEquals("Device not Ready", ((TextView) capture.getView().findViewById(R.id.txtResponse)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // No row exists for this transaction, so rows are written only after a capture, as the
        // unpaid test also shows.
        assertEquals(0, LannoNexSdk.getPaymentTransactionByTransRefNo(f.context, "AAD-NOTREADY-1").length());
    }

    @Test
    public void cancelledRdServiceLetsTheUserCaptureAgain() throws Exception {
        PaymentsOption activity = openAadhaar(GatewayFixture.params("100.00", "AAD-CANCEL-1", "aadhaar"), listener());
        openBankPicker(activity).performItemClick(null, 0, 0);
        ((EditText) activity.findViewById(R.id.uidId)).setText("123456789012");
        CaptureActivity capture = proceed(activity);
        View button = capture.getView().findViewById(R.id.btnCapture);
        button.performClick();
        // The button stays disabled while a request to the RD service is outstanding, so a second
        // tap cannot start a second request.
        assertFalse(button.isEnabled());
        // the user backs out of the RD service app: no data comes back
        ShadowActivity.IntentForResult info = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(info.intent, Activity.RESULT_CANCELED, null);

        // After the cancelled result the fragment shows a retry message and enables the button
        // again.
        assertEquals("Fingerprint not captured, please try again", ((TextView) capture.getView().findViewById(R.id.txtResponse)).getText().toString());
        assertTrue(button.isEnabled());
        button.performClick();
        // A second tap starts again from the info request and then goes on to capture.
        reply(activity, new RdServiceStandIn(), RdServiceStandIn.ACTION_INFO);
        assertEquals(RdServiceStandIn.ACTION_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void captureWithoutAnAmountStillReportsTheResult() throws Exception {
        PaymentsOption activity = openAadhaar(GatewayFixture.params("100.00", "AAD-NOAMOUNT-1", "aadhaar"), listener());
        // a host that starts the capture itself and passes no Amount
        Bundle args = new Bundle();
        args.putString("Uid", "123456789012");
        args.putString("bankId", "607152");
        args.putString("merchantId", GatewayFixture.MID);
        args.putString("secureToken", GatewayFixture.SECURE_TOKEN);
        args.putString("merchatTxnNo", "AAD-NOAMOUNT-1");
        args.putString("currencyCode", "356");
        CaptureActivity capture = new CaptureActivity();
        capture.setArguments(args);
        // commitNow attaches the fragment synchronously in the container PaymentsOption uses, so
        // its view exists before capture is pressed.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragId, capture).commitNow();
        captureAndAwaitResponse(activity, capture);

        assertEquals(-1, responses.get(0)[0]);
        // The gateway's answer code is passed through unchanged in the response map.
        assertEquals("P1003", ((Map<String, String>) responses.get(0)[1]).get("responseCode"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void commaLocaleStillSendsAPlainAmount() throws Exception {
        // German formatting uses a comma as the decimal separator, so formatting 100.00 with the
        // default locale would give 100,00.
        Locale.setDefault(Locale.GERMANY);
        PaymentsOption activity = openAadhaar(GatewayFixture.params("100.00", "AAD-LOCALE-1", "aadhaar"), listener());

        // The charge request still carries the plain 100.00, and the screen still shows the 1.00
        // charge.
        assertEquals("100.00", f.gateway.lastRequest("pg/api/getSerCharges").get("amount"));
        assertEquals("1.00", text(activity, R.id.servicechargeamt));
        // Nothing is reported while the payment screen waits for the user.
        assertTrue(responses.isEmpty());
    }

    @Test
    public void chargeAnswerArrivingAfterTheUserLeftIsStillReported() throws Exception {
        // the request fails once the user has cancelled the spinner, which ends the screen
        try (GatewayFixture.HeldServer charges = new GatewayFixture.HeldServer()) {
            leaveWhileChargeIsPending(charges.url(), "AAD-LEFT-1");
            // drop ends the held request with no answer. That is reported with code 3 even though
            // the screen is already gone.
            charges.drop();
            awaitResponse();
            assertEquals(3, responses.get(0)[0]);
        }
        // the gateway refuses the request once the user has left
        responses.clear();
        try (GatewayFixture.HeldServer charges = new GatewayFixture.HeldServer()) {
            leaveWhileChargeIsPending(charges.url(), "AAD-LEFT-2");
            // A respHeader with a non-success code is reported as code 4, the same code as a
            // refused token.
            charges.answer("{\"respHeader\":{\"responseCode\":201,\"responseMessage\":\"Invalid amount\"}}");
            awaitResponse();
            assertEquals(4, responses.get(0)[0]);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** makePayment with the service charge asked of url; the user cancels the spinner and the screen goes. */
    private void leaveWhileChargeIsPending(String url, String merchantTxnNo) {
        // Only the service-charge URL points at the held server, while the base and sale URLs
        // still point at the fixture gateway. setApiSettings replaces the SDK's settings for
        // everything that follows.
        APISettings settings = new APISettings() {
            @Override
            public String getGetSerCharges() {
                return url;
            }
        };
        settings.setBaseUrl(f.gateway.getBaseUrl());
        settings.setSaleBaseUrl(f.gateway.getBaseUrl());
        APISettings.setApiSettings(settings);
        LannoNexSdk.makePayment(f.context, GatewayFixture.params("100.00", merchantTxnNo, "aadhaar"), LannoNexSdk.DIALOG, listener());
        Intent started = shadowOf((android.app.Application) f.context).getNextStartedActivity();
        // The started intent is cleared so later lookups in the same test do not find it again.
        shadowOf((android.app.Application) f.context).clearNextStartedActivities();
        ActivityController<PaymentsOption> controller = Robolectric.buildActivity(PaymentsOption.class, started).setup();
        assertTrue(AadhaarProcessing.paydialog.isShowing());
        // Cancelling the progress dialog ends the screen while the charge request is still open.
        AadhaarProcessing.paydialog.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
        // The activity is taken to destroyed before the server answers, so the answer arrives with
        // no screen left.
        controller.pause().stop().destroy();
    }

    private LannoNexSdk.IAppPaymentResponseListener listener() {
        return (code, response) -> responses.add(new Object[]{code, response});
    }

    /** makePayment in DIALOG mode, the PaymentsOption it starts, and the charge and bank answers. */
    private PaymentsOption openAadhaar(Map<String, String> params, LannoNexSdk.IAppPaymentResponseListener listener) {
        LannoNexSdk.makePayment(f.context, params, LannoNexSdk.DIALOG, listener);
        // makePayment starts the activity from the application context, so the intent is read from
        // the application's shadow. It is then cleared so the next lookup does not return it
        // again.
        Intent started = shadowOf((android.app.Application) f.context).getNextStartedActivity();
        shadowOf((android.app.Application) f.context).clearNextStartedActivities();
        PaymentsOption activity = Robolectric.buildActivity(PaymentsOption.class, started).setup().get();
        // The progress dialog is a static field on AadhaarProcessing. Waiting until it hides and
        // the bank list is cached under bankJsonStringArray means both requests have finished.
        GatewayFixture.waitFor(() -> !AadhaarProcessing.paydialog.isShowing()
                && f.prefs().getString("bankJsonStringArray", null) != null, "service charge and bank list");
        return activity;
    }

    private ListView openBankPicker(Activity activity) {
        activity.findViewById(R.id.listOfBanks).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The picker dialog's view is a LinearLayout holding the search box at index 0 and the
        // list at index 1.
        return (ListView) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1);
    }

    private EditText searchBox(ListView banks) {
        return (EditText) ((LinearLayout) banks.getParent()).getChildAt(0);
    }

    private CaptureActivity proceed(PaymentsOption activity) {
        activity.findViewById(R.id.buttonProceed).performClick();
        // Draining the looper lets the fragment transaction run before the tag lookup. The lookup
        // gives null when proceed was refused.
        ShadowLooper.idleMainLooper();
        return (CaptureActivity) activity.getSupportFragmentManager().findFragmentByTag("captureTag");
    }

    /** The RD service answering the request the fragment started, as the device app would. */
    private Intent reply(Activity activity, RdServiceStandIn rd, String action) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        // The reply the RD service object builds from the request is delivered with RESULT_OK, as
        // the device app would deliver it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, rd.reply(request.intent));
        return request.intent;
    }

    /** The fingerprint captured through the RD service, and the sale's answer awaited. */
    private void captureAndAwaitResponse(Activity activity, CaptureActivity capture) {
        RdServiceStandIn rd = new RdServiceStandIn();
        capture.getView().findViewById(R.id.btnCapture).performClick();
        reply(activity, rd, RdServiceStandIn.ACTION_INFO);
        reply(activity, rd, RdServiceStandIn.ACTION_CAPTURE);
        awaitResponse();
    }

    private void awaitResponse() {
        // The sale answer comes back asynchronously, so this polls until the listener has been
        // called or waitFor gives up.
        GatewayFixture.waitFor(() -> !responses.isEmpty(), "payment response");
    }

    private JSONObject storedRow(String merchantTxnNo) throws Exception {
        JSONArray rows = LannoNexSdk.getPaymentTransactionByTransRefNo(f.context, merchantTxnNo);
        // Exactly one row per transaction number is expected; a second row fails here.
        assertEquals(1, rows.length());
        return rows.getJSONObject(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
