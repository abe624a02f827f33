/*
 * Checks that QVoiceError.errorCode turns an error JSON holding errID and errLevel into one log
 * line under the qtk-QVoiceError tag for known IDs, and logs nothing for other IDs. The log is
 * read through Robolectric's ShadowLog.
 */
package com.galretra.qvoice;

import static com.galretra.qvoice.Fixtures.context;
import static org.junit.Assert.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QVoiceErrorTest {

	/**
	 * Returns only the message texts logged under that tag, in logging order, so the assertions
	 * can compare whole sequences.
	 */
	private static List<String> logged() {
		return ShadowLog.getLogsForTag("qtk-QVoiceError").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void knownErrorsAreLogged() {
		QVoiceError.errorCode(context(), "{\"errID\":11056,\"errLevel\":1}");
		QVoiceError.errorCode(context(), "{\"errID\":11203,\"errLevel\":2}");
		assertEquals(List.of("错误提示：无结果返回", "错误提示：连接网络失败"), logged());
	}

	@Test
	public void micCheckAndUnknownIdsLogNothing() {
		QVoiceError.errorCode(context(), "{\"errID\":13000,\"errLevel\":1}");
		QVoiceError.errorCode(context(), "{\"errID\":99999,\"errLevel\":1}");
		// Neither ID adds anything to the tag's log.
		assertTrue(logged().isEmpty());
	}
}
