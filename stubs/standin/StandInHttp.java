/*
 * What the stand-in servers (EWS, OAuth and Graph) share, no stand-in itself: the certificate they
 * serve https with, reading a query string or form, escaping text for XML and HTML, and sending an
 * answer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInHttp {

	private StandInHttp() {
	}

	/**
	 * A key and certificate for the host name, localhost and 127.0.0.1 issued by a CA of its own (a
	 * self-signed one, made with it), so the server's certificate chain has two certificates, as a
	 * real server's has.
	 */
	public static SSLContext selfSignedContext(String hostName) throws Exception {
		File dir = Files.createTempDirectory("standin").toFile();
		String store = new File(dir, "standin.p12").getPath();
		String request = new File(dir, "server.csr").getPath();
		String caPem = new File(dir, "ca.pem").getPath();
		String serverPem = new File(dir, "server.pem").getPath();
		keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=Stand-in CA", "-ext", "bc:c", "-validity", "30", "-keystore", store);
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=" + hostName, "-validity", "30", "-keystore", store);
		keytool("-certreq", "-alias", "server", "-keystore", store, "-file", request);
		keytool("-gencert", "-alias", "ca", "-keystore", store, "-infile", request, "-outfile", serverPem, "-rfc",
				"-ext", "SAN=dns:" + hostName + ",dns:localhost,ip:127.0.0.1", "-validity", "30");
		keytool("-exportcert", "-alias", "ca", "-keystore", store, "-file", caPem, "-rfc");
		Files.write(new File(serverPem).toPath(), Files.readAllBytes(new File(caPem).toPath()), java.nio.file.StandardOpenOption.APPEND);
		keytool("-importcert", "-alias", "server", "-keystore", store, "-file", serverPem, "-noprompt");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, "standin".toCharArray());
		}
		keyStore.deleteEntry("ca");
		for (File file : dir.listFiles()) {
			file.delete();
		}
		dir.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "standin".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool"));
		command.addAll(List.of(args));
		command.addAll(List.of("-storetype", "PKCS12", "-storepass", "standin"));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IOException("keytool " + args[0] + " failed: " + output);
		}
	}

	/** The decoded parameters of a query string or form body (name=value&...); null or empty has none. */
	public static Map<String, String> parse(String form) {
		Map<String, String> params = new HashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] nameAndValue = pair.split("=", 2);
				params.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
						nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	/** The text with &, <, > and " escaped, for XML and HTML; null gives "". */
	public static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Answers with the status and the body in UTF-8; an empty body is sent as none. */
	public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
