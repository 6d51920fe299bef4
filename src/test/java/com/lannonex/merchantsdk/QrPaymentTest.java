/*
 * Opens the PaymentsOption dialog from a plain FragmentActivity host and taps payment tiles by
 * their tag. It reads back the QR that QRCodeFragment draws by decoding the bitmap with ZXing,
 * then compares the decoded text and the fragment arguments with the requests the fixture's
 * gateway recorded. Listener results are flattened into strings of code and response. The tests
 * cover a UPI QR fetched once and reused for BharatQR, a refused QR with a localized message, and
 * a reopened transaction served from the cache with its service charge.
 */
package com.lannonex.merchantsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.GatewayStandIn;

/**
 * Each test starts its own fixture, and dialog always points at the latest PaymentsOption, so a
 * second openDialog replaces it.
 */
@RunWith(RobolectricTestRunner.class)
public class QrPaymentTest {

    private GatewayFixture f;
    private PaymentsOption dialog;
    /**
     * Each entry is the code, a space, then the response's toString; for example, code 2 with an
     * empty map gives 2 {}.
     */
    private final List<String> responses = new ArrayList<>();

    @Before
    public void startGateway() throws Exception {
        f = GatewayFixture.start();
    }

    @After
    public void stopGateway() {
        f.stop();
    }

    private void openDialog(Map<String, String> params) {
        // The started intent is read back from the host's shadow and built into a real
        // PaymentsOption set up through resume.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LannoNexSdk.makePayment(host, params, "DIALOG", (code, response) -> responses.add(code + " " + response));
        dialog = Robolectric.buildActivity(PaymentsOption.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private void tap(String option) {
        // Tiles live in the options fragment at R.id.fragId, and each carries its option name as a
        // tag under R.string.paymentOptTagID.
        View options = dialog.getSupportFragmentManager().findFragmentById(R.id.fragId).getView();
        // Scans the eight tile ids and clicks the first one whose tag equals option; if none
        // matches, the test fails with an AssertionError.
        for (int id : new int[]{R.id.i1, R.id.i2, R.id.i3, R.id.i4, R.id.i5, R.id.i6, R.id.i7, R.id.i8}) {
            if (option.equals(options.findViewById(id).getTag(R.string.paymentOptTagID))) {
                options.findViewById(id).performClick();
                return;
            }
        }
        throw new AssertionError(option + " not shown");
    }

    /** Waits for QRCodeFragment of the given type and reads its QR image back with ZXing. */
    private String shownQr(String type) throws Exception {
        GatewayFixture.waitFor(() -> {
            Fragment qr = dialog.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerId);
            // Waits until the container holds a QRCodeFragment that has a view and the requested
            // qrType argument, U for UPI or B for BharatQR in these tests.
            return qr instanceof QRCodeFragment && qr.getView() != null && type.equals(qr.getArguments().get("qrType"));
        }, "the " + type + " QR");
        View view = dialog.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerId).getView();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.qrImage)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies the bitmap's ARGB pixels row by row for RGBLuminanceSource. decode throws if no
        // code is found, which fails the test.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void upiTapShowsTheGatewaysQrAndBharatQrReusesTheCachedAnswer() throws Exception {
        openDialog(GatewayFixture.params("250", "TXN-QR-1", null));

        tap("upi");
        assertEquals("upi://pay?pa=standinstores@upi&pn=Standin%20Stores&tr=TXN-QR-1&am=250.00&cu=INR", shownQr("U"));
        Map<String, String> request = f.gateway.lastRequest("pg/api/generateQR");
        assertEquals("UPIQR", request.get("requestType"));
        assertEquals("TXN-QR-1", request.get("merchantRefNo"));

        tap("bharatqr");
        String bharatQr = shownQr("B");
        assertTrue(bharatQr, bharatQr.startsWith("000201") && bharatQr.contains("5406250.00") && bharatQr.contains("TXN-QR-1"));
        // The same map object means no second generateQR request was made, so BharatQR was built
        // from the answer fetched for UPI.
        assertSame(request, f.gateway.lastRequest("pg/api/generateQR"));
        // Showing QR codes reports nothing to the listener.
        assertTrue(responses.isEmpty());
    }

    @Test
    public void refusedQrShowsTheLocalizedMessageAndAnswersCode2() throws Exception {
        // Message 13 is replaced by localized text. A wrong SecureToken makes the gateway refuse,
        // so opening straight into bharatqr fails.
        LannoNexSdk.setLocalizedMessageMap(Collections.singletonMap(13, "QR konnte nicht erstellt werden"));
        Map<String, String> params = GatewayFixture.params("250", "TXN-QR-2", "bharatqr");
        params.put("SecureToken", "not-the-merchants-token");
        openDialog(params);

        GatewayFixture.waitFor(() -> !responses.isEmpty(), "the payment listener");
        // The refusal reports code 2 with an empty map, toasts the localized message 13 and leaves
        // the QR container empty.
        assertEquals("2 {}", responses.get(0));
        assertEquals("QR konnte nicht erstellt werden", ShadowToast.getTextOfLatestToast());
        assertNull(dialog.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerId));
    }

    @Test
    public void qrOfAReopenedTransactionServedFromTheCacheKeepsItsServiceCharge() throws Exception {
        f.stop();
        Properties settings = GatewayStandIn.loadSettings(null);
        // A 1 percent UPI service charge on 250 gives 250 * 1 / 100 = 2.5, for a total of 252.5.
        settings.setProperty("serviceCharge.percent.UPI", "1");
        f = GatewayFixture.start(settings);
        openDialog(GatewayFixture.params("250", "TXN-QR-3", null));
        tap("upi");
        shownQr("U");
        Map<String, String> request = f.gateway.lastRequest("pg/api/generateQR");
        assertEquals("2.5", qrArguments().get("ServiceCharge"));

        // a fresh payment dialog for the same transaction: the QR comes from the cached answer
        openDialog(GatewayFixture.params("250", "TXN-QR-3", null));
        tap("upi");
        shownQr("U");
        assertSame(request, f.gateway.lastRequest("pg/api/generateQR"));
        assertEquals("2.5", qrArguments().get("ServiceCharge"));
        assertEquals("252.5", qrArguments().get("TotalAmount"));
    }

    /**
     * Arguments of whatever fragment is currently in the QR container; this throws if the
     * container is empty.
     */
    private Bundle qrArguments() {
        return dialog.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerId).getArguments();
    }
}
