/*
 * Holds the sample rate, channel mask and sample encoding for playback.
 */
package com.galretra.audioplayer;

public class AudioParam {
	int mFrequency;
	int mChannel;
	int mSampBit;
}
