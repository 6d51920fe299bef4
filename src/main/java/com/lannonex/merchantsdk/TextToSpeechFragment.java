/*
 * Dialog fragment that inflates its layout, reads an "amount" argument, and starts a TextToSpeech
 * engine with itself as the init listener. The engine starts up asynchronously: onInit sets US
 * English on success or shows a toast on failure. The engine is shut down when the view is
 * destroyed.
 */
package com.lannonex.merchantsdk;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Locale;

public class TextToSpeechFragment extends DialogFragment implements TextToSpeech.OnInitListener {

    private TextToSpeech textToSpeech;
    Bundle dialogArguments;
    Intent intent;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_custom_dialog, container, false);

        dialogArguments = getArguments();

        intent = new Intent();
        // Copies the fragment arguments into an Intent so the amount can be read with
        // getStringExtra.
        intent.putExtras(dialogArguments);
        String amount = intent.getStringExtra("amount");

        // Throws NumberFormatException for non-numeric text and NullPointerException if "amount"
        // is missing.
        float f_amt = Float.parseFloat(amount);
        textToSpeech = new TextToSpeech(getActivity(), this);

        return view;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            textToSpeech.setLanguage(Locale.US);
        } else
            Toast.makeText(getActivity().getApplicationContext(), "Init failed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        // textToSpeech is always created in onCreateView, so it is set by the time the view is
        // destroyed.
        textToSpeech.shutdown();
        super.onDestroyView();
    }

}
