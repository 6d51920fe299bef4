/*
 * Declares the two callbacks that report a finished video recording: its paths on success, or an
 * error code and message on failure.
 */
package com.ixtazo.audiorecorderbeta;

public interface AudioRecorderListener {
	 void callBackSuccessRecordVideo(final String videoPath, final String imageThumbPath);
	 void callBackErrorRecordVideo(final int errorCode, final String errorMessage);
}
