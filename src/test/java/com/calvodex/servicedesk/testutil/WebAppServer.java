/*
 * Starts the web application under src/main/webapp in an embedded Jetty server once per JVM, and
 * gives tests helpers that reach it over HTTP and websocket or write straight to its tables.
 * start() is lazy and synchronized and caches the base URL in a static field; every helper that
 * builds a request calls it, so whichever call comes first pays for the startup. Users are made by
 * adding linked AaaUser, AaaLogin, AaaPassword and SDUser rows together, and the role variant then
 * adds an AaaAccount and an SDAuthorizedRole on top. Each HttpClient keeps its own cookies, so a
 * session from signIn belongs to that client alone, while api and upload each use a fresh client
 * and authenticate only by the authtoken header.
 */
package com.calvodex.servicedesk.testutil;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.json.JSONObject;

/** The program as web.xml joins it, served once per test run on a free port. */
public final class WebAppServer {

	/**
	 * Null until the server has started. It is never cleared, so the server runs for the rest of
	 * the JVM and every later call returns the same URL.
	 */
	private static String baseUrl;

	private WebAppServer() {
	}

	public static synchronized String start() throws Exception {
		if (baseUrl == null) {
			// Port 0 lets the operating system pick a free port; the port actually bound is read
			// back from the first connector once the server has started.
			Server server = new Server(0);
			WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
			// With parent-first loading, classes on the test class path are used by the served
			// program as well, so the tests and the server see the same static state.
			webapp.setParentLoaderPriority(true);
			// The websocket container is handed the endpoint that Jetty finds by its annotation under jetty:run.
			ContainerInitializer websocket = new ContainerInitializer(new WebSocketServerContainerInitializer(), null);
			websocket.addApplicableTypeName(NotificationServlet.class.getName());
			// Setting this attribute by hand names the initializers to run: Jasper for JSPs, and
			// the websocket container with NotificationServlet. The starter bean added next runs
			// them as the context starts, so both must be in place before server.start().
			webapp.setAttribute("org.eclipse.jetty.containerInitializers", java.util.List.of(new ContainerInitializer(new JettyJasperInitializer(), null), websocket));
			webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
			server.setHandler(webapp);
			server.start();
			baseUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		return baseUrl;
	}

	/** A client that keeps its cookies, i.e. one browser. */
	public static HttpClient newClient() {
		// A fresh CookieManager per client, so two clients never share a session.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	public static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
		// Blocks until the whole response body has been read into a String.
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpRequest.Builder request(String path) throws Exception {
		// Calls start(), so building any request starts the server if needed. The path is appended
		// as given, so it must already be URL-encoded.
		return HttpRequest.newBuilder(URI.create(start() + path));
	}

	/** Signs the client in through the sign-in form. */
	public static HttpResponse<String> signIn(HttpClient client, String name, String password) throws Exception {
		// Name and password go into the form body unencoded, so callers must pass values without
		// '&', '=' or spaces.
		return send(client, request("/Login.do").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("username=" + name + "&password=" + password)));
	}

	public static void setGlobalConfig(String category, String parameter, String value) throws Exception {
		// Changes every GlobalConfig row whose CATEGORY and PARAMETER both match; when none match,
		// nothing is changed. Unlike createUser, it does not call start() itself.
		UpdateQueryImpl update = new UpdateQueryImpl("GlobalConfig");
		update.setUpdateColumn("PARAMVALUE", value);
		update.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)));
		DataAccessUtil.getInstance().update(update);
	}

	/** A new user with the login name, password the same as the name and no role; its login id. */
	public static Long createUser(String name, boolean canGenerateAuthtoken) throws Exception {
		start();
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row user = new Row("AaaUser");
		user.set("FIRST_NAME", name);
		Row login = new Row("AaaLogin");
		// USER_ID is read from a row that is not yet stored and copied into AaaLogin and SDUser;
		// LOGIN_ID is copied into AaaPassword the same way. All four rows therefore go into the
		// one DataObject added below.
		login.set("USER_ID", user.get("USER_ID"));
		login.set("NAME", name);
		Row password = new Row("AaaPassword");
		password.set("LOGIN_ID", login.get("LOGIN_ID"));
		// The stored password is TechnicianKeyUtil's encrypted form of the name itself, so this
		// user signs in with its name as password.
		password.set("PASSWORD", TechnicianKeyUtil.getInstance().getEncryptedTechKey(name));
		Row sdUser = new Row("SDUser");
		sdUser.set("USERID", user.get("USER_ID"));
		sdUser.set("CAN_GENERATE_AUTHTOKEN", canGenerateAuthtoken);
		for (Row row : new Row[] {user, login, password, sdUser}) {
			dataObject.addRow(row);
		}
		DataAccessUtil.getInstance().add(dataObject);
		// LOGIN_ID is read after the add, so it is the value the store kept.
		return login.getLong("LOGIN_ID");
	}

	/** A user as createUser makes him, whose login account holds the role in the help desk; his login id. */
	public static Long createUser(String name, boolean canGenerateAuthtoken, long roleId, long helpdeskId) throws Exception {
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row account = new Row("AaaAccount");
		// The inner createUser stores its four rows in its own add before this account row exists,
		// so a failure in the add below leaves a user with no account.
		account.set("LOGIN_ID", createUser(name, canGenerateAuthtoken));
		dataObject.addRow(account);
		DataAccessUtil.getInstance().add(dataObject);
		// ACCOUNT_ID is read only after the add above, then passed on to a third, separate add for
		// the role.
		grantRole(account.getLong("ACCOUNT_ID"), roleId, helpdeskId);
		return account.getLong("LOGIN_ID");
	}

	/** Gives the login account the role in the help desk. */
	public static void grantRole(Long accountId, long roleId, long helpdeskId) throws Exception {
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row role = new Row("SDAuthorizedRole");
		role.set("ACCOUNT_ID", accountId);
		role.set("ROLE_ID", roleId);
		role.set("HELPDESKID", helpdeskId);
		dataObject.addRow(role);
		DataAccessUtil.getInstance().add(dataObject);
	}

	/** The administrator's API key, stored by the first call through api. */
	public static final String ADMIN_KEY = "admin-api-key";
	/**
	 * Static, so the key is stored at most once per JVM, however many tests call api.
	 */
	private static boolean adminKeyStored;

	/** A V3 call as the administrator, by his API key; the response JSON. */
	public static JSONObject api(String method, String path, String inputData) throws Exception {
		if (!adminKeyStored) {
			// Runs before the first request that sends ADMIN_KEY, so the key is known when that
			// request arrives.
			TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(ADMIN_KEY, null, 1L);
			adminKeyStored = true;
		}
		return api(ADMIN_KEY, method, path, inputData);
	}

	/** A V3 call by the API key; the response JSON. */
	public static JSONObject api(String key, String method, String path, String inputData) throws Exception {
		// The input goes in the query string, never in a body. For example, {"a":1} becomes
		// ?input_data=%7B%22a%22%3A1%7D; null sends no parameter at all.
		String query = inputData == null ? "" : "?input_data=" + URLEncoder.encode(inputData, StandardCharsets.UTF_8);
		HttpRequest.Builder request = request("/api/v3/" + path + query).header("authtoken", key).method(method, HttpRequest.BodyPublishers.noBody());
		// A fresh client, so no session cookie is sent and the header alone identifies the caller.
		// A body that is not a JSON object makes the JSONObject constructor throw.
		return new JSONObject(send(newClient(), request).body());
	}

	/** Uploads the file to the V3 path (such as requests/_upload) by the API key. */
	public static HttpResponse<String> upload(String key, String path, String fileName, byte[] content) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A hand-built multipart body with the fixed boundary "b" and a single part named
		// "attachment" that has no Content-Type of its own. The content must not contain
		// "\r\n--b", or the part would end early.
		body.write(("--b\r\nContent-Disposition: form-data; name=\"attachment\"; filename=\"" + fileName + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
		return send(newClient(), request("/api/v3/" + path).header("authtoken", key).header("Content-Type", "multipart/form-data; boundary=b")
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
	}

	/** Opens the notifications' websocket as the client's signed-in user; each message that arrives goes to the queue. */
	public static WebSocket openSocket(HttpClient client, BlockingQueue<JSONObject> received) throws Exception {
		WebSocket socket = client.newWebSocketBuilder().buildAsync(URI.create(start().replace("http", "ws") + "/servlet/NotificationServlet"), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
				received.add(new JSONObject(data.toString()));
				// The listener starts with a demand of one message; asking for one more after each
				// keeps messages arriving.
				socket.request(1);
				return null;
			}
		}).join();
		// The answer to entering a page of no module shows that the server has taken the socket in.
		socket.sendText("{\"type\": \"registerNewPageUser\", \"module\": \"none\", \"id\": \"0\"}", true).join();
		// Waits up to five seconds for the answer to the registration and throws it away, so the
		// queue holds only later notifications. If no answer comes in time, the socket is returned
		// anyway.
		received.poll(5, TimeUnit.SECONDS);
		return socket;
	}
}
