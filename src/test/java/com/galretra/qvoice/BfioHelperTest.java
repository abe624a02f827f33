/*
 * Tests BfioHelper, which reports to two listeners at once: one for a microphone array and one for
 * one or two microphones. Each listener's events go to its own list, and repeated pcm, mic and
 * volume callbacks are recorded only once. Audio comes either from the recorder reading the
 * Fixtures microphone file, after start(true), or from feedData after start(false). Both paths
 * must yield wake, speech start, pcm and speech end. Other tests check settings and timers, and
 * that a deleted helper can be deleted again.
 */
package com.galretra.qvoice;

import static com.galretra.qvoice.Fixtures.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BfioHelperTest {
	/** Events of the array listener, then of the one-or-two-mic listener. */
	private final List<String> array = new CopyOnWriteArrayList<>();
	private final List<String> oneOrTwo = new CopyOnWriteArrayList<>();
	private BfioHelper bfio;

	@Before
	public void setUp() {
		bfio = BfioHelper.getInstance(context());
		bfio.setListener(new BfioHelper.GalretraArrayBfioListener() {
			public void getData(byte[] data) {
			}

			public void onSpeechStart() {
				array.add("start");
			}

			public void onSpeechEnd() {
				array.add("end");
			}

			public void getPcmData(byte[] data) {
				if (!array.contains("pcm")) {
					array.add("pcm");
				}
			}

			public void wakeUP() {
				array.add("wake");
			}

			public void wakeInfo(String a) {
			}

			public void sleep() {
			}

			public void cancelAsr() {
			}

			public void wakeOneShot() {
			}

			public void wakeNormal() {
			}

			public void direction(String a) {
			}
		}, new BfioHelper.GalretraOneOrTwoBfioListerner() {
			public void getPcmData(byte[] data) {
				if (!oneOrTwo.contains("pcm")) {
					oneOrTwo.add("pcm");
				}
			}

			public void onSpeechStart() {
				oneOrTwo.add("start");
			}

			public void onSpeechEnd() {
				oneOrTwo.add("end");
			}

			public void wakeUP() {
				oneOrTwo.add("wake");
			}

			public void sleep() {
			}

			public void cancelAsr() {
			}

			public void getVolume(int volume) {
				if (!oneOrTwo.contains("volume")) {
					oneOrTwo.add("volume");
				}
			}

			public void getMicData(byte[] data) {
				if (!oneOrTwo.contains("mic")) {
					oneOrTwo.add("mic");
				}
			}

			public void direction(String a) {
			}
		});
	}

	@After
	public void tearDown() {
		bfio.delete();
	}

	@Test
	public void recorderReachesBothListeners() {
		audioCfg(speech());
		assertTrue(bfio.init(session(), "role=bfio;"));
		assertTrue(bfio.start(true));
		waitFor(() -> array.contains("end") && oneOrTwo.contains("end"));
		assertTrue(bfio.stop());

		assertEquals(List.of("wake", "start", "pcm", "end"), array);
		// Mic and volume events may fall anywhere among the others, so only their presence is
		// checked here and the order of the rest below.
		assertTrue(oneOrTwo.containsAll(List.of("wake", "start", "pcm", "end", "mic", "volume")));
		assertEquals(List.of("wake", "start", "pcm", "end"),
				oneOrTwo.stream().filter(e -> !e.equals("mic") && !e.equals("volume")).toList());
	}

	@Test
	public void fedAudioAndSettings() {
		assertFalse(bfio.setWakeWord("hello"));
		audioCfg(new byte[0]);
		assertTrue(bfio.init(session(), "role=bfio;"));
		// Feeding is refused between init and start; with an empty microphone file, only fed audio
		// produces events.
		assertFalse(bfio.feedData(speech()));
		assertTrue(bfio.start(false));
		assertTrue(bfio.feedData(speech()));
		waitFor(() -> array.contains("end"));
		assertEquals(List.of("wake", "start", "pcm", "end"), array);
		assertTrue(bfio.stop());

		assertTrue(bfio.setWakeWord("hello"));
		assertTrue(bfio.setMic("mic=4;"));
		assertTrue(bfio.setBeam("beam=2;"));
		// The bare string "beam" is refused while "beam=2;" is accepted.
		assertFalse(bfio.setBeam("beam"));
		// Starting fails while the timer runs and stopping fails while it is stopped; after init
		// it is running.
		assertFalse(bfio.startTimer());
		assertTrue(bfio.stopTimer());
		assertFalse(bfio.stopTimer());
		assertTrue(bfio.startTimer());
	}

	@Test
	public void noStorageAndASecondDeleteDoNoHarm() {
		// the host has no /sdcard, so the file cannot be opened
		bfio.createWavFile();
		// Writing after a failed open must not throw.
		bfio.saveWavData(new byte[2]);
		BfioHelper deleted = bfio;
		deleted.delete();
		bfio = BfioHelper.getInstance(context());
		returnsSoon(deleted::delete);
	}
}
