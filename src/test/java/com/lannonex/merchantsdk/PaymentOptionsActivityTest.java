/*
 * Tests the PaymentOptions activity started directly with intent extras, without makePayment,
 * against a fresh GatewayFixture per test. One test walks the grid, the UPI QR screen and the
 * handing of its URI to a UPI app. Others check that bharatqr opens the QR screen, that card, nb
 * and wallet produce a self-submitting pay form the gateway accepts, and that the QR screen
 * renders any qrType. QR images are decoded back with ZXing and compared with the qrstring extra.
 * The pay form is taken from the SDK's log output and scraped with a regex.
 */
package com.lannonex.merchantsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** PaymentOptions, the activity a host starts with the payment extras. */
@RunWith(RobolectricTestRunner.class)
public class PaymentOptionsActivityTest {

    private GatewayFixture f;

    @Before
    public void setUp() throws Exception {
        // A new gateway and a reset SDK for each test; tearDown stops the gateway even when a test
        // fails.
        f = GatewayFixture.start();
    }

    @After
    public void tearDown() {
        f.stop();
    }

    @Test
    public void gridShowsTheOptionsAndUpiOpensTheQrWhoseUriGoesToAUpiApp() throws Exception {
        PaymentOptions activity = start("PO-1", null);
        int[] cards = {R.id.c1, R.id.c2, R.id.c3, R.id.c4, R.id.c5, R.id.c6, R.id.c7, R.id.c8};
        // Slots 1 to 6 visible, 7 and 8 gone: six options with the default settings.
        for (int i = 0; i < cards.length; i++) {
            assertEquals("card " + (i + 1), i < 6 ? View.VISIBLE : View.GONE, activity.findViewById(cards[i]).getVisibility());
        }
        assertEquals("upi", activity.findViewById(R.id.i1).getTag(R.string.paymentOptTagID));
        // the option's art comes from the configured images path
        ImageView upiCard = activity.findViewById(R.id.i1);
        // The image arrives in the background, so the check waits for it.
        GatewayFixture.waitFor(() -> upiCard.getDrawable() != null, "option image");

        activity.findViewById(R.id.c1).performClick();
        // No PaymentType was given, so clicking the first card leads to the QR screen of type U.
        QRCodeActivity qr = qrActivity("U");
        String upi = qr.getIntent().getStringExtra("qrstring");
        // An amount of 120 is formatted as 120.00, and the merchantTxnNo goes into tr.
        assertTrue(upi, upi.startsWith("upi://pay?pa=standinstores@upi&pn=Standin%20Stores&tr=PO-1&am=120.00"));

        // no UPI app on the device
        qr.openUri(qr.findViewById(R.id.qrImage));
        // No activity resolves the URI yet, so openUri shows a toast instead of starting anything.
        assertEquals("Application not found to perform this operation.", ShadowToast.getTextOfLatestToast());
        Intent upiIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(upi));
        ResolveInfo upiApp = new ResolveInfo();
        upiApp.activityInfo = new android.content.pm.ActivityInfo();
        upiApp.activityInfo.packageName = "com.example.upiapp";
        upiApp.activityInfo.name = "com.example.upiapp.PayActivity";
        // Registers an app for exactly this ACTION_VIEW intent; the second openUri then hands the
        // URI to it.
        shadowOf(f.context.getPackageManager()).addResolveInfoForIntent(upiIntent, upiApp);
        qr.openUri(qr.findViewById(R.id.qrImage));
        Intent handed = shadowOf(qr).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handed.getAction());
        assertEquals(upi, handed.getDataString());
    }

    @Test
    public void bharatQrOpensTheQrCodeActivity() throws Exception {
        start("PO-2", "bharatqr");
        // With PaymentType bharatqr, the activity goes straight to the QR screen of type B.
        QRCodeActivity qr = qrActivity("B");
        String emv = qr.getIntent().getStringExtra("qrstring");
        assertTrue(emv, emv.startsWith("000201") && emv.contains("PO-2"));
    }

    @Test
    public void cardNetBankingAndWalletBuildAPayFormTheGatewayAccepts() throws Exception {
        // Each case pairs a PaymentType with the paymentMode its form must carry; null for wallet
        // means the form has no paymentMode field.
        String[][] cases = {{"card", "CARD"}, {"nb", "NB"}, {"wallet", null}};
        for (String[] c : cases) {
            // Cleared for each case, so entry 0 under the tag is this case's form.
            ShadowLog.clear();
            start("PO-" + c[0], c[0]);
            String html = ShadowLog.getLogsForTag("formurl==").get(0).msg;
            // The form submits itself on load to the configured form action URL.
            assertTrue(html, html.contains("onload=\"document.forms[0].submit()\"")
                    && html.contains("action=\"" + APISettings.getApiSettings().getFormActionUrl() + "\""));
            Map<String, String> fields = new LinkedHashMap<>();
            // Collects the name and value attributes in document order, and the LinkedHashMap
            // posts them in that order. Only &amp; is unescaped.
            Matcher m = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
            while (m.find()) {
                fields.put(m.group(1), m.group(2).replace("&amp;", "&"));
            }
            assertEquals(c[1], fields.get("paymentMode"));
            assertEquals("PO-" + c[0], fields.get("merchantTxnNo"));
            // the browser's submit: the stand-in checks the secure hash over the posted fields
            String answer = post(APISettings.getApiSettings().getFormActionUrl(), fields);
            assertFalse(answer, answer.contains("Secure hash mismatch"));
            assertTrue(answer, answer.contains("\"merchantTxnNo\":\"PO-" + c[0] + "\""));
        }
    }

    @Test
    public void qrScreenWithoutAKnownQrTypeShowsTheQrInTheBharatQrLayout() {
        start("PO-3", null); // the screen that starts QRCodeActivity, whose progress dialog the QR screen dismisses
        // Neither a missing qrType nor an unknown one leaves the QR image empty.
        for (String type : new String[]{null, "X"}) {
            Intent intent = new Intent(f.context, QRCodeActivity.class).putExtra("qrstring", "upi://pay?pa=standinstores@upi");
            if (type != null) {
                intent.putExtra("qrType", type);
            }
            QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get();
            assertNotNull(type, ((ImageView) qr.findViewById(R.id.qrImage)).getDrawable());
        }
    }

    /** The activity as a host starts it. */
    private PaymentOptions start(String merchantTxnNo, String paymentType) {
        return Robolectric.buildActivity(PaymentOptions.class, intent(merchantTxnNo, paymentType)).setup().get();
    }

    /** The documented extras, PaymentType only when given. */
    private Intent intent(String merchantTxnNo, String paymentType) {
        Intent intent = new Intent(f.context, PaymentOptions.class);
        // Amount 120 for every start, with PaymentType added only when it is non-null.
        for (Map.Entry<String, String> e : GatewayFixture.params("120", merchantTxnNo, paymentType).entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        intent.putExtra("CustomerEmailID", "buyer@example.com");
        return intent;
    }

    /** The QRCodeActivity started from the gateway's answer, its QR image read back with ZXing. */
    private QRCodeActivity qrActivity(String type) throws Exception {
        Intent[] started = new Intent[1];
        // The QR screen is started through the application context, so its intent is polled there
        // rather than on the activity.
        GatewayFixture.waitFor(() -> (started[0] = shadowOf((Application) f.context).getNextStartedActivity()) != null, "QR screen");
        assertEquals(QRCodeActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(type, started[0].getStringExtra("qrType"));
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, started[0]).setup().get();
        // Decoding the rendered bitmap back with ZXing proves the image encodes exactly the
        // qrstring extra.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrImage)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        assertEquals(started[0].getStringExtra("qrstring"), new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());
        return qr;
    }

    private static String post(String url, Map<String, String> fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            // Form-urlencodes each key and value, with & before every pair after the first.
            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so a rejected post fails the test instead of
        // returning a body.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
