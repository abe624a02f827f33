/*
 * Drives the AsrHelper singleton under Robolectric, recording each listener callback as a text
 * event in arrival order; data and volume callbacks are ignored. Each test initialises it with a
 * Fixtures session, an audio config whose microphone holds the speech clip, a vad resource string
 * and an asr resource string. The helper is deleted after every test. Cases cover a final result
 * from fed speech, per-frame hints, stopping inside speech, hot words, grammar and spacing calls,
 * a rejected role and a repeated delete.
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
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AsrHelperTest {
	private final List<String> events = new CopyOnWriteArrayList<>();
	private AsrHelper asr;

	@Before
	public void setUp() {
		asr = AsrHelper.getInstance(context());
		asr.setListener(new AsrHelper.GalretraAsrListener() {
			public void onSpeechStart() {
				events.add("start");
			}

			public void onSpeechEnd() {
				events.add("end");
			}

			public void finalResult(String result) {
				events.add("final " + result);
			}

			public void hintResult(String hint) {
				events.add("hint " + hint);
			}

			public void getHotWords(String words) {
				events.add("words " + words);
			}

			public void getData(byte[] data) {
			}

			public void getVolume(int volume) {
			}

			public void noResponse(String errorCode) {
				events.add("none " + errorCode);
			}
		});
	}

	@After
	public void tearDown() {
		asr.delete();
	}

	private boolean init(String asrRes) {
		return asr.init(session(), audioCfg(speech()), "role=vad;cfg=vad.bin;", asrRes);
	}

	@Test
	public void fedSpeechGivesFinalResult() {
		assertTrue(init("role=asr;cfg=asr.bin;"));
		assertTrue(asr.start(false, false));
		assertTrue(asr.feedData(speech()));
		// Waits for start, end and the final result; stop comes only after all three.
		waitFor(() -> events.size() == 3);
		assertTrue(asr.stop());

		// 30 tone frames and the 10 silent frames that end the speech: 800 ms
		assertEquals(List.of("start", "end", "final {\"rec\":\"\",\"time\":800}"), events);
	}

	@Test
	public void hintsFollowEachFrame() {
		assertTrue(init("role=asr;cfg=asr.bin;use_hint=1;"));
		assertTrue(asr.start(false, false));
		assertTrue(asr.feedData(speech()));
		waitFor(() -> events.stream().anyMatch(e -> e.startsWith("final")));

		List<String> hints = events.stream().filter(e -> e.startsWith("hint")).toList();
		// One hint per 20 ms frame, from the first tone frame through the tenth trailing silent
		// frame: 30 + 10 = 40 frames, timed 20 to 800 ms.
		assertEquals(40, hints.size());
		assertEquals("hint {\"hint\":\"\",\"time\":20}", hints.get(0));
		assertEquals("hint {\"hint\":\"\",\"time\":800}", hints.get(39));
	}

	@Test
	public void stopInSpeechGivesNoResponse() {
		assertTrue(init("role=asr;cfg=asr.bin;use_hint=1;"));
		assertTrue(asr.start(false, false));
		// A single tone frame starts speech that never ends on its own, so the end and the
		// no-response event arrive only after stop.
		assertTrue(asr.feedData(tone(440, 8000, 1)));
		waitFor(() -> events.size() == 2);
		assertTrue(asr.stop());
		waitFor(() -> events.size() == 4);

		String none = "none {\"errID\":11056,\"errLevel\":1}";
		assertEquals(List.of("start", "hint {\"hint\":\"\",\"time\":20}", "end", none), events);
		// Passes the JSON after the five-character "none " prefix to the error lookup, which logs
		// its message under qtk-QVoiceError.
		QVoiceError.errorCode(context(), none.substring(5));
		assertEquals("错误提示：无结果返回", ShadowLog.getLogsForTag("qtk-QVoiceError").get(0).msg);
	}

	@Test
	public void hotWordsAreKeptAndReplaced() {
		// Hot words are refused before init. After it, upload appends to the list and update
		// replaces it, as the two getHotWords events show.
		assertFalse(asr.upLoadHotWords("alpha", false));
		assertTrue(init("role=asr;cfg=asr.bin;"));
		assertTrue(asr.upLoadHotWords("alpha", false));
		assertTrue(asr.upLoadHotWords("beta", false));
		assertTrue(asr.getHotWords());
		waitFor(() -> events.size() == 1);
		assertTrue(asr.upDateHotWords("gamma", false));
		assertTrue(asr.getHotWords());
		waitFor(() -> events.size() == 2);

		assertEquals(List.of("words alpha\nbeta\n", "words gamma\n"), events);
	}

	@Test
	public void grammarAndSpacingReachTheEngine() {
		assertFalse(asr.isSkipSpace(true));
		assertFalse(asr.setXbnf("打开灯", "light", "on", "打开"));
		assertTrue(init("role=asr;cfg=asr.bin;"));
		assertTrue(asr.isSkipSpace(true));
		assertTrue(asr.isSkipSpace(false));
		assertTrue(asr.setXbnf("打开灯", "light", "on", "打开"));
	}

	@Test
	public void unknownRoleFailsInit() {
		assertFalse(init("role=dictation;"));
		assertFalse(asr.start(false, false));
	}

	@Test
	public void noStorageAndASecondDeleteDoNoHarm() {
		// the host has no /sdcard, so the file cannot be opened
		asr.createWavFile();
		asr.saveWavData(new byte[2]);
		AsrHelper deleted = asr;
		deleted.delete();
		asr = AsrHelper.getInstance(context());
		returnsSoon(deleted::delete);
	}
}
