/*
 * Stand-in for the OAuth 2.0 endpoints of the Microsoft identity platform, which cannot be had here:
 * an authorization endpoint, a token endpoint and the token signing keys on 127.0.0.1, at
 * /<tenant>/oauth2/v2.0/authorize, /<tenant>/oauth2/v2.0/token and /<tenant>/discovery/v2.0/keys for
 * any tenant path (e.g. /microsoft).
 *
 * The authorization endpoint approves a registered client at once, as the stand-in's user, and
 * sends the code and the state back to the redirect URI: a form that posts itself for
 * response_mode=form_post, else a redirect with them in the query. An unregistered client gets
 * unauthorized_client back the same way. The token endpoint serves the authorization_code and
 * refresh_token grants to a client that authenticates with client_secret_basic, with client_id and
 * client_secret in the form body, or with both; a wrong secret, code, redirect URI or refresh token
 * gets the OAuth error JSON. Access tokens are JWTs signed (RS256) with a key made at start, with
 * the user's upn, valid for a short lifetime, whose public key the keys endpoint publishes (JWKS);
 * each refresh token is used once and replaced. Every
 * grant is printed.
 *
 * java -cp target/classes standin.oauth.OauthServerStandIn [--port 8282] [--client servicedesk:servicedesk-secret]
 *     [--upn servicedesk@example.com] [--lifetime 60]
 */
package standin.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import standin.StandInHttp;

/**
 * Runs an HTTP server on the loopback address that routes by path suffix to authorize, token or
 * the keys document. authorize stores a Grant under a random code. token authenticates the client,
 * consumes that code or a refresh token, and answers with a JWT signed by the key pair made in the
 * constructor, plus a new refresh token mapped to the same Grant. The key is made anew at each
 * start, so tokens from an earlier run no longer verify.
 */
public class OauthServerStandIn {

	private static final Base64.Encoder BASE64URL = Base64.getUrlEncoder().withoutPadding();
	private static final SecureRandom RANDOM = new SecureRandom();

	/** What a code or a refresh token stands for. */
	private static final class Grant {
		final String clientId;
		final String redirectUri;
		final String scope;
		final String upn;

		Grant(String clientId, String redirectUri, String scope, String upn) {
			this.clientId = clientId;
			this.redirectUri = redirectUri;
			this.scope = scope;
			this.upn = upn;
		}
	}

	private final HttpServer server;
	private final Map<String, String> clients;
	private final long lifetime;
	private final KeyPair key;
	private volatile String upn;
	private final Map<String, Grant> codes = new ConcurrentHashMap<>();
	private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();

	private OauthServerStandIn(HttpServer server, Map<String, String> clients, String upn, long lifetime) throws GeneralSecurityException {
		this.server = server;
		this.clients = clients;
		this.upn = upn;
		this.lifetime = lifetime;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		key = generator.generateKeyPair();
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts on the port of 127.0.0.1 (0: a free one) with the clients (id to secret), the user and the access tokens' lifetime in seconds. */
	public static OauthServerStandIn start(int port, Map<String, String> clients, String upn, long lifetimeSeconds) throws Exception {
		return new OauthServerStandIn(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), clients, upn, lifetimeSeconds);
	}

	public static void main(String[] args) throws Exception {
		int port = 8282;
		String client = "servicedesk:servicedesk-secret";
		String upn = "servicedesk@example.com";
		long lifetime = 60;
		for (int i = 0; i < args.length; i++) {
			if ("--port".equals(args[i])) {
				port = Integer.parseInt(args[++i]);
			} else if ("--client".equals(args[i])) {
				client = args[++i];
			} else if ("--upn".equals(args[i])) {
				upn = args[++i];
			} else if ("--lifetime".equals(args[i])) {
				lifetime = Long.parseLong(args[++i]);
			}
		}
		String[] idAndSecret = client.split(":", 2);
		OauthServerStandIn standIn = start(port, Map.of(idAndSecret[0], idAndSecret[1]), upn, lifetime);
		System.out.println("OAuth stand-in at http://127.0.0.1:" + standIn.getPort() + "/microsoft/oauth2/v2.0/{authorize,token}, client "
				+ idAndSecret[0] + ", user " + upn + ", access tokens for " + lifetime + " s");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The user that the next authorizations sign in as. */
	public void setUpn(String upn) {
		this.upn = upn;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.endsWith("/oauth2/v2.0/authorize")) {
				authorize(exchange, StandInHttp.parse(exchange.getRequestURI().getRawQuery()));
			} else if (path.endsWith("/oauth2/v2.0/token") && "POST".equals(exchange.getRequestMethod())) {
				token(exchange, StandInHttp.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			} else if (path.endsWith("/discovery/v2.0/keys")) {
				RSAPublicKey publicKey = (RSAPublicKey) key.getPublic();
				send(exchange, 200, "application/json", "{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"alg\":\"RS256\",\"kid\":\"standin\",\"n\":\""
						+ unsigned(publicKey.getModulus()) + "\",\"e\":\"" + unsigned(publicKey.getPublicExponent()) + "\"}]}");
			} else {
				send(exchange, 404, "text/plain", "Not found: " + path);
			}
		} catch (Exception e) {
			send(exchange, 500, "application/json", error("server_error", String.valueOf(e)));
		}
	}

	private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
		String redirectUri = params.get("redirect_uri");
		Map<String, String> answer = new LinkedHashMap<>();
		// Approval is immediate with no sign-in or consent page, and the redirect_uri is never
		// compared with a registered one. An unknown client is still sent back to the redirect
		// URI, whereas the identity platform shows its own error page in these cases.
		if (!clients.containsKey(params.get("client_id"))) {
			answer.put("error", "unauthorized_client");
			answer.put("error_description", "The client " + params.get("client_id") + " is not registered.");
		} else if (!"code".equals(params.get("response_type"))) {
			answer.put("error", "unsupported_response_type");
		} else {
			String code = random();
			// The tenant, scope and any PKCE code_challenge go unchecked, and codes never expire,
			// unlike the identity platform's short-lived codes.
			codes.put(code, new Grant(params.get("client_id"), redirectUri, params.get("scope"), upn));
			answer.put("code", code);
		}
		if (params.containsKey("state")) {
			answer.put("state", params.get("state"));
		}
		if ("form_post".equals(params.get("response_mode"))) {
			StringBuilder form = new StringBuilder("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + StandInHttp.escape(redirectUri) + "\">");
			answer.forEach((name, value) -> form.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(StandInHttp.escape(value)).append("\">"));
			send(exchange, 200, "text/html", form.append("<noscript><input type=\"submit\"></noscript></form></body></html>").toString());
		} else {
			exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + answer.entrySet().stream()
					.map(entry -> entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&")));
			send(exchange, 302, "text/plain", "");
		}
	}

	private void token(HttpExchange exchange, Map<String, String> params) throws Exception {
		List<String[]> credentials = new ArrayList<>();
		String basic = exchange.getRequestHeaders().getFirst("Authorization");
		if (basic != null && basic.startsWith("Basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			credentials.add(new String[] {URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : null});
		}
		if (params.containsKey("client_id")) {
			credentials.add(new String[] {params.get("client_id"), params.get("client_secret")});
		}
		String clientId = credentials.isEmpty() ? null : credentials.get(0)[0];
		for (String[] credential : credentials) {
			if (!credential[0].equals(clientId) || credential[1] == null || !credential[1].equals(clients.get(clientId))) {
				clientId = null;
			}
		}
		if (clientId == null) {
			send(exchange, 401, "application/json", error("invalid_client", "The client id or secret is not valid."));
			return;
		}
		String grantType = params.get("grant_type");
		Grant grant;
		if ("authorization_code".equals(grantType)) {
			grant = codes.remove(String.valueOf(params.get("code")));
			if (grant == null || !grant.clientId.equals(clientId) || !grant.redirectUri.equals(params.get("redirect_uri"))) {
				send(exchange, 400, "application/json", error("invalid_grant", "The authorization code is not valid."));
				return;
			}
		} else if ("refresh_token".equals(grantType)) {
			grant = refreshTokens.remove(String.valueOf(params.get("refresh_token")));
			if (grant == null || !grant.clientId.equals(clientId)) {
				send(exchange, 400, "application/json", error("invalid_grant", "The refresh token is not valid."));
				return;
			}
		} else {
			// Client credentials and other grants are refused here, though the identity platform
			// supports them.
			send(exchange, 400, "application/json", error("unsupported_grant_type", "The grant type " + grantType + " is not supported."));
			return;
		}
		String accessToken = accessToken(grant);
		String refreshToken = random();
		// A refresh token is issued whether or not offline_access was requested, whereas the
		// identity platform returns one only for that scope.
		refreshTokens.put(refreshToken, grant);
		System.out.println(grantType + " grant: client " + clientId + ", user " + grant.upn + ", new access token ..."
				+ accessToken.substring(accessToken.length() - 12) + " for " + lifetime + " s");
		send(exchange, 200, "application/json", "{\"token_type\":\"Bearer\",\"scope\":\"" + json(grant.scope) + "\",\"expires_in\":" + lifetime
				+ ",\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"" + refreshToken + "\"}");
	}

	/** A JWT for the grant's user and scope, signed with the stand-in's key. */
	private String accessToken(Grant grant) throws GeneralSecurityException {
		long now = System.currentTimeMillis() / 1000;
		String header = base64url("{\"typ\":\"JWT\",\"alg\":\"RS256\",\"kid\":\"standin\"}");
		// The claims carry no aud, iss or tid, which the identity platform's tokens hold.
		String payload = base64url("{\"upn\":\"" + json(grant.upn) + "\",\"scp\":\"" + json(grant.scope) + "\",\"iat\":" + now
				+ ",\"exp\":" + (now + lifetime) + ",\"jti\":\"" + random() + "\"}");
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key.getPrivate());
		signature.update((header + "." + payload).getBytes(StandardCharsets.US_ASCII));
		return header + "." + payload + "." + BASE64URL.encodeToString(signature.sign());
	}

	private static String error(String error, String description) {
		return "{\"error\":\"" + error + "\",\"error_description\":\"" + json(description) + "\"}";
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		exchange.getResponseHeaders().set("Cache-Control", "no-store");
		StandInHttp.send(exchange, status, contentType, body);
	}

	private static String random() {
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		return BASE64URL.encodeToString(bytes);
	}

	/** The number's big-endian bytes without a sign byte, base64url-encoded, as a JWK holds it. */
	private static String unsigned(BigInteger number) {
		byte[] bytes = number.toByteArray();
		return BASE64URL.encodeToString(bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes);
	}

	private static String base64url(String text) {
		return BASE64URL.encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String json(String text) {
		return text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
