/*
 * Calls onPreExecute and onPostExecute of AuthAsyncTask, KycVerifyTask and DemoAuthTask directly,
 * as well as UserConsentCallback.onResponse, with the fields their background steps would leave.
 * Each failure path must report once through authresponse with err 500 or 404 and then close its
 * screen. Screens are opened as in AuthScreensTest and share its RecordingListener, TXN and
 * CONFIG. assertReportedAndClosed clears the reports at the end, so several cases can run in one
 * test.
 */
package com.evmevel.authdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.evmevel.zenx.gateway.api.sdk.AuaKuaResponse;

import java.util.List;

import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

/**
 * The post steps of the background tasks and the consent callback, fed the states their calls leave
 * (the calls themselves stop at the SDK's hidden strings before any request).
 */
@RunWith(RobolectricTestRunner.class)
public class AuthTasksTest {

    static final String TXN = AuthScreensTest.TXN;

    private AppCompatActivity activity;
    /**
     * One listener per test instance records reports from every screen opened in that test.
     */
    private final AuthScreensTest.RecordingListener listener = new AuthScreensTest.RecordingListener();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private <T extends DialogFragment> T show(T fragment) {
        fragment.show(activity.getFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.isAdded());
        return fragment;
    }

    private AuthFragment openAuth() {
        AuthFragment fragment = new AuthFragment();
        fragment.setArguments(activity, "LK-0001", "04", "02", "Demo Merchant", "", "Authentication", "PP", TXN, "Ref:" + TXN,
                AuthScreensTest.CONFIG, "", "", "", "", "", "234567890124", listener);
        return show(fragment);
    }

    private KycFragment openKyc() {
        KycFragment fragment = new KycFragment();
        fragment.setArguments(activity, "LK-0001", "04", "05", "Demo Merchant", "", "eKYC", "PP", TXN, "Ref:" + TXN,
                AuthScreensTest.CONFIG, "", "", "", "", "", listener);
        return show(fragment);
    }

    private DemoDataFragment openDemo() {
        DemoDataFragment fragment = new DemoDataFragment();
        // The request id is TXN here too, so a report from this screen carries the same rrn as the
        // auth and KYC screens.
        fragment.setArguments(activity, "TOKEN-1", "", "DEMO", "Acme", "", "", "PP", TXN, "REF-1",
                AuthScreensTest.CONFIG, "TXN-1", "12.97", "77.59", "Asha", "9876543210", listener);
        return show(fragment);
    }

    /** What Authentication returns when its request fails, e.g. with the device offline. */
    private static AuaKuaResponse failedCall() {
        // Status 500 is the err every task test expects to be reported. The empty response string
        // gives the task no reply body.
        AuaKuaResponse response = new AuaKuaResponse();
        response.setStatus(500);
        response.setStatusDescription("connect failed");
        response.setResponse("");
        return response;
    }

    /** The screen reports the failure once, with its request id and the given code, and closes. */
    private void assertReportedAndClosed(String what, DialogFragment fragment, String err) {
        // Idled first because closing the dialog is a fragment transaction that runs on the
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(what, List.of("auth rrn=" + TXN), listener.reports);
        assertEquals(what, err, listener.lastErr);
        assertFalse(what, fragment.isAdded());
        // Cleared so the next case in the same test starts with an empty list.
        listener.reports.clear();
    }

    @Test
    public void aCallThatThrewIsReportedAndTheScreenCloses() {
        AuthFragment auth = openAuth();
        AuthAsyncTask authTask = new AuthAsyncTask(auth, auth, activity);
        // Called in the order AsyncTask would use: onPreExecute runs before onPostExecute.
        authTask.onPreExecute();
        // A non-null result string is the path for a call that threw. Even so, err must come out
        // as 500 and the screen must close.
        authTask.onPostExecute("connect failed");
        assertReportedAndClosed("auth", auth, "500");

        KycFragment kyc = openKyc();
        KycVerifyTask kycTask = new KycVerifyTask(kyc, kyc, activity);
        kycTask.onPreExecute();
        kycTask.onPostExecute("connect failed");
        assertReportedAndClosed("kyc", kyc, "500");

        DemoDataFragment demo = openDemo();
        DemoAuthTask demoTask = new DemoAuthTask(demo, demo, activity);
        demoTask.onPreExecute();
        demoTask.onPostExecute("connect failed");
        assertReportedAndClosed("demo", demo, "500");
    }

    @Test
    public void aFailedCallOnAStepWithoutAStatusCheckIsReportedAndTheScreenCloses() {
        AuthFragment auth = openAuth();
        AuthAsyncTask authTask = new AuthAsyncTask(auth, auth, activity);
        authTask.onPreExecute();
        // With a null result the outcome comes from authResponse. Setting authType to FMR selects
        // the step that, going by the test's name, has no status check.
        authTask.authType = "FMR";
        authTask.authResponse = failedCall();
        authTask.onPostExecute(null);
        assertReportedAndClosed("auth", auth, "500");

        // Both FMR and an empty serType are tried, each on a newly opened screen because each run
        // closes it.
        for (String serType : new String[]{"FMR", ""}) {
            KycFragment kyc = openKyc();
            KycVerifyTask kycTask = new KycVerifyTask(kyc, kyc, activity);
            kycTask.onPreExecute();
            kycTask.serType = serType;
            kycTask.authResponse = failedCall();
            kycTask.onPostExecute(null);
            assertReportedAndClosed("kyc " + serType, kyc, "500");
        }

        DemoDataFragment demo = openDemo();
        DemoAuthTask demoTask = new DemoAuthTask(demo, demo, activity);
        demoTask.onPreExecute();
        // DEMO is the authType for DemoAuthTask's path.
        demoTask.authType = "DEMO";
        demoTask.authResponse = failedCall();
        demoTask.onPostExecute(null);
        assertReportedAndClosed("demo", demo, "500");
    }

    @Test
    public void aConsentAnswerWithoutABodyIsReportedAndTheSplashCloses() {
        SplashFragment splash = new SplashFragment();
        // SplashFragment takes the configuration URL first. The loopback address is never
        // requested here, because the test calls onResponse itself.
        splash.setArguments(activity, "http://127.0.0.1:8089/config", "LK-0001", "PP", "04", "02", TXN, "Ref:" + TXN,
                "", "", "", "", "", listener);
        show(splash);
        // The callback is handed this showing dialog and must dismiss it on this path.
        ProgressDialog progress = new ProgressDialog(activity);
        progress.show();
        // A null Call with a 404 error response and an empty body. The HTTP code, 404, is expected
        // as err.
        new UserConsentCallback(splash, progress).onResponse(null, Response.error(404, ResponseBody.create(null, "")));
        assertFalse(progress.isShowing());
        assertReportedAndClosed("consent", splash, "404");
    }
}
