/*
 * Tests VadHelper, which detects speech either in audio it records itself or in audio fed to it.
 * It reports start, end, the speech bytes and the volume to a listener. helper installs a
 * recording listener and keeps the instance for tearDown, and ready performs the successful init,
 * which needs both the audio config and the vad resource. copyRes is checked against a raw
 * resource faked as an in-memory zip.
 */
package com.galretra.qvoice;

import static com.galretra.qvoice.Fixtures.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VadHelperTest {
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
	private VadHelper vad;

	private VadHelper helper(Context context) {
		vad = VadHelper.getInstance(context);
		vad.setListener(new VadHelper.GalretraVadListener() {
			public void onSpeechStart() {
				events.add("start");
			}

			public void onSpeechEnd() {
				events.add("end");
			}

			public void getData(byte[] data) {
				heard.write(data, 0, data.length);
			}

			public void getVolume(int db) {
				events.add("volume");
			}
		});
		return vad;
	}

	@After
	public void tearDown() {
		if (vad != null) {
			vad.delete();
		}
	}

	/**
	 * init takes the session, three numbers that stay the same across these tests, and the config
	 * path; the vad resource only has to exist, one byte here.
	 */
	private VadHelper ready() {
		String cfg = audioCfg(speech());
		write("vad.2.0.android.bin", new byte[1]);
		VadHelper helper = helper(context());
		assertTrue(helper.init(session(), 20, 30, 0, cfg));
		return helper;
	}

	@Test
	public void recorderSpeechReachesListener() {
		VadHelper helper = ready();
		assertTrue(helper.start(true));
		waitFor(() -> events.contains("end"));
		assertTrue(helper.stop());

		// Volume events may come any number of times, so only the order of start and end is
		// compared.
		assertEquals(List.of("start", "end"), events.stream().filter(e -> !e.equals("volume")).toList());
		// getData receives exactly TONE followed by silence(10).
		assertArrayEquals(concat(TONE, silence(10)), heard.toByteArray());
		assertTrue(events.contains("volume"));
	}

	@Test
	public void fedSpeechReachesListener() {
		VadHelper helper = ready();
		assertTrue(helper.start(false));
		assertTrue(helper.feedData(speech()));
		waitFor(() -> events.contains("end"));
		assertTrue(helper.stop());

		// Fed audio produces no volume events, so the list holds only start and end.
		assertEquals(List.of("start", "end"), events);
		assertArrayEquals(concat(TONE, silence(10)), heard.toByteArray());
	}

	@Test
	public void refusesWhatItCannotDo() {
		VadHelper helper = helper(context());
		assertFalse(helper.init(0, 20, 30, 0, path("audio.cfg")));
		assertFalse(helper.init(session(), 20, 30, 0, path("audio.cfg")));
		assertEquals("audio.cfg 配置文件不存在！", ShadowToast.getTextOfLatestToast());

		String cfg = audioCfg(speech());
		assertFalse(helper.init(session(), 20, 30, 0, cfg));
		assertEquals("vad资源不存在", ShadowToast.getTextOfLatestToast());

		write("vad.2.0.android.bin", new byte[1]);
		assertTrue(helper.init(session(), 20, 30, 0, cfg));
		assertTrue(helper.start(true));
		assertFalse(helper.start(true));
		// feedData is refused while the helper records from the microphone.
		assertFalse(helper.feedData(speech()));
		assertTrue(helper.stop());
		assertFalse(helper.stop());
		helper.delete();
		// Clearing vad keeps tearDown from deleting a third time; the repeated delete must return
		// promptly.
		vad = null;
		returnsSoon(helper::delete);
	}

	@Test
	public void copyResUnpacksTheRawZipOnce() throws IOException {
		Context app = context();
		byte[] zip = zip("qvoice/audio.cfg", "mic=mic.pcm;", "qvoice/vad.2.0.android.bin", "vad");
		Resources base = app.getResources();
		// openRawResource returns the zip for any id, so copyRes(1) reads it whatever the id.
		Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				return new ByteArrayInputStream(zip);
			}
		};
		VadHelper helper = helper(new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return resources;
			}
		});

		helper.copyRes(1);
		// Entries are unpacked without their qvoice/ prefix, into the directory that path()
		// resolves against.
		assertEquals("mic=mic.pcm;", read(path("audio.cfg")));
		assertEquals("vad", read(path("vad.2.0.android.bin")));
		// The intermediate qvoice.zip is not left in the files directory.
		assertFalse(new File(app.getFilesDir(), "qvoice.zip").exists());

		write("audio.cfg", "kept".getBytes());
		helper.copyRes(1);
		// A second copyRes leaves the existing audio.cfg unchanged.
		assertEquals("kept", read(path("audio.cfg")));
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	/**
	 * Builds a zip from alternating entry names and texts, writing each text in the platform
	 * charset.
	 */
	private static byte[] zip(String... namesAndTexts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes());
			}
		}
		return bytes.toByteArray();
	}
}
