package com.evmevel.xop;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.Locale;

class SpinnerKycLanguageListener implements AdapterView.OnItemSelectedListener {
	final KycFragment owner;
	final Spinner spinner;
	final String firstValue;
	final String secondValue;

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		String selectedLanguage = this.spinner.getSelectedItem().toString();
		Locale locale = this.owner.toLocale(selectedLanguage);
		if (this.owner.speaking) {
			this.owner.tts.stop();
			this.owner.speaking = false;
			this.owner.consentAudio.setImageResource(R.drawable.audio_off);
		}
		this.owner.processedValue = this.owner.applyFilters(selectedLanguage,this.firstValue,this.secondValue);
		this.owner.locale = locale;
		this.owner.speechText = this.owner.processedValue;
		this.owner.txtConsent.setText(this.owner.processedValue);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

	SpinnerKycLanguageListener(KycFragment kycFragment, Spinner languageSpinner, String firstValue, String secondValue) {
		this.owner = kycFragment;
		this.spinner = languageSpinner;
		this.firstValue = firstValue;
		this.secondValue = secondValue;
	}
}
