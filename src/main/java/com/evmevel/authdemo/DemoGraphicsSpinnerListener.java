/*
 * Language selection handler for DemoGraphicsFragment. It turns the chosen entry into a Locale and
 * halts any speech that is playing. It then rebuilds the text through buildSpeechText with the
 * default code and name, shows it as the label of the given checkbox, and keeps it in speechText
 * for reading aloud.
 */
package com.evmevel.authdemo;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.Locale;

class DemoGraphicsSpinnerListener implements AdapterView.OnItemSelectedListener {
    final String defaultCode;
    final String defaultName;
    /**
     * Checkbox whose label is replaced with the language-specific text on every selection.
     */
    final CheckBox labelCheckBox;
    final Spinner languageSpinner;
    final DemoGraphicsFragment owner;

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    DemoGraphicsSpinnerListener(DemoGraphicsFragment demoGraphicsFragment, Spinner spinner, String defaultCode, String defaultName, CheckBox checkBox) {
        this.owner = demoGraphicsFragment;
        this.languageSpinner = spinner;
        this.defaultCode = defaultCode;
        this.defaultName = defaultName;
        this.labelCheckBox = checkBox;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        String selectedLanguage = this.languageSpinner.getSelectedItem().toString();
        Locale locale = this.owner.toLocale(selectedLanguage);
        // Halting first keeps the earlier text from continuing in the previous language; speaking
        // and the icon are reset here directly.
        if (this.owner.speaking) {
            this.owner.tts.stop();
            this.owner.speaking = false;
            this.owner.audioIcon.setImageResource(R.drawable.audio_off);
        }
        // speechSource is the single result used for speechText and the checkbox label, so both
        // stay identical.
        this.owner.speechSource = this.owner.buildSpeechText(selectedLanguage, this.defaultCode, this.defaultName);
        this.owner.locale = locale;
        this.owner.speechText = this.owner.speechSource;
        this.labelCheckBox.setText(this.owner.speechSource);
    }
}
