/*
 * Text-to-speech progress callbacks for DemoDataFragment: the consent audio icon switches to "on"
 * when an utterance starts and back to "off", with speaking cleared, when it finishes. Callbacks
 * arrive off the main thread, so each view change is posted through runOnUiThread.
 */
package com.evmevel.authdemo;

import android.speech.tts.UtteranceProgressListener;

class DemoDataSpeechListener extends UtteranceProgressListener {
    final DemoDataFragment owner;

    @Override
    public void onError(String utteranceId) {
        // An error posts a runnable with an empty body, so icon and speaking flag keep their
        // current state.
        this.owner.activity.runOnUiThread(() -> { });
    }

    private void resetAudioIcon() {
        this.owner.consentAudio.setImageResource(R.drawable.audio_off);
        this.owner.speaking = false;
    }

    private void showAudioOnIcon() {
        this.owner.consentAudio.setImageResource(R.drawable.audio_on);
    }

    DemoDataSpeechListener(DemoDataFragment demoDataFragment) {
        this.owner = demoDataFragment;
    }

    @Override
    public void onStart(String utteranceId) {
        this.owner.activity.runOnUiThread(() -> showAudioOnIcon());
    }

    @Override
    public void onDone(String utteranceId) {
        this.owner.activity.runOnUiThread(() -> resetAudioIcon());
    }
}
