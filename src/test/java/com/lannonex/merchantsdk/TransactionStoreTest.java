package com.lannonex.merchantsdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransactionStoreTest {

    @Test
    public void completePaymentStoresTransactionFoundByRefNoAndDate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, String> txn = new HashMap<>();
        txn.put("responseCode", "0000");
        txn.put("respDescription", "Successfully Paid");
        txn.put("merchantId", "T_00001");
        txn.put("merchantTxnNo", "TXN-42");
        txn.put("paymentDateTime", "20261215101500");
        txn.put("amount", "150.00");

        LannoNexSdk.completePayment(context, txn);

        JSONArray byRef = LannoNexSdk.getPaymentTransactionByTransRefNo(context, "TXN-42");
        assertEquals(1, byRef.length());
        assertEquals("0000", byRef.getJSONObject(0).getString("responseCode"));
        assertEquals("150.00", byRef.getJSONObject(0).getString("amount"));

        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JSONArray byDate = LannoNexSdk.getPaymentTransactions(context, today, today);
        assertEquals(1, byDate.length());
        assertEquals("TXN-42", byDate.getJSONObject(0).getString("merchantTxnNo"));
        assertEquals(0, LannoNexSdk.getPaymentTransactions(context, "2000-01-01", "2000-01-02").length());
    }
}
