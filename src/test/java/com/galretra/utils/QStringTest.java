package com.galretra.utils;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QStringTest {

	@Test
	public void pathsNameTheAppAndStorageFolders() {
		// the first use of a constant loads the class, before any context is given
		assertEquals("{\"name\":\"stat\"}", QString.ENGINE_GET_STATE);
		Context context = RuntimeEnvironment.getApplication();
		new QString(context);

		// The constructor sets the paths from the context, with a trailing slash on ABSOLUTE_PATH.
		assertEquals(context.getFilesDir().getAbsolutePath() + "/", QString.ABSOLUTE_PATH);
		// RELATIVE_PATH exists as a directory once the constructor has run.
		assertTrue(new File(QString.RELATIVE_PATH).isDirectory());
	}
}
