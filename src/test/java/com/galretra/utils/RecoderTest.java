/*
 * Tests Recoder, which reads a ShadowAudioRecord source in the background, queues the chunks for
 * popAudio and reports a volume percentage to a callback. popAudio returns null before start and
 * after stop. A consumer blocked in popAudio is released by stop with an empty array.
 */
package com.galretra.utils;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class RecoderTest {

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void queuesWhatTheMicrophoneGives() throws InterruptedException {
		// every sample 0x1010 = 4112, a volume of 4112 / 6500 = 63 %
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0x10);
				sleep();
				return sizeInBytes;
			}
		});
		List<Integer> volumes = new CopyOnWriteArrayList<>();
		Recoder recoder = new Recoder();
		recoder.setRecorderCallback(volumes::add);
		// Nothing is queued before start, so popAudio returns null at once.
		assertNull(recoder.popAudio());

		// 250 ms: 8000 bytes, the shadow's minimum buffer
		assertEquals(0, recoder.start(16000, 1, 250));
		byte[] audio = recoder.popAudio();
		// The first chunk is one whole 8000-byte buffer, filled with the source's byte.
		assertEquals(8000, audio.length);
		assertEquals(0x10, audio[0]);
		assertEquals(0x10, audio[7999]);
		// Waits up to two seconds for the first volume report, which arrives asynchronously.
		for (int i = 0; i < 200 && volumes.isEmpty(); i++) {
			Thread.sleep(10);
		}
		recoder.stop();

		assertEquals(63, (int) volumes.get(0));
		// After stop the queue gives null.
		assertNull(recoder.popAudio());
	}

	@Test
	public void stopWakesAConsumerWaitingForAudio() throws InterruptedException {
		// the microphone gives nothing, so popAudio waits
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				sleep();
				return 0;
			}
		});
		Recoder recoder = new Recoder();
		assertEquals(0, recoder.start(16000, 1, 250));
		List<byte[]> popped = new CopyOnWriteArrayList<>();
		Thread consumer = new Thread(() -> popped.add(recoder.popAudio()));
		consumer.start();
		Thread.sleep(50);
		recoder.stop();
		consumer.join(2000);

		assertFalse(consumer.isAlive());
		// stop releases the waiting popAudio with an empty array, not null.
		assertEquals(0, popped.get(0).length);
	}

	private static void sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
