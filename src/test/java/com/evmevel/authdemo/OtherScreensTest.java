/*
 * Drives the install prompt and the iris licence dialog on a plain Robolectric activity, with no
 * network or device behind them. Each install test opens the prompt through openInstall, which
 * passes a fixed set of arguments and a recording listener and then drains the main looper so the
 * dialog is really showing before any button is pressed. After each click the looper is drained
 * again, and the test then checks what the activity started, whether the fragment was removed and
 * what the listener recorded.
 */
package com.evmevel.authdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evmevel.xop.scanners.InstallScreen;
import com.evmevel.xop.utills.AarConstants;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * InstallScreen, opened with the setArguments call SplashFragment.navigateByType makes when the
 * capture app is missing (the way there is stopped by a hidden string), and the Samsung iris
 * licence screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * TXN goes in as the transaction argument and comes back in the reference string and in the
     * report the listener records on cancel.
     */
    static final String TXN = "TXN0001";

    private AppCompatActivity activity;
    /**
     * JUnit builds a new instance for each test, so each test starts with an empty recording
     * listener. Only the loop in the cancel test has to clear it itself.
     */
    private final AuthScreensTest.RecordingListener listener = new AuthScreensTest.RecordingListener();

    @Before
    public void setUp() {
        // setup() takes the activity to the resumed state, so dialogs shown on its fragment
        // manager attach at once.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static void idle() {
        // Showing and dismissing a dialog fragment are posted to the main looper. Without this
        // drain, isAdded and the dialog buttons would still show the state from before the call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private InstallScreen openInstall(String captureMode) {
        InstallScreen screen = new InstallScreen();
        // captureMode is the only argument the tests vary, and it decides whether a store page is
        // offered. The number 234567890124 is the one the validator test accepts.
        screen.setArguments(activity, "http://127.0.0.1/config", "LK-0001", null, null, null, null, null, null, "PP",
                captureMode, "02", TXN, "Ref:" + TXN, "", "", "", "", "234567890124", listener);
        // getFragmentManager is the platform fragment manager of the activity, not the support
        // one.
        screen.show(activity.getFragmentManager(), "");
        idle();
        assertTrue(screen.isAdded());
        return screen;
    }

    @Test
    public void installScreenOffersTheCaptureAppsStorePage() {
        InstallScreen screen = openInstall(AarConstants.MANTRA_SCANNER);
        ((AlertDialog) screen.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The drain makes sure the dismissal and the view intent have both happened before they
        // are checked.
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The started intent must carry the store path constant as its data. Opening the store
        // must not count as a cancel, so the listener stays empty.
        assertEquals(AarConstants.MANTRA_PATH, started.getDataString());
        assertFalse(screen.isAdded());
        assertTrue(listener.reports.isEmpty());
    }

    @Test
    public void installScreenCancelReportsToTheListener() {
        // A mode with a known store page and an unknown mode must both end the same way when
        // Cancel is pressed.
        for (String captureMode : new String[]{AarConstants.MANTRA_SCANNER, "unknown"}) {
            // The same listener is used across iterations, so its reports are cleared each time
            // round.
            listener.reports.clear();
            InstallScreen screen = openInstall(captureMode);
            AlertDialog dialog = (AlertDialog) screen.getDialog();
            if (!captureMode.equals(AarConstants.MANTRA_SCANNER)) {
                // no store page known for it: only Cancel is offered
                assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
            }
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            // Exactly one report naming the transaction and the cancel error code are expected,
            // and no activity may be started.
            assertEquals(List.of("auth rrn=" + TXN), listener.reports);
            assertEquals(AarConstants.Error_for_cancel, listener.lastErr);
            assertFalse(screen.isAdded());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void samsungIrisLicenceScreenShowsItsLayout() {
        SamsungIrisLicenseActivation screen = new SamsungIrisLicenseActivation();
        screen.setArguments(activity);
        screen.show(activity.getFragmentManager(), "");
        idle();
        // The licence text is read from the second child of the dialog's root view, so this check
        // depends on that layout order.
        TextView licence = (TextView) ((android.view.ViewGroup) screen.getView()).getChildAt(1);
        assertEquals(activity.getString(R.string.ekyc_license), licence.getText().toString());
        assertTrue(screen.getDialog().isShowing());
    }
}
