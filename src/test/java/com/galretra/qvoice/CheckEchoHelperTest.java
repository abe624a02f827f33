/*
 * Checks that CheckEchoHelper refuses init on a missing resource file and refuses start without
 * init. Once initialised on a written file, it must report the level of fed audio through the
 * given main-looper handler, as the bytes of a JSON string.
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
public class CheckEchoHelperTest {

	@Test
	public void levelOfFedAudio() {
		List<String> levels = new CopyOnWriteArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				levels.add(new String((byte[]) msg.obj));
			}
		};
		CheckEchoHelper echo = new CheckEchoHelper();
		assertFalse(echo.init(path("echo.bin"), handler));
		assertFalse(echo.start());

		assertTrue(echo.init(write("echo.bin", new byte[1]), handler));
		assertTrue(echo.start());
		// samples of +1000 and -1000
		byte[] data = new byte[FRAME];
		for (int i = 0; i < data.length; i += 4) {
			// Bytes e8 03 and 18 fc are those two samples stored low byte first, repeated across
			// the 640-byte frame.
			data[i] = (byte) 0xe8;
			data[i + 1] = 0x03;
			data[i + 2] = 0x18;
			data[i + 3] = (byte) 0xfc;
		}
		assertTrue(echo.feed(data, 0));
		waitFor(() -> !levels.isEmpty());
		assertTrue(echo.stop());
		echo.delete();

		assertEquals(List.of("{\"level\":1000}"), levels);
		// Feeding after delete is refused.
		assertFalse(echo.feed(data, 0));
	}
}
