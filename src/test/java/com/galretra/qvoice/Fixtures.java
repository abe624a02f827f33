package com.galretra.qvoice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Audio, files and waiting shared by the tests. */
final class Fixtures {
	/**
	 * One 20 ms frame: 320 samples of 16-bit mono at 16 kHz is 640 bytes.
	 */
	static final int FRAME = 640;
	/** A 440 Hz tone at amplitude 8000, 30 frames (600 ms). */
	static final byte[] TONE = tone(440, 8000, 30);

	private Fixtures() {
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static byte[] tone(int hz, int amplitude, int frames) {
		byte[] pcm = new byte[frames * FRAME];
		for (int i = 0; i < pcm.length / 2; i++) {
			// Rounded, so every sample stays within plus or minus the amplitude and fits in 16
			// bits for amplitudes up to 32767.
			int v = (int) Math.round(amplitude * Math.sin(2 * Math.PI * hz * i / 16000.0));
			pcm[2 * i] = (byte) v;
			// Little-endian: low byte first.
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		return pcm;
	}

	static byte[] silence(int frames) {
		return new byte[frames * FRAME];
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	/** Silence, the tone, then silence long enough to end the speech. */
	static byte[] speech() {
		// 10 + 30 + 20 = 60 frames, 1.2 s. The trailing 20 frames are enough silence to end the
		// speech.
		return concat(silence(10), TONE, silence(20));
	}

	static String path(String name) {
		return context().getFilesDir() + "/qvoice/" + name;
	}

	/** Writes files/qvoice/NAME and returns its path. */
	static String write(String name, byte[] data) {
		File file = new File(path(name));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return file.getPath();
	}

	/** files/qvoice/audio.cfg whose microphone holds mic and whose speaker is spk.pcm. */
	static String audioCfg(byte[] mic) {
		write("mic.pcm", mic);
		// The config names mic.pcm, which is written beside it in files/qvoice.
		return write("audio.cfg", "mic=mic.pcm;spk=spk.pcm;".getBytes());
	}

	static long session() {
		return new QSession(context()).initSession("test-app", "test-key");
	}

	/** Runs call on a thread of its own, failing if it has not returned after 10 s. */
	static void returnsSoon(Runnable call) {
		Thread thread = new Thread(call);
		// A daemon thread, so a call that never returns does not keep the JVM alive after the test
		// fails.
		thread.setDaemon(true);
		thread.start();
		try {
			thread.join(10_000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		assertFalse("still running", thread.isAlive());
	}

	/** Runs the main looper until done holds, failing after 10 s. */
	static void waitFor(BooleanSupplier done) {
		// A 10 s deadline on the monotonic clock.
		long end = System.nanoTime() + 10_000_000_000L;
		while (System.nanoTime() < end) {
			// Idles before each check, so messages already posted to the main thread have run.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}
}
