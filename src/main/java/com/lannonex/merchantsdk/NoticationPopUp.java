/*
 * Activity that shows a transaction result: it reads fields from the launching intent's extras
 * into text views and titles the screen from the transPorC flag. It also loads a QR string saved
 * in the "AppSdk" preferences under the transaction number.
 */
package com.lannonex.merchantsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class NoticationPopUp extends Activity
{
    TextView titleView;
    TextView txnStatusView;
    TextView dateView;
    TextView merchantRefView;
    TextView paymentIdView;

    String responseCode="";
    String paymentDateTime="";
    String merchantTxnNo="";
    String paymentId="";
    SharedPreferences prefs;
    String  transactionType="";
    String description="";
    /**
     * Static, and cleared in onDestroy.
     */
    public static ProgressDialog paydialog;
    String merchantId="";

    String qrCode="";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sucess_popup);

        prefs = getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
        paydialog = new ProgressDialog(this);
        paydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        paydialog.setMessage("Please wait..");
        paydialog.setIndeterminate(true);
        paydialog.setCanceledOnTouchOutside(false);

        Button refundButton=(Button)findViewById(R.id.refundButon);
        // INVISIBLE hides the button but keeps its space in the layout.
        refundButton.setVisibility(View.INVISIBLE);

        // Each of these extras is dereferenced with toString, so the launching intent must supply
        // respCode, paymentDateTime, merchantTxnNo, paymentID, transPorC, merchantId and desp, or
        // onCreate throws NullPointerException.
        if(getIntent().getExtras().getSerializable("respCode").toString() !=null)
        {
            responseCode= getIntent().getExtras().getSerializable("respCode").toString();
        }
        if(getIntent().getExtras().getSerializable("paymentDateTime").toString() !=null)
        {
           paymentDateTime= getIntent().getExtras().getSerializable("paymentDateTime").toString();
        }
        if(getIntent().getExtras().getSerializable("merchantTxnNo").toString() !=null)
        {
            merchantTxnNo= getIntent().getExtras().getSerializable("merchantTxnNo").toString();
        }
        if(getIntent().getExtras().getSerializable("paymentID").toString() !=null)
        {
            paymentId= getIntent().getExtras().getSerializable("paymentID").toString();
        }

        if(getIntent().getExtras().getSerializable("transPorC").toString() !=null)
        {
            transactionType= getIntent().getExtras().getSerializable("transPorC").toString();
        }
        if(getIntent().getExtras().getSerializable("merchantId").toString() !=null)
        {
            merchantId= getIntent().getExtras().getSerializable("merchantId").toString();
        }
        if(getIntent().getExtras().getSerializable("desp").toString() !=null)
        {
            description= getIntent().getExtras().getSerializable("desp").toString();
        }

        // Must run after merchantTxnNo is read from the extras, because it forms the key; the
        // result is null when no QR is stored.
        qrCode= prefs.getString("Qr_"+merchantTxnNo, null);

         titleView = (TextView)findViewById(R.id.txtTitle);
         txnStatusView = (TextView)findViewById(R.id.txnStatus);
         dateView = (TextView)findViewById(R.id.dateIdValue);
         merchantRefView = (TextView)findViewById(R.id.MerchantRefNoValue);
         paymentIdView = (TextView)findViewById(R.id.paymentIdValue);

        // "C" gives "Current Transaction", "P" gives "Old Transaction", and any other value keeps
        // the layout's title.
        if(transactionType.equals("C"))
        {
            titleView.setText("Current Transaction");
        }
        else if(transactionType.equals("P"))
        {
            titleView.setText("Old Transaction");

        }
        // The status line shows the desp extra, not the response code.
        txnStatusView.setText(description);
        dateView.setText(paymentDateTime);
        merchantRefView.setText(merchantTxnNo);
        paymentIdView.setText(paymentId);


    }

    @Override
    protected void onDestroy() {
        paydialog = null;
        super.onDestroy();
    }

    /**
     * The public void method with a View parameter matches the signature Android requires for an
     * onClick handler declared in layout XML.
     */
    public void CloseActivity(View view) {
        finish();
    }

    @Override
    public  void onBackPressed()
    {
        // Back closes the screen the same way as CloseActivity.
        finish();
    }

}
