/*
 * Handles a new choice in AuthFragment's language spinner. It maps the chosen name to a Locale and
 * stops any speech in progress. It then rebuilds the consent text for that language with the
 * default code and name, shows it, and stores text and locale on the fragment for later reading
 * aloud.
 */
package com.evmevel.authdemo;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.Locale;

class AuthLanguageListener implements AdapterView.OnItemSelectedListener {
    final AuthFragment fragment;
    final String defaultCode;
    final String defaultName;
    final Spinner languageSpinner;

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    AuthLanguageListener(AuthFragment authFragment, Spinner spinner, String defaultCode, String defaultName) {
        this.fragment = authFragment;
        this.languageSpinner = spinner;
        this.defaultCode = defaultCode;
        this.defaultName = defaultName;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        String selectedLanguage = this.languageSpinner.getSelectedItem().toString();
        Locale locale = this.fragment.toLocale(selectedLanguage);
        // Stopping first keeps the old-language text from playing on; the speaking flag and icon
        // are reset here directly.
        if (this.fragment.speaking) {
            this.fragment.speech.stop();
            this.fragment.speaking = false;
            this.fragment.audioImage.setImageResource(R.drawable.audio_off);
        }
        // The same processedText is shown in consentText and copied to speechText, so the
        // displayed and spoken text match.
        this.fragment.processedText = this.fragment.applyReplacements(selectedLanguage, this.defaultCode, this.defaultName);
        this.fragment.locale = locale;
        this.fragment.speechText = this.fragment.processedText;
        this.fragment.consentText.setText(this.fragment.processedText);
    }
}
