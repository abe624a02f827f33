/*
 * Tests WakeUpHelper, which wakes on audio it records or is fed and then reports wake, speech
 * start, speech bytes and speech end to a listener. getData counts the recorder chunks. Each test
 * starts from a listener set on the instance from getInstance and deletes it afterwards.
 */
package com.galretra.qvoice;

import static com.galretra.qvoice.Fixtures.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WakeUpHelperTest {
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream speech = new ByteArrayOutputStream();
	private final AtomicInteger recorded = new AtomicInteger();
	private WakeUpHelper wake;

	@Before
	public void setUp() {
		wake = WakeUpHelper.getInstance(context());
		wake.setListener(new WakeUpHelper.GalretraWakeUpListener() {
			public void speechStart() {
				events.add("start");
			}

			public void speechData(byte[] data) {
				speech.write(data, 0, data.length);
			}

			public void speechEnd() {
				events.add("end");
			}

			public void wakeUP() {
				events.add("wake");
			}

			public void getData(byte[] data) {
				recorded.incrementAndGet();
			}

			public void wakeUpCancel() {
				events.add("cancel");
			}
		});
	}

	@After
	public void tearDown() {
		wake.delete();
	}

	@Test
	public void recorderWakesAndHearsSpeech() {
		audioCfg(speech());
		// Init with parameters alone finds the audio config written above; without that config
		// init fails, as refusesWhatItCannotDo shows.
		assertTrue(wake.init(session(), "role=wakeup;"));
		assertTrue(wake.start(true));
		waitFor(() -> events.contains("end"));
		assertTrue(wake.stop());

		// Wake comes before speech start, and the speech passed on is exactly TONE followed by
		// silence(10).
		assertEquals(List.of("wake", "start", "end"), events);
		assertArrayEquals(concat(TONE, silence(10)), speech.toByteArray());
		// getData is called for each recorded chunk, at least fifty times before speech ends.
		assertTrue(recorded.get() >= 50);
	}

	@Test
	public void fedAudioWakesAndHearsSpeech() {
		String cfg = audioCfg(new byte[0]);
		assertTrue(wake.init(session(), cfg, "role=wakeup;"));
		assertTrue(wake.start(false));
		assertTrue(wake.feedData(speech()));
		waitFor(() -> events.contains("end"));
		assertTrue(wake.stop());

		assertEquals(List.of("wake", "start", "end"), events);
		assertArrayEquals(concat(TONE, silence(10)), speech.toByteArray());
		// In feed mode getData is not called.
		assertEquals(0, recorded.get());
	}

	@Test
	public void refusesWhatItCannotDo() {
		assertFalse(wake.init(0, "role=wakeup;"));
		assertFalse(wake.init(session(), "role=wakeup;"));
		assertFalse(wake.start(true));

		audioCfg(speech());
		assertTrue(wake.init(session(), "role=wakeup;"));
		assertTrue(wake.start(true));
		// Feeding is refused while the helper records from the microphone.
		assertFalse(wake.feedData(speech()));
		assertTrue(wake.stop());
		assertFalse(wake.stop());
	}

	@Test
	public void noStorageAndASecondDeleteDoNoHarm() {
		// the host has no /sdcard, so the file cannot be opened
		wake.createWavFile();
		wake.saveWavData(new byte[2]);
		WakeUpHelper deleted = wake;
		deleted.delete();
		// A fresh instance replaces the deleted one so that tearDown has one to delete; the
		// repeated delete must return promptly.
		wake = WakeUpHelper.getInstance(context());
		returnsSoon(deleted::delete);
	}
}
