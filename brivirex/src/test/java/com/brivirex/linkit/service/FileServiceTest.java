/*
 * Runs the -send and -sendall commands through TestSupport.linkit against an HTTP server that
 * OtaServer.start opens on a free port with a user and password. The configuration for each run is
 * written into a temporary folder. The checks then look at where the request file ended up among
 * SentDir, ErrorDir, ProcessingDir and ToSendDir, at the answer files and at the log. Each test
 * gets a fresh server from startServer, which stopServer closes.
 */
package com.brivirex.linkit.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivirex.linkit.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.OtaServer;

/**
 * -send and -sendall as LinkIT runs them, against the OTA server stand-in.
 */
public class FileServiceTest {
	/**
	 * The XML declares ISO-8859-15 and carries a non-ASCII character, so send writes it in that
	 * charset to keep the bytes and the declaration in agreement.
	 */
	private static final String PING = "<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?>\n"
			+ "<OTA_PingRQ xmlns=\"http://www.opentravel.org/OTA/2003/05\" EchoToken=\"e1\" Version=\"1.0\">"
			+ "<EchoData>Très bien</EchoData></OTA_PingRQ>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private File dir;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port; url reads the chosen one back from the
		// server's address.
		server = OtaServer.start(0, "linkit", "secret");
		dir = tmp.getRoot();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/ota";
	}

	private File file(String folder, String name) {
		return new File(new File(dir, folder), name);
	}

	private String send(String payload, String... config) throws Exception {
		TestSupport.writeConfig(dir, config);
		Files.writeString(new File(dir, "rq.xml").toPath(), payload, Charset.forName("ISO-8859-15"));
		// Writes the configuration, saves the request as rq.xml and sends it with rs.xml as the
		// answer file; element 2 of the result is the text the tests read as the log.
		return TestSupport.linkit(dir, null, "-send", "rq.xml", "rs.xml")[2];
	}

	@Test
	public void sendWritesTheAnswerAndMovesTheFileToSent() throws Exception {
		send(PING, "Url", url());
		String answer = Files.readString(new File(dir, "rs.xml").toPath());
		assertTrue(answer.contains("<OTA_PingRS") && answer.contains("EchoToken=\"e1\"") && answer.contains("<Success/>"));
		assertTrue(file("SentDir", "rq.xml").exists());
		// The request passes through ProcessingDir, which is expected to be empty once the send is
		// done.
		assertEquals(0, new File(dir, "ProcessingDir").list().length);
	}

	@Test
	public void sendAllSendsEveryFileOfTosend() throws Exception {
		TestSupport.writeConfig(dir, "Url", url());
		Files.writeString(file("ToSendDir", "a.xml").toPath(), PING.replace("e1", "a"));
		Files.writeString(file("ToSendDir", "b.xml").toPath(), PING.replace("e1", "b"));
		TestSupport.linkit(dir, null, "-sendall");
		assertEquals(0, new File(dir, "ToSendDir").list().length);
		String[] sent = new File(dir, "SentDir").list();
		Arrays.sort(sent);
		// Sorting makes the check independent of the order of File.list, which is not specified.
		assertArrayEquals(new String[] { "a.xml", "b.xml" }, sent);
		assertTrue(Files.readString(file("ResponseDir", "b.xml").toPath()).contains("EchoToken=\"b\""));
		assertTrue(Files.readString(file("ResponseDir", "a.xml").toPath()).contains("EchoToken=\"a\""));
	}

	@Test
	public void aWrongPasswordIsAnErrorAndTheFileGoesToError() throws Exception {
		server.stop(0);
		// A server started with a different password is expected to reject the request with code
		// SecurityFailure, leaving no answer file.
		server = OtaServer.start(0, "linkit", "another");
		String log = send(PING, "Url", url());
		assertTrue(log.contains("code=SecurityFailure"));
		assertTrue(file("ErrorDir", "rq.xml").exists());
		assertFalse(new File(dir, "rs.xml").exists());
	}

	@Test
	public void noServerFailsAfterTheRetriesAndTheFileGoesToError() throws Exception {
		String log = send(PING, "Url", "http://localhost:" + TestSupport.closedPort() + "/ota", "NbRetry", "1", "RetryInterval", "0");
		// With NbRetry 1 the request is tried twice, so try 2 appears in the log and try 3 does
		// not; RetryInterval 0 keeps the test from waiting between tries.
		assertTrue(log.contains("(try 2)") && !log.contains("(try 3)"));
		assertTrue(log.contains("MessageSendFailedException"));
		assertTrue(file("ErrorDir", "rq.xml").exists());
	}

	@Test
	public void withoutMoveSentFileTheSentFileIsDeleted() throws Exception {
		// With moveToSendDir false the answer is still written, but the request is left in neither
		// SentDir nor ProcessingDir.
		send(PING, "Url", url(), "moveToSendDir", "false");
		assertTrue(new File(dir, "rs.xml").exists());
		assertEquals(0, new File(dir, "SentDir").list().length);
		assertEquals(0, new File(dir, "ProcessingDir").list().length);
	}

	@Test
	public void otaErrorsOfTheAnswerAreReadAsErrors() throws Exception {
		String log = send("<Hello/>", "Url", url());
		// A request that is not an OTA message is answered with one error of code Malformed; the
		// answer is counted and logged as holding errors, and the request goes to ErrorDir.
		assertTrue(log.contains("holds errors: 1 error") && log.contains("code=Malformed"));
		assertTrue(file("ErrorDir", "rq.xml").exists());
	}
}
