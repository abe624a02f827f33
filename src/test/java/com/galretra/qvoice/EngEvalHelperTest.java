/*
 * Tests EngEvalHelper's English evaluation: results and no-response events are collected in order,
 * while recorded-data and volume callbacks are only counted. One test records from the Fixtures
 * tone microphone and stops mid-reading. Another initialises from an explicit resource path and
 * feeds audio. Others check a refused type, a missing local resource reported by toast, and that
 * getInstance returns one helper until it is deleted.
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EngEvalHelperTest {
	private final List<String> results = new CopyOnWriteArrayList<>();
	private final AtomicInteger recorded = new AtomicInteger();
	private final AtomicInteger volumes = new AtomicInteger();
	private EngEvalHelper eval;

	@Before
	public void setUp() {
		eval = EngEvalHelper.getInstance(context());
		eval.setListener(new EngEvalHelper.GalretraEvalListener() {
			public void getResult(String result) {
				results.add(result);
			}

			public void getVolume(int volume) {
				volumes.incrementAndGet();
			}

			public void getRecordData(byte[] recData) {
				recorded.incrementAndGet();
			}

			public void noResponse() {
				results.add("none");
			}
		});
	}

	@After
	public void tearDown() {
		eval.delete();
	}

	@Test
	public void recordedReadingIsScored() {
		audioCfg(TONE);
		write("eval.snt.robust.lc.bin", new byte[1]);
		assertTrue(eval.init(session(), eval.LOCAL_SENT_EVAL));
		assertTrue(eval.start(true, "hello world"));
		// the microphone holds 30 voiced frames; stop well inside them
		waitFor(() -> recorded.get() >= 10);
		assertTrue(eval.stop());
		waitFor(() -> !results.isEmpty());

		// Every frame the microphone gave is voiced tone, so the voiced share and the score are
		// 100.
		assertEquals(List.of("{\"text\":\"hello world\",\"score\":100}"), results);
		assertTrue(volumes.get() > 0);
	}

	@Test
	public void resourcePathInitTakesFedAudio() {
		String cfg = audioCfg(new byte[0]);
		assertTrue(eval.init(session(), eval.CLD_WORD_EVAL, write("word.bin", new byte[1]), cfg));
		assertTrue(eval.start(false, "hello"));
		assertTrue(eval.feedData(speech()));
		assertTrue(eval.stop());
		// Feeding after stop is refused; the second round feeds nothing, so it ends in noResponse.
		assertFalse(eval.feedData(speech()));
		assertTrue(eval.start(false, "cherry"));
		assertTrue(eval.stop());
		waitFor(() -> results.size() == 2);

		// 30 voiced frames of 60
		assertEquals(List.of("{\"text\":\"hello\",\"score\":50}", "none"), results);
	}

	@Test
	public void refusesUnknownTypeAndMissingResource() {
		audioCfg(new byte[0]);
		// This type is refused at init; LOCAL_WORD_EVAL is refused because its resource file was
		// never written, and a toast says so.
		assertFalse(eval.init(session(), eval.CLD_SPLP_EVAL));
		assertFalse(eval.init(session(), eval.LOCAL_WORD_EVAL));
		assertEquals("离线单词资源不存在！", ShadowToast.getTextOfLatestToast());
		assertFalse(eval.start(true, "hello"));
	}

	@Test
	public void oneHelperUntilDeletedTwice() {
		EngEvalHelper deleted = eval;
		assertSame(deleted, EngEvalHelper.getInstance(context()));
		deleted.delete();
		eval = EngEvalHelper.getInstance(context());
		assertNotSame(deleted, eval);
		// Deleting the old instance again must return within 10 s.
		returnsSoon(deleted::delete);
	}
}
