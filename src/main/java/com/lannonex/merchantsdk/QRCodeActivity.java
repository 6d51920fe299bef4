/*
 * Shows a payment string as a QR code. The qrType extra picks the UPI layout for "U" and the
 * default QR layout otherwise, and the qrstring extra is drawn and kept for openUri to hand to
 * another app. Once the bitmap is set, the PaymentOptions dialog is dismissed, and back returns
 * result 0.
 */
package com.lannonex.merchantsdk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Iterator;
import java.util.Set;

public class QRCodeActivity extends AppCompatActivity  {
    /**
     * Kept so openUri launches the same string that was drawn; it stays null when no qrstring
     * extra came in.
     */
    String qrString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only "U" selects upi_activity; any other value, or no extra, uses activity_qr. Both
        // layouts must contain logosCardView and qrImage, because they are looked up without
        // checks.
        if( getIntent().getSerializableExtra("qrType") != null){
            String qryType = getIntent().getSerializableExtra("qrType").toString();

            ImageView qrType = (ImageView) findViewById(R.id.qrtype);

            if(qryType.equals("U"))
            {
                setContentView(R.layout.upi_activity);
            }else {
                setContentView(R.layout.activity_qr);

            }
        } else {
            setContentView(R.layout.activity_qr);
        }


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        CardView cardView = (CardView) findViewById(R.id.logosCardView);
        // Removes the card's shadow and inner padding so the logos sit flush.
        cardView.setCardElevation(0);
        cardView.setContentPadding(0,0,0,0);

        if( getIntent().getSerializableExtra("qrstring") != null){
            qrString = getIntent().getSerializableExtra("qrstring").toString();
            displayQrCode(qrString);

        }
    }

    /**
     * Offers qrString to any app that handles ACTION_VIEW for it, with request code 2. When none
     * resolves, a toast is shown instead of the launch throwing.
     */
    public void openUri(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(qrString));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 2);
        } else {
            Toast.makeText(QRCodeActivity.this, "Application not found to perform this operation.", Toast.LENGTH_LONG).show();
        }
    }

    private void displayQrCode(String myQr) {
        generateQrCode(myQr);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2, the one openUri uses, is handled.
        if (requestCode == 2) {
            if (data != null) {
                Bundle extras = data.getExtras();

                if(extras != null){

                    Set<String> keys = extras.keySet();
                    Iterator<String> iterator = keys.iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Object value = extras.get(key);
                    }

                }
            }
        }
    }
    private void generateQrCode(String myCode) {
        Bitmap bmp = createQrBitmap(myCode);
        if (bmp != null) {
            ((ImageView) findViewById(R.id.qrImage)).setImageBitmap(bmp);
            // The dialog is dismissed only once a bitmap is shown, so an encoding failure leaves
            // it open.
            PaymentOptions.paydialog.dismiss();
        }
    }

    /**
     * Draws myCode as a 512 x 512 QR bitmap; null when it cannot be encoded. QRCodeFragment
     * draws its QR with it too.
     */
    static Bitmap createQrBitmap(String myCode) {
        QRCodeWriter writer = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = writer.encode(myCode, BarcodeFormat.QR_CODE, 512, 512);
            // Width and height are read from the matrix, so the bitmap matches whatever size the
            // writer returns.
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 is enough for two colours and uses half the memory of ARGB_8888.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // One setPixel per cell: at the requested size that is 512 × 512 = 262,144
                    // calls.
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bmp;

        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onBackPressed() {

        Intent resultIntent  = new Intent();
        // 0 is Activity.RESULT_CANCELED; the empty intent carries no extras.
        setResult (0,resultIntent);
        finish();

    }


}
