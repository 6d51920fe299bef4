/*
 * When the consent language changes, stops any speech in progress, rebuilds the consent text for
 * that language from the two values fixed at construction, and stores it both as the shown text
 * and as the text to speak, together with the matching locale.
 */
package com.evmevel.authdemo;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.Locale;

class LanguageSpinnerListener implements AdapterView.OnItemSelectedListener {
	final KycFragment owner;
	final Spinner spinner;
	final String firstValue;
	final String secondValue;

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		// Reads the spinner's current item rather than the position argument; both name the same
		// choice.
		String selectedLanguage = this.spinner.getSelectedItem().toString();
		Locale locale = this.owner.toLocale(selectedLanguage);
		// Speech is stopped and the icon reset first, so the old-language text does not go on
		// playing after the text changes.
		if (this.owner.speaking) {
			this.owner.tts.stop();
			this.owner.speaking = false;
			this.owner.consentAudio.setImageResource(R.drawable.audio_off);
		}
		this.owner.consentText = this.owner.buildConsentText(selectedLanguage,this.firstValue,this.secondValue);
		this.owner.locale = locale;
		this.owner.speechText = this.owner.consentText;
		this.owner.txtConsent.setText(this.owner.consentText);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

	LanguageSpinnerListener(KycFragment kycFragment, Spinner languageSpinner, String firstValue, String secondValue) {
		this.owner = kycFragment;
		this.spinner = languageSpinner;
		this.firstValue = firstValue;
		this.secondValue = secondValue;
	}
}
