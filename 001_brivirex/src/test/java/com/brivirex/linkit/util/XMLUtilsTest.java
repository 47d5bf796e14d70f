package com.brivirex.linkit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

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
		List ids = XMLUtils.find(doc, "as/profil@id");
		assertEquals(3, ids.size());
		assertEquals("2", ((Node) ids.get(1)).getNodeValue());
		assertNull(ids.get(2));
		assertEquals("x", XMLUtils.findSingle(doc, "/as/profil/x").getNodeName());
		assertNull(XMLUtils.findSingle(doc, "other/profil"));

		Profile profile = new Profile(doc);
		assertEquals("a", profile.get("profil/x"));
		assertEquals("2", profile.get("profil[2]/@id"));
		assertNull(profile.get("profil/y"));
		assertEquals("none", profile.get("profil/y", "none"));
	}

	@Test
	public void extractActionGivesTheRootName() throws Exception {
		assertEquals("OTA_PingRQ", XMLUtils.extractAction("<OTA_PingRQ xmlns=\"http://www.opentravel.org/OTA/2003/05\"/>"));
	}
}
