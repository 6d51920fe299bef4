/*
 * Drives PaymentsOption end to end under Robolectric. Each test calls makePayment in DIALOG mode
 * through open and builds the activity it starts. It then clicks views, moves the main looper's
 * clock and feeds intents, while the fixture's gateway records and answers every request. Results
 * reach codes and responses through the listener, and stored rows are read back with row.
 * Background requests are awaited with GatewayFixture.waitFor, but timed status polls only advance
 * when nextPoll or idleFor moves the clock.
 */
package com.lannonex.merchantsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import standin.GatewayStandIn;
import standin.PosAppStandIn;

/** The jobs makePayment's DIALOG mode runs in PaymentsOption: Google Pay collect, SMS invoice, POS card payment. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsOptionFlowsTest {

    /**
     * Fixture started fresh for each test. f.gateway records requests so that lastRequest can read
     * them by path, and f.context is the application context given to makePayment.
     */
    private GatewayFixture f;
    /**
     * Filled by the listener registered in open, one entry per callback and in step with
     * responses. Tests read index 0 as the first result and treat a non-empty list as the signal
     * that the flow has reported.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<Map<String, String>> responses = new ArrayList<>();
    /**
     * Controller from the most recent open, so newIntent, pause and resume reach the last activity
     * opened; each later open replaces it.
     */
    private ActivityController<PaymentsOption> controller;
    /**
     * Captured when the test instance is created so tearDown can undo Locale.setDefault, which
     * changes the default for the whole JVM and would leak into later tests.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        f = GatewayFixture.start();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        f.stop();
    }

    // ------------------------------------------------------------------ Google Pay

    @Test
    public void googlePayCollectPollsThenVerifyReportsPaid() throws Exception {
        // With amount 200 the fetched service charge is 1.00, so the total shown is 200 + 1.00 =
        // 201.00. The charge comes from a background request, hence the wait before reading it.
        PaymentsOption activity = open(GatewayFixture.params("200", "GP-1", "googlepay"));
        TextView charge = activity.findViewById(R.id.servicechargeamt);
        GatewayFixture.waitFor(() -> charge.getText().length() > 0, "service charge");
        assertEquals("1.00", charge.getText().toString());
        assertEquals("201.00", ((TextView) activity.findViewById(R.id.aadhaartotalamt)).getText().toString());

        EditText mobile = activity.findViewById(R.id.mobileNumberId);
        Button proceed = activity.findViewById(R.id.buttonProceed);
        // A five-digit number is refused at once with a toast, and no sale request reaches the
        // gateway.
        mobile.setText("98765");
        proceed.performClick();
        assertEquals("Please enter valid mobile number", ShadowToast.getTextOfLatestToast());
        assertNull(f.gateway.lastRequest("pg/api/sale"));

        // A ten-digit number passes: the sale request carries the mode, the number and the fetched
        // 1.00 charge, and the screen switches to its waiting message.
        mobile.setText("9876543210");
        proceed.performClick();
        TextView waiting = activity.findViewById(R.id.txtmsg);
        GatewayFixture.waitFor(() -> waiting.getVisibility() == View.VISIBLE, "collect request");
        assertTrue(waiting.getText().toString().contains("Waiting for the payment"));
        Map<String, String> sale = f.gateway.lastRequest("pg/api/sale");
        assertEquals("googlepay", sale.get("paymentMode"));
        assertEquals("9876543210", sale.get("customerMobileNo"));
        assertEquals("1.00", sale.get("serviceCharge"));
        Button verify = activity.findViewById(R.id.checkStatusUpiQr);

        // First poll at 30 s: a STATUS command for the original transaction number, with Verify
        // still disabled while polling runs.
        nextPoll();
        Map<String, String> status = f.gateway.lastRequest("pg/api/command");
        assertEquals("GP-1", status.get("originalTxnNo"));
        assertEquals("STATUS", status.get("transactionType"));
        assertFalse(verify.isEnabled());
        // Four more polls at 60, 90, 120 and 150 s, so the poll after the loop is the sixth, at
        // 180 s.
        for (int s = 60; s <= 150; s += 30) {
            nextPoll();
        }
        // at three minutes polling ends and Verify is offered; a pending status now toasts message 11
        nextPoll();
        assertTrue(verify.isEnabled());
        assertEquals("Verify Payment", verify.getText().toString());
        GatewayFixture.waitFor(() -> LannoNexSdk.getMessage().get(11).equals(ShadowToast.getTextOfLatestToast()), "REQ toast");

        // With the transaction now marked paid, Verify's own status check reports the result once,
        // stores it and finishes the activity.
        f.gateway.markPaid("GP-1");
        verify.performClick();
        GatewayFixture.waitFor(() -> !codes.isEmpty(), "payment response");
        assertEquals(-1, (int) codes.get(0));
        assertEquals("SUC", responses.get(0).get("txnStatus"));
        // The reported amount is 200.00, without the 1.00 service charge.
        assertEquals("200.00", responses.get(0).get("amount"));
        assertTrue(activity.isFinishing());
        JSONObject row = row("GP-1");
        assertEquals("SUC", row.getString("txnStatus"));
        assertEquals("0000", row.getString("responseCode"));
        assertEquals("200.00", row.getString("amount"));
        // voiceOut not set: the result is spoken
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().contains("Rs 200.0"));
    }

    @Test
    public void googlePayRejectedStatusFromPollingIsStoredAndReported() throws Exception {
        // The merchant name is set with voiceOut YES so that the last assertion can check nothing
        // was spoken.
        LannoNexSdk.setMerchantName(f.context, "Standin Stores", LannoNexSdk.YES);
        Map<String, String> params = GatewayFixture.params("50", "GP-2", "googlepay");
        // Currency code 840 must reach the sale request unchanged as currencyCode.
        params.put("CurrencyCode", "840");
        PaymentsOption activity = open(params);
        ((EditText) activity.findViewById(R.id.mobileNumberId)).setText("9876543210");
        activity.findViewById(R.id.buttonProceed).performClick();
        GatewayFixture.waitFor(() -> activity.findViewById(R.id.txtmsg).getVisibility() == View.VISIBLE, "collect request");
        assertEquals("840", f.gateway.lastRequest("pg/api/sale").get("currencyCode"));

        // The rejection is picked up by the very next automatic poll, with no Verify click, and
        // that poll ends the flow.
        f.gateway.markRejected("GP-2");
        nextPoll();
        GatewayFixture.waitFor(() -> !codes.isEmpty(), "payment response");
        assertEquals(-1, (int) codes.get(0));
        assertEquals("REJ", responses.get(0).get("txnStatus"));
        assertEquals("Transaction rejected", responses.get(0).get("txnRespDescription"));
        assertTrue(activity.isFinishing());
        assertEquals("REJ", row("GP-2").getString("txnStatus"));
        // voiceOut YES mutes the spoken result
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().isEmpty());
    }

    @Test
    public void googlePayWithoutAddlParam1IsCheckedAndAFailedCheckEndsTheFlow() throws Exception {
        // Opened with no mode so the options screen shows. The test then installs
        // GooglePayFragment itself with argument keys spelled exactly as here and with no
        // addlParam1.
        PaymentsOption activity = open(GatewayFixture.params("50", "GP-3", null));
        // a host that starts Google Pay itself and passes no addlParam1
        Bundle args = new Bundle();
        args.putString("Amount", "50");
        args.putString("merchantId", GatewayFixture.MID);
        args.putString("secureToken", GatewayFixture.SECURE_TOKEN);
        args.putString("merchatTxnNo", "GP-3");
        args.putString("currencyCode", "356");
        args.putString("customerMobileNo", "9876543210");
        GooglePayFragment googlePay = new GooglePayFragment();
        googlePay.setArguments(args);
        // commitNow attaches the fragment synchronously, so its view exists before the wait for
        // GooglePayFragment.paydialog to close.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragId, googlePay).commitNow();
        GatewayFixture.waitFor(() -> !GooglePayFragment.paydialog.isShowing(), "service charge");
        googlePay.getView().findViewById(R.id.buttonProceed).performClick();
        GatewayFixture.waitFor(() -> googlePay.getView().findViewById(R.id.txtmsg).getVisibility() == View.VISIBLE, "collect request");

        nextPoll();
        assertEquals("GP-3", f.gateway.lastRequest("pg/api/command").get("originalTxnNo"));
        // the next check fails on the network: that is the result, and the flow ends
        f.gateway.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        GatewayFixture.waitFor(() -> !codes.isEmpty(), "payment response");
        // A status check that fails on the network is reported with code 3 and still finishes the
        // activity.
        assertEquals(3, (int) codes.get(0));
        assertTrue(activity.isFinishing());
    }

    // ------------------------------------------------------------------ SMS invoice

    @Test
    public void smsInvoiceIsGeneratedAndTheGatewaysAnswerToasted() {
        // sms mode with an invoice and a mobile number: one click sends one invoice request, and
        // the amount 150 goes out as 150.00.
        Map<String, String> params = GatewayFixture.params("150", "SMS-1", "sms");
        params.put("InvoiceNo", "INV-7");
        params.put("MobileNo", "9876543210");
        PaymentsOption activity = open(params);
        activity.findViewById(R.id.buttonInvoice).performClick();
        GatewayFixture.waitFor(() -> "Invoice generated successfully!".equals(ShadowToast.getTextOfLatestToast()), "invoice");
        Map<String, String> sent = f.gateway.lastRequest("pg/portal/pay/paymentInvoiceService");
        assertEquals("150.00", sent.get("chargeAmount"));
        assertEquals("INV-7", sent.get("invoiceNo"));
        // Besides the fixed success toast, the gateway's own message is toasted as well.
        assertTrue(ShadowToast.showedToast("Invoice INV-7 of INR 150.00 sent to 9876543210"));
    }

    @Test
    public void commaLocaleStillSendsPlainAmounts() {
        // Under the German locale, locale-aware formatting writes 150,00. All three flows
        // (invoice, service-charge request and POS intent) must still send 150.00, 200.00 and
        // 300.00.
        Locale.setDefault(Locale.GERMANY);
        Map<String, String> params = GatewayFixture.params("150", "SMS-2", "sms");
        params.put("InvoiceNo", "INV-8");
        open(params).findViewById(R.id.buttonInvoice).performClick();
        GatewayFixture.waitFor(() -> "Invoice generated successfully!".equals(ShadowToast.getTextOfLatestToast()), "invoice");
        assertEquals("150.00", f.gateway.lastRequest("pg/portal/pay/paymentInvoiceService").get("chargeAmount"));

        // codes may already hold entries from the invoice flow, so the wait also ends once any
        // callback has arrived and the assertions then show what went wrong.
        PaymentsOption activity = open(GatewayFixture.params("200", "GP-4", "googlepay"));
        TextView charge = activity.findViewById(R.id.servicechargeamt);
        GatewayFixture.waitFor(() -> charge.getText().length() > 0 || !codes.isEmpty(), "service charge");
        assertEquals("200.00", f.gateway.lastRequest("pg/api/getSerCharges").get("amount"));
        assertEquals("1.00", charge.getText().toString());

        open(GatewayFixture.params("300", "POS-5", "card"));
        assertTrue(Uri.decode(nextPogoIntent().getDataString()).contains("amount=300.00"));
    }

    @Test
    public void invoiceAnswerAfterTheUserLeftIsStillShown() throws Exception {
        // the gateway answers once the screen is gone: the user is still told
        try (GatewayFixture.HeldServer invoices = new GatewayFixture.HeldServer()) {
            leaveWhileInvoiceIsPending(invoices.url(), "SMS-3");
            invoices.answer("{\"responseCode\":\"0000\",\"respDescription\":\"Invoice sent\"}");
            GatewayFixture.waitFor(() -> "Invoice generated successfully!".equals(ShadowToast.getTextOfLatestToast()), "answer");
            assertTrue(ShadowToast.showedToast("Invoice sent"));
        }
        // the request fails once the screen is gone: the user is still told
        try (GatewayFixture.HeldServer invoices = new GatewayFixture.HeldServer()) {
            leaveWhileInvoiceIsPending(invoices.url(), "SMS-4");
            // drop fails the pending request, and the failure toast must still appear after the
            // activity is gone.
            invoices.drop();
            GatewayFixture.waitFor(() -> "Unable to connect to server".equals(ShadowToast.getTextOfLatestToast()), "failure toast");
        }
    }

    // ------------------------------------------------------------------ POS card payment

    @Test
    public void posCardPaymentPaidInThePosAppIsAdvisedStoredAndReported() throws Exception {
        Map<String, String> params = GatewayFixture.params("300", "POS-1", "card");
        params.put("InvoiceNo", "INV-9");
        open(params);
        // The card flow starts the POS app with a pogo intent whose data carries the request as
        // name=value pairs; Uri.decode makes them comparable.
        Intent pogo = nextPogoIntent();
        String request = Uri.decode(pogo.getDataString());
        assertTrue(request, request.contains("action=MAKE_PAYMENT") && request.contains("amount=300.00")
                && request.contains("Transaction_Ref=POS-1") && request.contains("schemeName=interapp"));
        // Before any reply the row is stored with REQ in both status columns. Its token must come
        // back later as the advice's requestID.
        JSONObject pending = row("POS-1");
        assertEquals("REQ", pending.getString("txnStatus"));
        assertEquals("REQ", pending.getString("pogoTxnStatus"));

        f.gateway.markPaid("POS-1");
        // The success reply is delivered through newIntent. The SDK then advises the gateway on
        // genericpgresponse with responseCode 00, stores SUC in both columns with the gateway's
        // paymentID, and reports 0000.
        Intent reply = PosAppStandIn.reply(pogo, true);
        controller.newIntent(reply);
        GatewayFixture.waitFor(() -> !codes.isEmpty(), "payment response");
        Map<String, String> advice = f.gateway.lastRequest("pg/api/genericpgresponse");
        assertEquals(pending.getString("token"), advice.get("requestID"));
        assertEquals("00", advice.get("responseCode"));
        assertEquals(-1, (int) codes.get(0));
        assertEquals("0000", responses.get(0).get("responseCode"));
        JSONObject paid = row("POS-1");
        assertEquals("SUC", paid.getString("txnStatus"));
        assertEquals("SUC", paid.getString("pogoTxnStatus"));
        assertEquals(responses.get(0).get("paymentID"), paid.getString("paymentID"));
        // paymentDateTime is stored as a four-digit year followed by two-digit fields, separated
        // by dashes, one space and colons.
        assertTrue(paid.getString("paymentDateTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void posConfirmationDialogChecksStatusWithAnEnquiryAndReportsUnpaid() throws Exception {
        open(GatewayFixture.params("300", "POS-2", "card"));
        Intent pogo = nextPogoIntent();
        // back from the POS app without its reply: the activity asks whether to check the status
        controller.pause().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.checkstatId).performClick();
        // Check status starts a second pogo intent: an ENQUIRY for the same reference with its own
        // appId, hid and checksum.
        Intent enquiry = shadowOf((Application) f.context).getNextStartedActivity();
        String request = Uri.decode(enquiry.getDataString());
        assertTrue(request, request.startsWith("pogo://?action=ENQUIRY") && request.contains("Transaction_Ref=POS-2")
                && request.contains("appId=POGO-STANDIN-01&hid=HID-20001&checksum="));
        // the enquiry carries the gateway's checksumInquiry, not the payment's checksum
        assertFalse(request.contains(Uri.decode(pogo.getDataString()).replaceAll(".*&checksum=([^&]+)&.*", "checksum=$1&")));

        // A failed enquiry reply is stored as REJ with the reply's code R1001, and the listener
        // gets the same code.
        controller.newIntent(PosAppStandIn.reply(enquiry, false));
        GatewayFixture.waitFor(() -> !codes.isEmpty(), "payment response");
        assertEquals(-1, (int) codes.get(0));
        assertEquals("R1001", responses.get(0).get("responseCode"));
        JSONObject row = row("POS-2");
        assertEquals("REJ", row.getString("txnStatus"));
        assertEquals("R1001", row.getString("responseCode"));
    }

    @Test
    public void posPrefSetByTheMerchantChoosesThePosAppForCard() throws Exception {
        // The fixture is restarted with merchant settings that offer two POS options, and the
        // device preference is set to POGO, so the card tile must choose the pogo app.
        f.stop();
        Properties settings = GatewayStandIn.loadSettings(null);
        settings.setProperty(GatewayFixture.MID + ".posOptions", "EZETAP,POGO");
        f = GatewayFixture.start(settings);
        LannoNexSdk.setPosPref(f.context, LannoNexSdk.POGO);
        PaymentsOption activity = open(GatewayFixture.params("120", "POS-3", null));
        // the options fragment's card tile (the dialog's own layout has tiles of the same ids)
        activity.getSupportFragmentManager().findFragmentById(R.id.fragId).getView().findViewById(R.id.i5).performClick();
        String request = Uri.decode(nextPogoIntent().getDataString());
        assertTrue(request, request.contains("action=MAKE_PAYMENT") && request.contains("Transaction_Ref=POS-3"));
        // The card-present request is registered with the gateway before the pogo intent is
        // started.
        assertEquals("POS-3", f.gateway.lastRequest("pg/api/cardpresent").get("merchantTxnNo"));
    }

    // ------------------------------------------------------------------ helpers

    /** The SMS invoice sent to url, and the screen gone (destroyed) while it waits for the answer. */
    private void leaveWhileInvoiceIsPending(String url, String merchantTxnNo) {
        // Only the invoice URL is redirected to the held server, while the base and sale URLs stay
        // on the fixture's gateway. setApiSettings installs the object statically.
        APISettings settings = new APISettings() {
            @Override
            public String getSendInvoice() {
                return url;
            }
        };
        settings.setBaseUrl(f.gateway.getBaseUrl());
        settings.setSaleBaseUrl(f.gateway.getBaseUrl());
        APISettings.setApiSettings(settings);
        Map<String, String> params = GatewayFixture.params("150", merchantTxnNo, "sms");
        params.put("InvoiceNo", "INV-" + merchantTxnNo);
        open(params).findViewById(R.id.buttonInvoice).performClick();
        // The processing dialog is up, so the request is still pending when pause, stop and
        // destroy run.
        assertTrue(InvoiceProcessing.paydialog.isShowing());
        controller.pause().stop().destroy();
    }

    /** The pogo:// intent the SDK starts once the gateway has registered the card-present request. */
    private Intent nextPogoIntent() {
        // A one-element array is used because a lambda can't assign a local.
        // getNextStartedActivity removes the intent it returns, so it is captured on the first
        // non-null call.
        Intent[] pogo = new Intent[1];
        GatewayFixture.waitFor(() -> (pogo[0] = shadowOf((Application) f.context).getNextStartedActivity()) != null, "POS app");
        assertEquals("pogo", pogo[0].getData().getScheme());
        return pogo[0];
    }

    /** makePayment in DIALOG mode, then the PaymentsOption activity it starts. */
    private PaymentsOption open(Map<String, String> params) {
        // Every callback is appended, so a flow that reported twice would leave two entries.
        LannoNexSdk.makePayment(f.context, params, "DIALOG", (code, response) -> {
            codes.add(code);
            responses.add(response);
        });
        // makePayment only records the start on the application; Robolectric does not launch it,
        // so the intent is built into a controller and set up through resume.
        Intent started = shadowOf((Application) f.context).getNextStartedActivity();
        assertEquals(PaymentsOption.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(PaymentsOption.class, started).setup();
        // Runs the main-thread work that the activity's creation posted before the test reads its
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Moves the clock 30 s, to the next status poll, and waits until the stand-in has it (its answer is then fixed). */
    private void nextPoll() {
        // lastRequest is compared by reference, so the wait ends once a different map is recorded
        // for pg/api/command, which after the 30 s step is the poll just triggered.
        Map<String, String> before = f.gateway.lastRequest("pg/api/command");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        GatewayFixture.waitFor(() -> f.gateway.lastRequest("pg/api/command") != before, "status poll");
    }

    private JSONObject row(String merchantTxnNo) throws Exception {
        JSONArray rows = LannoNexSdk.getPaymentTransactionByTransRefNo(f.context, merchantTxnNo);
        // Exactly one row per merchant transaction number; a duplicate store fails here.
        assertEquals(1, rows.length());
        return rows.getJSONObject(0);
    }
}
