/*
 * Drives DemoGraphicsFragment's audio icon from text-to-speech progress. A start shows the "on"
 * image; completion shows "off" and clears speaking, but only for the utterance whose id equals
 * the decoded key. Errors change nothing. View updates go through runOnUiThread because these
 * callbacks run off the main thread.
 */
package com.evmevel.authdemo;

import android.speech.tts.UtteranceProgressListener;

import com.evmevel.xop.utills.PrintFieldKeys;

class DemoGraphicsSpeechListener extends UtteranceProgressListener {
    final DemoGraphicsFragment owner;

    @Override
    public void onError(String utteranceId) {
    }

    @Override
    public void onDone(String utteranceId) {
        // Utterances with any other id finish without resetting icon or flag.
        if (utteranceId.equals(PrintFieldKeys.decodeXor(""))) {
            this.owner.activity.runOnUiThread(() -> showAudioOffIcon());
        }
    }

    DemoGraphicsSpeechListener(DemoGraphicsFragment demoGraphicsFragment) {
        this.owner = demoGraphicsFragment;
    }

    @Override
    public void onStart(String utteranceId) {
        this.owner.activity.runOnUiThread(() -> showAudioOnIcon());
    }

    private void showAudioOnIcon() {
        this.owner.audioIcon.setImageResource(R.drawable.audio_on);
    }

    private void showAudioOffIcon() {
        this.owner.audioIcon.setImageResource(R.drawable.audio_off);
        this.owner.speaking = false;
    }
}
