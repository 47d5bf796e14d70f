package hk.calvonor.cecid.phoenix.message.packaging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;

/**
 * The eb:MessageHeader of an ebXML Message Service 2.0 message, read from the SOAP header.
 */
public class MessageHeader {
	public static final String NAMESPACE_URI = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd";
	public static final String NAMESPACE_PREFIX = "eb";

	private final SOAPElement header;

	/**
	 * @throws SOAPException when the SOAP header holds no eb:MessageHeader
	 */
	MessageHeader(SOAPHeader soapHeader) throws SOAPException {
		header = soapHeader == null ? null : child(soapHeader, "MessageHeader");
		if (header == null) {
			throw new SOAPException("No eb:MessageHeader in the SOAP header");
		}
	}

	/**
	 * The first child element of that eb name, or null.
	 */
	static SOAPElement child(SOAPElement parent, String localName) {
		Iterator<?> children = parent.getChildElements(new QName(NAMESPACE_URI, localName));
		return children.hasNext() ? (SOAPElement) children.next() : null;
	}

	/**
	 * The text of the element at that path of eb names below eb:MessageHeader, or null.
	 */
	String getText(String... path) {
		SOAPElement element = header;
		for (int i = 0; element != null && i < path.length; i++) {
			element = child(element, path[i]);
		}
		return element == null ? null : element.getValue();
	}

	Iterator<PartyId> getPartyIds(String fromOrTo) {
		List<PartyId> ids = new ArrayList<PartyId>();
		SOAPElement party = child(header, fromOrTo);
		if (party != null) {
			Iterator<?> children = party.getChildElements(new QName(NAMESPACE_URI, "PartyId"));
			while (children.hasNext()) {
				ids.add(new PartyId(((SOAPElement) children.next()).getValue()));
			}
		}
		return ids.iterator();
	}

	public static class PartyId {
		private final String id;

		PartyId(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
