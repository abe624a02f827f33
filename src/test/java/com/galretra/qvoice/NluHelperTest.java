/*
 * Tests NluHelper's three ways of initialising: by local type, by cloud type with a resource path,
 * and by a raw role string. Each runs on a fresh helper that must turn one text into a JSON result
 * echoing it with its quotes escaped. It then checks that start fails before init, that the cloud
 * type without a resource path is refused, and that empty text ends in noResponse.
 */
package com.galretra.qvoice;

import static com.galretra.qvoice.Fixtures.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NluHelperTest {
	private final List<String> events = new CopyOnWriteArrayList<>();
	private NluHelper nlu;

	/**
	 * Each call takes the current singleton and stores it in nlu, so tearDown deletes the last
	 * one.
	 */
	private NluHelper helper() {
		nlu = NluHelper.getInstance(context());
		nlu.setListener(new NluHelper.GalretraNluListener() {
			public void getResult(String result) {
				events.add(result);
			}

			public void noResponse() {
				events.add("none");
			}
		});
		return nlu;
	}

	@After
	public void tearDown() {
		nlu.delete();
	}

	/** Each init on a new helper, then one text. */
	private void understands(Predicate<NluHelper> init) {
		events.clear();
		NluHelper helper = helper();
		assertTrue(init.test(helper));
		assertTrue(helper.start("turn \"on\" the light"));
		waitFor(() -> events.size() == 1);
		assertEquals("{\"input\":\"turn \\\"on\\\" the light\"}", events.get(0));
		helper.delete();
	}

	@Test
	public void textIsUnderstood() {
		write("localsemdlg.bin", new byte[1]);
		understands(h -> h.init(session(), h.TYPE_NLU_LOCAL));
		understands(h -> h.init(session(), h.TYPE_NLU_CLOUD, write("cloud.bin", new byte[1])));
		understands(h -> h.init(session(), "role=semdlg;"));

		NluHelper helper = helper();
		assertFalse(helper.start("light"));
		assertFalse(helper.init(session(), helper.TYPE_NLU_CLOUD));
		assertTrue(helper.init(session(), "role=semdlg;"));
		assertTrue(helper.start(""));
		waitFor(() -> events.contains("none"));
		assertTrue(helper.stop());
	}
}
