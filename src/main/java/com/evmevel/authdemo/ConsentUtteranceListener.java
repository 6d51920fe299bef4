/*
 * Mirrors KycFragment's speech progress in its consent audio icon: start shows the on icon, done
 * shows the off icon and clears speaking, and an error leaves both as they are.
 */
package com.evmevel.authdemo;

import android.speech.tts.UtteranceProgressListener;

class ConsentUtteranceListener extends UtteranceProgressListener {
	final KycFragment owner;

	private void showAudioOnIcon() {
		this.owner.consentAudio.setImageResource(R.drawable.audio_on);
	}

	@Override
	public void onStart(String utteranceId) {
		// Progress callbacks arrive off the main thread, so each view change is posted to the
		// activity's UI thread.
		this.owner.activity.runOnUiThread(() -> this.showAudioOnIcon());
	}

	private void showAudioOffIcon() {
		this.owner.consentAudio.setImageResource(R.drawable.audio_off);
		this.owner.speaking = false;
	}

	@Override
	public void onDone(String utteranceId) {
		this.owner.activity.runOnUiThread(() -> this.showAudioOffIcon());
	}

	private static void doNothing() {
	}

	@Override
	public void onError(String utteranceId) {
		this.owner.activity.runOnUiThread(() -> doNothing());
	}

	ConsentUtteranceListener(KycFragment kycFragment) {
		this.owner = kycFragment;
	}
}
