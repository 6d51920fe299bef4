/*
 * Hands gateway results straight to SdkFirebaseMessagingService.onMessageReceived as RemoteMessage
 * bundles. It checks what the service stores, what it reports to the makePayment listener and
 * which popup it shows. openPaymentScreen first registers the listener through a DIALOG payment
 * and makes PaymentsOption the top task in the shadow ActivityManager. One test runs with an empty
 * task list instead. The last test only checks that FirebaseIDService.onTokenRefresh runs once a
 * FirebaseApp exists.
 */
package com.lannonex.merchantsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.ComponentDiscoveryService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Payment results pushed by the gateway, and the Firebase token service. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private GatewayFixture f;
    /**
     * Filled by the listener from openPaymentScreen. Results for other merchant transaction
     * numbers reach it too, as OLD-1 does while OPEN-1 is open.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<Map<String, String>> responses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        f = GatewayFixture.start();
    }

    @After
    public void tearDown() {
        f.stop();
    }

    @Test
    public void paidResultIsStoredOnceReportedAndShownInThePopup() throws Exception {
        openPaymentScreen("OPEN-1");
        // a data payload with an invoice number is a paid one: the service adds responseCode 0000
        Bundle data = new Bundle();
        data.putString("merchantTxnNo", "OLD-1");
        data.putString("merchantId", GatewayFixture.MID);
        data.putString("invoiceNo", "INV-3");
        data.putString("paymentID", "5551234");
        data.putString("paymentDateTime", "2026-12-14 10:15:30");
        data.putString("txnStatus", "SUC");
        // The service is created but never bound or started, and messages are passed to
        // onMessageReceived directly.
        SdkFirebaseMessagingService service = Robolectric.buildService(SdkFirebaseMessagingService.class).create().get();

        service.onMessageReceived(new RemoteMessage(data));
        // OLD-1 is stored once and reported with code -1 and responseCode 0000, although the
        // payload carried no responseCode.
        assertEquals(1, LannoNexSdk.getPaymentTransactionByTransRefNo(f.context, "OLD-1").length());
        assertEquals(-1, (int) codes.get(0));
        assertEquals("OLD-1", responses.get(0).get("merchantTxnNo"));
        assertEquals("0000", responses.get(0).get("responseCode"));

        // A paid result starts NoticationPopUp, and its intent is run as a real activity so its
        // fields can be read.
        Intent popupIntent = shadowOf((Application) f.context).getNextStartedActivity();
        assertEquals(NoticationPopUp.class.getName(), popupIntent.getComponent().getClassName());
        NoticationPopUp popup = Robolectric.buildActivity(NoticationPopUp.class, popupIntent).setup().get();
        assertEquals("Old Transaction", text(popup, R.id.txtTitle));
        assertEquals("Successfully Paid", text(popup, R.id.txnStatus));
        // Only the day of paymentDateTime is kept; the time of day shows as all zeros.
        assertEquals("Dec 14, 2026 00:00:00", text(popup, R.id.dateIdValue)); // Utility.getFormattedDate keeps the day
        assertEquals("OLD-1", text(popup, R.id.MerchantRefNoValue));
        assertEquals("5551234", text(popup, R.id.paymentIdValue));

        // the same result pushed again: already stored, neither stored nor reported again
        int reports = codes.size();
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(1, LannoNexSdk.getPaymentTransactionByTransRefNo(f.context, "OLD-1").length());
        assertEquals(reports, codes.size());
    }

    @Test
    public void rejectedResultIsStoredAndReportedWithoutPopup() throws Exception {
        openPaymentScreen("OPEN-2");
        Bundle data = new Bundle();
        data.putString("merchantTxnNo", "OLD-2");
        data.putString("merchantId", GatewayFixture.MID);
        data.putString("responseCode", "R1002");
        data.putString("respDescription", "Transaction rejected");
        data.putString("txnStatus", "REJ");

        Robolectric.buildService(SdkFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        assertEquals("REJ", LannoNexSdk.getPaymentTransactionByTransRefNo(f.context, "OLD-2").getJSONObject(0).getString("txnStatus"));
        assertEquals("R1002", responses.get(0).get("responseCode"));
        // A rejected result starts nothing: the payment screen's own start was already taken by
        // openPaymentScreen, so the queue is empty.
        assertNull(shadowOf((Application) f.context).getNextStartedActivity());
    }

    @Test
    public void resultPushedWhileNoTaskRunsIsStored() throws Exception {
        Bundle data = new Bundle();
        data.putString("merchantTxnNo", "OLD-3");
        data.putString("merchantId", GatewayFixture.MID);
        data.putString("responseCode", "0000");
        data.putString("respDescription", "Successfully Paid");
        // An empty task list means no screen is on top, and no listener was registered in this
        // test, yet the result must still be stored.
        shadowOf((ActivityManager) f.context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());

        Robolectric.buildService(SdkFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        assertEquals(1, LannoNexSdk.getPaymentTransactionByTransRefNo(f.context, "OLD-3").length());
    }

    @Test
    public void tokenRefreshRunsOnTheInstanceIdService() {
        Context context = f.context;
        // the part of the app's merged manifest that lists firebase-iid's component registrar
        ServiceInfo discovery = new ServiceInfo();
        discovery.packageName = context.getPackageName();
        discovery.name = ComponentDiscoveryService.class.getName();
        discovery.metaData = new Bundle();
        discovery.metaData.putString("com.google.firebase.components:com.google.firebase.iid.Registrar",
                "com.google.firebase.components.ComponentRegistrar");
        // Registering this service lets FirebaseApp's component discovery find the registrar named
        // in its metaData when the app is initialized.
        shadowOf(context.getPackageManager()).addOrUpdateService(discovery);
        // FirebaseApp keeps its apps for the whole process and the default app can be initialized
        // only once, hence the check.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder().setApplicationId("1:1000:android:0001")
                    .setApiKey("standin-api-key").setProjectId("standin-project").setGcmSenderId("1000").build());
        }

        // No assertion: the test passes when onTokenRefresh completes without throwing.
        Robolectric.buildService(FirebaseIDService.class).create().get().onTokenRefresh();
    }

    /** makePayment in DIALOG mode opens PaymentsOption (the SMS option needs no request), the device's top task. */
    private void openPaymentScreen(String merchantTxnNo) {
        LannoNexSdk.makePayment(f.context, GatewayFixture.params("100", merchantTxnNo, "sms"), "DIALOG", (code, response) -> {
            codes.add(code);
            responses.add(response);
        });
        // The started intent is built into a real PaymentsOption so that the DIALOG screen exists,
        // and idle runs the work it posted.
        Intent started = shadowOf((Application) f.context).getNextStartedActivity();
        Robolectric.buildActivity(PaymentsOption.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow ActivityManager then reports PaymentsOption as the top activity of its only
        // task.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(f.context, PaymentsOption.class);
        shadowOf((ActivityManager) f.context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
    }

    private static String text(NoticationPopUp popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }
}
