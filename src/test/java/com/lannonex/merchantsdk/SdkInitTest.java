package com.lannonex.merchantsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {

    private GatewayFixture f;
    private String heard;

    private final LannoNexSdk.IAppInitializationListener listener = new LannoNexSdk.IAppInitializationListener() {
        @Override
        public void onSuccess(String message) {
            heard = "onSuccess " + message;
        }

        @Override
        public void onFailure(String message) {
            heard = "onFailure " + message;
        }
    };

    @After
    public void stopGateway() {
        f.stop();
    }

    private String setAppInfo(String mid) {
        heard = null;
        LannoNexSdk.setAppInfo(mid, GatewayFixture.APP_KEY, f.context, listener);
        GatewayFixture.waitFor(() -> heard != null, "the init listener");
        return heard;
    }

    @Test
    public void setAppInfoLogsInWithAppSignatureAndStoresTokenAndOptions() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            f = GatewayFixture.start();
        } finally {
            System.setOut(stdout);
        }
        // the login reply's certificate id stays out of the log
        assertFalse(out.toString(), out.toString().contains("20301231"));
        StringBuilder userId = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA1").digest(Base64.getDecoder().decode(GatewayFixture.APP_CERT))) {
            userId.append(String.format("%02X:", b));
        }
        userId.setLength(userId.length() - 1);
        userId.append("COM.LANNONEX.MERCHANTSDK");

        assertEquals(userId.toString(), f.prefs().getString("sdkuserId", null));
        assertEquals(userId.toString(), f.gateway.lastRequest("merapp/login").get("userID"));
        assertEquals(3, f.prefs().getString("jwtTokenNew", "").split("\\.").length);
        assertEquals("upi,bharatqr,aadhaar,googlepay,card,sms", f.prefs().getString("paymentopt", null));
        assertEquals("POGO", f.prefs().getString("posOptions", null));
    }

    @Test
    public void unknownMerchantGetsOnFailure201() throws Exception {
        f = GatewayFixture.prepare();
        assertEquals("onFailure 201", setAppInfo("T_99999"));
    }

    @Test
    public void unreachableGatewayGetsOnFailure504() throws Exception {
        f = GatewayFixture.prepare();
        f.gateway.stop();
        assertEquals("onFailure 504", setAppInfo(GatewayFixture.MID));
    }

    @Test
    public void tokenNotExpiredSkipsTheLoginAndAnExpiredOneLogsInAgain() throws Exception {
        f = GatewayFixture.start();
        Map<String, String> login = f.gateway.lastRequest("merapp/login");
        Map<String, String> options = f.gateway.lastRequest("merapp/secure/getPaymentOpts");

        assertEquals("onSuccess 0000", setAppInfo(GatewayFixture.MID));
        assertSame(login, f.gateway.lastRequest("merapp/login"));
        assertNotSame(options, f.gateway.lastRequest("merapp/secure/getPaymentOpts"));

        String expired = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString("{\"exp\":1000}".getBytes()) + ".x";
        f.prefs().edit().putString("jwtTokenNew", expired).commit();
        assertEquals("onSuccess 0000", setAppInfo(GatewayFixture.MID));
        assertNotSame(login, f.gateway.lastRequest("merapp/login"));
    }

    @Test
    public void tokenRefusedByTheGatewayLogsInAgainAndTellsTheCaller() throws Exception {
        f = GatewayFixture.start();
        Map<String, String> login = f.gateway.lastRequest("merapp/login");
        // not expired by its claim, but the gateway answers the options request with 403
        String refused = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString("{\"exp\":4102444800}".getBytes()) + ".x";
        f.prefs().edit().putString("jwtTokenNew", refused).commit();

        assertEquals("onSuccess 0000", setAppInfo(GatewayFixture.MID));
        assertNotSame(login, f.gateway.lastRequest("merapp/login"));
    }
}
