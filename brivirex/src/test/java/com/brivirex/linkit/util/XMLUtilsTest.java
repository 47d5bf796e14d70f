/*
 * Tests the path lookups of XMLUtils and Profile on small parsed documents, the reading of an
 * ebXML message's payload from a stream that yields only a few bytes per read, and the extraction
 * of an XML string's root element name.
 */
package com.brivirex.linkit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivirex.linkit.TestSupport;

import hk.calvonor.cecid.phoenix.message.packaging.EbxmlMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLUtilsTest {

	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	@Test
	public void pathLookups() throws Exception {
		Document doc = parse("<as><profil id=\"1\"><x>a</x></profil><profil id=\"2\"/><profil/></as>");
		// The form element@attribute gives one list entry per profil element in document order,
		// with null where the attribute is absent: three entries, the second holding 2 and the
		// third null.
		List ids = XMLUtils.find(doc, "as/profil@id");
		assertEquals(3, ids.size());
		assertEquals("2", ((Node) ids.get(1)).getNodeValue());
		assertNull(ids.get(2));
		assertEquals("x", XMLUtils.findSingle(doc, "/as/profil/x").getNodeName());
		// A first step that does not match the root name gives null rather than an error.
		assertNull(XMLUtils.findSingle(doc, "other/profil"));

		Profile profile = new Profile(doc);
		assertEquals("a", profile.get("profil/x"));
		// Profile paths are taken relative to the root element and accept a position predicate and
		// /@ for attributes; a path that matches nothing gives null, or the default when one is
		// passed.
		assertEquals("2", profile.get("profil[2]/@id"));
		assertNull(profile.get("profil/y"));
		assertEquals("none", profile.get("profil/y", "none"));
		assertEquals(3, profile.getParameters(doc, "as/profil").getLength());

		// Only element children are taken: the text and the comment under as are skipped, so one
		// entry with id 1 comes back.
		List textAndElement = XMLUtils.find(parse("<as>t<p id=\"1\"/><!--c--></as>"), "as/@id");
		assertEquals(1, textAndElement.size());
		assertEquals("1", ((Node) textAndElement.get(0)).getNodeValue());
	}

	@Test
	public void theMessageXMLIsThePayloadAsRead() throws Exception {
		EbxmlMessage message = TestSupport.ebxmlMessage("<OTA_PingRQ/>");
		SOAPMessage soap = message.getSOAPMessage();
		// The attachment made by ebxmlMessage is removed so that the slow one added below is the
		// only one.
		soap.removeAllAttachments();
		String payload = "<OTA_PingRQ>" + "x".repeat(300) + "</OTA_PingRQ>";
		// A stream that gives a few bytes at a time, as a network stream may.
		InputStream slow = new ByteArrayInputStream(payload.getBytes()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 7));
			}

			@Override
			public synchronized int available() {
				return 0;
			}
		};
		AttachmentPart part = soap.createAttachmentPart(new StreamSource(slow), "text/xml");
		part.setContentId("<payload-1>");
		soap.addAttachmentPart(part);
		assertEquals(payload, XMLUtils.getMessageXML(message));
	}

	@Test
	public void extractActionGivesTheRootName() throws Exception {
		assertEquals("OTA_PingRQ", XMLUtils.extractAction("<OTA_PingRQ xmlns=\"http://www.opentravel.org/OTA/2003/05\"/>"));
	}
}
