/*
 * Covers voiceprint enrolment and recognition at three levels. These are VoicePrintRecHelper with
 * a listener, QVoicePrintRec with separate register and recognition sessions, and the
 * single-engine QVoicePrint; the last two report through a Handler. Enrolment runs as start, feed,
 * name and stop, and recognising enrolled audio reports the user name with score 100, while
 * silence fails enrolment. Audio comes from fed byte arrays or from a ShadowAudioRecord source,
 * which tearDown clears.
 */
package com.galretra.qvoice;

import static com.galretra.qvoice.Fixtures.*;
import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class VoicePrintTest {
	private static final byte[] HIGH = tone(880, 8000, 30);
	private final List<String> events = new CopyOnWriteArrayList<>();
	private VoicePrintRecHelper vpr;

	/** Voiceprint messages as "TYPE RESULT NAME". */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// payload[0] is the result code and the remaining bytes are the user name, so a
			// successful write of dave reads "1 0 dave".
			byte[] payload = (byte[]) msg.obj;
			events.add(msg.what + " " + payload[0] + " " + new String(payload, 1, payload.length - 1));
		}
	};

	private VoicePrintRecHelper helper() {
		vpr = VoicePrintRecHelper.getInstance(context());
		vpr.setListener(new VoicePrintRecHelper.GalretraVprListener() {
			public void voicePrintResult(String result, int score) {
				events.add("result " + result + " " + score);
			}

			public void voicePrintAdd(String name, int result) {
				events.add("add " + name + " " + result);
			}

			public void voicePrintQuery(String name, int result) {
			}

			public void voicePrintDelete(String name, int result) {
			}

			public void getData(byte[] data) {
				// Records each distinct first byte only once, so the event count does not depend
				// on how many chunks arrive.
				if (!events.contains("data " + data[0])) {
					events.add("data " + data[0]);
				}
			}

			public void getVolume(int volume) {
			}
		});
		return vpr;
	}

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
		if (vpr != null) {
			vpr.registerDelete();
		}
	}

	/**
	 * One enrolment round fed from bytes. With a null name no user is added, and the fed audio is
	 * instead matched against the enrolled users.
	 */
	private void round(byte[] voice, String name) {
		assertTrue(vpr.startRegister(false));
		vpr.registerFeed(voice, QVoicePrintRec.FeedType.QENGINE_FEED_DATA);
		if (name != null) {
			assertTrue(vpr.addUser(name));
		}
		assertTrue(vpr.stopRegister());
	}

	@Test
	public void enrolledVoiceIsRecognised() {
		VoicePrintRecHelper helper = helper();
		assertTrue(helper.initRegister(audioCfg(new byte[0]), "role=vprint;"));
		round(TONE, "alice");
		round(HIGH, "bob");
		round(TONE, null);
		// The five events include the two adds and, last, the recognition of the third round's
		// TONE as alice with score 100.
		waitFor(() -> events.size() == 5);
		assertEquals(List.of("add alice 0", "add bob 0"), events.stream().filter(e -> e.startsWith("add")).toList());
		assertEquals("result alice 100", events.get(4));

		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
				sleep();
				return sizeInBytes;
			}
		});
		// In microphone mode the source fills every read with byte 7, so getData sees chunks
		// starting with 7.
		assertTrue(helper.startRegister(true));
		waitFor(() -> events.contains("data 7"));
		assertTrue(helper.stopRegister());
	}

	@Test
	public void refusesWhatItCannotDo() {
		VoicePrintRecHelper helper = helper();
		assertFalse(helper.addUser("carol"));
		assertFalse(helper.initRegister(path("audio.cfg"), "role=vprint;"));
		assertFalse(helper.startRegister(false));
		assertTrue(helper.initRegister(audioCfg(new byte[0]), "role=vprint;"));
		// Silent audio cannot be enrolled, which is reported as result 1.
		round(silence(30), "carol");
		waitFor(() -> events.contains("add carol 1"));
	}

	@Test
	public void usersAreQueriedAndRemoved() {
		QVoicePrintRec rec = new QVoicePrintRec();
		// A query before registerInit returns -1; afterwards the calls return 0 and their outcomes
		// arrive through the Handler.
		assertEquals(-1, rec.registerQuery("dave"));
		assertTrue(rec.registerInit("role=vprint;", handler));
		assertEquals(0, rec.registerStart());
		assertEquals(0, rec.registerFeed(TONE, QVoicePrintRec.FeedType.QENGINE_FEED_DATA));
		assertEquals(0, rec.registerWrite("dave"));
		assertEquals(0, rec.registerQuery("dave"));
		assertEquals(0, rec.registerDeleteUser("dave"));
		assertEquals(0, rec.registerQuery("dave"));
		assertEquals(0, rec.registerDeleteUser("dave"));
		assertEquals(0, rec.registerDeleteAllUser(""));
		waitFor(() -> events.size() == 6);
		rec.registerDelete();

		// The codes are 1 for write, 2 for query and 3 for delete. The query reports 1 while dave
		// is enrolled and 0 after deletion, the repeated delete reports 1, and deleting all users
		// carries an empty name.
		assertEquals(List.of("1 0 dave", "2 1 dave", "3 0 dave", "2 0 dave", "3 1 dave", "3 0 "), events);
	}

	@Test
	public void engineRoleEnrolsAndRecognises() {
		QVoicePrint print = new QVoicePrint();
		assertTrue(print.init(session(), "role=vprint;", handler));
		assertEquals(0, print.start());
		assertEquals(0, print.feed(HIGH, QVoicePrint.FeedType.QENGINE_FEED_DATA));
		assertEquals(0, print.set("write=erin;"));
		assertEquals(0, print.set("query=erin;"));
		// Ending the feed triggers recognition of HIGH against the enrolled erin, posted with code
		// 0 and score 100.
		assertEquals(0, print.feed(null, QVoicePrint.FeedType.QENGINE_FEED_END));
		assertEquals(0, print.set("delete=erin;"));
		waitFor(() -> events.size() == 4);
		print.destory();

		assertEquals(List.of("1 0 erin", "2 1 erin", "0 100 erin", "3 0 erin"), events);
		// After destory the engine refuses start.
		assertEquals(-1, print.start());
	}

	@Test
	public void recognitionSessionHearsTheEnrolledVoice() {
		byte[] voice = tone(660, 3000, 30);
		QVoicePrintRec rec = new QVoicePrintRec();
		assertTrue(rec.recognitionInit("role=vprint;", handler));
		assertEquals(0, rec.recognitionStart());
		assertTrue(rec.registerInit("role=vprint;", handler));
		assertEquals(0, rec.registerStart());
		assertEquals(0, rec.registerFeed(voice, QVoicePrintRec.FeedType.QENGINE_FEED_DATA));
		assertEquals(0, rec.registerWrite("frank"));
		// Waiting for the write message ensures frank is enrolled before recognition audio is fed.
		waitFor(() -> events.size() == 1);
		assertEquals(0, rec.recognitionFeed(voice, QVoicePrintRec.FeedType.QENGINE_FEED_DATA));
		assertEquals(0, rec.recognitionFeed(null, QVoicePrintRec.FeedType.QENGINE_FEED_END));
		waitFor(() -> events.size() == 2);
		assertEquals(0, rec.registerDeleteUser("frank"));
		waitFor(() -> events.size() == 3);
		rec.recognitionDelete();
		rec.registerDelete();

		assertEquals(List.of("1 0 frank", "0 100 frank", "3 0 frank"), events);
	}

	@Test
	public void noStorageAndASecondDeleteDoNoHarm() {
		VoicePrintRecHelper helper = helper();
		// the host has no /sdcard, so the file cannot be opened
		helper.createWavFile();
		helper.saveWavData(new byte[2]);
		// Deleting twice must return promptly, and vpr is cleared so tearDown does not delete
		// again.
		helper.registerDelete();
		vpr = null;
		returnsSoon(helper::registerDelete);
	}

	/**
	 * Slows the fake microphone to one read every 5 ms, and restores the interrupt flag if the
	 * sleep is interrupted.
	 */
	private static void sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
