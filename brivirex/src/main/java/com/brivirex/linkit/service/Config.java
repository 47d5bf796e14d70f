/*
 * Holds the program's settings in public static fields that every class shares: mail access, ebXML
 * party and endpoint data, working directories and retry counts. config(filename) loads them from
 * an XML file by parsing it without validation, wrapping it in a Profile and reading each setting
 * by a slash-separated path. setConfig fills the same fields directly from arguments. The private
 * read helpers turn any lookup or conversion failure into null, false or 0, so a missing entry
 * never stops a load. config or setConfig has to run before other code reads the fields.
 */
package com.brivirex.linkit.service;

import com.brivirex.linkit.util.Profile;
import com.brivirex.linkit.util.Utils;

import java.net.URL;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;

public class Config {
	/**
	 * These three flags default to true and are not read from the file; they change only through
	 * their setters.
	 */
	public static boolean DELETE_MAIL_WHEN_READ = true;
	public static boolean ALTER_FILE_WHEN_SENT_SUCCESS = true;
	public static boolean MOVE_FILE_TO_PROCESSING_DIR = true;
	
    protected static final Category logger = Logger.getLogger(Config.class);
    /**
     * Each path is passed to Profile.get to look up one setting in the parsed XML.
     */
    private static final String PROPERTY_LINKIT_TO_SEND_DIR="/Config/LinkIT/ToSendDir";
    private static final String PROPERTY_LINKIT_SENT_DIR="/Config/LinkIT/SentDir";
    private static final String PROPERTY_LINKIT_INCOMING_DIR="/Config/LinkIT/IncomingDir";
    private static final String PROPERTY_LINKIT_RESPONSE_DIR="/Config/LinkIT/ResponseDir";
    private static final String PROPERTY_LINKIT_ERROR_DIR="/Config/LinkIT/ErrorDir";
    private static final String PROPERTY_LINKIT_PROCESSING_DIR="/Config/LinkIT/ProcessingDir";
	private static final String PROPERTY_LINKIT_MOVE_SENT_FILE="/Config/LinkIT/moveToSendDir";

	private static final String PROPERTY_MAIL_PROTOCOL="/Config/Mail/Protocol";
    private static final String PROPERTY_MAIL_USE_SSL="/Config/Mail/UseSSL";
    private static final String PROPERTY_MAIL_HOST="/Config/Mail/Host";
    private static final String PROPERTY_MAIL_PORT="/Config/Mail/Port";
    private static final String PROPERTY_MAIL_FOLDER="/Config/Mail/Folder";
    private static final String PROPERTY_MAIL_USER="/Config/Mail/User";
    private static final String PROPERTY_MAIL_PASSWORD="/Config/Mail/Password";
    private static final String PROPERTY_MAIL_URL_ACKNOWLEDGEMENT = "/Config/Mail/Url-acknowledgement";

	private static final String PROPERTY_EBXML_FROMPARTYID="/Config/EbXML/FromPartyid";
	private static final String PROPERTY_EBXML_TOPARTYID="/Config/EbXML/ToPartyid";
    private static final String PROPERTY_EBXML_CPAID="/Config/EbXML/CPAID";

    private static final String PROPERTY_EBXML_NB_RETRY="/Config/EbXML/NbRetry";
    private static final String PROPERTY_RETRY_INTERVAL="/Config/EbXML/RetryInterval";
    private static final String PROPERTY_EBXML_URL="/Config/EbXML/Url";
    private static final String PROPERTY_EBXML_BRIVIREX_LOGIN = "/Config/EbXML/Brivirex/Login";
    private static final String PROPERTY_EBXML_BRIVIREX_PWD = "/Config/EbXML/Brivirex/Password";
    private static final String PROPERTY_EBXML_CHARSET = "/Config/EbXML/Brivirex/Charset";
    public static String fromPartyid;
    public static String toPartyid;
    public static String CPAID;
    public static String login;
    public static String charset;
    public static String pwd;
    public static String url;
    public static String urlAcknowledgement;
    public static String protocol;
    public static boolean useSSL;
    public static String host;
    public static Integer port;
    public static String folder;
    public static String username;
    public static String password;
    public static int nbRetry;
    public static int retryInterval;
    
    public static String sendDir;
    public static String sentDir;
    public static String incomingDir;
    public static String responseDir;
    public static String errorDir;
    public static String processingDir;
    public static boolean moveSentFile;
    public static boolean writeToFileResponse;
    
    /**
     * Stays null until config has parsed and wrapped a file; it is kept afterwards.
     */
    public static Profile profile = null;
    
	/**
	 * Sets every field that config loads, from arguments instead of the file; unlike config, it
	 * puts no default on a null charset, and it takes writeToFileResponse from the caller instead
	 * of forcing it to true.
	 */
	public static final void setConfig(String newProtocol, boolean newUseSSL,
			String newHost, Integer newPort, String newFolder,
			String newUsername, String newPassword, String newFromPartyid,
			String newToPartyid, String newCPAID, String newLogin,
			String newPwd, String newUrl,String newUrlAcknowledgement,
 String newSendDir, String newSentDir, String newIncomingDir,
			String newResponseDir, String newErrorDir,
			String newProcessingDir, int newNbRetry, int newRetryInterval, 
			boolean newMoveSentFile, boolean newWriteToFileResponse, String charset) {

		setProtocol(newProtocol);
		setUseSSL(newUseSSL);
		setHost(newHost);
		setPort(newPort);
		setFolder(newFolder);
		setUsername(newUsername);
		setPassword(newPassword);
		setFromPartyid(newFromPartyid);
		setToPartyid(newToPartyid);
		setCPAID(newCPAID);
		setLogin(newLogin);
		setCharset(charset);
		setPwd(newPwd);
		setUrl(newUrl);
		setUrlAcknowledgement(newUrlAcknowledgement);
		
		setSendDir(newSendDir);
		setSentDir(newSentDir);
		setIncomingDir(newIncomingDir);
		setResponseDir(newResponseDir);
		setErrorDir(newErrorDir);
		setProcessingDir(newProcessingDir);
		setNbRetry(newNbRetry);
		setRetryInterval(newRetryInterval);
		setMoveSentFile(newMoveSentFile);
		setWriteToFileResponse(newWriteToFileResponse);
	}
	
    public static boolean isWriteToFileResponse() {
		return writeToFileResponse;
	}

	public static void setWriteToFileResponse(boolean writeToFileResponse) {
		Config.writeToFileResponse = writeToFileResponse;
	}

	/**
	 * Single-argument form: on a load failure it ends the JVM with status 1.
	 */
	public static final void config(String filename) {
    	config(filename,true);
    }
    
	/**
	 * Returns true when loaded; on failure it logs and prints the message, then either exits or
	 * returns false when exitIfError is false. Because every read helper catches its own
	 * exceptions, a caught exception can only come from locating, parsing or wrapping the file, so
	 * no setting field has changed at that point.
	 */
	public static final boolean config(String filename, boolean exitIfError) {

		URL path = null;
		try {
			DOMParser parser = new DOMParser();
			// Turns off DTD validation, so a file that doesn't match a declared DTD still loads.
			parser.setFeature("http://xml.org/sax/features/validation", false);
			path = Utils.getURL(filename);
			parser.parse(path + "");
			profile = new Profile(parser.getDocument());
			
			// Each field is overwritten whether or not its entry exists; an absent entry gives
			// null, false or 0 rather than keeping the earlier value.
			protocol = readString(PROPERTY_MAIL_PROTOCOL, profile);
			useSSL=readBoolean(PROPERTY_MAIL_USE_SSL, profile);
			host = readString(PROPERTY_MAIL_HOST, profile);
			// Read as an Integer so that a missing or non-numeric port stays null instead of
			// becoming 0.
			port=readInteger(PROPERTY_MAIL_PORT, profile);
			folder = readString(PROPERTY_MAIL_FOLDER, profile);
			username = readString(PROPERTY_MAIL_USER, profile);
			password = readString(PROPERTY_MAIL_PASSWORD, profile);
			fromPartyid = readString(PROPERTY_EBXML_FROMPARTYID, profile);
			toPartyid = readString(PROPERTY_EBXML_TOPARTYID, profile);
			CPAID = readString(PROPERTY_EBXML_CPAID, profile);
			login = readString(PROPERTY_EBXML_BRIVIREX_LOGIN, profile);
			charset = readString(PROPERTY_EBXML_CHARSET, profile);
			// Falls back to ISO-8859-15 when the entry is absent or its lookup failed.
			if (charset==null) {
				charset = "ISO-8859-15";
			}
			
			pwd = readString(PROPERTY_EBXML_BRIVIREX_PWD, profile);
			url = readString(PROPERTY_EBXML_URL, profile);
			urlAcknowledgement = readString(PROPERTY_MAIL_URL_ACKNOWLEDGEMENT, profile);
			sendDir = readString(PROPERTY_LINKIT_TO_SEND_DIR, profile);
			sentDir = readString(PROPERTY_LINKIT_SENT_DIR, profile);
			incomingDir = readString(PROPERTY_LINKIT_INCOMING_DIR, profile);
			responseDir = readString(PROPERTY_LINKIT_RESPONSE_DIR, profile);
			errorDir = readString(PROPERTY_LINKIT_ERROR_DIR, profile);
			processingDir = readString(PROPERTY_LINKIT_PROCESSING_DIR, profile);
			
			// A missing or non-numeric entry gives 0 for both the retry count and the interval.
			nbRetry = readInt(PROPERTY_EBXML_NB_RETRY, profile);
			retryInterval = readInt(PROPERTY_RETRY_INTERVAL, profile);
			moveSentFile = readBoolean(PROPERTY_LINKIT_MOVE_SENT_FILE, profile);
			// Set to true on every successful load; no file entry controls it.
			writeToFileResponse = true;
			
		} catch (Exception e) {
			String msg = new StringBuffer("Failed to load configuration file ")
							.append(filename).append("\nSystem exit.").toString();
			// Appends the exception message directly after the fixed text.
			msg += e.getMessage();
			logger.error(msg);
			System.err.println(msg);
			if (exitIfError) {
				System.exit(1);
			}
			return false;
		}
		return true;
	}

	/**
	 * Any exception from the lookup becomes null, so callers can't tell a missing entry from a
	 * failed one.
	 */
	private static String readString(String name, Profile readProfile) {
		try {
			return readProfile.get(name);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The Boolean string constructor gives true only for "true" in any letter case; "yes", "1", an
	 * empty value or null all give false, as does any exception.
	 */
	private static boolean readBoolean(String name, Profile readProfile) {
		try {
			return (new Boolean(readProfile.get(name))).booleanValue();
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * For example "3" gives 3, while "", "three" or an absent entry throw inside parseInt and give
	 * 0.
	 */
	private static int readInt(String name, Profile readProfile) {
		try {
			return Integer.parseInt(readProfile.get(name));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Same conversion as readInt but boxed, so a failure yields null; only the port uses it.
	 */
	private static Integer readInteger(String name, Profile readProfile) {
		try {
			return new Integer(readProfile.get(name));
		} catch (Exception e) {
			return null;
		}
	}

	public static void setCPAID(String cpaid) {
		CPAID = cpaid;
	}

	public static void setErrorDir(String errorDir) {
		Config.errorDir = errorDir;
	}

	public static void setFolder(String folder) {
		Config.folder = folder;
	}

	public static void setFromPartyid(String fromPartyid) {
		Config.fromPartyid = fromPartyid;
	}

	public static void setHost(String host) {
		Config.host = host;
	}

	public static void setIncomingDir(String incomingDir) {
		Config.incomingDir = incomingDir;
	}

	public static void setLogin(String login) {
		Config.login = login;
	}

	public static void setMoveSentFile(boolean moveSentFile) {
		Config.moveSentFile = moveSentFile;
	}

	public static void setNbRetry(int nbRetry) {
		Config.nbRetry = nbRetry;
	}

	public static void setPassword(String password) {
		Config.password = password;
	}

	public static void setPort(Integer port) {
		Config.port = port;
	}

	public static void setProcessingDir(String processingDir) {
		Config.processingDir = processingDir;
	}

	public static void setProtocol(String protocol) {
		Config.protocol = protocol;
	}

	public static void setPwd(String pwd) {
		Config.pwd = pwd;
	}

	public static void setResponseDir(String responseDir) {
		Config.responseDir = responseDir;
	}

	public static void setRetryInterval(int retryInterval) {
		Config.retryInterval = retryInterval;
	}

	public static void setSendDir(String sendDir) {
		Config.sendDir = sendDir;
	}

	public static void setSentDir(String sentDir) {
		Config.sentDir = sentDir;
	}

	public static void setToPartyid(String toPartyid) {
		Config.toPartyid = toPartyid;
	}

	public static void setUrl(String url) {
		Config.url = url;
	}

	public static void setUrlAcknowledgement(String urlAcknowledgement) {
		Config.urlAcknowledgement = urlAcknowledgement;
	}

	public static void setUsername(String username) {
		Config.username = username;
	}
	/**
	 * Sets the same flag as deleteMailWhenRead.
	 */
	public static void setDeleteMailWhenRead(boolean deleteMailWhenRead) {
		DELETE_MAIL_WHEN_READ = deleteMailWhenRead;
	}

	public static boolean isUseSSL() {
		return useSSL;
	}

	public static void setUseSSL(boolean useSSL) {
		Config.useSSL = useSSL;
	}

	/**
	 * Changes one of the flags that config never touches, so the value lasts across reloads.
	 */
	public static void setMoveFileToProcessingDir(boolean b) {
		MOVE_FILE_TO_PROCESSING_DIR = b;
	}

	public static void setAlterFileWhenSentSuccess(boolean b) {
		ALTER_FILE_WHEN_SENT_SUCCESS = b;
	}
	/**
	 * Same effect as setDeleteMailWhenRead.
	 */
	public static void deleteMailWhenRead(boolean b) {
		DELETE_MAIL_WHEN_READ = b;
	}

	/**
	 * Stores the value as given; the ISO-8859-15 default is applied only inside config.
	 */
	public static void setCharset(String charset) {
		Config.charset = charset;
	}
}
