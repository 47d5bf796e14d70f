/*
 * Command-line entry point that picks one action from the first argument, or opens a Swing test
 * window when there are no arguments. Every option that needs settings first calls Config.config
 * with CONFIG_FILE_NAME, which fills the static Config directory fields that MailService,
 * FileService and generateDirectories then read. The exceptions are -generate, -usage and
 * -version. Any Throwable from an action is caught in main, logged with the command line and those
 * directory fields, and ends the process with exit code 1.
 */
package com.brivirex.linkit;

import com.brivirex.linkit.gui.ConfigurationTestPanel;
import com.brivirex.linkit.service.Config;
import com.brivirex.linkit.service.FileService;
import com.brivirex.linkit.service.MailService;
import com.brivirex.linkit.util.Utils;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class LinkIT {

	public static final String LINKIT_FROM_PARTY_ID = "LinkIT-communicator 1.2.5";

	protected static final Category logger = Logger.getLogger(LinkIT.class);

  	final public static String version="LinkIT-Communicator version 1.2.5";
  	final public static String copyright="Copyright Example Software 2005 - 2012";
  	final public static String legal=version+" - "+copyright;

    /**
     * A relative name, so it resolves against the current working directory, both where it is
     * generated and where Config.config reads it.
     */
    public static final String CONFIG_FILE_NAME = "linkit-config.xml";
    public static final String CONFIG_FILE_SAMPLE_NAME = "config-samples.xml";



	/**
	 * Generate a new config file based on the sample file config-samples.xml
	 */
	public static void generateConfigFile() {
		try {
			System.out.println("Generating configuration file...");
			// The sample is read as a classpath resource under the service package, not from the
			// working directory.
			InputStream is = Utils.getInputStream("com/brivirex/linkit/service/" + CONFIG_FILE_SAMPLE_NAME);
			File to = new File(CONFIG_FILE_NAME);
			// An existing but write-protected file aborts without asking; a writable one needs the
			// user's confirmation first.
			if (to.exists()) {
				if (!to.canWrite()) {
					System.err.print("The file " + to + " is write protected. Can't generate config file.");
					System.err.println("Aborted.");
					// The stream is closed on each early return because no copy will consume it.
					is.close();
					return;
				}
				System.out.print("The file " + to + " exists. Overwrite it? (y or n)");
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				String res = null;
				try {
					res = in.readLine();
				} catch (IOException e) {
					logger.error(e);
				}
				// Only the exact answer "y" continues; "Y", "yes", a read error or end of input
				// (null) all abort.
				if (res == null || !res.equals("y")) {
					System.err.println("Aborted.");
					is.close();
					return;
				}
			}
			FileService.copyFile(is, to);
			System.out.println("Configuration file " + CONFIG_FILE_NAME + " was generated in " + to);
		} catch (Exception e) {
			logger.error("Failed to generate configuration file.", e);
			System.err.println("Failed to generate configuration file.");
		}
	}

  	public final static void usage() {
		System.out.println(legal+"\n"+
			"usage:"+
		 	"\n\tLinkIT-communicator.exe -generate\n\t\tgenerate config file. WARNING!! this file must be updated with YOUR values and not the testing values."+
			"\n\tLinkIT-communicator.exe -directories\n\t\tgenerate directories according to config file."+
		 	"\n\tLinkIT-communicator.exe -mail\n\t\tcheck new message from a pop account."+
		 	"\n\tLinkIT-communicator.exe -countmail\n\t\tget the number of messages available in pop account."+
		 	"\n\tLinkIT-communicator.exe -send <filename> <responsename>\n\t\tsend a message read from <filename> to BriviRex OTA server and write the response in a file called <responsename>."+
		 	"\n\tLinkIT-communicator.exe -sendall \n\t\tsend all messages from tosend directory and write responses in sent directory using same name for response files."
		);
	}

  	/**
  	 * Same text as usage() but as HTML in a modal dialog; the temporary owner frame is disposed
  	 * once the blocking dialog is closed.
  	 */
  	public final static void xusage() {
		String message="<html><b>"+legal+"</b><br>"+
			"usage:</br><ul>"+
			"<li><i>LinkIT-communicator.exe -generate</i><br>generate config file. <b>WARNING!! this file must be updated with YOUR values and not the testing values.</b></li>"+
			"<li><i>LinkIT-communicator.exe -directories</i><br>generate directories according to config file.</li>"+
			"<li><i>LinkIT-communicator.exe -mail</i><br>check new message from a pop account.</li>"+
			"<li><i>LinkIT-communicator.exe -countmail</i><br>get the number of messages available in pop account.</li>"+
			"<li><i>LinkIT-communicator.exe -send #filename# #responsename#</i><br>send a message read from #filename# to BriviRex OTA server and write the response in a file called #responsename#.</li>"+
			"<li><i>LinkIT-communicator.exe -sendall</i><br>send all messages from tosend directory and write responses in sent directory using same name for response files.</li>"+
			"</ul></html>";
		JFrame owner=new JFrame();
		JOptionPane.showMessageDialog(owner,message,version,JOptionPane.INFORMATION_MESSAGE);
		owner.dispose();
	}

  	public final static void showTest() {
		JFrame frame=new JFrame(version);
		// DISPOSE_ON_CLOSE fires windowClosed after the frame is disposed, and this listener then
		// ends the process explicitly.
		frame.addWindowListener(new WindowAdapter(){
			public void windowClosed(WindowEvent e){
				System.exit(0);
			}
		});
		frame.setContentPane(new ConfigurationTestPanel());
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setSize(new Dimension(600,530));
    	frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

    public static void main(String[] args) {
        /* windows exe return code */
        int ret=0;
        try {
        	// Each option must come with its exact argument count, so "-mail extra" or "-send
        	// a.xml" falls through to the console usage().
        	if (args!=null && args.length>0) {
				if (args[0].equals("-usage") && args.length == 1) {
					xusage();
				} else if (args[0].equals("-version") && args.length == 1) {
					xusage();
				} else if (args[0].equals("-mail") && args.length == 1) {
					Config.config(CONFIG_FILE_NAME);
					// Only -mail sets ret, so the MailService result becomes the process exit
					// code; other options leave it at 0.
					ret=new MailService().run();
				} else if (args[0].equals("-countmail") && args.length == 1) {
					Config.config(CONFIG_FILE_NAME);
					int numberOfMails = new MailService().countMails();
					System.out.println(numberOfMails);
				} else if (args[0].equals("-send") && args.length == 3) {
            		Config.config(CONFIG_FILE_NAME);
					new FileService().sendingMessage(args[1], args[2], false);
					// The processing directory is cleaned only if sending returned without
					// throwing.
					new FileService().cleanProcessingDir();
				} else if (args[0].equals("-sendall") && args.length == 1) {
    	    		Config.config(CONFIG_FILE_NAME);
					new FileService().sendingAllMessage(false, false);
					new FileService().cleanProcessingDir();
				} else if (args[0].equals("-generate") && args.length == 1) {
    	    		generateConfigFile();
				} else if (args[0].equals("-directories") && args.length == 1) {
	        		Config.config(CONFIG_FILE_NAME);
					generateDirectories();
        		} else {
					usage();
				}
    		}
    		else {
    			// main then returns, while the Swing event thread keeps the process alive until
    			// the window closes.
    			showTest();
    		}
			// A zero result returns normally instead of calling exit, so an open GUI window is not
			// cut off.
			if (ret != 0) {
				System.exit(ret);
			}
    	} catch(Throwable t) {
			StringBuffer sb = new StringBuffer();
			// Rebuilds the command line for the log, joining with single spaces, e.g.
			// {"-send","a.xml","b.xml"} becomes "-send a.xml b.xml".
			for (int i = 0; i < args.length; i++) {
				if (i != 0) {
					sb.append(" ");
				}
				sb.append(args[i]);
			}
        	logger.error("Error when executing \"LinkIT-communicator.exe "+sb.toString()+"\"",t);
			logger.error("sendDir:"+Config.sendDir);
			logger.error("incomingDir:"+Config.incomingDir);
			logger.error("responseDir:"+Config.responseDir);
			logger.error("errorDir:"+Config.errorDir);
			logger.error("processingDir:"+Config.processingDir);
			System.exit(1);
    	}
    }

	/**
	 * Depends on Config.config having run first, as main ensures. mkdirs also creates missing
	 * parents, and its result is ignored, so existing or uncreatable directories pass silently.
	 */
	private static void generateDirectories() {
		String [] directories = {Config.errorDir, Config.incomingDir, Config.sendDir, Config.sentDir, Config.responseDir, Config.processingDir};
		for (int i=0; i<directories.length; i++) {
			File dir = new File(directories[i]);
			dir.mkdirs();
		}
	}
}
