/*
 * Runs a portrait camera screen that scans a barcode, cuts an Aadhaar number and a name out of its
 * text, hands both to AadhaarProcessing and closes. The camera is live only between onResume and
 * onPause, and handleResult receives each scan. A flash button drives the torch through
 * toggleflash.
 */
package com.lannonex.merchantsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class AadharCardScanner extends Activity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;
    String amount;
    /**
     * Tracks the torch state here and starts off; toggleflash flips it on each press.
     */
    boolean flashOn = false;
    ImageButton flashButton;
    AadhaarProcessing aadhaarProcessing = new AadhaarProcessing();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_aadhar_scanner);
        FrameLayout contentFrame = findViewById(R.id.content_frame);

        flashButton = (ImageButton) findViewById(R.id.flashId);
        scannerView = new ZXingScannerView(this);

        contentFrame.addView(scannerView);

        // The amount extra is optional; when it is absent, amount stays null.
        if (getIntent().getSerializableExtra("amnt") != null)
            amount = getIntent().getSerializableExtra("amnt").toString();

    }

    public void onBackPressed() {

        finish();


    }


    public void onCLick(View view) {

        Toast.makeText(AadharCardScanner.this, "Hello Android", Toast.LENGTH_SHORT).show();
    }

    /**
     * Each press flips flashOn, sets the camera torch to match and swaps the button icon between
     * the on and off drawables.
     */
    public void toggleflash(View view) {

        if (flashOn == false) {

            flashOn = true;
            flash(true);
            flashButton.setBackgroundResource(R.drawable.flashon);
        } else {

            flash(false);
            flashOn = false;
            flashButton.setBackgroundResource(R.drawable.flashoff);
        }

    }

    public void flash(boolean set) {

        scannerView.setFlash(set);


    }


    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        scannerView.startCamera();          // Start camera on resume

    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();           // Stop camera on pause
    }

    /**
     * Takes the text between "uid" and "name" and the text between "name" and "gender"; the +4 and
     * +5 skip the key plus one following character. For text like uid="1234" name="A B"
     * gender="M", the first cut is "1234" with its quotes and trailing space, which trim and quote
     * removal reduce to 1234.
     */
    @Override
    public void handleResult(Result rawResult) {
        String aadhaar = "";
        String name = "";

        Intent returnIntent = new Intent();
        System.out.println("Aadhar.." + rawResult.getBarcodeFormat());
        try {
            aadhaar = rawResult.toString().substring(rawResult.toString().indexOf("uid") + 4, rawResult.toString().indexOf("name"));
            aadhaar = aadhaar.trim();
            aadhaar = aadhaar.replace("\"", "");
            name = rawResult.toString().substring(rawResult.toString().indexOf("name") + 5, rawResult.toString().indexOf("gender"));
            name = name.trim();
            name = name.replace("\"", "");
            setResult(1, returnIntent);

            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
            aadhaarProcessing.aadharCardResponse(aadhaar, name);
            finish();
        } catch (Exception e) {
            // When the text lacks "name" or "gender", indexOf returns -1 and substring throws; the
            // screen then closes and relaunches itself with the same intent, so scanning starts
            // over.
            e.printStackTrace();
            finish();
            startActivity(getIntent());
        }
    }
}
