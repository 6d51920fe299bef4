/*
 * Updates the owner's consent text, speech locale and speech text whenever a language is picked in
 * the spinner.
 */
package com.evmevel.authdemo;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.Locale;

class SpinnerLanguageListener implements AdapterView.OnItemSelectedListener {
	 final DemoDataFragment owner;
	 final Spinner spinner;
	 final String firstValue;
	 final String secondValue;

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		String selectedLanguage = this.spinner.getSelectedItem().toString();
		Locale selectedLocale = owner.toLocale(selectedLanguage);
		// Any speech in progress is stopped and the audio icon reset before the text changes, so
		// the old language does not keep playing.
		if (owner.speaking) {
			owner.textToSpeech.stop();
			owner.speaking = false;
			owner.consentAudio.setImageResource(R.drawable.audio_off);
		}
		// normalizeText gets the chosen language and the two values given at construction. Its
		// result is shown and is also used as the text for speech.
		owner.processedText = owner.normalizeText(selectedLanguage, this.firstValue, this.secondValue);
		owner.locale = selectedLocale;
		owner.speechText = owner.processedText;
		owner.txtConsent.setText(owner.processedText);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

	SpinnerLanguageListener(DemoDataFragment demoDataFragment, Spinner languageSpinner, String firstValue, String secondValue) {
		this.owner = demoDataFragment;
		this.spinner = languageSpinner;
		this.firstValue = firstValue;
		this.secondValue = secondValue;
	}
}
