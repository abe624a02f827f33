/*
 * Tests QSession: while a session runs, initSession returns the same handle whatever the
 * credentials. Only after exitSession does a new, different handle start. An empty app id still
 * gives a session, but it is reported through the callback as error 11003, which QVoiceError logs
 * as its message.
 */
package com.galretra.qvoice;

import static com.galretra.qvoice.Fixtures.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QSessionTest {

	/** Ends the running session and gives its reader thread time to see it. */
	private static void exit(QSession qs) throws InterruptedException {
		qs.exitSession(session());
		Thread.sleep(100);
	}

	@Test
	public void exitLetsANewSessionStart() throws InterruptedException {
		QSession qs = new QSession(context());
		long first = session();
		assertNotEquals(0, first);
		// Different credentials while the first session runs still give the first handle.
		assertEquals(first, qs.initSession("other-app", "other-key"));

		exit(qs);
		long second = qs.initSession("test-app", "test-key");
		assertNotEquals(0, second);
		assertNotEquals(first, second);
	}

	@Test
	public void emptyAppIdIsReported() throws Exception {
		List<String> errors = new CopyOnWriteArrayList<>();
		QSession qs = new QSession(context());
		qs.setQSessionCallback(new QSession.QSessionCallBack() {
			public void errorCode(String errorCode) {
				errors.add(errorCode);
			}
		});
		// as if the last report were more than 10 s ago
		Field last = QSession.class.getDeclaredField("t1");
		last.setAccessible(true);
		// setLong with a null target works only because the field is static, so the change holds
		// for every QSession in this JVM.
		last.setLong(null, 0L);

		exit(qs);
		assertNotEquals(0, qs.initSession("", "test-key"));
		waitFor(() -> !errors.isEmpty());
		exit(qs);

		assertEquals("{\"errID\":11003,\"errLevel\":1}", errors.get(0));
		QVoiceError.errorCode(context(), errors.get(0));
		assertEquals("错误提示：应用ID未设置", ShadowLog.getLogsForTag("qtk-QVoiceError").get(0).msg);
	}
}
