package com.lannonex.merchantsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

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
        txn.put("token", "TOKEN-SECRET-42");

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
        // the lookups keep the stored token out of the device log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("TOKEN-SECRET-42"));
        }

        // getData's cursor is still open for its caller
        Cursor rows = new DBHelper(context).getData();
        assertTrue(rows.moveToFirst());
        assertEquals("TXN-42", rows.getString(rows.getColumnIndex("merchantTxnNo")));
        rows.close();
    }

    @Test
    public void upgradeRecreatesTheTransactionsTable() {
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        assertEquals(0, helper.numberOfRows());
    }
}
