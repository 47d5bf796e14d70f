/*
 * Drives the configuration test panel on a real Swing frame: each test presses a button,
 * identified by its action command, and reads the text of the dialog that the button opens.
 * openWindow builds and shows the frame on the event thread before each test. click schedules the
 * press on that thread and returns at once, so the test thread can poll for the dialog in
 * showingDialog, and texts then gathers the dialog's label text. TestSupport.install puts a
 * configuration in place and closeWindow takes it away, so each test starts without one unless it
 * installs its own.
 */
package com.brivirex.linkit.gui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivirex.linkit.LinkIT;
import com.brivirex.linkit.TestSupport;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test button of the window opens its dialog; the test reads the dialog's text and closes it.
 */
public class ConfigurationTestPanelTest {
	/**
	 * Expected messages are taken from the French bundle, matching the French phrases the tests
	 * also assert literally, so these checks pass only while the panel shows its French texts.
	 */
	private static final ResourceBundle TEXT = ResourceBundle.getBundle("com.brivirex.linkit.gui.text", Locale.FRANCE);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private JFrame frame;
	private ConfigurationTestPanel panel;

	@Before
	public void openWindow() throws Exception {
		// invokeAndWait builds the frame on the event thread and returns only once it is shown, so
		// frame and panel are set before any test reads them.
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			panel = new ConfigurationTestPanel();
			frame.setContentPane(panel);
			frame.pack();
			frame.setVisible(true);
		});
	}

	@After
	public void closeWindow() throws Exception {
		frame.dispose();
		// Undoes what a test installed; a test that installed nothing, or already uninstalled,
		// still reaches this call.
		TestSupport.uninstall();
	}

	/**
	 * The texts of the next dialog that shows, which is then closed.
	 */
	private static String nextDialog() throws Exception {
		JDialog dialog = showingDialog();
		String text = texts(dialog);
		dialog.dispose();
		return text;
	}

	/**
	 * The next dialog that shows, left open.
	 */
	private static JDialog showingDialog() throws Exception {
		// Polls up to 100 times with a 100 ms pause, so a dialog has about ten seconds to appear
		// before the test fails.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				// Window.getWindows also lists windows that were disposed but not yet collected,
				// such as dialogs from earlier presses, so only one that is showing counts.
				if (window instanceof JDialog && window.isShowing()) {
					return (JDialog) window;
				}
			}
			Thread.sleep(100);
		}
		// fail throws, so the return below is never reached; it only satisfies the compiler.
		fail("No dialog opened");
		return null;
	}

	private static String texts(Container container) {
		StringBuilder text = new StringBuilder();
		// A JLabel is tested first, so its own children are not walked; other containers are
		// searched in depth, and text held by anything other than a label is not collected. Each
		// label text ends with a newline, so a dialog without labels gives an empty string.
		for (Component component : container.getComponents()) {
			if (component instanceof JLabel) {
				text.append(((JLabel) component).getText()).append('\n');
			} else if (component instanceof Container) {
				text.append(texts((Container) component));
			}
		}
		return text.toString();
	}

	private String press(String command) throws Exception {
		click(command);
		return nextDialog();
	}

	private void click(String command) {
		for (Component component : all(panel)) {
			if (component instanceof AbstractButton && command.equals(((AbstractButton) component).getActionCommand())) {
				// invokeLater rather than invokeAndWait: a modal dialog opened by doClick keeps
				// the event-thread call from returning until it is closed, and only this test
				// thread closes it, so waiting here would hang.
				SwingUtilities.invokeLater(((AbstractButton) component)::doClick);
				return;
			}
		}
		fail("No button " + command);
	}

	/**
	 * Collects every descendant depth first, each container before its own children, so click
	 * finds buttons nested at any depth.
	 */
	private static Component[] all(Container container) {
		List<Component> result = new ArrayList<Component>();
		for (Component component : container.getComponents()) {
			result.add(component);
			if (component instanceof Container) {
				result.addAll(Arrays.asList(all((Container) component)));
			}
		}
		return result.toArray(new Component[0]);
	}

	@Test
	public void directoriesTestNamesTheFirstMissingDirectory() throws Exception {
		File dir = tmp.getRoot();
		TestSupport.writeConfig(dir);
		TestSupport.install(dir);
		// With a full configuration installed every folder exists and the success text shows.
		assertTrue(press("dir").contains(TEXT.getString("test.directories.success")));

		new File(dir, "SentDir").delete();
		String error = press("dir");
		// The message is expected to name the missing folder both by its path and by its
		// configuration key in parentheses.
		assertTrue(error.contains(new File(dir, "SentDir").getPath() + " (sentDir) n'existe pas"));

		TestSupport.uninstall();
		// With no configuration installed, the same button reports that the configuration file was
		// not found.
		assertTrue(press("dir").contains(TEXT.getString("configFileNotFound")));
	}

	@Test
	public void anErrorOverADialogIsSizedAndModal() throws Exception {
		JDialog host = new JDialog(frame);
		// Setting the panel as the content of a dialog owned by the frame moves it out of the
		// frame, since a component has only one parent; the host dialog itself is never shown.
		SwingUtilities.invokeAndWait(() -> host.setContentPane(panel));
		// click rather than press, because press would dispose the dialog before its modality and
		// width could be checked. No configuration is installed in this test, hence the not-found
		// text.
		click("dir");
		JDialog error = showingDialog();
		try {
			assertTrue(texts(error).contains(TEXT.getString("configFileNotFound")));
			assertTrue(error.isModal() && error.getWidth() > 100);
		} finally {
			error.dispose();
			host.dispose();
		}
	}

	@Test
	public void connectionTestResolvesTheBookingHost() throws Exception {
		// This test installs no configuration, yet the success text is expected.
		assertTrue(press("conn").contains(TEXT.getString("test.getCon.success")));
	}

	@Test
	public void emailTestCountsTheMailsOrShowsTheAccount() throws Exception {
		// dynamicPort lets GreenMail take a free POP3 port, which is then written into the
		// configuration as Port.
		GreenMail greenMail = new GreenMail(ServerSetupTest.POP3.dynamicPort());
		greenMail.start();
		try {
			greenMail.setUser("linkit@localhost", "linkit", "linkit").deliver(TestSupport.ebxmlMail("<OTA_PingRQ/>", "ping"));
			File dir = tmp.getRoot();
			TestSupport.writeConfig(dir, "Port", "" + greenMail.getPop3().getPort());
			TestSupport.install(dir);
			assertTrue(press("get").contains("1 message(s) dans le compte de messagerie."));

			// Rewriting and reinstalling the configuration with a wrong password makes the same
			// button show an error listing user, password and server, separated by HTML line
			// breaks.
			TestSupport.writeConfig(dir, "Port", "" + greenMail.getPop3().getPort(), "Password", "wrong");
			TestSupport.install(dir);
			String error = press("get");
			assertTrue(error.contains("Utilisateur : linkit<br>Mot de passe : wrong<br>Serveur : localhost"));
		} finally {
			greenMail.stop();
		}
	}

	@Test
	public void usageOpensTheUsageDialog() throws Exception {
		// main runs on its own thread so that, while it waits on the usage dialog, the test thread
		// can still find the dialog and close it.
		Thread program = new Thread(() -> LinkIT.main(new String[] { "-usage" }));
		program.start();
		JDialog dialog = showingDialog();
		String usage = texts(dialog);
		assertTrue(usage.contains(LinkIT.version) && usage.contains("-sendall"));
		// Every button of the usage dialog is pressed, since the buttons are found by type and not
		// by action command.
		for (Component component : all(dialog)) {
			if (component instanceof AbstractButton) {
				SwingUtilities.invokeLater(((AbstractButton) component)::doClick);
			}
		}
		// join waits at most five seconds and does not check that main ended; the check below is
		// made on the windows instead.
		program.join(5000);
		// Once OK is pressed, no window of the program is left to keep the JVM alive.
		for (Window window : Window.getWindows()) {
			assertTrue(window == frame || !window.isDisplayable());
		}
	}
}
