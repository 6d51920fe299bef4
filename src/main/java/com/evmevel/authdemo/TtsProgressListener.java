/*
 * Does the same icon switching as the consent listener, but for AuthFragment's audioImage through
 * hostActivity: start shows the on icon, done shows the off icon and clears speaking, and an error
 * changes nothing.
 */
package com.evmevel.authdemo;

import android.speech.tts.UtteranceProgressListener;

class TtsProgressListener extends UtteranceProgressListener {
    final AuthFragment owner;

    @Override
    public void onStart(String utteranceId) {
        // The speech engine calls back on its own thread, so the icon change is posted to the UI
        // thread.
        owner.hostActivity.runOnUiThread(() -> this.showAudioOnIcon());
    }

    private void showAudioOnIcon() {
        this.owner.audioImage.setImageResource(R.drawable.audio_on);
    }

    @Override
    public void onDone(String utteranceId) {
        owner.hostActivity.runOnUiThread(() -> this.showAudioOffIcon());
    }

    private void showAudioOffIcon() {
        this.owner.audioImage.setImageResource(R.drawable.audio_off);
        this.owner.speaking = false;
    }

    @Override
    public void onError(String utteranceId) {
        this.owner.hostActivity.runOnUiThread(() -> doNothing());
    }

    private static void doNothing() {
    }

    TtsProgressListener(AuthFragment authFragment) {
        this.owner = authFragment;
    }
}
