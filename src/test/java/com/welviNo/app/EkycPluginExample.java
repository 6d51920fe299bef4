package com.welviNo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.evmevel.authdemo.R;
import com.evmevel.authdemo.SplashFragment;
import com.evmevel.xop.receivers.OnDialogResultListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The plug-in's start: does the Cordova host's part (an activity, CordovaInterfaceImpl, the plug-in
 * initialised as Cordova initialises it) and calls execute() as the JavaScript bridge does, printing
 * each callback result. Run it with: mvn -B test -Dtest=EkycPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class EkycPluginExample {

    static final String CONFIG = "{\"lkValue\":\"LK-0001\",\"configUrl\":\"http://127.0.0.1:8089/config\",\"Environmentvalue\":\"PP\"}";
    static final String VALID_AADHAAR = "234567890124";

    /** Prints what the JavaScript side would receive. */
    static class PrintingCallbackContext extends CallbackContext {
        final List<PluginResult> results = new ArrayList<>();

        PrintingCallbackContext(String callbackId) {
            super(callbackId, null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            System.out.println("[EkycPluginExample] " + getCallbackId() + " -> "
                    + PluginResult.StatusMessages[pluginResult.getStatus()] + " " + pluginResult.getMessage());
            results.add(pluginResult);
        }
    }

    private AppCompatActivity activity;
    private EKYCAccessPlugin plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        plugin = new EKYCAccessPlugin();
        plugin.privateInitialize("EKYCAccessPlugin", new CordovaInterfaceImpl(activity), null, new CordovaPreferences());
    }

    private PrintingCallbackContext call(String action, String... args) throws JSONException {
        JSONArray jsArgs = new JSONArray().put(new JSONObject(CONFIG));
        for (String arg : args) {
            jsArgs.put(arg);
        }
        PrintingCallbackContext callback = new PrintingCallbackContext(action);
        assertTrue(plugin.execute(action, jsArgs, callback));
        shadowIdle();
        return callback;
    }

    private static void shadowIdle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SplashFragment shownSplash() {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof SplashFragment) {
                return (SplashFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void coolMethodEchoesTheConfiguration() throws Exception {
        PrintingCallbackContext callback = call("coolMethod");
        assertEquals(1, callback.results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), callback.results.get(0).getStatus());
        assertEquals(new JSONObject(CONFIG).toString(), callback.results.get(0).getStrMessage());
    }

    @Test
    public void authWithAnAadhaarNumberFailingItsCheckDigitReportsFailure() throws Exception {
        for (String action : new String[]{"authWithOTP", "authWithFP"}) {
            PrintingCallbackContext callback = call(action, "234567890123");
            assertEquals(action, 1, callback.results.size());
            assertEquals("failure", new JSONObject(callback.results.get(0).getMessage()).getString("status"));
        }
    }

    @Test
    public void authWithAValidNumberOpensTheSplashOnTheHostActivity() throws Exception {
        PrintingCallbackContext callback = call("authWithOTP", VALID_AADHAAR);
        SplashFragment splash = shownSplash();
        assertNotNull(splash);
        assertNotNull(splash.getView().findViewById(R.id.linear_splash));
        assertTrue(callback.results.isEmpty());
    }

    @Test
    public void otpAndKycActionsOpenTheSplash() throws Exception {
        for (String action : new String[]{"otpSend", "kycWithOTP", "kycWithFP"}) {
            call(action);
            SplashFragment splash = shownSplash();
            assertNotNull(action, splash);
            assertTrue(action, splash.isAdded());
            splash.dismissAllowingStateLoss();
            shadowIdle();
        }
    }

    @Test
    public void eachOtpSendGetsItsOwnDialogsResult() throws Exception {
        PrintingCallbackContext first = call("otpSend");
        SplashFragment firstSplash = shownSplash();
        PrintingCallbackContext second = call("otpSend");
        java.lang.reflect.Field listener = SplashFragment.class.getDeclaredField("resultListener");
        listener.setAccessible(true);
        ((OnDialogResultListener) listener.get(firstSplash)).authresponse("", "", "", "", "000", "", "RRN-1", "", "", "");
        assertEquals(1, first.results.size());
        assertEquals("RRN-1", new JSONObject(first.results.get(0).getMessage()).getString("Rrn"));
        assertTrue(second.results.isEmpty());
    }

    @Test
    public void unknownActionIsRefusedAndAMissingLicenceKeyThrows() throws Exception {
        assertFalse(plugin.execute("noSuchAction", new JSONArray().put(new JSONObject(CONFIG)), new PrintingCallbackContext("x")));
        JSONObject noKey = new JSONObject(CONFIG);
        noKey.remove("lkValue");
        try {
            plugin.execute("coolMethod", new JSONArray().put(noKey), new PrintingCallbackContext("y"));
            throw new AssertionError("expected JSONException");
        } catch (JSONException expected) {
            System.out.println("[EkycPluginExample] missing lkValue -> " + expected.getMessage());
        }
    }
}
