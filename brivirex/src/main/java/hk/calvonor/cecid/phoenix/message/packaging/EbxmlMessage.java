package hk.calvonor.cecid.phoenix.message.packaging;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * An ebXML Message Service 2.0 message carried by a SAAJ SOAPMessage: the SOAP header holds the
 * eb:MessageHeader, the payloads are attachments.
 */
public class EbxmlMessage {
	private final SOAPMessage soapMessage;
	private final MessageHeader messageHeader;

	/**
	 * @throws SOAPException when the message has no eb:MessageHeader
	 */
	public EbxmlMessage(SOAPMessage soapMessage) throws SOAPException {
		this.soapMessage = soapMessage;
		this.messageHeader = new MessageHeader(soapMessage.getSOAPHeader());
	}

	public SOAPMessage getSOAPMessage() {
		return soapMessage;
	}

	public void writeTo(OutputStream out) throws SOAPException, IOException {
		soapMessage.writeTo(out);
	}

	public String getMessageId() {
		return messageHeader.getText("MessageData", "MessageId");
	}

	public String getConversationId() {
		return messageHeader.getText("ConversationId");
	}

	public String getCpaId() {
		return messageHeader.getText("CPAId");
	}

	public String getAction() {
		return messageHeader.getText("Action");
	}

	public Iterator<MessageHeader.PartyId> getFromPartyIds() {
		return messageHeader.getPartyIds("From");
	}

	public Iterator<MessageHeader.PartyId> getToPartyIds() {
		return messageHeader.getPartyIds("To");
	}
}
