/*
 * Stand-in for Microsoft Graph's mail API, which cannot be had here: an https endpoint on 127.0.0.1
 * that answers the calls a mail client of this program makes through the Graph client: listing a
 * mailbox's messages (/v1.0/users/{user}/messages or .../mailFolders/{folder}/messages, with $select
 * and $top) and reading one (/v1.0/users/{user}/messages/{id} with $select and $expand of attachments
 * or singleValueExtendedProperties, and .../messages/{id}/attachments); "me" stands for the token's
 * user. The mailbox is a folder of .eml files, read with JavaMail; a message's id is its file name.
 *
 * Each call must carry a bearer token that the OAuth stand-in signed (checked against the keys it
 * publishes) and that has not expired, of the user named in the path; otherwise it answers Graph's
 * error JSON (401, 403; 404 for an unknown message). It serves https with a certificate for
 * graph.microsoft.com, localhost and 127.0.0.1 issued by a CA of its own: the Graph client sends its
 * token only to Graph's hosts over https, so the program reaches it as
 * https://graph.microsoft.com:<port>/v1.0 with that name resolved to 127.0.0.1 (server/conf/hosts).
 *
 * java -cp target/classes:<dependencies> standin.graph.GraphServerStandIn [--port 8283]
 *     [--mailbox server/graph-mailbox] [--jwks http://127.0.0.1:8282/microsoft/discovery/v2.0/keys]
 */
package standin.graph;

import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInHttp;

/**
 * Serves HTTPS on the loopback address. Each request first has its bearer token verified against
 * keys fetched from the jwks URL. Its path is then matched to a listing, one message, or that
 * message's attachments, and the answer is built from the .eml files in the mailbox folder.
 * Failures become Graph-style error JSON, with GraphError carrying the status and code.
 */
public class GraphServerStandIn {

	private static final Pattern PATH = Pattern.compile("/v1\\.0/(?:me|users/([^/]+))(?:/mailFolders/[^/]+)?/messages(?:/([^/]+)(/attachments)?)?/?");

	/** A call Graph refuses, with its status and error code. */
	private static final class GraphError extends Exception {
		final int status;
		final String code;

		GraphError(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private final HttpsServer server;
	private final File mailbox;
	private final String jwks;

	private GraphServerStandIn(HttpsServer server, File mailbox, String jwks) {
		this.server = server;
		this.mailbox = mailbox;
		this.jwks = jwks;
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts on the port of 127.0.0.1 (0: a free one) with the mailbox folder and the OAuth stand-in's keys URL. */
	public static GraphServerStandIn start(int port, File mailbox, String jwks) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(StandInHttp.selfSignedContext("graph.microsoft.com")));
		return new GraphServerStandIn(server, mailbox, jwks);
	}

	public static void main(String[] args) throws Exception {
		int port = 8283;
		File mailbox = new File("server/graph-mailbox");
		String jwks = "http://127.0.0.1:8282/microsoft/discovery/v2.0/keys";
		for (int i = 0; i < args.length; i++) {
			if ("--port".equals(args[i])) {
				port = Integer.parseInt(args[++i]);
			} else if ("--mailbox".equals(args[i])) {
				mailbox = new File(args[++i]);
			} else if ("--jwks".equals(args[i])) {
				jwks = args[++i];
			}
		}
		mailbox.mkdirs();
		GraphServerStandIn standIn = start(port, mailbox, jwks);
		System.out.println("Graph stand-in at https://graph.microsoft.com:" + standIn.getPort() + "/v1.0 (127.0.0.1), mailbox "
				+ mailbox.getAbsolutePath() + ", tokens checked with " + jwks);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Object body;
		try {
			String user = verify(exchange.getRequestHeaders().getFirst("Authorization"));
			Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
			if (!path.matches()) {
				throw new GraphError(400, "BadRequest", "Resource not found for the segment " + exchange.getRequestURI().getPath());
			}
			if (path.group(1) != null && !URLDecoder.decode(path.group(1), StandardCharsets.UTF_8).equalsIgnoreCase(user)) {
				throw new GraphError(403, "ErrorAccessDenied", "Access is denied. Check credentials and try again.");
			}
			Map<String, String> query = StandInHttp.parse(exchange.getRequestURI().getRawQuery());
			if (path.group(2) == null) {
				// The mailFolders segment is matched but ignored, so every folder lists the whole
				// mailbox. $filter, $orderby and $skip are ignored too, and no @odata.nextLink is
				// given beyond $top, unlike Graph, which pages its results.
				String[] names = mailbox.list((dir, name) -> name.endsWith(".eml"));
				Arrays.sort(names);
				int top = Integer.parseInt(query.getOrDefault("$top", "10"));
				JSONArray messages = new JSONArray();
				for (int i = 0; i < names.length && i < top; i++) {
					messages.put(message(new File(mailbox, names[i]), query));
				}
				body = new JSONObject().put("value", messages);
			} else {
				File file = new File(mailbox, new File(path.group(2)).getName());
				if (!file.isFile()) {
					throw new GraphError(404, "ErrorItemNotFound", "The specified object was not found in the store.");
				}
				body = path.group(3) == null ? message(file, query)
						: new JSONObject().put("value", message(file, Map.of("$select", "id", "$expand", "attachments")).get("attachments"));
			}
		} catch (GraphError e) {
			status = e.status;
			body = new JSONObject().put("error", new JSONObject().put("code", e.code).put("message", e.getMessage()));
		} catch (Exception e) {
			status = 500;
			body = new JSONObject().put("error", new JSONObject().put("code", "InternalServerError").put("message", String.valueOf(e)));
		}
		StandInHttp.send(exchange, status, "application/json", body.toString());
	}

	/** The token's user (upn) when the OAuth stand-in signed the token and it has not expired. */
	private String verify(String authorization) throws GraphError {
		if (authorization == null || !authorization.startsWith("Bearer ")) {
			throw new GraphError(401, "InvalidAuthenticationToken", "Access token is empty.");
		}
		try {
			SignedJWT token = SignedJWT.parse(authorization.substring(7));
			JWK key = JWKSet.load(new URL(jwks)).getKeyByKeyId(token.getHeader().getKeyID());
			// Only the signature, key id and expiry are checked, not audience, issuer or scopes,
			// so a token lacking mail permissions is accepted, whereas Graph refuses it.
			if (key != null && token.verify(new RSASSAVerifier(key.toRSAKey())) && token.getJWTClaimsSet().getExpirationTime().after(new Date())) {
				return token.getJWTClaimsSet().getStringClaim("upn");
			}
		} catch (Exception e) {
			// not a token of the OAuth stand-in
		}
		throw new GraphError(401, "InvalidAuthenticationToken", "Access token validation failure.");
	}

	/** The message of the .eml file as Graph gives it: the $select'ed properties (all without one) and the $expand'ed ones. */
	private static JSONObject message(File file, Map<String, String> query) throws Exception {
		MimeMessage mime;
		try (InputStream in = new FileInputStream(file)) {
			mime = new MimeMessage(null, in);
		}
		JSONObject json = new JSONObject();
		json.put("id", file.getName());
		json.put("subject", mime.getSubject());
		json.put("internetMessageId", mime.getMessageID());
		json.put("from", recipient(mime.getFrom() == null ? null : mime.getFrom()[0]));
		json.put("sender", json.get("from"));
		json.put("toRecipients", recipients(mime.getRecipients(RecipientType.TO)));
		json.put("ccRecipients", recipients(mime.getRecipients(RecipientType.CC)));
		json.put("bccRecipients", recipients(mime.getRecipients(RecipientType.BCC)));
		json.put("replyTo", recipients(mime.getReplyTo()));
		Instant received = Instant.ofEpochMilli(file.lastModified());
		json.put("sentDateTime", mime.getSentDate() == null ? received.toString() : mime.getSentDate().toInstant().toString());
		json.put("receivedDateTime", received.toString());
		json.put("createdDateTime", received.toString());
		// isRead is always false, while Graph reports the message's actual read state.
		json.put("isRead", false);
		json.put("isReadReceiptRequested", mime.getHeader("Disposition-Notification-To") != null);
		JSONArray headers = new JSONArray();
		for (Enumeration<Header> all = mime.getAllHeaders(); all.hasMoreElements();) {
			Header header = all.nextElement();
			headers.put(new JSONObject().put("name", header.getName()).put("value", header.getValue()));
		}
		json.put("internetMessageHeaders", headers);
		JSONObject body = new JSONObject();
		JSONArray attachments = new JSONArray();
		readParts(mime, body, attachments);
		json.put("body", body);
		String text = body.optString("content").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		json.put("bodyPreview", text.substring(0, Math.min(255, text.length())));
		json.put("hasAttachments", attachments.length() > 0);
		if (query.containsKey("$select")) {
			List<String> selected = Arrays.asList(query.get("$select").replace(" ", "").split(","));
			for (String name : json.keySet().toArray(new String[0])) {
				if (!name.equals("id") && !selected.contains(name)) {
					json.remove(name);
				}
			}
		}
		String expand = query.getOrDefault("$expand", "");
		if (expand.contains("attachments")) {
			json.put("attachments", attachments);
		}
		if (expand.contains("singleValueExtendedProperties")) {
			// This one property with the file's length is always returned, whatever property the
			// $expand filter names, whereas Graph returns only the properties matching the filter.
			json.put("singleValueExtendedProperties", new JSONArray().put(new JSONObject().put("id", "Integer 0x0E08").put("value", String.valueOf(file.length()))));
		}
		return json;
	}

	/** The HTML body, else the text one, and the file parts as Graph's file attachments. */
	private static void readParts(Part part, JSONObject body, JSONArray attachments) throws Exception {
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				readParts(multipart.getBodyPart(i), body, attachments);
			}
		} else if (part.getFileName() != null || Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
			byte[] content;
			try (InputStream in = part.getInputStream()) {
				content = in.readAllBytes();
			}
			String contentId = ((MimePart) part).getContentID();
			attachments.put(new JSONObject().put("@odata.type", "#microsoft.graph.fileAttachment").put("id", part.getFileName())
					.put("name", part.getFileName()).put("contentType", part.getContentType().split(";")[0].trim()).put("size", content.length)
					.put("isInline", Part.INLINE.equalsIgnoreCase(part.getDisposition()) && contentId != null)
					.put("contentId", contentId == null ? JSONObject.NULL : contentId.replaceAll("^<|>$", ""))
					.put("contentBytes", Base64.getEncoder().encodeToString(content)));
		} else if (part.isMimeType("text/html") || part.isMimeType("text/plain") && !body.has("content")) {
			body.put("contentType", part.isMimeType("text/html") ? "html" : "text").put("content", part.getContent().toString());
		}
	}

	private static Object recipient(Address address) {
		if (address == null) {
			return JSONObject.NULL;
		}
		InternetAddress internet = (InternetAddress) address;
		return new JSONObject().put("emailAddress", new JSONObject().put("name", internet.getPersonal() == null ? internet.getAddress() : internet.getPersonal())
				.put("address", internet.getAddress()));
	}

	private static JSONArray recipients(Address[] addresses) {
		JSONArray recipients = new JSONArray();
		for (Address address : addresses == null ? new Address[0] : addresses) {
			recipients.put(recipient(address));
		}
		return recipients;
	}
}
