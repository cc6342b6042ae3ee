/*
 * Stand-in for a Microsoft Exchange server, which cannot be had here: a small Exchange Web Services
 * (EWS) endpoint on 127.0.0.1 that answers the SOAP calls ews-java-api makes to send a mail:
 * CreateItem (save, or send at once), CreateAttachment, GetItem (the InternetMessageId) and
 * SendItem. A send to a recipient that is not an address is refused with ErrorInvalidRecipients,
 * as Exchange does. Each message sent is kept in memory and written to a mailbox folder, one numbered
 * folder per message with message.txt and its attachments. It asks for no credentials, but keeps the
 * Authorization header (an OAuth bearer token) of the request that sent the message.
 *
 * java -cp target/classes standin.ews.EwsServerStandIn [--port 8025] [--mailbox server/ews-mailbox] [--tls]
 *
 * With --tls it serves https with a certificate for localhost and 127.0.0.1 issued by a self-signed
 * CA of its own, both made at start with the JDK's keytool.
 */
package standin.ews;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import standin.StandInHttp;

/**
 * Runs an HTTP or HTTPS server on the loopback address that parses each SOAP request, dispatches
 * on the local name of the first element in its body, and wraps the answer in an envelope; any
 * exception becomes a SOAP fault with status 500. Messages created with SaveOnly wait in items
 * under a random id until SendItem removes them. Sending adds a message to sent and, when a
 * mailbox folder is set, writes it to a numbered subfolder. CreateAttachment and GetItem need a
 * saved item's id, so they must come between CreateItem and SendItem.
 */
public class EwsServerStandIn {

	static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
	static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
	private static final String NAMESPACES = "xmlns:m=\"" + MESSAGES + "\" xmlns:t=\"" + TYPES + "\"";

	/** One part of a received message. */
	public static final class Attachment {
		public String name;
		public String contentType;
		public String contentId;
		public boolean inline;
		public byte[] content;
	}

	/** A message as the server received it. */
	public static final class Message {
		public String from;
		public final List<String> to = new ArrayList<>();
		public final List<String> cc = new ArrayList<>();
		public final List<String> bcc = new ArrayList<>();
		public String subject;
		public String bodyType;
		public String body;
		public String inReplyTo;
		public final Map<String, String> headers = new LinkedHashMap<>();
		public final List<Attachment> attachments = new ArrayList<>();
		public String internetMessageId;
		public boolean savedCopy;
		public String authorization;
	}

	private final HttpServer server;
	private final File mailbox;
	private final Map<String, Message> items = new ConcurrentHashMap<>();
	private final List<Message> sent = Collections.synchronizedList(new ArrayList<>());

	private EwsServerStandIn(HttpServer server, File mailbox) {
		this.server = server;
		this.mailbox = mailbox;
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts on the port of 127.0.0.1 (0: a free one); mailbox may be null to keep messages in memory only. */
	public static EwsServerStandIn start(int port, File mailbox, boolean tls) throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (!tls) {
			return new EwsServerStandIn(HttpServer.create(address, 0), mailbox);
		}
		HttpsServer server = HttpsServer.create(address, 0);
		server.setHttpsConfigurator(new HttpsConfigurator(StandInHttp.selfSignedContext("localhost")));
		return new EwsServerStandIn(server, mailbox);
	}

	public static void main(String[] args) throws Exception {
		int port = 8025;
		File mailbox = new File("server/ews-mailbox");
		boolean tls = false;
		for (int i = 0; i < args.length; i++) {
			if ("--port".equals(args[i])) {
				port = Integer.parseInt(args[++i]);
			} else if ("--mailbox".equals(args[i])) {
				mailbox = new File(args[++i]);
			} else if ("--tls".equals(args[i])) {
				tls = true;
			}
		}
		EwsServerStandIn standIn = start(port, mailbox, tls);
		System.out.println("EWS stand-in at " + (tls ? "https" : "http") + "://127.0.0.1:" + standIn.getPort()
				+ "/EWS/Exchange.asmx, mailbox " + mailbox.getAbsolutePath());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The messages sent so far, oldest first. */
	public List<Message> getSentMessages() {
		synchronized (sent) {
			return new ArrayList<>(sent);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())).getDocumentElement();
			Element request = firstChildElement(child(envelope, "Body"));
			String operation = request.getLocalName();
			// The Authorization header is only recorded with the sent message and never checked,
			// so requests without credentials succeed, unlike Exchange, which refuses them with
			// 401.
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			String response;
			switch (operation) {
				case "CreateItem":
					response = createItem(request, authorization);
					break;
				case "CreateAttachment":
					response = createAttachment(request);
					break;
				case "GetItem":
					response = getItem(request);
					break;
				case "SendItem":
					response = sendItem(request, authorization);
					break;
				default:
					// Other EWS operations, such as FindItem or UpdateItem, end in a SOAP fault
					// here, whereas Exchange answers them.
					throw new IllegalArgumentException("The stand-in does not answer " + operation);
			}
			body = envelope(response);
		} catch (Exception e) {
			status = 500;
			body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
					+ "<faultcode>s:Client</faultcode><faultstring>" + StandInHttp.escape(String.valueOf(e.getMessage())) + "</faultstring></s:Fault></s:Body></s:Envelope>";
		}
		StandInHttp.send(exchange, status, "text/xml", body);
	}

	/** Saves each message (SaveOnly) or sends it at once (SendOnly, SendAndSaveCopy). */
	private String createItem(Element request, String authorization) throws IOException {
		String disposition = request.getAttribute("MessageDisposition");
		StringBuilder result = new StringBuilder();
		for (Element item : children(child(request, "Items"), "Message")) {
			Message message = readMessage(item);
			if ("SaveOnly".equals(disposition)) {
				String id = UUID.randomUUID().toString();
				items.put(id, message);
				result.append(success("CreateItem", "<m:Items><t:Message>" + itemId(id) + "</t:Message></m:Items>"));
			} else if (hasInvalidRecipient(message)) {
				result.append(invalidRecipients("CreateItem"));
			} else {
				message.savedCopy = "SendAndSaveCopy".equals(disposition);
				deliver(message, authorization);
				result.append(success("CreateItem", "<m:Items/>"));
			}
		}
		return "<m:CreateItemResponse " + NAMESPACES + "><m:ResponseMessages>" + result + "</m:ResponseMessages></m:CreateItemResponse>";
	}

	private String createAttachment(Element request) {
		String parentId = child(request, "ParentItemId").getAttribute("Id");
		Message message = saved(parentId);
		StringBuilder result = new StringBuilder();
		for (Element part : children(child(request, "Attachments"), "FileAttachment")) {
			message.attachments.add(readAttachment(part));
			result.append(success("CreateAttachment", "<m:Attachments><t:FileAttachment><t:AttachmentId Id=\"" + UUID.randomUUID()
					+ "\" RootItemId=\"" + parentId + "\" RootItemChangeKey=\"CK\"/></t:FileAttachment></m:Attachments>"));
		}
		return "<m:CreateAttachmentResponse " + NAMESPACES + "><m:ResponseMessages>" + result + "</m:ResponseMessages></m:CreateAttachmentResponse>";
	}

	/** Answers the id and InternetMessageId of each item, whatever properties were asked for. */
	private String getItem(Element request) {
		StringBuilder result = new StringBuilder();
		for (Element id : children(child(request, "ItemIds"), "ItemId")) {
			Message message = saved(id.getAttribute("Id"));
			result.append(success("GetItem", "<m:Items><t:Message>" + itemId(id.getAttribute("Id")) + "<t:InternetMessageId>"
					+ StandInHttp.escape(message.internetMessageId) + "</t:InternetMessageId></t:Message></m:Items>"));
		}
		return "<m:GetItemResponse " + NAMESPACES + "><m:ResponseMessages>" + result + "</m:ResponseMessages></m:GetItemResponse>";
	}

	private String sendItem(Element request, String authorization) throws IOException {
		StringBuilder result = new StringBuilder();
		for (Element id : children(child(request, "ItemIds"), "ItemId")) {
			Message message = items.remove(id.getAttribute("Id"));
			if (message == null) {
				throw new IllegalArgumentException("No saved item " + id.getAttribute("Id"));
			}
			if (hasInvalidRecipient(message)) {
				result.append(invalidRecipients("SendItem"));
				continue;
			}
			message.savedCopy = "true".equals(request.getAttribute("SaveItemToFolder"));
			deliver(message, authorization);
			result.append(success("SendItem", ""));
		}
		return "<m:SendItemResponse " + NAMESPACES + "><m:ResponseMessages>" + result + "</m:ResponseMessages></m:SendItemResponse>";
	}

	private Message saved(String id) {
		Message message = items.get(id);
		if (message == null) {
			// An unknown id throws, so the whole request becomes a SOAP fault with status 500,
			// whereas Exchange answers 200 with an ErrorItemNotFound response message for that
			// item.
			throw new IllegalArgumentException("No saved item " + id);
		}
		return message;
	}

	private static Message readMessage(Element item) {
		Message message = new Message();
		message.subject = text(item, "Subject");
		Element body = child(item, "Body");
		if (body != null) {
			message.bodyType = body.getAttribute("BodyType");
			message.body = body.getTextContent();
		}
		message.inReplyTo = text(item, "InReplyTo");
		for (Element property : children(item, "ExtendedProperty")) {
			Element uri = child(property, "ExtendedFieldURI");
			// Extended properties outside the InternetHeaders property set are dropped here, while
			// Exchange stores them on the item.
			if ("InternetHeaders".equals(uri.getAttribute("DistinguishedPropertySetId"))) {
				message.headers.put(uri.getAttribute("PropertyName"), text(property, "Value"));
			}
		}
		addresses(child(item, "ToRecipients"), message.to);
		addresses(child(item, "CcRecipients"), message.cc);
		addresses(child(item, "BccRecipients"), message.bcc);
		List<String> from = new ArrayList<>();
		addresses(child(item, "From"), from);
		message.from = from.isEmpty() ? null : from.get(0);
		Element attachments = child(item, "Attachments");
		if (attachments != null) {
			for (Element part : children(attachments, "FileAttachment")) {
				message.attachments.add(readAttachment(part));
			}
		}
		message.internetMessageId = "<" + UUID.randomUUID() + "@ews.standin>";
		return message;
	}

	private static Attachment readAttachment(Element part) {
		Attachment attachment = new Attachment();
		attachment.name = text(part, "Name");
		attachment.contentType = text(part, "ContentType");
		attachment.contentId = text(part, "ContentId");
		attachment.inline = "true".equals(text(part, "IsInline"));
		String content = text(part, "Content");
		attachment.content = content == null ? new byte[0] : Base64.getMimeDecoder().decode(content);
		return attachment;
	}

	private static void addresses(Element recipients, List<String> into) {
		if (recipients != null) {
			NodeList list = recipients.getElementsByTagNameNS(TYPES, "EmailAddress");
			for (int i = 0; i < list.getLength(); i++) {
				into.add(list.item(i).getTextContent());
			}
		}
	}

	/** Keeps the message and, with a mailbox folder, writes it there as NNNN/message.txt and its attachments. */
	private void deliver(Message message, String authorization) throws IOException {
		// Messages are only recorded and written to the mailbox folder: nothing reaches the
		// recipients, and no Sent Items copy appears even when savedCopy is true, unlike Exchange.
		message.authorization = authorization;
		int number;
		synchronized (sent) {
			sent.add(message);
			number = sent.size();
		}
		if (mailbox == null) {
			return;
		}
		File folder = new File(mailbox, String.format("%04d", number));
		for (int i = 0; folder.exists(); i++) {
			folder = new File(mailbox, String.format("%04d-%d", number, i));
		}
		folder.mkdirs();
		StringBuilder text = new StringBuilder();
		text.append("Message-ID: ").append(message.internetMessageId).append('\n');
		text.append("From: ").append(message.from).append('\n');
		text.append("To: ").append(String.join(", ", message.to)).append('\n');
		text.append("Cc: ").append(String.join(", ", message.cc)).append('\n');
		text.append("Bcc: ").append(String.join(", ", message.bcc)).append('\n');
		text.append("Subject: ").append(message.subject).append('\n');
		text.append("In-Reply-To: ").append(message.inReplyTo == null ? "" : message.inReplyTo).append('\n');
		for (Map.Entry<String, String> header : message.headers.entrySet()) {
			text.append(header.getKey()).append(": ").append(header.getValue()).append('\n');
		}
		text.append("Copy saved: ").append(message.savedCopy).append('\n');
		if (authorization != null) {
			text.append("Authorization: ").append(authorization).append('\n');
		}
		for (Attachment attachment : message.attachments) {
			text.append("Attachment: ").append(attachment.name).append(" (").append(attachment.contentType)
					.append(attachment.inline ? ", inline, cid " + attachment.contentId : "").append(", ").append(attachment.content.length).append(" bytes)\n");
			Files.write(new File(folder, new File(attachment.name).getName()).toPath(), attachment.content);
		}
		text.append("Body (").append(message.bodyType).append("):\n").append(message.body).append('\n');
		Files.write(new File(folder, "message.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String envelope(String body) {
		// The version header always reports Exchange2010_SP2, and the request's
		// RequestServerVersion is never read; Exchange reports its own version.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>"
				+ "<h:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"2\" MajorBuildNumber=\"0\" MinorBuildNumber=\"0\" Version=\"Exchange2010_SP2\" xmlns:h=\""
				+ TYPES + "\"/></s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
	}

	private static String success(String operation, String content) {
		return "<m:" + operation + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + content
				+ "</m:" + operation + "ResponseMessage>";
	}

	/** A recipient that is not of the form local@domain, which Exchange refuses to send to. */
	private static boolean hasInvalidRecipient(Message message) {
		List<String> recipients = new ArrayList<>(message.to);
		recipients.addAll(message.cc);
		recipients.addAll(message.bcc);
		return recipients.stream().anyMatch(address -> !address.matches("[^@\\s]+@[^@\\s]+"));
	}

	private static String invalidRecipients(String operation) {
		return "<m:" + operation + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>At least one recipient isn't valid.</m:MessageText>"
				+ "<m:ResponseCode>ErrorInvalidRecipients</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:" + operation + "ResponseMessage>";
	}

	private static String itemId(String id) {
		// The change key is always CK and stays the same when attachments are added, whereas
		// Exchange issues a new change key after each change to an item.
		return "<t:ItemId Id=\"" + id + "\" ChangeKey=\"CK\"/>";
	}

	private static Element child(Element parent, String localName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && localName.equals(node.getLocalName())) {
				return (Element) node;
			}
		}
		return null;
	}

	private static List<Element> children(Element parent, String localName) {
		List<Element> found = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && localName.equals(node.getLocalName())) {
				found.add((Element) node);
			}
		}
		return found;
	}

	private static Element firstChildElement(Element parent) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				return (Element) node;
			}
		}
		throw new IllegalArgumentException("Empty SOAP body");
	}

	private static String text(Element parent, String localName) {
		Element element = child(parent, localName);
		return element == null ? null : element.getTextContent();
	}
}
