/*
 * Runs the microphone self-checks of MicCheckHelper and TestHelper over audio configs whose
 * microphone file Fixtures writes. A handle's result is -1 before start and the check's code after
 * it. The codes are 0 for the speech clip, QENGINE_FACTORY_MIC_NULL for pure silence, and
 * QENGINE_FACTORY_MIC_MAX when one sample is clipped.
 */
package com.galretra.qvoice;

import static com.galretra.qvoice.Fixtures.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicCheckTest {

	private static int check(byte[] mic) {
		MicCheckHelper helper = MicCheckHelper.getInstence();
		long handle = helper.initHelper(session(), audioCfg(mic));
		assertNotEquals(0, handle);
		assertEquals(-1, helper.getResultHelper(handle));
		assertEquals(0, helper.startHelper(handle));
		int result = helper.getResultHelper(handle);
		assertEquals(0, helper.deleteHelper(handle));
		return result;
	}

	@Test
	public void microphoneCheckResults() {
		assertEquals(0, check(speech()));
		assertEquals(QEngine.QENGINE_FACTORY_MIC_NULL, check(silence(60)));
		byte[] clipped = speech();
		// Bytes ff 7f at an even offset form the sample 32767, the 16-bit maximum; offset 9000 is
		// sample 4500, in frame 14, inside the tone.
		clipped[9000] = (byte) 0xff;
		clipped[9001] = 0x7f;
		assertEquals(QEngine.QENGINE_FACTORY_MIC_MAX, check(clipped));
		assertEquals(0, MicCheckHelper.getInstence().initHelper(0, path("audio.cfg")));
	}

	@Test
	public void testHelperChecksTheMicrophone() {
		TestHelper helper = TestHelper.getInstence();
		long handle = helper.initHelper(session(), audioCfg(speech()));
		assertEquals(0, helper.startHelper(handle));
		assertEquals(0, helper.getResultHelper(handle));
		assertEquals(0, helper.deleteHelper(handle));
		assertEquals(0, helper.initHelper(session(), path("missing.cfg")));
	}
}
