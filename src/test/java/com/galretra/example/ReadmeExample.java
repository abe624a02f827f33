package com.galretra.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.galretra.qvoice.QSession;
import com.galretra.qvoice.VadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example, with Robolectric as its Android host: mvn -B test -Dtest=ReadmeExample */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

	@Test
	public void detectsSpeech() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// 0.2 s of silence, 0.6 s of a 440 Hz tone, 0.4 s of silence
		byte[] pcm = new byte[38400];
		for (int i = 3200; i < 12800; i++) {
			short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
			// Little-endian 16-bit: low byte first.
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		// what copyRes unpacks from the app's raw zip: the audio config and the vad resource
		write(context, "audio.cfg", "mic=mic.pcm;spk=spk.pcm;".getBytes());
		write(context, "vad.2.0.android.bin", new byte[1]);

		List<String> heard = new CopyOnWriteArrayList<>();
		long session = new QSession(context).initSession("your-app-id", "your-secret-key");
		VadHelper vad = VadHelper.getInstance(context);
		vad.setListener(new VadHelper.GalretraVadListener() {
			public void onSpeechStart() { heard.add("speech start"); }
			public void onSpeechEnd() { heard.add("speech end"); }
			public void getData(byte[] data) { /* the speech, as PCM */ }
			public void getVolume(int db) { /* only while the library records */ }
		});
		String dir = context.getFilesDir() + "/qvoice/";
		// feedData runs only if both init and start succeed. Otherwise the wait below times out
		// and the assert fails.
		if (vad.init(session, 20, 30, 0, dir + "audio.cfg") && vad.start(false)) {
			vad.feedData(pcm); // 16 kHz, 16-bit mono PCM
		}

		// the listener runs on the main thread
		for (int i = 0; i < 500 && !heard.contains("speech end"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Stopped and deleted before the assert, so the native helper is freed even when the
		// assert fails.
		vad.stop();
		vad.delete();
		assertEquals(List.of("speech start", "speech end"), heard);
	}

	private static void write(Context context, String name, byte[] data) throws IOException {
		File file = new File(context.getFilesDir(), "qvoice/" + name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}
}
