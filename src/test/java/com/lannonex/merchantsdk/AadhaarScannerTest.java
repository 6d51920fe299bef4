/*
 * Covers the Aadhaar card QR scanner opened from the payment screen. setUp starts a payment with a
 * no-op listener, waits for the service charge and presses the scanner button. It then builds the
 * scanner activity from the intent that press started, checking that the amount travels with it as
 * the amnt extra. Tests pass decoded QR results straight to handleResult, so no camera frames are
 * involved. They then read the effects on the payment screen and on the scanner itself.
 */
package com.lannonex.merchantsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AadhaarScannerTest {

    private GatewayFixture f;
    private PaymentsOption payment;
    private AadharCardScanner scanner;

    @Before
    public void setUp() throws Exception {
        f = GatewayFixture.start();
        Application app = (Application) f.context;
        // The scanner uses the camera, so the permission is granted before it is built.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        LannoNexSdk.makePayment(app, GatewayFixture.params("100.00", "AAD-SCAN-1", "aadhaar"), LannoNexSdk.DIALOG,
                (code, response) -> { });
        payment = Robolectric.buildActivity(PaymentsOption.class, shadowOf(app).getNextStartedActivity()).setup().get();
        GatewayFixture.waitFor(() -> !AadhaarProcessing.paydialog.isShowing(), "service charge");

        payment.findViewById(R.id.openscannerId).performClick();
        Intent scan = shadowOf(payment).getNextStartedActivityForResult().intent;
        assertEquals(AadharCardScanner.class.getName(), scan.getComponent().getClassName());
        assertEquals("100.00", scan.getSerializableExtra("amnt"));
        // The scanner is built from the exact intent the payment screen started, so it sees the
        // same extras.
        scanner = Robolectric.buildActivity(AadharCardScanner.class, scan).setup().get();
    }

    @After
    public void tearDown() {
        f.stop();
    }

    @Test
    public void aadhaarQrFillsNumberAndName() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is captured while the result is handled and restored in finally, so the
        // test can check that the full number is never printed.
        System.setOut(new PrintStream(out, true));
        try {
            scanner.handleResult(new Result("<?xml version=\"1.0\" encoding=\"UTF-8\"?><PrintLetterBarcodeData uid=\"987654321012\""
                    + " name=\"Asha Devi\" gender=\"F\" yob=\"1990\" co=\"W/O Ravi\" pc=\"400001\"/>", null, null, BarcodeFormat.QR_CODE));
        } finally {
            System.setOut(stdout);
        }
        assertFalse(out.toString(), out.toString().contains("987654321012"));

        // The number lands in the payment field grouped in fours with dashes, including a trailing
        // one. The name is kept in a static field of AadhaarProcessing.
        assertEquals("9876-5432-1012-", ((EditText) payment.findViewById(R.id.uidId)).getText().toString());
        assertEquals("Asha Devi", AadhaarProcessing.customerName);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void unparsableTextRestartsTheScan() {
        // Text that is not the card's XML makes the scanner finish and start itself again.
        scanner.handleResult(new Result("https://example.org/not-an-aadhaar-card", null, null, BarcodeFormat.QR_CODE));

        assertTrue(scanner.isFinishing());
        Intent restarted = shadowOf(scanner).getNextStartedActivity();
        assertEquals(AadharCardScanner.class.getName(), restarted.getComponent().getClassName());
        // The restarted scanner gets the same amount, and the number field stays empty.
        assertEquals("100.00", restarted.getSerializableExtra("amnt"));
        assertEquals("", ((EditText) payment.findViewById(R.id.uidId)).getText().toString());
    }
}
