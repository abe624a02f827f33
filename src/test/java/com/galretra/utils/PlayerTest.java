/*
 * Checks that Player writes fed PCM to its AudioTrack only while playing. Written bytes are
 * counted by a ShadowAudioTrack listener, which tearDown removes.
 */
package com.galretra.utils;

import static org.junit.Assert.*;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private final AtomicInteger played = new AtomicInteger();
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
			(track, data, format) -> played.addAndGet(data.length);

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	@Test
	public void feedsTheTrackWhilePlaying() {
		ShadowAudioTrack.addAudioDataListener(listener);
		Player player = new Player(16000, 1, 100);
		// Before start, feed writes nothing and returns 0.
		assertEquals(0, player.feed(new byte[3200]));

		player.start();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, player.getPlayState());
		assertEquals(3200, player.feed(new byte[3200]));
		assertEquals(3200, played.get());

		player.pause();
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, player.getPlayState());
		// While paused, fed data is dropped and feed returns 0; after resume, writes continue.
		assertEquals(0, player.feed(new byte[3200]));
		player.resume();
		assertEquals(640, player.feed(new byte[640]));

		player.stop();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, player.getPlayState());
		assertTrue(player.isEnd());
		// Only the writes made while playing count: 3200 + 640 = 3840 bytes.
		assertEquals(3840, played.get());
		player.destroy();
	}

	@Test
	public void aNewPlayerAfterDestroyPlays() {
		// Destroying one player does not stop a later one from starting to play.
		new Player(16000, 1, 100).destroy();
		Player player = new Player(16000, 1, 100);
		player.start();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, player.getPlayState());
		player.destroy();
	}
}
