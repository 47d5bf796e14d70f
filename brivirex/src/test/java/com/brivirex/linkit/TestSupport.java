package com.brivirex.linkit;

import com.brivirex.linkit.service.Config;
import com.brivirex.linkit.service.EBXmlService;
import com.brivirex.linkit.util.Utils;

import hk.calvonor.cecid.phoenix.message.packaging.EbxmlMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.xml.soap.SOAPMessage;

/**
 * Runs LinkIT as its README does, in a folder of its own, and builds its configuration and mails.
 */
public class TestSupport {

	/**
	 * Writes dir/linkit-config.xml from the shipped sample, each directory set to a folder of dir,
	 * and the given elements (name, value, name, value...) set to those values.
	 */
	public static void writeConfig(File dir, String... values) throws Exception {
		String config = Utils.readInputStream(Utils.getInputStream("com/brivirex/linkit/service/config-samples.xml"), true);
		for (String name : new String[] { "ToSendDir", "SentDir", "IncomingDir", "ResponseDir", "ErrorDir", "ProcessingDir" }) {
			new File(dir, name).mkdirs();
			config = config.replaceFirst("<" + name + ">[^<]*<", "<" + name + ">" + new File(dir, name).getPath() + "<");
		}
		for (int i = 0; i < values.length; i += 2) {
			config = config.replaceFirst("<" + values[i] + ">[^<]*<", "<" + values[i] + ">" + values[i + 1] + "<");
		}
		Files.writeString(new File(dir, LinkIT.CONFIG_FILE_NAME).toPath(), config);
	}

	/**
	 * Puts dir/linkit-config.xml on the test class path, where the program looks for it, and loads
	 * it; uninstall takes it away.
	 */
	public static void install(File dir) throws Exception {
		Files.copy(new File(dir, LinkIT.CONFIG_FILE_NAME).toPath(), installed().toPath(), StandardCopyOption.REPLACE_EXISTING);
		Config.config(LinkIT.CONFIG_FILE_NAME, false);
	}

	public static void uninstall() throws Exception {
		installed().delete();
	}

	private static File installed() throws Exception {
		return new File(new File(TestSupport.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				LinkIT.CONFIG_FILE_NAME);
	}

	/**
	 * Runs LinkIT in its own JVM with the README's start options, the folder as working directory
	 * and on the class path.
	 *
	 * @return its exit status, its output and its error output (the log)
	 */
	public static String[] linkit(File dir, String input, String... args) throws Exception {
		String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(entry -> !entry.endsWith("test-classes")).collect(Collectors.joining(File.pathSeparator));
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED",
				"-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
				"-cp", classPath + File.pathSeparator + ".", LinkIT.class.getName()));
		command.addAll(Arrays.asList(args));
		File log = File.createTempFile("linkit", ".log");
		log.deleteOnExit();
		Process process = new ProcessBuilder(command).directory(dir).redirectError(log).start();
		try (OutputStream in = process.getOutputStream()) {
			if (input != null) {
				in.write(input.getBytes());
			}
		}
		String output = new String(process.getInputStream().readAllBytes());
		return new String[] { "" + process.waitFor(), output, Files.readString(log.toPath()) };
	}

	/**
	 * An ebXML message carrying the OTA message, as a mail in the form the sending side gives it:
	 * one multipart/related MIME message.
	 */
	public static MimeMessage ebxmlMail(String ota, String subject) throws Exception {
		return mail(ebxmlMessage(ota).getSOAPMessage(), subject);
	}

	/**
	 * An ebXML message carrying the OTA message, between test parties.
	 */
	public static EbxmlMessage ebxmlMessage(String ota) throws Exception {
		Config.setCharset("ISO-8859-15");
		Config.setFromPartyid("BriviRex");
		Config.setToPartyid("Hotel-1");
		Config.setCPAID("cpa-1");
		return EBXmlService.createMessage(ota);
	}

	/**
	 * A port of this machine on which nothing listens.
	 */
	public static int closedPort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	public static MimeMessage mail(SOAPMessage soap, String subject) throws Exception {
		soap.saveChanges();
		ByteArrayOutputStream mail = new ByteArrayOutputStream();
		mail.write(("Subject: " + subject + "\r\nMIME-Version: 1.0\r\nContent-Type: "
				+ soap.getMimeHeaders().getHeader("Content-Type")[0] + "\r\n\r\n").getBytes());
		soap.writeTo(mail);
		return new MimeMessage(Session.getInstance(System.getProperties()), new ByteArrayInputStream(mail.toByteArray()));
	}
}
