/*
 * Runs QVoice on the microphone described by the audio config built by the fixtures, and records
 * each message code it posts to a main-looper Handler. It also checks that a running engine
 * ignores a second start and that stop frees it.
 */
package com.galretra.qvoice;

import static com.galretra.qvoice.Fixtures.*;
import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QVoiceTest {

	@Test
	public void readsTheMicrophoneUntilStopped() {
		List<Integer> kinds = new CopyOnWriteArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				kinds.add(msg.what);
			}
		};
		String cfg = audioCfg(speech());
		assertTrue(QVoice.start("role=bfio;", cfg, "", handler));
		// while running, a second start makes no new engine, whatever its config
		assertTrue(QVoice.start("role=bfio;", path("missing.cfg"), "", handler));
		waitFor(() -> kinds.contains(QVoice.QVOICE_VAD_END));
		QVoice.stop();

		// Forty-two messages in all: one VAD_START first, forty VAD_DATA, and one VAD_END last.
		assertEquals(42, kinds.size());
		assertEquals(QVoice.QVOICE_VAD_START, (int) kinds.get(0));
		assertEquals(40, kinds.stream().filter(k -> k == QVoice.QVOICE_VAD_DATA).count());
		assertEquals(QVoice.QVOICE_VAD_END, (int) kinds.get(41));
		// After stop the missing config is read and refused, so the second start above succeeded
		// only because an engine was already running.
		assertFalse(QVoice.start("role=bfio;", path("missing.cfg"), "", handler));
	}
}
