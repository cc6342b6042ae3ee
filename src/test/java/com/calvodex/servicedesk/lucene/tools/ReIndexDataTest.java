/*
 * Runs ReIndexData as a separate Java process against a new server home for each test, then
 * inspects what that process left behind. makeRequests starts the web app, creates two requests
 * through the API and writes the whole H2 database to a SQL script; run copies that script into
 * the home as conf/schema.sql, writes a server.xml naming a port, launches the tool and returns
 * its combined output. flags then opens the H2 file database the child created and reads the
 * LUCENE flags and the request count. makeRequests must finish before any run, since every home
 * starts from its script.
 */
package com.calvodex.servicedesk.lucene.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DBConnections;
import com.calvodex.servicedesk.testutil.WebAppServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ReIndexData run as its own program on a server home holding the requests made here. */
class ReIndexDataTest {

	/**
	 * One temporary folder shared by all tests; each test resolves its own subfolder as the home,
	 * so the child databases and indexes never meet.
	 */
	@TempDir
	static Path temp;
	/**
	 * Written once by makeRequests and only copied afterwards, so every home starts from the same
	 * data.
	 */
	private static Path database;
	/**
	 * Kept as a string because it is compared with the stored "id" field of the index hit, which
	 * is read back as text.
	 */
	private static String tonerRequestId;

	/**
	 * The second subject shares no word with the first, so it adds one more document that a search
	 * for "toner" must not match.
	 */
	@BeforeAll
	static void makeRequests() throws Exception {
		WebAppServer.start();
		tonerRequestId = WebAppServer.api("POST", "requests", "{\"request\": {\"subject\": \"Toner cartridge empty\"}}").getJSONObject("request").get("id").toString();
		WebAppServer.api("POST", "requests", "{\"request\": {\"subject\": \"Monitor flickers at startup\"}}");
		database = temp.resolve("database.sql");
		try (Connection connection = DBConnections.getConnection(); Statement statement = connection.createStatement()) {
			// H2's SCRIPT TO writes tables and rows as SQL statements; taken after both POSTs
			// return, the snapshot includes the two new requests.
			statement.execute("SCRIPT TO '" + database + "'");
		}
	}

	/** Runs ReIndexData on a new server home with that database, its server.xml naming the port; its output. */
	private static String run(Path home, int port, String... args) throws Exception {
		// conf must exist before the copy below, which does not create parent folders.
		Files.createDirectories(home.resolve("conf"));
		// Files.copy fails if the target already exists, so run can be called only once per home.
		Files.copy(database, home.resolve("conf/schema.sql"));
		// A minimal server.xml holding only the http connector port; refusesWhileThePortIsTaken
		// shows the tool checks this port before doing any work.
		Files.writeString(home.resolve("conf/server.xml"), "<Server><Service><Connector scheme=\"http\" port=\"" + port + "\"/></Service></Server>");
		// The child uses the test's own JVM binary and classpath, so ReIndexData and its libraries
		// resolve as they do here; server.dir points it at the home.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dserver.dir=" + home, "-cp", System.getProperty("java.class.path"), ReIndexData.class.getName()));
		command.addAll(List.of(args));
		// stderr is merged into stdout so log lines such as the SEVERE message end up in the
		// returned text.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reads until the child closes its output; draining the stream before waitFor keeps a full
		// pipe buffer from blocking the child.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The exit code is ignored; tests judge the outcome only by output, files and the flags.
		process.waitFor();
		return output;
	}

	/**
	 * Binding port 0 gives a free port; the socket is closed before returning, so the port is
	 * unbound when the child checks it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The GlobalConfig LUCENE flags and the number of requests of the home's database. */
	private static Map<String, String> flags(Path home) throws Exception {
		Map<String, String> flags = new HashMap<>();
		// Opens the database under db/servicedesk after the child has exited, so its writes are
		// complete.
		try (Connection connection = DriverManager.getConnection("jdbc:h2:file:" + home.resolve("db/servicedesk"), "sa", "");
				Statement statement = connection.createStatement()) {
			ResultSet rs = statement.executeQuery("SELECT PARAMETER, PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'LUCENE'");
			while (rs.next()) {
				flags.put(rs.getString(1), rs.getString(2));
			}
			rs = statement.executeQuery("SELECT COUNT(*) FROM Request");
			rs.next();
			// The request count shares the map with the flags under the key "requests";
			// allModuleSetsEveryFlag removes it before counting flags.
			flags.put("requests", rs.getString(1));
		}
		return flags;
	}

	@Test
	void requestIndexHoldsEveryRequestAndFindsOneBySubject() throws Exception {
		Path home = temp.resolve("request");
		assertTrue(run(home, freePort(), "Request").contains("Successfully reindexed"));
		Map<String, String> flags = flags(home);
		// After a successful run the Request index must hold one document per row of Request, e.g.
		// every pre-existing request plus the two made here.
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(home.resolve("index/Request")))) {
			assertEquals(Integer.parseInt(flags.get("requests")), reader.numDocs());
			IndexSearcher searcher = new IndexSearcher(reader);
			// The term is lowercase while the subject is "Toner cartridge empty", so a single hit
			// shows the SUBJECT field was indexed lowercased.
			ScoreDoc[] hits = searcher.search(new TermQuery(new Term("SUBJECT", "toner")), 10).scoreDocs;
			assertEquals(1, hits.length);
			assertEquals(tonerRequestId, searcher.storedFields().document(hits[0].doc).get("id"));
		}
		// Reindexing only Request sets its flag to true and leaves the Solution flag false.
		assertEquals("true", flags.get("isRequestIndexChangedAsMDHCompatible"));
		assertEquals("false", flags.get("isSolutionIndexChangedAsMDHCompatible"));
	}

	@Test
	void userModuleSetsTheUserFlag() throws Exception {
		Path home = temp.resolve("user");
		run(home, freePort(), "User");
		assertEquals("true", flags(home).get("isUserIndexChangedAsMDHCompatible"));
		assertTrue(Files.isDirectory(home.resolve("index/User")));
	}

	@Test
	void aFailedReIndexIsNoSuccessAndLeavesTheFlag() throws Exception {
		Path home = temp.resolve("failed");
		// A plain file where the index/Request folder belongs makes the reindex fail, which must
		// print the exception text, never the success text, and keep the flag false.
		Files.createDirectories(home.resolve("index"));
		Files.writeString(home.resolve("index/Request"), "a file where the folder goes");
		String output = run(home, freePort(), "Request");
		assertTrue(output.contains("Exception while reindexing data") && !output.contains("Successfully reindexed"), output);
		assertEquals("false", flags(home).get("isRequestIndexChangedAsMDHCompatible"));
	}

	@Test
	void allModuleSetsEveryFlag() throws Exception {
		Path home = temp.resolve("all");
		run(home, freePort(), "AllModule");
		Map<String, String> flags = flags(home);
		flags.remove("requests");
		// Five LUCENE flags remain once the request count is removed, and AllModule must have set
		// every one to "true".
		assertEquals(5, flags.size());
		assertTrue(flags.values().stream().allMatch("true"::equals), flags.toString());
	}

	@Test
	void refusesWhileThePortIsTaken() throws Exception {
		Path home = temp.resolve("running");
		// Holding the port open makes the home look like a running server; the tool must refuse
		// and create no index folder.
		try (ServerSocket server = new ServerSocket(0)) {
			assertTrue(run(home, server.getLocalPort(), "Request").contains("SEVERE : Server is running...please stop the server"));
		}
		assertFalse(Files.exists(home.resolve("index")));
	}

	@Test
	void noArgumentPrintsTheUsage() throws Exception {
		// main runs in this JVM with System.out captured; the finally restores the original stream
		// even if main throws, so later output is not lost.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			ReIndexData.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(StandardCharsets.UTF_8).contains("Please Use the correct Syntax"));
	}
}
