/*
 * Config.config loads the named file into Config's static fields, giving true for config-rules.xml
 * and false for a file that does not exist; the expected values below depend on what
 * config-rules.xml holds.
 */
package com.brivirex.linkit.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigTest {

	@Test
	public void valuesAreReadWithTheirDefaults() {
		assertTrue(Config.config("config-rules.xml", false));
		assertEquals("mail.example", Config.host);
		assertTrue(Config.useSSL);
		assertFalse(Config.moveSentFile);
		assertNull(Config.port);
		assertEquals(0, Config.nbRetry);
		assertEquals(7, Config.retryInterval);
		assertEquals("ISO-8859-15", Config.charset);
		assertNull(Config.url);
		assertTrue(Config.writeToFileResponse);
	}

	@Test
	public void aMissingFileIsRefused() {
		assertFalse(Config.config("no-such-config.xml", false));
	}
}
