/*
 * Exercises makePayment and the PaymentsOption activity in DIALOG and FRAGMENT modes. It covers
 * parameter and mode checks, the back-button confirmation, fragment placement, merchant-specific
 * option lists, starting a POS payment, results of other transactions, no connection and a broken
 * reply. Every test but the first builds a GatewayFixture and stops it in finally; some override
 * the merchant's paymentOptions first. The shared listener turns each answer into a "code map"
 * string in responses. An exact list checks the codes, and an empty list shows nothing was
 * reported. hostFragment and openDialog perform the host's side of each mode.
 */
package com.lannonex.merchantsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GatewayStandIn;
import standin.PosAppStandIn;

@RunWith(RobolectricTestRunner.class)
public class PaymentDialogTest {

    /**
     * JUnit builds a new instance for each test method, so the list starts empty in each test.
     */
    private final List<String> responses = new ArrayList<>();
    /**
     * An empty response map prints as {}, giving strings such as "4 {}".
     */
    private final LannoNexSdk.IAppPaymentResponseListener listener = (code, response) -> responses.add(code + " " + response);

    @Test
    public void anyMissingRequiredParamAnswersCode4AtOnce() throws Exception {
        // No fixture here: the checks answer before any gateway is needed.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        for (String key : new String[]{"Amount", "MerchantTxnNo", "CurrencyCode", "MerchantID", "SecureToken"}) {
            // A fresh full map on each pass, so exactly one required key is missing at a time.
            Map<String, String> params = GatewayFixture.params("100", "TXN-MISSING", null);
            params.remove(key);
            // A rejected call returns null, and code 4 is already in responses when the call
            // returns, with no looper idling.
            assertNull(LannoNexSdk.makePayment(host, params, "DIALOG", listener));
            assertEquals(key, "4 {}", responses.remove(0));
            // A rejected call starts no PaymentsOption activity.
            assertNull(key, shadowOf(host).getNextStartedActivity());
        }
        // All keys are present, but the mode is matched case-sensitively, so "dialog" is also
        // answered with code 4.
        LannoNexSdk.makePayment(host, GatewayFixture.params("100", "TXN-MODE", null), "dialog", listener);
        assertEquals("4 {}", responses.remove(0));
    }

    @Test
    public void backOffersCancelAndDoNotCancelKeepsThePaymentOpen() throws Exception {
        GatewayFixture f = GatewayFixture.start();
        try {
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            LannoNexSdk.makePayment(host, GatewayFixture.params("100", "TXN-BACK", null), "DIALOG", listener);
            ActivityController<PaymentsOption> dialog =
                    Robolectric.buildActivity(PaymentsOption.class, shadowOf(host).getNextStartedActivity()).setup();

            dialog.get().onBackPressed();
            AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The negative button dismisses only the confirmation. waitFor idles the looper so the
            // dismissal is processed before the checks.
            confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            GatewayFixture.waitFor(() -> !confirm.isShowing(), "the confirmation to close");
            assertFalse(dialog.get().isFinishing());
            // No response is reported, unlike after the positive button.
            assertTrue(responses.isEmpty());
        } finally {
            f.stop();
        }
    }

    @Test
    public void fragmentModeShowsTheOptionsInTheHostsFragIdContainer() throws Exception {
        GatewayFixture f = GatewayFixture.start();
        try {
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            FrameLayout container = new FrameLayout(host);
            // The id must be R.id.fragId: the SDK puts later screens into that container of the
            // host, as the click below shows.
            container.setId(R.id.fragId);
            host.setContentView(container);

            Fragment fragment = LannoNexSdk.makePayment(host, GatewayFixture.params("75.5", "TXN-FRAG", null), "FRAGMENT", listener);
            // commitNow creates the fragment's view synchronously, so the assertions can read it
            // at once.
            host.getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment).commitNow();

            assertTrue(fragment instanceof PaymentOptionsFragment);
            assertNull(shadowOf(host).getNextStartedActivity());
            assertSame(fragment.getView(), container.getChildAt(0));
            // 75.5 is shown with two decimals, as Rs. 75.50.
            assertEquals("Rs. 75.50", ((TextView) fragment.getView().findViewById(R.id.amt)).getText().toString());
            assertEquals("Standin Stores", ((TextView) fragment.getView().findViewById(R.id.merchntName)).getText().toString());
            assertEquals("card", fragment.getView().findViewById(R.id.i5).getTag(R.string.paymentOptTagID));
            // With the default settings six options are shown: slot 6 visible, slot 7 gone.
            assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.c6).getVisibility());
            assertEquals(View.GONE, fragment.getView().findViewById(R.id.c7).getVisibility());
            // Showing the options reports nothing to the listener.
            assertTrue(responses.isEmpty());

            // the options replace the fragment in the host's fragId container
            fragment.getView().findViewById(R.id.i6).performClick();
            // The click's replacement is only queued. Executing pending transactions makes it
            // visible to findFragmentById.
            host.getSupportFragmentManager().executePendingTransactions();
            assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.fragId) instanceof InvoiceProcessing);
        } finally {
            f.stop();
        }
    }

    @Test
    public void fragmentOpenedBeforeInitializationHasStoredTheOptionsInitializesAndShowsThem() throws Exception {
        GatewayFixture f = GatewayFixture.prepare();
        try {
            // first launch: setAppInfo has stored mid and appId, its login has not answered yet
            f.prefs().edit().putString("mid", GatewayFixture.MID).putString("appId", GatewayFixture.APP_KEY).commit();
            // The values were written with commit(), so they are stored before the fragment reads
            // them. prepare() stored no posOptions, so the fragment must run the initialisation
            // itself before filling the grid.
            Fragment fragment = hostFragment(GatewayFixture.params("75.5", "TXN-FIRST", null));
            // The view exists at once, but the tag on slot 5 appears only after the
            // initialisation's answers, hence the wait.
            GatewayFixture.waitFor(() -> fragment.getView() != null
                    && "card".equals(fragment.getView().findViewById(R.id.i5).getTag(R.string.paymentOptTagID)), "the options");
            assertTrue(responses.isEmpty());
        } finally {
            f.stop();
        }
    }

    @Test
    public void optionListWithNoShownTypeOpensAndATypeItLacksIsRefusedWithoutStartingIt() throws Exception {
        Properties settings = GatewayStandIn.loadSettings(null);
        // Passed into start(), so the gateway serves this merchant only nb and wallet as its
        // options.
        settings.setProperty(GatewayFixture.MID + ".paymentOptions", "nb,wallet");
        GatewayFixture f = GatewayFixture.start(settings);
        try {
            // The dialog still opens and shows the amount, and nothing is reported.
            PaymentsOption dialog = openDialog(GatewayFixture.params("100", "TXN-NB-1", null)).get();
            View options = dialog.getSupportFragmentManager().findFragmentById(R.id.fragId).getView();
            assertEquals("Rs. 100.00", ((TextView) options.findViewById(R.id.amt)).getText().toString());
            assertTrue(responses.isEmpty());

            // sms is not in this merchant's list. It is answered with code 4, and the options
            // fragment stays in place.
            dialog = openDialog(GatewayFixture.params("100", "TXN-NB-2", "sms")).get();
            // Runs any queued fragment change first, so the instanceof check cannot pass just
            // because a replacement is still pending.
            dialog.getSupportFragmentManager().executePendingTransactions();
            assertEquals(Collections.singletonList("4 {}"), responses);
            assertTrue(dialog.getSupportFragmentManager().findFragmentById(R.id.fragId) instanceof PaymentOptionsFragment);
        } finally {
            f.stop();
        }
    }

    @Test
    public void netBankingInTheMerchantsListStartsThePosPayment() throws Exception {
        Properties settings = GatewayStandIn.loadSettings(null);
        // nb is in this list, so PaymentType nb leads to the POS flow.
        settings.setProperty(GatewayFixture.MID + ".paymentOptions", "upi,card,nb,sms");
        GatewayFixture f = GatewayFixture.start(settings);
        try {
            ActivityController<PaymentsOption> dialog = openDialog(GatewayFixture.params("60", "TXN-NB-3", "nb"));
            // The POS app is started from the dialog activity only after the gateway answers, so
            // the check polls.
            GatewayFixture.waitFor(() -> shadowOf(dialog.get()).getNextStartedActivity() != null, "POS app");
            // The gateway recorded a cardpresent request carrying this payment's merchantTxnNo.
            assertEquals("TXN-NB-3", f.gateway.lastRequest("pg/api/cardpresent").get("merchantTxnNo"));
            assertTrue(responses.isEmpty());
        } finally {
            f.stop();
        }
    }

    @Test
    public void cardWithNoPosOptionsStoredStartsNoPosPayment() throws Exception {
        GatewayFixture f = GatewayFixture.start();
        try {
            // Removed after start(), so setAppInfo succeeded but the card flow finds no
            // posOptions.
            f.prefs().edit().remove("posOptions").commit();
            openDialog(GatewayFixture.params("100", "TXN-NOPOS", "card"));
            // No cardpresent request reached the gateway, and no response was reported either.
            assertNull(f.gateway.lastRequest("pg/api/cardpresent"));
            assertTrue(responses.isEmpty());
        } finally {
            f.stop();
        }
    }

    @Test
    public void resultsOfOtherTransactionsStoredWhileTheDialogIsOpenAreReportedOnceEach() throws Exception {
        GatewayFixture f = GatewayFixture.start();
        try {
            PaymentsOption dialog = openDialog(GatewayFixture.params("100", "OPEN-3", "sms")).get();
            // the device lists no task of the app
            dialog.StoreTransaction(f.context, rejected("OLD-3"), "");
            // Reported at once as code -1 with the pushed map's text, which is why the check looks
            // for merchantTxnNo=OLD-3 inside braces.
            assertEquals(1, responses.size());
            assertTrue(responses.get(0), responses.get(0).startsWith("-1 {") && responses.get(0).contains("merchantTxnNo=OLD-3"));

            // the dialog on top
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            // Puts PaymentsOption on top of the only listed task, with its class name passed as
            // the third argument.
            top.topActivity = new ComponentName(f.context, PaymentsOption.class);
            shadowOf((ActivityManager) f.context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
            dialog.StoreTransaction(f.context, rejected("OLD-4"), PaymentsOption.class.getName());
            // Two entries: OLD-4 is reported and OLD-3 is not reported a second time.
            assertEquals(2, responses.size());
            assertTrue(responses.get(1), responses.get(1).startsWith("-1 {") && responses.get(1).contains("merchantTxnNo=OLD-4"));
        } finally {
            f.stop();
        }
    }

    @Test
    public void fragmentModeWithoutAConnectionAnswersCode3() throws Exception {
        GatewayFixture f = GatewayFixture.start();
        try {
            // With no active network info, the SDK's connection check fails.
            shadowOf((ConnectivityManager) f.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            hostFragment(GatewayFixture.params("75.5", "TXN-OFFLINE", null));
            // Code 3 is already reported by the time hostFragment returns, with no waiting.
            assertEquals(Collections.singletonList("3 {}"), responses);
        } finally {
            f.stop();
        }
    }

    @Test
    public void posAdviceWhoseReplyBreaksOffEndsThePaymentWithCode2() throws Exception {
        GatewayFixture f = GatewayFixture.start();
        // the advice endpoint announces 100 bytes of body and closes after a few
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Writes 15 bytes of the 100 it announces, so the client's read of the body ends early.
        cut.createContext("/", ex -> {
            // Reads the request body first, so the client's upload completes before the reply.
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, 100);
            ex.getResponseBody().write("{\"responseCode\"".getBytes());
            ex.close();
        });
        cut.start();
        try {
            ActivityController<PaymentsOption> dialog = openDialog(GatewayFixture.params("300", "POS-CUT", "card"));
            Intent[] pogo = new Intent[1];
            // The assignment inside the condition keeps the started intent for the reply below.
            GatewayFixture.waitFor(() -> (pogo[0] = shadowOf(dialog.get()).getNextStartedActivity()) != null, "POS app");
            // Switched only after the POS app has started, so the earlier requests went to the
            // gateway and only those after the POS reply reach the cut server.
            APISettings.getApiSettings().setSaleBaseUrl("http://127.0.0.1:" + cut.getAddress().getPort() + "/");

            // Delivers the POS app's reply to the running dialog as a new intent.
            dialog.newIntent(PosAppStandIn.reply(pogo[0], true));
            GatewayFixture.waitFor(() -> !responses.isEmpty(), "the payment listener");
            // A single code 2 with an empty map, and the dialog closes.
            assertEquals(Collections.singletonList("2 {}"), responses);
            assertTrue(dialog.get().isFinishing());
        } finally {
            // Stops at once, with no delay for open exchanges.
            cut.stop(0);
            f.stop();
        }
    }

    /** makePayment in FRAGMENT mode, the fragment put into the host's fragId container. */
    private Fragment hostFragment(Map<String, String> params) {
        // A new host on each call, with a container carrying the fragId id the SDK uses.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        container.setId(R.id.fragId);
        host.setContentView(container);
        Fragment fragment = LannoNexSdk.makePayment(host, params, "FRAGMENT", listener);
        host.getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment).commitNow();
        return fragment;
    }

    /** makePayment in DIALOG mode from a host activity, then the PaymentsOption it starts. */
    private ActivityController<PaymentsOption> openDialog(Map<String, String> params) {
        // The recorded intent is what the system would have launched for makePayment.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LannoNexSdk.makePayment(host, params, "DIALOG", listener);
        return Robolectric.buildActivity(PaymentsOption.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    /** A rejected result of another transaction, as the gateway pushes it. */
    private static Map<String, String> rejected(String merchantTxnNo) {
        // Only merchantTxnNo varies between calls; the assertions find it in the reported map's
        // text.
        Map<String, String> pushed = new HashMap<>();
        pushed.put("merchantTxnNo", merchantTxnNo);
        pushed.put("merchantId", GatewayFixture.MID);
        pushed.put("responseCode", "R1002");
        pushed.put("respDescription", "Transaction rejected");
        pushed.put("txnStatus", "REJ");
        return pushed;
    }
}
