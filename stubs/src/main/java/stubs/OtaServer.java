package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the BriviRex OTA booking server, which can't be had here. It takes the ebXML
 * messages that LinkIT posts over HTTP (SAAJ, multipart/related), checks their Basic login and
 * password, and answers each with an ebXML message (From and To swapped, same CPAId and
 * ConversationId, RefToMessageId the request's MessageId):
 * <ul>
 * <li>a wrong login: an eb:ErrorList (SecurityFailure, severity Error) and no payload;</li>
 * <li>an OTA payload: the answer in the same namespace, EchoToken and Version copied, a TimeStamp and
 * &lt;Success/&gt;; its root is the request's with RQ turned to RS (an acknowledgement, already an
 * ...RS, keeps its name);</li>
 * <li>a payload that is not XML, or not an OTA_ message: an OTA answer with Errors/Error.</li>
 * </ul>
 * So it also answers the acknowledgements that LinkIT -mail sends.
 * <p>
 * Start: java -cp ... stubs.OtaServer &lt;port&gt; &lt;login&gt; &lt;password&gt;
 */
public class OtaServer {
	private static final String EB = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd";

	private final String authorization;

	private OtaServer(String login, String password) {
		authorization = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("OTA server stand-in on http://localhost:" + server.getAddress().getPort() + "/");
	}

	/**
	 * Serves on the loopback address; port 0 takes a free one.
	 */
	public static HttpServer start(int port, String login, String password) throws IOException {
		OtaServer ota = new OtaServer(login, password);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ota::answer);
		server.start();
		return server;
	}

	private void answer(HttpExchange exchange) throws IOException {
		byte[] body;
		String contentType;
		int status = 200;
		try {
			MimeHeaders headers = new MimeHeaders();
			headers.addHeader("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
			SOAPMessage request = MessageFactory.newInstance().createMessage(headers, exchange.getRequestBody());
			SOAPMessage reply = reply(request, authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			reply.writeTo(out);
			body = out.toByteArray();
			contentType = reply.getMimeHeaders().getHeader("Content-Type")[0];
		} catch (Exception e) {
			status = 500;
			body = ("Can't read the request: " + e).getBytes(StandardCharsets.UTF_8);
			contentType = "text/plain";
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static SOAPMessage reply(SOAPMessage request, boolean authorized) throws Exception {
		SOAPElement in = child(request.getSOAPHeader(), "MessageHeader");
		SOAPMessage reply = MessageFactory.newInstance().createMessage();
		SOAPElement out = reply.getSOAPHeader().addChildElement("MessageHeader", "eb", EB);
		out.addAttribute(out.createQName("version", "eb"), "2.0");
		copyParty(child(in, "To"), out.addChildElement("From", "eb"));
		copyParty(child(in, "From"), out.addChildElement("To", "eb"));
		out.addChildElement("CPAId", "eb").addTextNode(child(in, "CPAId").getValue());
		out.addChildElement("ConversationId", "eb").addTextNode(child(in, "ConversationId").getValue());
		out.addChildElement("Service", "eb").addTextNode(child(in, "Service").getValue());
		SOAPElement action = out.addChildElement("Action", "eb");
		SOAPElement data = out.addChildElement("MessageData", "eb");
		data.addChildElement("MessageId", "eb").addTextNode(UUID.randomUUID() + "@ota-stand-in");
		data.addChildElement("Timestamp", "eb").addTextNode(timestamp());
		data.addChildElement("RefToMessageId", "eb").addTextNode(child(child(in, "MessageData"), "MessageId").getValue());

		if (!authorized) {
			action.addTextNode("MessageError");
			SOAPElement list = reply.getSOAPHeader().addChildElement("ErrorList", "eb", EB);
			list.addAttribute(list.createQName("highestSeverity", "eb"), "Error");
			SOAPElement error = list.addChildElement("Error", "eb");
			error.addAttribute(error.createQName("errorCode", "eb"), "SecurityFailure");
			error.addAttribute(error.createQName("severity", "eb"), "Error");
			error.addAttribute(error.createQName("location", "eb"), "Authorization");
			error.addTextNode("Wrong login or password");
		} else {
			Document answer = otaAnswer(request);
			action.addTextNode(answer.getDocumentElement().getLocalName());
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(xml));
			AttachmentPart payload = reply.createAttachmentPart();
			payload.setRawContentBytes(xml.toByteArray(), 0, xml.size(), "text/xml");
			payload.setContentId("<payload-1>");
			reply.addAttachmentPart(payload);
		}
		reply.saveChanges();
		return reply;
	}

	/**
	 * The OTA answer to the request's text/xml payload.
	 */
	private static Document otaAnswer(SOAPMessage request) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document rq = null;
		String problem = "No OTA payload";
		Iterator<?> attachments = request.getAttachments();
		while (rq == null && attachments.hasNext()) {
			AttachmentPart part = (AttachmentPart) attachments.next();
			if (part.getContentType().startsWith("text/xml")) {
				try {
					rq = factory.newDocumentBuilder().parse(part.getRawContent());
				} catch (Exception e) {
					problem = "The payload is not XML: " + e.getMessage();
				}
			}
		}
		String name = rq == null ? null : rq.getDocumentElement().getLocalName();
		if (name != null && !name.startsWith("OTA_")) {
			problem = "Not an OTA message: " + name;
			name = null;
		}
		String namespace = rq == null ? "http://www.opentravel.org/OTA/2003/05" : rq.getDocumentElement().getNamespaceURI();
		Document rs = factory.newDocumentBuilder().newDocument();
		Element root = rs.createElementNS(namespace, name == null ? "OTA_ErrorRS" : name.replaceFirst("RQ$", "RS"));
		rs.appendChild(root);
		if (rq != null) {
			for (String attribute : new String[] { "EchoToken", "Version" }) {
				if (rq.getDocumentElement().hasAttribute(attribute)) {
					root.setAttribute(attribute, rq.getDocumentElement().getAttribute(attribute));
				}
			}
		}
		root.setAttribute("TimeStamp", timestamp());
		if (name != null) {
			root.appendChild(rs.createElementNS(namespace, "Success"));
		} else {
			Element error = rs.createElementNS(namespace, "Error");
			error.setAttribute("Type", "Error");
			error.setAttribute("Code", "Malformed");
			error.setTextContent(problem);
			root.appendChild(rs.createElementNS(namespace, "Errors")).appendChild(error);
		}
		return rs;
	}

	private static SOAPElement child(SOAPElement parent, String name) {
		Iterator<?> children = parent.getChildElements(new QName(EB, name));
		return (SOAPElement) children.next();
	}

	private static void copyParty(SOAPElement from, SOAPElement to) throws Exception {
		Iterator<?> ids = from.getChildElements(new QName(EB, "PartyId"));
		while (ids.hasNext()) {
			to.addChildElement("PartyId", "eb").addTextNode(((SOAPElement) ids.next()).getValue());
		}
	}

	private static String timestamp() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date());
	}
}
