/*
 * Integration test of ITBookingLogHelper.addBriviRexHistoryEntry against two local PostgreSQL
 * databases and an in-process GreenMail SMTP server. Before each test, the tables are dropped and
 * rebuilt from the schema scripts. They are seeded with message msg-1, an event for booking BK-7,
 * and hotel 10 with its two spy addresses. The mail.smtp system properties are then pointed at
 * GreenMail, so any mail sent through those properties lands there. Each test calls the helper,
 * then reads back the BK-7 rows of histbooking and the mails received.
 */
package com.brivirex.ebxml.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivirex.linkit.util.Utils;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Against the PostgreSQL databases of src/test/resources/brivirex-config.xml (started by .ci/run),
 * loaded with the shipped schema.
 */
public class ITBookingLogHelperTest {
	private static final String PMS = "pms@hotel.example";
	private GreenMail smtp;

	/**
	 * Both databases sit on the same local server with the same credentials; the caller owns and
	 * closes the returned connection.
	 */
	private static Connection connect(String database) throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + database, "brivirex", "brivirex");
	}

	private static void load(Connection con, String schema, String... tables) throws Exception {
		try (Statement statement = con.createStatement()) {
			for (String table : tables) {
				// Dropping first, with CASCADE for dependent objects, lets the script's CREATE
				// statements succeed on every run.
				statement.execute("DROP TABLE IF EXISTS " + table + " CASCADE");
			}
			String sql = Utils.readInputStream(Utils.getInputStream("com/brivirex/ebxml/ext/" + schema), true);
			// Comments are stripped before splitting on semicolons, so a script must not hold a
			// semicolon or "--" inside a literal.
			for (String command : sql.replaceAll("--[^\n]*", "").split(";")) {
				// Skips the empty piece after the last semicolon and any blank ones between.
				if (!command.isBlank()) {
					statement.execute(command);
				}
			}
		}
	}

	private static void insert(Connection con, String sql, Object... values) throws Exception {
		try (PreparedStatement statement = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				// JDBC parameters are numbered from 1.
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
		}
	}

	@Before
	public void loadDatabasesAndStartSmtp() throws Exception {
		try (Connection db2 = connect("reservit"); Connection db = connect("brivirex")) {
			load(db2, "reservit-db2.sql", "sentmessage");
			insert(db2, "INSERT INTO sentmessage VALUES (?, ?, ?)", "msg-1", 1, 2);
			load(db, "brivirex-db.sql", "hotelbookingpmsspy", "hotel", "histbooking", "otaevent");
			// BK-7 is the booking number that history() filters on.
			insert(db, "INSERT INTO otaevent VALUES (?, ?, ?)", 1, 2, "bkgnum=BK-7;lang=fr");
			insert(db, "INSERT INTO hotel VALUES (?, ?, ?)", 10, PMS, "PMS One");
			insert(db, "INSERT INTO hotelbookingpmsspy VALUES (?, ?)", 10, "spy1@example.com;spy2@example.com");
		}
		// A dynamic port keeps the test clear of anything already bound to the default test port.
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		// Set after start so getPort returns the port actually bound.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", "" + smtp.getSmtp().getPort());
	}

	@After
	public void stopSmtp() {
		// Only SMTP is stopped; the databases are rebuilt by the next @Before.
		smtp.stop();
	}

	private static List<String> history() throws Exception {
		List<String> lines = new ArrayList<String>();
		try (Connection db = connect("brivirex");
				ResultSet rs = db.createStatement().executeQuery("SELECT * FROM histbooking WHERE bkgnum = 'BK-7' ORDER BY seqnum")) {
			while (rs.next()) {
				// Columns are read by position (2, then 4 to 8, skipping 3), so the expected
				// strings depend on the column order of the shipped schema.
				lines.add(rs.getInt(2) + " " + rs.getString(4) + " " + rs.getString(5) + " " + rs.getString(6) + " "
						+ rs.getString(7) + " " + rs.getString(8));
			}
		}
		return lines;
	}

	@Test
	public void aSendThenAnAcknowledgementAddTwoHistoryLines() throws Exception {
		// Flag 0 records a send, counted against a limit of five; flag 1 records the
		// acknowledgement.
		ITBookingLogHelper.addBriviRexHistoryEntry("msg-1", "conv-1", PMS, 0);
		ITBookingLogHelper.addBriviRexHistoryEntry("msg-1", "conv-1", PMS, 1);
		assertEquals(List.of(
				"1 system none none OTA Message was sent by email to " + PMS + ". (conversationid is conv-1). [1/5] system",
				"2 system none none OTA Message was acknowledged by the PMS. (conversationid is conv-1) system"), history());
	}

	@Test
	public void theFifthSendAlertsTheHotelsSpiesOnce() throws Exception {
		// Five sends reach the count at which the alert is expected.
		for (int i = 0; i < 5; i++) {
			ITBookingLogHelper.addBriviRexHistoryEntry("msg-1", "conv-1", PMS, 0);
		}
		assertTrue(history().get(4).endsWith("[5/5] system"));
		MimeMessage[] alerts = smtp.getReceivedMessages();
		// Two received messages are expected, and the first one is addressed to both spies.
		assertEquals(2, alerts.length);
		assertArrayEquals(new String[] { "spy1@example.com", "spy2@example.com" }, new String[] {
				alerts[0].getAllRecipients()[0].toString(), alerts[0].getAllRecipients()[1].toString() });
		assertEquals("[Hermes-test-server] Réservation BK-7 non acquittée par le PMS (" + PMS + ")au bout de 5 fois.",
				alerts[0].getSubject());
		assertTrue(((String) alerts[0].getContent()).contains("PMS PMS One de l'hotel 10"));

		// A sixth send still adds a history line but no new mail, so the alert fires only on
		// reaching the fifth send.
		ITBookingLogHelper.addBriviRexHistoryEntry("msg-1", "conv-1", PMS, 0);
		assertEquals(6, history().size());
		assertEquals(2, smtp.getReceivedMessages().length);
	}

	@Test
	public void anUnknownMessageAddsNothing() throws Exception {
		// An id with no sentmessage row must leave histbooking untouched.
		ITBookingLogHelper.addBriviRexHistoryEntry("msg-unknown", "conv-1", PMS, 0);
		assertEquals(0, history().size());
	}
}
