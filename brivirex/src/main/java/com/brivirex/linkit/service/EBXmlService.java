/*
 * Builds ebXML Message Service 2.0 SOAP messages around one OTA payload, posts them over HTTP, and
 * parses the XML attachments of received messages back into DOM documents. Both public builders
 * hand off to the private createMessage. It writes the eb:MessageHeader with the parties, the CPA,
 * the conversation, the Action read from the payload, a fresh MessageId and a UTC timestamp. It
 * then attaches the payload bytes in Config.charset and adds the SOAPAction and Basic
 * Authorization MIME headers. sendEbXMLMessage sends the result on a connection opened and closed
 * for that one call, and extractMessage decodes answers with the same Config.charset.
 */
package com.brivirex.linkit.service;

import com.brivirex.linkit.util.XMLUtils;

import hk.calvonor.cecid.phoenix.message.packaging.EbxmlMessage;
import hk.calvonor.cecid.phoenix.message.packaging.MessageHeader;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Builds, sends and reads the ebXML messages that carry OTA messages. Each OTA payload is one
 * text/xml attachment, Content-Id &lt;payload-1&gt;, in Config.charset.
 */
public class EBXmlService {
	private static final Logger logger = Logger.getLogger(EBXmlService.class);

	/**
	 * Written as eb:Service on every message built here.
	 */
	private static final String SERVICE = "urn:OTA";
	/**
	 * Content-Id of the single attachment each built message carries.
	 */
	private static final String PAYLOAD_ID = "<payload-1>";

	/**
	 * The XML payloads of the message, one Document each. The documents are not namespace aware, so
	 * paths such as /OTA_HotelResNotifRQ/UniqueId match whatever namespace the message declares.
	 */
	public static List extractMessage(EbxmlMessage message) throws SOAPException {
		// Documents keep attachment order; a message with no text/xml attachment yields an empty
		// list.
		List documents = new ArrayList();
		Iterator attachments = message.getSOAPMessage().getAttachments();
		while (attachments.hasNext()) {
			AttachmentPart attachment = (AttachmentPart) attachments.next();
			// Prefix match, so a type such as "text/xml; charset=..." also counts; attachments of
			// other types are skipped silently.
			if (attachment.getContentType().startsWith("text/xml")) {
				try {
					// Bytes are decoded with Config.charset whatever charset the content type
					// names, matching the encoding createMessage writes with.
					InputSource input = new InputSource(new InputStreamReader(
							new ByteArrayInputStream(attachment.getRawContentBytes()), Config.charset));
					documents.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input));
				} catch (SOAPException e) {
					// A SOAPException from reading the attachment passes through unchanged, so
					// only parser failures are rewrapped with the payload's Content-Id.
					throw e;
				} catch (Exception e) {
					// One unparsable payload aborts the whole extraction, and the documents parsed
					// before it are not returned.
					throw new SOAPException("Payload " + attachment.getContentId() + " is not XML", e);
				}
			}
		}
		return documents;
	}

	/**
	 * A message to the OTA server: From Config.fromPartyid, To Config.toPartyid, CPAId
	 * Config.CPAID, Action the payload's root name, a new conversation.
	 */
	public static EbxmlMessage createMessage(String otaMessage) throws SOAPException {
		// Null conversation and reference ids make the builder start a new UUID conversation and
		// omit RefToMessageId.
		return createMessage(otaMessage, Config.login, Config.pwd, new String[] { Config.fromPartyid }, Config.toPartyid,
				Config.CPAID, null, null);
	}

	/**
	 * An acknowledgement of a received message. With continueConversation it keeps the received
	 * ConversationId and refers to the received MessageId.
	 */
	public static EbxmlMessage createAknowledgementMessage(String otaMessage, EbxmlMessage received,
			boolean continueConversation, String login, String pwd, String[] fromPartyIds, String toPartyId,
			String cpaId) throws SOAPException {
		// When continueConversation is false, received is never read, and the acknowledgement
		// opens its own conversation with no RefToMessageId.
		return createMessage(otaMessage, login, pwd, fromPartyIds, toPartyId, cpaId,
				continueConversation ? received.getConversationId() : null,
				continueConversation ? received.getMessageId() : null);
	}

	private static EbxmlMessage createMessage(String otaMessage, String login, String pwd, String[] fromPartyIds,
			String toPartyId, String cpaId, String conversationId, String refToMessageId) throws SOAPException {
		String action;
		try {
			// Any failure reading the Action fails the call before any SOAP structure is built.
			action = XMLUtils.extractAction(otaMessage);
		} catch (Exception e) {
			throw new SOAPException("The OTA message is not XML", e);
		}
		SOAPMessage message = MessageFactory.newInstance().createMessage();
		SOAPElement header = message.getSOAPHeader().addChildElement("MessageHeader",
				MessageHeader.NAMESPACE_PREFIX, MessageHeader.NAMESPACE_URI);
		// The version attribute is qualified with the eb prefix, like the elements.
		header.addAttribute(header.createQName("version", MessageHeader.NAMESPACE_PREFIX), "2.0");
		SOAPElement from = header.addChildElement("From", MessageHeader.NAMESPACE_PREFIX);
		// One eb:PartyId per id, in array order; an empty array leaves eb:From without children.
		for (String id : fromPartyIds) {
			from.addChildElement("PartyId", MessageHeader.NAMESPACE_PREFIX).addTextNode(id);
		}
		header.addChildElement("To", MessageHeader.NAMESPACE_PREFIX)
				.addChildElement("PartyId", MessageHeader.NAMESPACE_PREFIX).addTextNode(toPartyId);
		header.addChildElement("CPAId", MessageHeader.NAMESPACE_PREFIX).addTextNode(cpaId);
		header.addChildElement("ConversationId", MessageHeader.NAMESPACE_PREFIX)
				.addTextNode(conversationId != null ? conversationId : UUID.randomUUID().toString());
		header.addChildElement("Service", MessageHeader.NAMESPACE_PREFIX).addTextNode(SERVICE);
		header.addChildElement("Action", MessageHeader.NAMESPACE_PREFIX).addTextNode(action);
		SOAPElement data = header.addChildElement("MessageData", MessageHeader.NAMESPACE_PREFIX);
		// The MessageId is fixed when the message is built, so resending the same EbxmlMessage, as
		// FileService's retries do, repeats the same id.
		data.addChildElement("MessageId", MessageHeader.NAMESPACE_PREFIX).addTextNode(UUID.randomUUID() + "@linkit");
		// A new formatter per call, since SimpleDateFormat keeps mutable state.
		SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// Required because the pattern prints a literal Z; without GMT, local time would be
		// labelled as UTC, e.g. 13:00 in UTC+1 written as 13:00:00Z instead of 12:00:00Z.
		timestamp.setTimeZone(TimeZone.getTimeZone("GMT"));
		data.addChildElement("Timestamp", MessageHeader.NAMESPACE_PREFIX).addTextNode(timestamp.format(new Date()));
		// RefToMessageId appears only on acknowledgements that continue a conversation.
		if (refToMessageId != null) {
			data.addChildElement("RefToMessageId", MessageHeader.NAMESPACE_PREFIX).addTextNode(refToMessageId);
		}

		AttachmentPart payload = message.createAttachmentPart();
		try {
			// An unknown charset name surfaces as an UnsupportedEncodingException, rewrapped as a
			// SOAPException below.
			byte[] bytes = otaMessage.getBytes(Config.charset);
			payload.setRawContentBytes(bytes, 0, bytes.length, "text/xml");
		} catch (UnsupportedEncodingException e) {
			throw new SOAPException(e);
		}
		payload.setContentId(PAYLOAD_ID);
		message.addAttachmentPart(payload);

		// SAAJ sends the message's MIME headers as HTTP headers.
		message.getMimeHeaders().addHeader("SOAPAction", "\"ebXML\"");
		// Credentials are encoded with the platform default charset, not Config.charset.
		message.getMimeHeaders().addHeader("Authorization",
				"Basic " + Base64.getEncoder().encodeToString((login + ":" + pwd).getBytes()));
		// Must come after every header and attachment change, so that the MIME structure and
		// Content-Type match the content before the message is sent or written.
		message.saveChanges();
		// The wrapper re-reads the eb:MessageHeader just written, which its getters then use.
		return new EbxmlMessage(message);
	}

	/**
	 * Posts the message over HTTP and returns the synchronous answer.
	 */
	public static EbxmlMessage sendEbXMLMessage(EbxmlMessage message, String url) throws SOAPException {
		// The guard skips building the log string when debug is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Sending message " + message.getMessageId() + " to " + url);
		}
		// A new connection per call; the finally block closes it even when the call throws.
		SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
		try {
			// An answer without an eb:MessageHeader makes the EbxmlMessage constructor throw a
			// SOAPException.
			return new EbxmlMessage(connection.call(message.getSOAPMessage(), url));
		} finally {
			connection.close();
		}
	}
}
