/*
 * Exercises TtsManager, whose speech reaches the listener as data rather than a speaker file. It
 * covers local resource init, voice changes, and init from a resource path.
 */
package com.galretra.qvoice;

import static com.galretra.qvoice.Fixtures.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TtsManagerTest {
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final AtomicInteger dataBytes = new AtomicInteger();
	private TtsManager tts;

	@Before
	public void setUp() {
		tts = TtsManager.getInstance(context());
		tts.setListener(new TtsManager.GalretraTtsListener() {
			public void ttsStart() {
				events.add("start");
			}

			public void ttsEnd() {
				events.add("end");
			}

			public void getData(byte[] data) {
				dataBytes.addAndGet(data.length);
			}
		});
	}

	@After
	public void tearDown() {
		tts.delete();
	}

	@Test
	public void speechComesAsData() {
		// start is refused before init.
		assertFalse(tts.start("hi"));
		write("localtts.meimei.v0.0.7.bin", new byte[1]);
		assertTrue(tts.init(session(), tts.TYPE_TTS_LOCAL));

		assertTrue(tts.start("hi"));
		waitFor(() -> events.contains("end"));
		assertEquals(List.of("start", "end"), events);
		// tts_speed=0.9: 1778 samples a character
		assertEquals(2 * 1778 * 2, dataBytes.get());
		// Even after the end event, start stays refused until stop is called.
		assertFalse(tts.start("hi"));
		assertTrue(tts.stop());

		assertTrue(tts.setVoice(1, 1, 1));
		assertTrue(tts.start("hi"));
		waitFor(() -> events.size() == 4);
		// setVoice(1, 1, 1) gives 1600 samples a character, adding 2 × 3200 = 6400 bytes for 13512
		// in total.
		assertEquals(2 * 1778 * 2 + 2 * 3200, dataBytes.get());
		assertTrue(tts.stop());
	}

	@Test
	public void resourcePathInit() {
		assertFalse(tts.init(session(), tts.TYPE_TTS_CLOUND, path("cloud.bin")));
		assertTrue(tts.init(session(), tts.TYPE_TTS_CLOUND, write("cloud.bin", new byte[1])));
		// Empty text still produces start and end events, but no data.
		assertTrue(tts.start(""));
		waitFor(() -> events.contains("end"));
		assertEquals(0, dataBytes.get());
	}
}
