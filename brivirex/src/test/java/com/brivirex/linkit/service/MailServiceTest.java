/*
 * Exercises mail reading against a GreenMail POP3 server and an HTTP server from OtaServer.start,
 * which the configuration names as the acknowledgement URL. startServers writes and installs that
 * configuration before each test, and stopServers uninstalls it before stopping both servers. Some
 * tests go through TestSupport.linkit with -countmail and -mail, while others call MailService
 * directly. Either way, written payloads and acknowledgement answers are expected in IncomingDir,
 * and the mailbox is expected to be empty after a run.
 */
package com.brivirex.linkit.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivirex.linkit.TestSupport;
import com.brivirex.linkit.exception.TransportException;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

import stubs.OtaServer;

/**
 * -countmail and -mail as LinkIT runs them, against GreenMail's POP3 and the OTA server stand-in
 * that answers the acknowledgements.
 */
public class MailServiceTest {
	private static final String NOTIF = "<OTA_HotelResNotifRQ xmlns=\"http://www.opentravel.org/OTA\" Version=\"1\">"
			+ "<UniqueId Type=\"RESERVATION\" Id=\"BK-42\"/></OTA_HotelResNotifRQ>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GreenMail greenMail;
	private GreenMailUser user;
	private HttpServer server;
	private File dir;

	@Before
	public void startServers() throws Exception {
		greenMail = new GreenMail(ServerSetupTest.POP3.dynamicPort());
		greenMail.start();
		user = greenMail.setUser("linkit@localhost", "linkit", "linkit");
		server = OtaServer.start(0, "linkit", "secret");
		dir = tmp.getRoot();
		// The port GreenMail actually bound is read back into the configuration as Port.
		TestSupport.writeConfig(dir, "Port", "" + greenMail.getPop3().getPort(),
				"Url-acknowledgement", "http://localhost:" + server.getAddress().getPort() + "/ota");
		TestSupport.install(dir);
	}

	@After
	public void stopServers() throws Exception {
		TestSupport.uninstall();
		greenMail.stop();
		server.stop(0);
	}

	private String[] incoming() {
		// File.list order is not specified; sorting gives each test a fixed order to index into.
		String[] names = new File(dir, "IncomingDir").list();
		Arrays.sort(names);
		return names;
	}

	private String read(String name) throws Exception {
		return Files.readString(new File(new File(dir, "IncomingDir"), name).toPath());
	}

	@Test
	public void countMailPrintsTheNumberOfMails() throws Exception {
		user.deliver(TestSupport.ebxmlMail(NOTIF, "booking"));
		user.deliver(TestSupport.ebxmlMail(NOTIF, "booking"));
		// Element 1 of the result holds the printed count, trimmed of its line end.
		assertEquals("2", TestSupport.linkit(dir, null, "-countmail")[1].trim());
	}

	@Test
	public void mailWritesThePayloadAndTheAcknowledgementAnswerAndEmptiesTheBox() throws Exception {
		user.deliver(TestSupport.ebxmlMail(NOTIF, "booking"));
		String[] result = TestSupport.linkit(dir, null, "-mail");
		// Element 0 is expected to be 0 after a successful run.
		assertEquals("0", result[0]);
		// The booking mail itself is not written to the log at the default level.
		assertFalse(result[2].contains("<OTA_HotelResNotifRQ"));
		String[] names = incoming();
		// One mail gives two files: the payload itself and the answer to its acknowledgement,
		// whose name carries _ack_.
		assertEquals(2, names.length);
		assertTrue(names[0].startsWith("OTA_HotelResNotifRQ_") && read(names[0]).contains("Id=\"BK-42\""));
		assertTrue(names[1].startsWith("OTA_HotelResNotifRQ_ack_"));
		assertTrue(read(names[1]).contains("<OTA_HotelResNotifRS") && read(names[1]).contains("<Success/>"));
		// A later count of 0 shows that reading the mail also removed it from the box.
		assertEquals("0", TestSupport.linkit(dir, null, "-countmail")[1].trim());
	}

	@Test
	public void invalidAndSpecialMailsAreDeletedAndTheOthersStillRead() throws Exception {
		// Four mails go in: plain text with no ebXML content, an ebXML ping whose subject starts
		// with a bracketed prefix, a SOAP message with an attachment but no ebXML header, and a
		// normal ping. Only the last is expected in IncomingDir, none is left in the box, and run
		// still returns 0.
		MimeMessage plain = new MimeMessage(Session.getInstance(System.getProperties()));
		plain.setText("hello");
		user.deliver(plain);
		user.deliver(TestSupport.ebxmlMail("<OTA_PingRQ/>", "[PlannIT]special message"));
		SOAPMessage noHeader = MessageFactory.newInstance().createMessage();
		noHeader.addAttachmentPart(noHeader.createAttachmentPart("<OTA_PingRQ/>", "text/plain"));
		user.deliver(TestSupport.mail(noHeader, "no header"));
		user.deliver(TestSupport.ebxmlMail("<OTA_PingRQ/>", "ping"));

		assertEquals(0, new MailService().run());
		assertEquals(1, incoming().length);
		assertTrue(incoming()[0].startsWith("OTA_PingRQ_"));
		assertEquals(0, new MailService().countMails());
	}

	@Test
	public void bookingNumbersComeFromTheVersionsPaths() throws Exception {
		List documents = new ArrayList();
		// The attribute that holds the booking number depends on Version: version 1 reads UniqueId
		// Id (BK-42), version 2 reads ResID_Value (BK-2) and version 3 reads ResIDValue (BK-3).
		// The fourth document is version 1 with only ResID_Value, so it adds no number and the
		// list has three entries.
		for (String xml : new String[] { NOTIF,
				"<OTA_HotelResNotifRQ Version=\"2\"><H ResID_Value=\"BK-2\"/></OTA_HotelResNotifRQ>",
				"<OTA_HotelResNotifRQ Version=\"3\"><H ResIDValue=\"BK-3\"/></OTA_HotelResNotifRQ>",
				"<OTA_HotelResNotifRQ Version=\"1\"><H ResID_Value=\"BK-4\"/></OTA_HotelResNotifRQ>" }) {
			documents.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))));
		}
		assertEquals(Arrays.asList("BK-42", "BK-2", "BK-3"), MailService.extractBookingNumbers(documents));
	}

	/**
	 * Gives the message of the TransportException that countMails throws, or null when it throws
	 * none.
	 */
	private static String transportError() throws Exception {
		try {
			new MailService().countMails();
		} catch (TransportException e) {
			return e.getMessage();
		}
		return null;
	}

	@Test
	public void accountErrorsAreTransportErrors() throws Exception {
		// The Config setters change the installed configuration in place. A wrong password makes
		// run return 1 and countMails fail to connect, a folder that is not in the account is
		// reported as missing, and an empty user name makes countMails give 0 with no exception.
		Config.setPassword("wrong");
		assertEquals(1, new MailService().run());
		assertEquals("Can't connect to server", transportError());
		Config.setPassword("linkit");
		Config.setFolder("Archive");
		assertEquals("Mail folder doesn't exist", transportError());
		Config.setUsername("");
		assertEquals(0, new MailService().countMails());
	}
}
