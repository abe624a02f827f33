package com.galretra.qvoice;

import com.galretra.utils.Recoder;

/**
 * Java wrapper around one native audio device handle (microphone and speaker); a handle of 0
 * means "not created or already deleted", and every call returns -1, false or null while it is 0.
 */
public class QAudio {

	/**
	 * Zero is the only mark of "no device". deleteAudio sets it back to zero, so the same object
	 * can open a device again.
	 */
	private long handler = 0;

	private native long audioNew(long session, String cfg);
	private native int audioStartRecord(long handler);
	private native byte[] audioReadRecord(long handler);
	private native int audioStopRecord(long handler);
	private native int audioStartPlay(long handler);
	private native int audioStopPlay(long handler);
	private native int audioInterruptPlay(long handler);
	private native int audioSetFormat(long handler, int freq, int channels, int sampleBits);
	private native int audioPlay(long handler, byte[] data, int x, int end);
	private native int audioDelete(long handler);

	static {
		// Runs once when the class loads, before any native method can be called. If the library
		// is missing, loading this class fails.
		System.loadLibrary("Qvoice");
	}

	/**
	 * Opens the device that the audio config file names; a device already open is kept.
	 */
	public boolean newAudio(long session, String cfg) {
		if (handler == 0) {
			// A failed open leaves the handle at 0, so a later newAudio call tries again.
			handler = audioNew(session, cfg);
		}
		return handler != 0;
	}

	public int startRecord() {
		if (handler == 0) {
			return -1;
		}
		return audioStartRecord(handler);
	}

	/**
	 * Waits for the next 20 ms frame of the microphone; null when not recording.
	 */
	public byte[] readRecordData() {
		if (handler == 0) {
			return null;
		}
		return audioReadRecord(handler);
	}

	public boolean stopRecord() {
		if (handler == 0) {
			return false;
		}
		// Only a native result of 0 counts as stopped; any other value gives false.
		return audioStopRecord(handler) == 0;
	}

	public int startPlay() {
		if (handler == 0) {
			return -1;
		}
		return audioStartPlay(handler);
	}

	public int stopPlay() {
		if (handler == 0) {
			return -1;
		}
		return audioStopPlay(handler);
	}

	public int interruptPlay() {
		if (handler == 0) {
			return -1;
		}
		return audioInterruptPlay(handler);
	}

	public int playerSetFormat(int freq, int channels, int sampleBits) {
		if (handler == 0) {
			return -1;
		}
		return audioSetFormat(handler, freq, channels, sampleBits);
	}

	public int playData(byte[] data, int x, int end) {
		if (handler == 0) {
			return -1;
		}
		return audioPlay(handler, data, x, end);
	}

	/**
	 * Volume of ms milliseconds of 16 kHz PCM, from 0 to 100.
	 */
	public int calculateVolume(int ms, byte[] data) {
		// Rounds to the nearest whole number, so 42.5 gives 43.
		return (int) Math.round(Recoder.calculateVolume(data, ms));
	}

	public void deleteAudio() {
		if (handler == 0) {
			return;
		}
		audioDelete(handler);
		// Cleared only after the native delete, so a second deleteAudio returns at once.
		handler = 0;
	}
}
