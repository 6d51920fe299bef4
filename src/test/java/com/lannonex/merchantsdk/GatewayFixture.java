// Test helper: the gateway stand-in on 127.0.0.1 and the SDK set up against it as a merchant app does before makePayment.
package com.lannonex.merchantsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.GatewayStandIn;

/**
 * Each instance owns one running GatewayStandIn on a free loopback port and leaves the SDK's
 * statics pointed at it. Callers must end with stop(), usually in a finally block, or the server
 * keeps running and the next test inherits the SDK's settings.
 */
public class GatewayFixture {

    /**
     * Used both by setAppInfo in start() and by params(). start() asserts that the gateway answers
     * 0000 for MID and APP_KEY, and per-merchant settings keys such as MID + ".paymentOptions" are
     * built from MID.
     */
    public static final String MID = "T_20001", APP_KEY = "STANDIN-APP-KEY-0001", SECURE_TOKEN = "standin-secure-token-01";
    /** A self-signed certificate (CN=Standin Merchant App) registered as the app's signing certificate. */
    static final String APP_CERT = "MIIBVjCB/qADAgECAgkAssOYaE9BpuwwCgYIKoZIzj0EAwIwHzEdMBsGA1UEAxMUU3RhbmRpbiBNZXJjaGFudCBBcHAwIBcN"
            + "MjYxMjE1MjMxMjI0WhgPMjEyNjExMjEyMzEyMjRaMB8xHTAbBgNVBAMTFFN0YW5kaW4gTWVyY2hhbnQgQXBwMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcD"
            + "QgAEPrcIKpeLCNDBnsnj3c9xo/wUYaa6tFfiIxvAzGShc5TTghOZ/H7dDfJgyCZ2UKyLsjda0q6VAwc2x/Fv6TDdIaMhMB8wHQYDVR0OBBYEFB2/IdQY"
            + "rdb05vv8D1HwokFIe1cFMAoGCCqGSM49BAMCA0cAMEQCIHlHYP/4RfKOjspgfTddWdp3xcSAHvd2uCt8vgiIYY1PAiAxqMozjIsYrr8tjhmyOKnDe7P5"
            + "a98p2PXqoXslphdW0g==";

    public final GatewayStandIn gateway;
    /**
     * Robolectric's application: the registered signature, the SDK prefs read by prefs() and the
     * system services that tests shadow all hang off it.
     */
    public final Context context = RuntimeEnvironment.getApplication();

    /**
     * resetSdk() runs first so nothing from an earlier test in the same sandbox survives. Port 0
     * lets the server pick a free port, which getBaseUrl() then reports. The base URLs are set
     * only after resetSdk(), because it replaces the APISettings instance.
     */
    private GatewayFixture(Properties settings) throws IOException {
        resetSdk();
        gateway = new GatewayStandIn(0, settings);
        gateway.start();
        LannoNexSdk.setEnv(LannoNexSdk.QA);
        APISettings.getApiSettings().setBaseUrl(gateway.getBaseUrl());
        APISettings.getApiSettings().setSaleBaseUrl(gateway.getBaseUrl());
        LannoNexSdk.setMerchantName(context, "Standin Stores");
        registerAppSignature(context);
    }

    /** The host's part under Robolectric: the SDK reads packageInfo.signatures[0] as its user id. */
    public static void registerAppSignature(Context context) {
        // Replaces the signatures array of the package info kept by the shadow package manager
        // with one Signature built from the Base64-decoded certificate, so signatures[0] holds the
        // same bytes in every test.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature(Base64.getDecoder().decode(APP_CERT))};
    }

    /** The stand-in started and the SDK pointed at it; setAppInfo not called yet. */
    public static GatewayFixture prepare() throws IOException {
        return new GatewayFixture(GatewayStandIn.loadSettings(null));
    }

    /** prepare(), then setAppInfo for MID, waiting for onSuccess and the stored payment and POS options. */
    public static GatewayFixture start() throws IOException {
        return start(GatewayStandIn.loadSettings(null));
    }

    /** start() against a gateway with the given settings (see merchants.properties). */
    public static GatewayFixture start(Properties settings) throws IOException {
        GatewayFixture f = new GatewayFixture(settings);
        // A one-element array, because the anonymous listener cannot assign to a captured local.
        // Null means no callback yet.
        final String[] result = new String[1];
        LannoNexSdk.setAppInfo(MID, APP_KEY, f.context, new LannoNexSdk.IAppInitializationListener() {
            @Override
            public void onSuccess(String message) {
                result[0] = "onSuccess " + message;
            }

            @Override
            public void onFailure(String message) {
                result[0] = "onFailure " + message;
            }
        });
        // Waits for both the callback and the stored posOptions. The payment tests read posOptions
        // from prefs, so returning on the callback alone would leave them racing the SDK's store.
        waitFor(() -> result[0] != null && f.prefs().getString("posOptions", null) != null, "setAppInfo");
        // Prefixing the outcome puts an onFailure message into the assertion's diff, so a failure
        // is not just a bare mismatch.
        assertEquals("onSuccess 0000", result[0]);
        return f;
    }

    public android.content.SharedPreferences prefs() {
        // Same file name and private mode as the SDK's own store, so tests can read keys such as
        // posOptions, or pre-seed mid and appId.
        return context.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
    }

    /** Amount, MerchantTxnNo, CurrencyCode 356, MerchantID, SecureToken, and PaymentType unless null. */
    public static Map<String, String> params(String amount, String merchantTxnNo, String paymentType) {
        // A new mutable map per call, so a test can remove a required key without touching another
        // call's map.
        Map<String, String> p = new HashMap<>();
        p.put("Amount", amount);
        p.put("MerchantTxnNo", merchantTxnNo);
        p.put("CurrencyCode", "356");
        p.put("MerchantID", MID);
        p.put("SecureToken", SECURE_TOKEN);
        if (paymentType != null) {
            p.put("PaymentType", paymentType);
        }
        return p;
    }

    /** Idles the main looper until done (at most 10 s), for answers arriving on OkHttp's threads. */
    public static void waitFor(BooleanSupplier done, String what) {
        // A wall-clock deadline 10 000 ms after the first pass.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Network answers are posted to the paused main looper and run only when it is idled,
            // so idling comes before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Fails only after a check that saw the condition false past the deadline; a condition
            // that turns true on the last pass still returns.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // Gives the background threads time between passes. An interrupt ends the wait as
                // a test failure.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A server for one of the SDK's requests that answers only when the test says, e.g. after the user has left. */
    public static final class HeldServer implements Closeable {
        /**
         * Bound only to the loopback address, on a free port, with a backlog of 5 pending
         * connections.
         */
        private final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        private final List<Socket> taken = new ArrayList<>();

        public HeldServer() throws IOException {
            // accept() in answer() or drop() throws SocketTimeoutException if the SDK has not
            // connected within 10 s.
            server.setSoTimeout(10_000);
        }

        public String url() {
            return "http://127.0.0.1:" + server.getLocalPort() + "/";
        }

        /** Answers the waiting request with HTTP 200 and this JSON. */
        public void answer(String json) throws IOException {
            // Blocks until the SDK connects. The request itself is never read, so this reply goes
            // to whichever request arrives first.
            Socket s = server.accept();
            // Kept open until close(), so the connection does not end before the client has read
            // the response.
            taken.add(s);
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            // Content-Length tells the client where the body ends, because the socket stays open
            // after the write.
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        }

        /** Drops the waiting request's connection and takes no more: the SDK sees a network failure. */
        public void drop() throws IOException {
            // Accepts and at once closes the pending connection, then closes the listener so that
            // any retry is refused.
            server.accept().close();
            server.close();
        }

        @Override
        public void close() throws IOException {
            // Closes each answered connection before the listener. After drop() the listener is
            // already closed.
            for (Socket s : taken) {
                s.close();
            }
            server.close();
        }
    }

    public void stop() {
        gateway.stop();
        // Resets after stopping, so the next test starts from fresh SDK statics even if it builds
        // no fixture.
        resetSdk();
    }

    /** The SDK's statics outlive a test in Robolectric's shared sandbox: back to those of a new app process. */
    public static void resetSdk() {
        try {
            // The field is private and static, hence the reflection and the null target. A renamed
            // field shows up here as an AssertionError.
            java.lang.reflect.Field app = LannoNexSdk.class.getDeclaredField("application");
            app.setAccessible(true);
            app.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // A fresh APISettings drops the base URLs pointed at the gateway. The message map and the
        // static PaymentsOption instance are cleared too.
        APISettings.setApiSettings(new APISettings());
        LannoNexSdk.setLocalizedMessageMap(null);
        PaymentsOption.paymentsOption = null;
    }
}
