/*
 * Drives TtsHelper through local, parameter and cloud initialisation. It checks the listener's
 * start and end events, the PCM handed to getData and what reaches spk.pcm, where each character
 * yields 3200 bytes at speed 1. Each test sets a listener first and deletes the helper afterwards.
 */
package com.galretra.qvoice;

import static com.galretra.qvoice.Fixtures.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TtsHelperTest {
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final AtomicInteger dataBytes = new AtomicInteger();
	private TtsHelper tts;

	@Before
	public void setUp() {
		tts = TtsHelper.getInstance(context());
		tts.setListener(new TtsHelper.GalretraTtsListener() {
			public void playStart(String text) {
				events.add("start " + text);
			}

			public void playEnd(String text) {
				events.add("end " + text);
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

	/**
	 * Size of the speaker output file, which grows across utterances, so later assertions add to
	 * earlier totals.
	 */
	private static long speakerBytes() {
		return new File(path("spk.pcm")).length();
	}

	@Test
	public void speechIsPlayedToTheSpeaker() {
		audioCfg(new byte[0]);
		write("nannan512.bin", new byte[1]);
		// Local init needs a session, the audio config and an existing nannan512.bin; one byte of
		// content is enough here.
		assertTrue(tts.init(session(), tts.TYPE_TTS_LOCAL));

		assertTrue(tts.start("hello"));
		waitFor(() -> events.contains("end hello"));
		assertEquals(List.of("start hello", "end hello"), events);
		// 100 ms a character at speed 1
		assertEquals(5 * 3200, speakerBytes());
		assertEquals(5 * 3200, dataBytes.get());

		assertTrue(tts.setVoice(2, 2.0, 1));
		assertTrue(tts.setTtsRes("boy"));
		assertTrue(tts.start("hello"));
		waitFor(() -> events.size() == 4);
		// Speed 2.0 halves the bytes per character, so 5 × 1600 = 8000 bytes are added to the
		// earlier 16000.
		assertEquals(5 * 3200 + 5 * 1600, speakerBytes());

		// stop returns true only while an utterance is playing, so the repeated call is refused.
		assertTrue(tts.start("stopped early"));
		assertTrue(tts.stop());
		assertFalse(tts.stop());
	}

	@Test
	public void withoutListenerSpeechEndsAndCanStartAgain() {
		tts.setListener(null);
		audioCfg(new byte[0]);
		write("nannan512.bin", new byte[1]);
		assertTrue(tts.init(session(), tts.TYPE_TTS_LOCAL));
		assertTrue(tts.start("hi"));
		// start is refused while speech plays, so this retries until the first utterance has
		// ended, and the accepted call starts a second one.
		waitFor(() -> tts.start("hi"));
		// Two utterances of two characters each: 2 × 2 × 3200 = 12800 bytes.
		waitFor(() -> speakerBytes() == 2 * 2 * 3200);
	}

	@Test
	public void otherInitsTakeTheirPaths() {
		String cfg = audioCfg(new byte[0]);
		// tts_speed=2 in the parameter string gives 1600 bytes per character, so "ab" yields 3200.
		assertTrue(tts.init(session(), cfg, "role=tts;tts_speed=2;"));
		assertTrue(tts.start("ab"));
		waitFor(() -> events.contains("end ab"));
		assertEquals(2 * 1600, speakerBytes());

		TtsHelper other = TtsHelper.getInstance(context());
		// Cloud init fails while cloud.bin is absent and succeeds once write creates the file and
		// returns its path.
		assertFalse(other.init(session(), other.TYPE_TTS_CLOUD, cfg, path("cloud.bin")));
		assertTrue(other.init(session(), other.TYPE_TTS_CLOUD, cfg, write("cloud.bin", new byte[1])));
		other.delete();
	}

	@Test
	public void refusesWhatItCannotDo() {
		assertFalse(tts.init(0, tts.TYPE_TTS_LOCAL));
		audioCfg(new byte[0]);
		assertFalse(tts.init(session(), tts.TYPE_TTS_LOCAL));
		assertEquals("本地合成资源不存在!", ShadowToast.getTextOfLatestToast());
		// A failed init leaves start refused.
		assertFalse(tts.start("hello"));

		write("nannan512.bin", new byte[1]);
		assertTrue(tts.init(session(), tts.TYPE_TTS_LOCAL));
		assertTrue(tts.start("hello"));
		// A second start is refused while "hello" is still playing.
		assertFalse(tts.start("again"));
		waitFor(() -> events.contains("end hello"));
	}
}
