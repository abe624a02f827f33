/*
 * Exercises AudioPlayer under Robolectric. A missing PCM file must make play fail without anything
 * appearing at its path. A one-second silent file must pass through play, pause, resume, end, stop
 * and release, with every byte reaching the shadow AudioTrack. The states the player posts to a
 * main-looper handler are collected and compared in order. A write listener holds each track write
 * on a semaphore, so the test decides when playback advances.
 */
package com.galretra.audioplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
	private final List<Integer> states = new CopyOnWriteArrayList<>();
	private final AtomicInteger played = new AtomicInteger();
	/** Each write to the track waits here for a permit. */
	private final Semaphore gate = new Semaphore(0);
	private final Semaphore written = new Semaphore(0);
	/**
	 * Runs on the player's thread for each write: counts its bytes, releases written so the test
	 * knows playback has begun, then blocks until the test hands out a gate permit.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		played.addAndGet(data.length);
		written.release();
		gate.acquireUninterruptibly();
	};

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	/**
	 * Pumps the main looper so posted states reach the handler, polling up to 1000 times at 10 ms
	 * (about 10 s). It returns without failing if the state never arrives, leaving the later
	 * assertions to catch that.
	 */
	private void idleUntil(int state) throws InterruptedException {
		for (int i = 0; i < 1000 && !states.contains(state); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void missingFileLeavesNoFolderInItsPlace() {
		Context context = RuntimeEnvironment.getApplication();
		File pcm = new File(context.getFilesDir(), "missing.pcm");
		AudioPlayer player = new AudioPlayer(null, context);
		player.initPlayer(16000, 1, pcm.getPath());

		assertFalse(pcm.exists());
		assertFalse(player.play());
	}

	@Test
	public void playsPausesResumesAndStops() throws IOException, InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		File pcm = new File(context.getFilesDir(), "play.pcm");
		try (FileOutputStream out = new FileOutputStream(pcm)) {
			// 32000 zero bytes: one second of 16 kHz, 16-bit mono audio.
			out.write(new byte[32000]);
		}
		ShadowAudioTrack.addAudioDataListener(listener);
		AudioPlayer player = new AudioPlayer(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				states.add((Integer) msg.obj);
			}
		}, context);
		player.initPlayer(16000, 1, pcm.getPath());

		assertTrue(player.play());
		written.acquire();
		// pause waits for the playing thread, held in its first write: end that write once pause
		// has told the thread to stop and waits for it
		Thread pausing = Thread.currentThread();
		new Thread(() -> {
			while (pausing.getState() != Thread.State.WAITING) {
				Thread.onSpinWait();
			}
			gate.release(1);
		}).start();
		assertTrue(player.pause());
		assertTrue(player.play());
		// Enough permits that no later write blocks again.
		gate.release(100000);
		idleUntil(PlayState.MPS_END);
		assertEquals(32000, played.get());

		assertTrue(player.stop());
		assertTrue(player.release());
		assertFalse(player.play());
		idleUntil(PlayState.MPS_UNINIT);
		assertEquals(List.of(PlayState.MPS_PREPARE, PlayState.MPS_PLAYING, PlayState.MPS_PAUSE,
				PlayState.MPS_PLAYING, PlayState.MPS_END, PlayState.MPS_PREPARE, PlayState.MPS_PREPARE,
				PlayState.MPS_UNINIT), states);
	}
}
