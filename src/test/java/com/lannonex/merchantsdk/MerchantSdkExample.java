/*
 * Runs one merchant integration end to end as a single test: a GatewayStandIn on a free port, a
 * Robolectric host activity carrying the app's signing certificate, then setAppInfo, makePayment
 * in DIALOG mode and a customer who cancels. The SDK setup is written out inline rather than
 * through GatewayFixture, so the calls a merchant app makes appear in order. Every callback and
 * observation goes through say(), which records it in heard and prints it. The assertions check
 * the first entry (setAppInfo) and the last (the payment response). The finally block stops the
 * server and resets the SDK's statics even when an assertion fails.
 */
package com.lannonex.merchantsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GatewayStandIn;

/**
 * The merchant SDK's start: a host activity doing what a merchant app does, against the gateway
 * stand-in (stubs/standin) on 127.0.0.1. Run: mvn -B test -Dtest=MerchantSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantSdkExample {

    @Test
    public void merchantAppInitialisesAndOpensThePaymentDialog() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(0);
        gateway.start();
        try {
            GatewayFixture.resetSdk(); // as in a new app process: the SDK's statics outlive earlier tests in this JVM
            // setup() takes the activity through create, start and resume, so it can start the
            // SDK's activities.
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            GatewayFixture.registerAppSignature(host); // the app's signing certificate, which Robolectric leaves out

            // what a merchant app does
            LannoNexSdk.setEnv(LannoNexSdk.QA);
            APISettings.getApiSettings().setBaseUrl(gateway.getBaseUrl());
            APISettings.getApiSettings().setSaleBaseUrl(gateway.getBaseUrl());
            LannoNexSdk.setMerchantName(host, "Standin Stores");
            // Filled by both listeners and by say(). The first entry is the setAppInfo outcome and
            // the last is the payment response.
            final List<String> heard = new ArrayList<>();
            LannoNexSdk.setAppInfo("T_20001", "STANDIN-APP-KEY-0001", host, new LannoNexSdk.IAppInitializationListener() {
                @Override
                public void onSuccess(String message) {
                    say("setAppInfo -> onSuccess(" + message + ")", heard);
                }

                @Override
                public void onFailure(String message) {
                    say("setAppInfo -> onFailure(" + message + ")", heard);
                }
            });
            // onSuccess can come before the payment options are stored: wait for both
            GatewayFixture.waitFor(() -> !heard.isEmpty()
                    && host.getSharedPreferences("AppSdk", 0).getString("posOptions", null) != null, "setAppInfo");
            // An onFailure would be the first entry and fail here with its message shown.
            assertEquals("setAppInfo -> onSuccess(0000)", heard.get(0));

            // No PaymentType is given, so the dialog shows the options grid rather than going to
            // one type.
            Map<String, String> params = new HashMap<>();
            params.put("Amount", "250");
            params.put("MerchantTxnNo", "EXAMPLE-0001");
            params.put("CurrencyCode", "356");
            params.put("MerchantID", "T_20001");
            params.put("SecureToken", "standin-secure-token-01");
            // The mode string must be exactly "DIALOG"; PaymentDialogTest shows that lowercase is
            // answered with code 4.
            LannoNexSdk.makePayment(host, params, "DIALOG", (code, response) ->
                    say("makePayment -> onPaymentResponse(" + code + ", " + response + ")", heard));

            // the system starts the SDK's PaymentsOption dialog activity
            Intent started = shadowOf(host).getNextStartedActivity();
            // Robolectric records the started intent instead of launching it, so the test builds
            // the activity from that intent.
            ActivityController<PaymentsOption> dialog = Robolectric.buildActivity(PaymentsOption.class, started).setup();
            View options = dialog.get().getSupportFragmentManager().findFragmentById(R.id.fragId).getView();
            List<String> shown = new ArrayList<>();
            // Visibility is read from each image's parent, since a hidden option is hidden at that
            // level. The tag under R.string.paymentOptTagID holds the option's name.
            for (int id : new int[]{R.id.i1, R.id.i2, R.id.i3, R.id.i4, R.id.i5, R.id.i6, R.id.i7, R.id.i8}) {
                ImageView option = options.findViewById(id);
                if (((View) option.getParent()).getVisibility() == View.VISIBLE) {
                    shown.add(String.valueOf(option.getTag(R.string.paymentOptTagID)));
                }
            }
            say("payment options shown: " + shown + ", amount " + ((TextView) options.findViewById(R.id.amt)).getText(), heard);
            // Six options in this order with the default settings, so slots i7 and i8 stay hidden.
            assertEquals("[upi, bharatqr, aadhaar, googlepay, card, sms]", shown.toString());

            // the customer backs out and confirms "Cancel"
            dialog.get().onBackPressed();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            GatewayFixture.waitFor(() -> dialog.get().isFinishing(), "the dialog to close");
            // Cancelling reports code 0 with an empty map.
            assertEquals("makePayment -> onPaymentResponse(0, {})", heard.get(heard.size() - 1));
        } finally {
            gateway.stop();
            GatewayFixture.resetSdk();
        }
    }

    private static void say(String line, List<String> heard) {
        heard.add(line);
        System.out.println("[MerchantSdkExample] " + line);
    }
}
