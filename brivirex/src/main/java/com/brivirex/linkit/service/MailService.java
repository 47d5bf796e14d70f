/*
 * Polls a mail account for ebXML mails, saves the OTA documents they carry and answers hotel
 * booking notifications with acknowledgements. run calls getOnceMails, which connects, calls
 * receive to parse and flag each mail of the configured folder, and always disconnects. It then
 * extracts the OTA documents of each EbxmlMessage, writes them to the incoming directory and, for
 * OTA_HotelResNotifRQ, sends one acknowledgement per booking id and stores the reply. Static
 * initializers register the SSL provider, fill the SSL session properties and create the shared
 * SAAJ messageFactory. If the factory could not be created, receive and countMails throw before
 * touching the folder.
 */
package com.brivirex.linkit.service;

import com.brivirex.linkit.exception.NoConnectionException;
import com.brivirex.linkit.exception.OtaException;
import com.brivirex.linkit.exception.TransportException;
import com.brivirex.linkit.util.PingPort;
import com.brivirex.linkit.util.Profile;
import com.brivirex.linkit.util.Utils;
import com.brivirex.linkit.util.XMLUtils;
import com.sun.net.ssl.internal.ssl.Provider;

import hk.calvonor.cecid.phoenix.message.packaging.EbxmlMessage;
import hk.calvonor.cecid.phoenix.message.packaging.MessageHeader;

import java.security.Security;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <BR>
 * <BR/>
 * <u>Project description:</u><BR />
 * Class to receive mail with/without SSL connection (using sun crypt
 * library)
 * <BR/>
 * <BR/>
 * <u>Project precondition:</u><BR />
 * JavaMail API and Sun crypt library are required
 * <BR/>
 * <BR/>
 * <u>Project response:</u><BR />
 * Provide functions to receive mail with/without SSL connection
 * <BR/>
 */
public class MailService {

	private static final String CONTENT_ID = "Content-ID";
	 
	private static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
	 
	/**
	 * The only header put into the MimeHeaders given to the SAAJ factory; its value is the mail's
	 * cleaned content type, which carries the multipart boundary the parser needs.
	 */
	private static final String CONTENT_TYPE = "Content-Type";
	
    // javax provider for ssl requirement
    static {
        // Runs at class load, so the provider is registered before any session built from
        // SSL_SESSION_PROPERTIES opens a socket.
        Security.addProvider(new Provider());
    }

    /** SSL factory used for secure POP3 protocole */
    public static final String SSL_FACTORY = SSLSocketFactory.class.getName();

    /**
     * JavaMail reads this key only for the pop3 protocol, so the SSL socket factory applies only
     * when Config.protocol is pop3.
     */
    private static final String PROP_MAIL_POP3_SOCKET_FACT = "mail.pop3.socketFactory.class";

    private static final String ACKNOWLEDGEMENT_PATTERN;

    static {
		StringBuffer buf = new StringBuffer();
		
		// MessageFormat pattern: {0} is replaced by the timestamp and {1} by the booking id; no
		// single quotes appear, so MessageFormat copies the rest of the text unchanged.
		buf.append("<OTA_HotelResNotifRS xmlns=\"http://www.opentravel.org/OTA\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"OTA_HotelResNotifRS.xsd\"").append("\n");
		buf.append("\t\tEchoToken=\"123456#abc\" TimeStamp=\"{0}\" Target=\"Production\" Version=\"1\" ResResponseType=\"Commit\">").append("\n");
		buf.append("\t<UniqueId Type=\"RESERVATION\" Id=\"{1}\"/>").append("\n");
		buf.append("\t<Success/>").append("\n");
		buf.append("\t<TPA_Extensions>").append("\n");
		buf.append("\t\t<GiveMeTheCC />").append("\n");
		buf.append("\t</TPA_Extensions>").append("\n");
		buf.append("</OTA_HotelResNotifRS>");
		ACKNOWLEDGEMENT_PATTERN = buf.toString();
	}    

    private static final Logger logger = Logger.getLogger(MailService.class);
        
    /**
     * Left empty, so a plain session uses JavaMail defaults; the SSL set differs only by the
     * socket factory key.
     */
    public static Properties DEFAULT_SESSION_PROPERTIES = new Properties();

    public static Properties SSL_SESSION_PROPERTIES = new Properties();

    /**
     * Stays null if newInstance fails; receive and countMails check this and throw
     * MESSAGE_FACTORY_NOT_INSTANTIATE.
     */
    public static MessageFactory messageFactory = null;
        
    static {
    	// Init SSL properties :
    	addSSLInfoToSessionProperties(SSL_SESSION_PROPERTIES);
    	
    	try  {
    		messageFactory = MessageFactory.newInstance();
    	} catch (Exception e) {
    		logger.error(e);
    	}
    }
    
	/**
	 * This method does the following:<br/>
	 * - get once mails<br/>
	 * - extract mail to create an EBXmlMessage<br/>
	 * - extract ota messages inside the ebxml message<br/>
	 * - write ota messages to incoming directory<br/>
	 * - if it's a ota notification message, send acknowledgement<br/>
	 * - write acknowledgement<br/>
	 * 
	 * @return 0 on success, 1 in case of error
	 */
	public int run() {
		// Becomes 1 if any single message fails; a failed connection or fetch returns 1 at once
		// with nothing processed.
		int ret = 0;
		List ebXmlMessagesOrSpecialMsg;
		try {
			ebXmlMessagesOrSpecialMsg = getOnceMails();
		} catch (TransportException e) {
			logger.error(e);
			return 1;
		} catch (NoConnectionException e) {
			logger.error(e);
			return 1;			
		}
		FileService fileService = new FileService();
		for (int i = 0; i <  ebXmlMessagesOrSpecialMsg .size(); i++) {
			// Entries from special-subject mails are plain strings and are skipped here.
			if (ebXmlMessagesOrSpecialMsg.get(i) instanceof EbxmlMessage) {
				EbxmlMessage ebXmlMessage = (EbxmlMessage)ebXmlMessagesOrSpecialMsg.get(i);
				if (logger.isInfoEnabled()) {
					logger.info("Process messageid=" + ebXmlMessage.getMessageId());
				}
				try {
					String requestName = null;
					StringBuffer toWrite = new StringBuffer();
					// All OTA documents of one message go into one file named after the root
					// element of the first document; for example, two documents whose first root
					// is OTA_HotelResNotifRQ give one file for that name, joined by newlines.
					List documents = EBXmlService.extractMessage(ebXmlMessage);
					if ((documents != null) && (documents.size() > 0)) {
						for (int j = 0; j < documents.size(); j++) {
							Document document = (Document)documents.get(j);
							if (requestName == null) {
								requestName = document.getDocumentElement().getNodeName();
							}
							toWrite.append(XMLUtils.getString(document, true, Config.charset)).append("\n");
						}
					}
					// With no documents nothing is written, and requestName stays null, so no
					// acknowledgement follows.
					if (toWrite.length() > 0) {
						fileService.writeMessage(toWrite.toString(), Config.incomingDir, fileService.generateFilename(requestName));
					}
					if ((requestName != null) && (requestName.equals("OTA_HotelResNotifRQ"))) {
						sendAcknowledgementForBookings(ebXmlMessage, documents);
					} else {
						if (logger.isInfoEnabled()) {
							logger.info("No aknowledgement to send...(request name: " + requestName + ")");
						}
					}
				} catch (Exception e) {
					logger.error(e);
					ret = 1;
				}
			}
		}
		return ret;
	}
	
	
	/**
	 * @param documents a list of xml messages (org.w3c.dom.Document)
	 * @throws TransformerException
	 * @throws SOAPException
	 */
	public void sendAcknowledgementForBookings(EbxmlMessage ebXmlMessage, List documents) throws TransformerException, SOAPException {
		if (logger.isInfoEnabled()) {
			logger.info("Sending acknowledgement for message...");
		}
		// Each document gives at most one booking id; if none is found, no acknowledgement is
		// sent.
		List bkgNums = extractBookingNumbers(documents);
		for (int i = 0; i < bkgNums.size(); i++) {
			String bkgNum = (String)bkgNums.get(i);
			sendAcknowledgementForBooking(ebXmlMessage, bkgNum);	
		}
	}
	

	/**
	 * @param ebXmlMessage
	 * @param bkgnum
	 * @throws TransformerException
	 * @throws SOAPException
	 */
	public void sendAcknowledgementForBooking(EbxmlMessage ebXmlMessage, String bkgnum) throws TransformerException, SOAPException {
		if (logger.isInfoEnabled()) {
			logger.info("Sending acknowledgement for booking " + bkgnum + "...");
		}
		String message = buildAcknowledgementOTAMessage(bkgnum);
		// The acknowledgement reuses the first to-party id, the first from-party id and the CPA id
		// of the received message, together with the configured login and password.
		EbxmlMessage messageToSend = EBXmlService.createAknowledgementMessage(message, ebXmlMessage, true, Config.login, Config.pwd, new String[]{((MessageHeader.PartyId)ebXmlMessage.getToPartyIds().next()).getId()}, ((MessageHeader.PartyId)ebXmlMessage.getFromPartyIds().next()).getId(), ebXmlMessage.getCpaId());
		if (logger.isInfoEnabled()) {
			logger.info("Message to send:\n" + XMLUtils.getString(messageToSend));
		}
		// The reply to the acknowledgement is logged and then saved in the incoming directory
		// under a name built from the action of the received message.
		EbxmlMessage responseMessage = EBXmlService.sendEbXMLMessage(messageToSend, Config.urlAcknowledgement);
		if (logger.isInfoEnabled()) {
			logger.info(new StringBuffer("Acknowledgement for ").append(bkgnum).append(" was sent").toString());
			logger.info(new StringBuffer("Response to acknowledgement: \n").append(XMLUtils.getString(responseMessage)).toString());
		}
		FileService fileService = new FileService();
		try {
			fileService.writeMessage(
				XMLUtils.getMessageXML(responseMessage), 
				Config.incomingDir, 
				fileService.generateFilenameAck(ebXmlMessage.getAction()));
		} catch (OtaException e) {
			if (logger.isInfoEnabled()) {
				logger.info("No response of aknowledgement logged...");
			}
			logger.error(e);
		}
	}
	
	public static String buildAcknowledgementOTAMessage (String bkgNum) {
		// For booking id ABC123 the result is the pattern with Id="ABC123" and TimeStamp set to
		// the current time as formatted by DateToArmyDate.
		return MessageFormat.format(ACKNOWLEDGEMENT_PATTERN, new Object[] { XMLUtils.DateToArmyDate(new Date()), bkgNum} );
	}	
	
	/**
	 * @param doc
	 * @return
	 * @throws TransformerException
	 */
	public static String extractBookingNumber(Document doc) throws TransformerException {
		
		// Merges adjacent text nodes so the XPath lookups below see a consistent tree.
		doc.getDocumentElement().normalize();
		Profile profile = new Profile(doc);
		String version = extractOTAVersion(profile);
		
		// try to extract the booking id
		String path  = "";
		// Version 1 reads the root's UniqueId Id attribute; any other version takes the first
		// ResID_Value attribute anywhere in the document.
		if (version.equals("1")) {
			path = "/OTA_HotelResNotifRQ/UniqueId/@Id";
		} else {
			path = "//@ResID_Value";
		}
		NodeList list = profile.getParameters(path);
		for (int j = 0; j < list.getLength(); j++) {
			Node hotelReservationID = list.item(j);
			if (hotelReservationID.getNodeValue() != null) {
				if (logger.isInfoEnabled()) {
					logger.info("Booking id extracted: " + hotelReservationID.getNodeValue());
				}
				// The first node with a value wins; any later ids in the same document are
				// ignored.
				return hotelReservationID.getNodeValue();
			}
		}
		// Fallback for both versions when the first lookup finds nothing; if it also finds
		// nothing, null is returned and the caller skips the document.
		path  = "//@ResIDValue"; 
		list = profile.getParameters(path);
		for (int j = 0; j < list.getLength(); j++) {
			Node hotelReservationID = list.item(j);
			if (hotelReservationID.getNodeValue() != null) {
				if (logger.isInfoEnabled()) {
					logger.info("Booking id extracted: " + hotelReservationID.getNodeValue());
				}
				return hotelReservationID.getNodeValue();
			}
		}
		return null;
	}
	
	
	private static String extractOTAVersion(Profile profile) {
		String path;
		path = "/OTA_HotelResNotifRQ/@Version";
		// item(0) returns null when the list is empty, which triggers the search for a Version
		// attribute anywhere in the document.
		Node versionNode = profile.getParameters(path).item(0);
		if (versionNode == null) {
			path = "//@Version";
			versionNode = profile.getParameters(path).item(0);
		}
		// If neither query finds a Version node, this dereferences null and throws
		// NullPointerException, which run catches per message.
		return versionNode.getNodeValue();
	}	

	/**
	 * @param documents
	 * @return
	 * @throws TransformerException
	 */
	public static List extractBookingNumbers(List documents) throws TransformerException {
		if (logger.isInfoEnabled()) {
			logger.info("Extracting booking ids...");
		}
		// Only reached from run with a non-empty documents list; duplicate ids from different
		// documents are kept, so each gets its own acknowledgement.
		List bkgNums = new ArrayList<String>();
		for (int i = 0; i < documents.size(); i++) {
			Document document = (Document)documents.get(i);
			String bkgNum = extractBookingNumber(document);
			if (bkgNum != null) {
				bkgNums.add(bkgNum);
			}
		}
		if (bkgNums.size() == 0) {
			if (logger.isInfoEnabled()) {
				logger.info("No booking id extracted.");
			}
		}
		return bkgNums;
	}
	
    /**
     * Logout and close the store
     *
     * @throws TransportException
     *                           the store can't be closed
     */
    public static void disconnect(Store store) throws TransportException {
        try {
        	// Any failure is rethrown as CANT_DISCONNECT without the original cause.
        	store.close();
        } catch (Exception e) {
            throw new TransportException(TransportException.CANT_DISCONNECT);
        }
    }
	
    /**
     * Add SSL informations to the properties for javax mail sessions
     *
     * @param props
     *            Properties to add informations
     */
    public static void addSSLInfoToSessionProperties(Properties props) {
         props.setProperty(PROP_MAIL_POP3_SOCKET_FACT, SSL_FACTORY);
    }    
	

	/**
	* Connect to the configured mail store
	*
	* @exception TransportException
	*                a connexion problem occours
	* @exception NoConnectionException
	*                the mail server can't be reached
	*/
	public static Store connect() throws TransportException, NoConnectionException {
		
		// Fails fast with NoConnectionException, which callers log separately from
		// TransportException.
		if (!PingPort.testConnection()) {
			throw new NoConnectionException("No connection");
		}		
		
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(
					new StringBuffer()
						.append("Connecting to mail server... (Protocol: ")
						.append(Config.protocol)
						.append(". Port: ")
						.append(Config.port)
						.append(". User: ")
						.append(Config.username)
						.append(". Use SSL? ")
						.append(Config.useSSL).append(")")
						.toString());
			}
			// A new session is built on every call, using the SSL or the default properties
			// according to the configuration.
			Session session = Session.getInstance(Config.isUseSSL() ? SSL_SESSION_PROPERTIES : DEFAULT_SESSION_PROPERTIES);
			Store store = session.getStore(Config.protocol);
			// Without a configured port, JavaMail uses the protocol's default port.
			if (Config.port == null) {
				store.connect(Config.host, Config.username, Config.password);
			} else {
				store.connect(Config.host, Config.port.intValue(), Config.username, Config.password);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Connection succeed !");
			}
			return store;
		} catch (Exception e) {
			// Every connect failure, including an unknown protocol, is wrapped as CANT_CONNECT
			// with its cause kept.
			throw new TransportException(TransportException.CANT_CONNECT, e);
		}
	}

	/**
	* Count number of mail in the given folder of the store
	*/
	public static int countMails(Store store, String folderName) throws TransportException {
		Folder currentFolder = null;
		try {
			if (messageFactory == null) {
				throw new TransportException(TransportException.MESSAGE_FACTORY_NOT_INSTANTIATE);
			}
			currentFolder = openAndCheckFolder(store, folderName);
			// Counts all messages in the folder, whether read or not.
			return currentFolder.getMessages().length;
		} catch (Exception e) {
			if( e instanceof TransportException ) {
				throw (TransportException) e;
			}else {
				throw new TransportException(TransportException.UNKNOWN, e);
			}
		} finally {
			if (currentFolder != null) {			
				try {
					// A close failure is only logged, so it cannot replace the returned count or
					// an exception already thrown.
					currentFolder.close(true);
				} catch (Exception e) {
					logger.error("can't close mail folder", e);
				}
			}			
		}
	}
	
	
	/**
	 * Fetch emails in the given folder, construct Message Objects and return a
	 * list of them. Invalid emails are deleted; read emails are deleted or set
	 * back to unread depending on the configuration.
	 * 
	 * @return the list of Message Objects
	 * @exception TransportException
	 *                a receive problem occours
	 */
	public static List receive(Store store, String folderName) throws TransportException {
		try {

			if (messageFactory == null) {
				throw new TransportException(TransportException.MESSAGE_FACTORY_NOT_INSTANTIATE);
			}
	
			Folder currentFolder = openAndCheckFolder(store, folderName);
	
	
			Message[] messages = currentFolder.getMessages();
	
			List ebxmlMessages = new ArrayList();
	
			EbxmlMessage ebXmlMessage = null;
			SOAPMessage soapMessage;
	
			for (int i = 0; i < messages.length; i++) {					
				
				String messageNumber 	= Integer.toString(messages[i].getMessageNumber());
				// Removes line breaks, tabs, angle brackets and spaces so a folded header becomes
				// one line; for example "multipart/related;\r\n\tboundary=x" becomes
				// "multipart/related;boundary=x".
				String contentType 		= messages[i].getContentType()
											.replaceAll("\n", "")
											.replaceAll("\r", "")
											.replaceAll("\t", "")
											.replaceAll("<", "")
											.replaceAll(">", "")
											.replaceAll(" ", "");
				String subject			= messages[i].getSubject();
				String message 			= null;
				
				if (logger.isDebugEnabled()) {
					// Reads the whole body only to log it; the parser below requests the input
					// stream again.
					message = Utils.readInputStream( messages[i].getInputStream(), true) ;
					logger.debug(
					new StringBuffer()
						.append("READ Message number ")
						.append(messageNumber)
						.append(" in ")
						.append("Folder <").append(folderName).append(">")
						.append( "\nContentType:" ).append(contentType)
						.append( "\nSubject:" ).append(subject)
						.append( "\nComplete message:\n***************\n" ).append( message ).append( "\n***************" )
						.toString()
					);
				}
				
				boolean plannitSpecialMsg = false;
				
				// Mails with exactly this subject are not parsed; their body is returned as a
				// string in place of an EbxmlMessage.
				if ("[PlannIT]special message".equals(subject)) {
					plannitSpecialMsg = true;
				}
				
				if (! plannitSpecialMsg) {
					
					// Mails that are not MIME or not multipart/related are flagged deleted
					// whatever the delete setting, so they are not fetched again.
					if( ! (messages[i] instanceof MimeMessage) ) {
						logger.error(" SKIP MESSAGE : is not a MimeMessage! Delete it");
						// delete the email
						messages[i].setFlag(Flags.Flag.DELETED, true);
						continue;
					}
					
					if( contentType.indexOf( "multipart/related" ) == -1) {
						logger.error(" SKIP MESSAGE : is not a multipart/related Message ! Delete it");
						// delete the email
						messages[i].setFlag(Flags.Flag.DELETED, true);
						continue;
					}
					
					MimeHeaders mimeHeaders = new MimeHeaders();
					
					try {
						mimeHeaders.addHeader( CONTENT_TYPE, contentType );
						
						// SAAJ splits the MIME parts using the boundary in the content type; any
						// parse or ebXML construction error sends the mail to the catch below,
						// where it is flagged deleted.
						soapMessage = messageFactory.createMessage( mimeHeaders, messages[i].getInputStream() );
			
						if (logger.isDebugEnabled()) {
							logger.debug("SOAP Message received:\n" + XMLUtils.getString(soapMessage));
						}
						
						ebXmlMessage = new EbxmlMessage(soapMessage);
						ebxmlMessages.add( ebXmlMessage );
						
					} catch (Exception e) {
						logger.warn("\nInvalid message. Delete it.", e);
						
						// delete the email
						messages[i].setFlag(Flags.Flag.DELETED, true);
						
						continue;
					} 
					
				} else {
					
					message = Utils.readInputStream( messages[i].getInputStream(), true) ;
					ebxmlMessages.add(message);				
				}
				
				// Accepted mails are either flagged deleted or marked unseen again; deletions take
				// effect when the folder is closed with expunge.
				if (Config.DELETE_MAIL_WHEN_READ) {
					// delete the email
			        messages[i].setFlag(Flags.Flag.DELETED, true);	
				} else {
					// set as unread
					messages[i].setFlag(Flags.Flag.SEEN, false);
				}				
			}
			// close and expunge the deleted messages
			currentFolder.close(true);
			return ebxmlMessages;
		} catch (Exception e) {
			// TransportException passes through unchanged; anything else is wrapped as UNKNOWN
			// with its cause.
			if ( e instanceof TransportException) {
				throw ( TransportException ) e;
			} else {
				throw new TransportException(TransportException.UNKNOWN, e);
			}
		}
	}

	private static Folder openAndCheckFolder(Store store, String folderName) throws TransportException, MessagingException {
		Folder currentFolder = store.getFolder(folderName);
		if(! currentFolder.exists() ) {
			throw new TransportException(TransportException.FOLDER_NAME_NOT_EXIST);
		}
		// The folder must exist and hold messages; it is opened READ_WRITE so receive can set
		// DELETED and SEEN flags.
		if( (currentFolder.getType() & Folder.HOLDS_MESSAGES) == 0 ) {
			throw new TransportException(TransportException.FOLDER_NAME_NOT_HOLD);
		}
		// Open the folder
		currentFolder.open(Folder.READ_WRITE);
		return currentFolder;
	}
	
	/**
	 * Connect, fetch the emails of the configured folder and disconnect.
	 * 
	 * @return the list of Message Objects
	 * @exception TransportException
	 *                a receive problem occours
	 */
	public List getOnceMails() throws TransportException, NoConnectionException {
		Store store = null;
		try {
			store = connect();
			if (logger.isInfoEnabled()) {
				logger.info("Receiving messages...");
			}
			// The finally block disconnects even when receive throws; a failure there replaces the
			// original exception.
			List ebxmlMessagesOrSpecialMsg = receive( store , Config.folder );
			if (logger.isInfoEnabled()) {
				logger.info(new StringBuffer().append("Received ").append(ebxmlMessagesOrSpecialMsg .size()).append(" messages.").toString());
			}
			return ebxmlMessagesOrSpecialMsg;
		} finally {
			if (store != null) {
				disconnect(store);
			}
		}		
	}
	
	/**
	 * @return the number of mail count in the current account
	 * @throws TransportException
	 * @throws NoConnectionException
	 */
	public int countMails() throws TransportException, NoConnectionException {
		Store store = null;
		try {
			// With no username configured the count is 0 and no connection is attempted.
			if (Config.username == null || Config.username.equals("")) {
				return 0;
			}
			store = connect();
			if (logger.isDebugEnabled()) {
				logger.debug("Count mails to read...");
			}
			int nb = countMails(store, Config.folder);
			// An empty mailbox is logged only at debug level, any other count at info level.
			if (nb == 0) {
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuffer().append("Number of messages to read: ").append(nb).append(".").toString());
				}
			} else {
				if (logger.isInfoEnabled()) {
					logger.info(new StringBuffer().append("Number of messages to read: ").append(nb).append(".").toString());
				}
			}
			return nb;
		} finally {
			if (store != null) {
				disconnect(store);
			}
		}		
	}
	
}
