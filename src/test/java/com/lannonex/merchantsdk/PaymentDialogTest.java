package com.lannonex.merchantsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentDialogTest {

    private final List<String> responses = new ArrayList<>();
    private final LannoNexSdk.IAppPaymentResponseListener listener = (code, response) -> responses.add(code + " " + response);

    @Test
    public void anyMissingRequiredParamAnswersCode4AtOnce() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        for (String key : new String[]{"Amount", "MerchantTxnNo", "CurrencyCode", "MerchantID", "SecureToken"}) {
            Map<String, String> params = GatewayFixture.params("100", "TXN-MISSING", null);
            params.remove(key);
            assertNull(LannoNexSdk.makePayment(host, params, "DIALOG", listener));
            assertEquals(key, "4 {}", responses.remove(0));
            assertNull(key, shadowOf(host).getNextStartedActivity());
        }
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
            confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            GatewayFixture.waitFor(() -> !confirm.isShowing(), "the confirmation to close");
            assertFalse(dialog.get().isFinishing());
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
            container.setId(R.id.fragId);
            host.setContentView(container);

            Fragment fragment = LannoNexSdk.makePayment(host, GatewayFixture.params("75.5", "TXN-FRAG", null), "FRAGMENT", listener);
            host.getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment).commitNow();

            assertTrue(fragment instanceof PaymentOptionsFragment);
            assertNull(shadowOf(host).getNextStartedActivity());
            assertSame(fragment.getView(), container.getChildAt(0));
            assertEquals("Rs. 75.50", ((TextView) fragment.getView().findViewById(R.id.amt)).getText().toString());
            assertEquals("Standin Stores", ((TextView) fragment.getView().findViewById(R.id.merchntName)).getText().toString());
            assertEquals("card", fragment.getView().findViewById(R.id.i5).getTag(R.string.paymentOptTagID));
            assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.c6).getVisibility());
            assertEquals(View.GONE, fragment.getView().findViewById(R.id.c7).getVisibility());
            assertTrue(responses.isEmpty());

            // the options replace the fragment in the host's fragId container
            fragment.getView().findViewById(R.id.i6).performClick();
            host.getSupportFragmentManager().executePendingTransactions();
            assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.fragId) instanceof InvoiceProcessing);
        } finally {
            f.stop();
        }
    }
}
