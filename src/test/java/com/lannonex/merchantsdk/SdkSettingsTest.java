package com.lannonex.merchantsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);

    @After
    public void freshSdk() {
        GatewayFixture.resetSdk();
    }

    @Test
    public void setEnvTakesQaOrProdUrlsAndIgnoresOtherValues() {
        APISettings api = APISettings.getApiSettings();
        LannoNexSdk.setEnv(LannoNexSdk.PROD);
        assertEquals("https://secure.checkout.example/", api.getBaseUrl());
        assertEquals("https://secure-ptg.checkout.example/", api.getSaleBaseUrl());

        LannoNexSdk.setEnv("qa");
        LannoNexSdk.setEnv(null);
        assertEquals("https://secure.checkout.example/", api.getBaseUrl());

        LannoNexSdk.setEnv(LannoNexSdk.QA);
        assertEquals("https://qa.merchantpay.example/", api.getBaseUrl());
        assertEquals("https://qa.merchantpay.example/pg/api/generateQR", api.getGenerateQr());
        assertEquals("https://qa.merchantpay.example/pg/portal/pay/paymentInvoiceService", api.getInvoiceService());
    }

    @Test
    public void maskAndSecureHashKeepTheirInputsOutOfTheLog() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            assertEquals("XXXXXXXX9012", Utility.getMasked("123456789012"));
            Utility.prepareSecureHash("key", new TreeMap<>(Map.of("amount", "150.00", "merchantTxnNo", "TXN-SECRET-7")));
        } finally {
            System.setOut(stdout);
        }
        assertFalse(out.toString(), out.toString().contains("1234") || out.toString().contains("TXN-SECRET-7"));
    }

    @Test
    public void setMerchantNameStoresNameAndOptionalVoiceOut() {
        LannoNexSdk.setMerchantName(context, "Corner Shop");
        assertEquals("Corner Shop", prefs.getString("merchantName", null));
        assertNull(prefs.getString("voiceOut", null));

        LannoNexSdk.setMerchantName(context, "Corner Shop 2", LannoNexSdk.NO);
        assertEquals("Corner Shop 2", prefs.getString("merchantName", null));
        assertEquals("NO", prefs.getString("voiceOut", null));
    }

    @Test
    public void useAggregatorMidSwitchesPaymentPathsToHp() {
        LannoNexSdk.setEnv(LannoNexSdk.QA);
        LannoNexSdk.useAggregatorMID(context);
        APISettings api = APISettings.getApiSettings();
        String base = "https://qa.merchantpay.example/";
        assertTrue(prefs.getBoolean("useAggregatorMID", false));
        assertEquals(base + "pg/api/hp/generateQR", api.getGenerateQr());
        assertEquals(base + "pg/api/hp/sale", api.getFormActionUrl());
        assertEquals(base + "pg/api/hp/command", api.getCheckPaymentStatus());
        assertEquals(base + "pg/api/hp/getSerCharges", api.getGetSerCharges());
        assertEquals(base + "/pg/api/hp/cardpresent", api.getCredentials());
    }

    @Test
    public void posPrefAndConsumerRestrictionRejectUnknownValues() {
        for (String pos : new String[]{LannoNexSdk.POGO, LannoNexSdk.BIJLIPAY, LannoNexSdk.MOSAMBEE, LannoNexSdk.EZETAP}) {
            LannoNexSdk.setPosPref(context, pos);
        }
        assertRejected(() -> LannoNexSdk.setPosPref(context, "SQUARE"));
        assertRejected(() -> LannoNexSdk.setPosPref(context, null));

        LannoNexSdk.setTransactionRestrictForConsumerNo(context, LannoNexSdk.YES, 3);
        assertEquals("YES", prefs.getString("RestrictConsumerPayment", null));
        assertEquals("3", prefs.getString("TimeForRetry", null));
        assertRejected(() -> LannoNexSdk.setTransactionRestrictForConsumerNo(context, "yes", 3));
    }

    @Test
    public void localizedMessageMapReplacesTheDefaults() {
        Map<?, ?> defaults = LannoNexSdk.getMessage();
        assertEquals(9, defaults.size());
        assertEquals("unable to generate QR", defaults.get(13));

        Map<Integer, String> hindi = new HashMap<>();
        hindi.put(13, "QR नहीं बन सका");
        LannoNexSdk.setLocalizedMessageMap(hindi);
        assertSame(hindi, LannoNexSdk.getMessage());

        LannoNexSdk.setLocalizedMessageMap(null);
        assertEquals("unable to generate QR", LannoNexSdk.getMessage().get(13));
    }

    private static void assertRejected(Runnable call) {
        try {
            call.run();
            fail("expected InvalidParameterException");
        } catch (InvalidParameterException expected) {
        }
    }
}
