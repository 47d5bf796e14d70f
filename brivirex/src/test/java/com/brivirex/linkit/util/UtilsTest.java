/*
 * Checks that Utils.readInputStream returns the stream's text and calls close only when its second
 * argument is true.
 */
package com.brivirex.linkit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void readingAStreamClosesItOnlyWhenAsked() throws IOException {
		// A one-element array lets the anonymous stream record the close call, since a captured
		// local must be effectively final.
		boolean[] closed = new boolean[1];
		ByteArrayInputStream stream = new ByteArrayInputStream("mail".getBytes()) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		assertEquals("mail", Utils.readInputStream(stream, false));
		assertFalse(closed[0]);
		Utils.readInputStream(stream, true);
		assertTrue(closed[0]);
	}
}
