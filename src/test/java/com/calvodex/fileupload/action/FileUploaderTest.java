/*
 * Runs the fileDownloader task of /servlet/FileUploader against a running server for a signed-in
 * technician, plus one direct call to FileUploader.service. Each test first writes real files
 * under FOLDER and then adds SDeskAttachment rows that point at them. Downloads go through the
 * shared HttpClient, so every request carries the session from the sign-in in signInTechnician.
 * FOLDER is deleted once after all tests, so files written by one test stay visible to the others
 * until then.
 */
package com.calvodex.fileupload.action;

import static com.calvodex.servicedesk.testutil.WebAppServer.newClient;
import static com.calvodex.servicedesk.testutil.WebAppServer.request;
import static com.calvodex.servicedesk.testutil.WebAppServer.send;
import static com.calvodex.servicedesk.testutil.WebAppServer.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /servlet/FileUploader?task=fileDownloader for a signed-in technician. */
class FileUploaderTest {

	/**
	 * Sits under the server.dir system property, so the server resolves stored attachment paths
	 * into this folder. removeFiles deletes it after all tests.
	 */
	private static final File FOLDER = new File(System.getProperty("server.dir"), "fileAttachments/FileUploaderTest");
	/**
	 * Static so the session cookie from signIn is kept across every test.
	 */
	private static HttpClient client;

	@BeforeAll
	static void signInTechnician() throws Exception {
		client = newClient();
		signIn(client, "technician", "technician");
	}

	@AfterAll
	static void removeFiles() throws Exception {
		FileUtils.deleteDirectory(FOLDER);
	}

	/**
	 * Adds one SDeskAttachment row per call. The path is written relative to the server, with a
	 * leading "..", to reach FOLDER. A null authenticationId marks a plain file. A non-null one
	 * links the row to an AttachmentAuthConfig row, which marks the file as a password-protected
	 * zip.
	 */
	private static void store(String key, String name, Long authenticationId) throws Exception {
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("SDeskAttachment");
		row.set("ATTACHMENTKEY", key);
		row.set("ATTACHMENTPATH", "../fileAttachments/FileUploaderTest/" + name);
		row.set("AUTHENTICATIONID", authenticationId);
		dataObject.addRow(row);
		DataAccessUtil.getInstance().add(dataObject);
	}

	/**
	 * Prefixes the servlet path and sends through the signed-in client, so callers pass only the
	 * query string.
	 */
	private static HttpResponse<String> download(String query) throws Exception {
		return send(client, request("/servlet/FileUploader?" + query));
	}

	@Test
	void storedFilesAreStreamed() throws Exception {
		FOLDER.mkdirs();
		Files.writeString(new File(FOLDER, "notes.txt").toPath(), "plain notes");
		Files.writeString(new File(FOLDER, "manual.pdf").toPath(), "%PDF-1.4 manual");
		store("fu-notes", "notes.txt", null);
		store("fu-manual", "manual.pdf", null);

		// Without a mode the Content-Disposition starts with "attachment;", which makes the
		// browser save the file.
		HttpResponse<String> plain = download("task=fileDownloader&module=request&attachKey=fu-notes");
		assertEquals("plain notes", plain.body());
		assertEquals("attachment;filename=\"notes.txt\";", plain.headers().firstValue("Content-Disposition").orElse(null));
		// With mode=view the header carries only the filename, so the PDF is shown inline, and its
		// type comes from the .pdf extension.
		HttpResponse<String> inline = download("task=fileDownloader&module=request&attachKey=fu-manual&mode=view");
		assertEquals("application/pdf", inline.headers().firstValue("Content-Type").orElse(null));
		assertEquals("filename=\"manual.pdf\";", inline.headers().firstValue("Content-Disposition").orElse(null));
	}

	@Test
	void passwordProtectedZipIsUnzippedForTheDownloadOnly() throws Exception {
		FOLDER.mkdirs();
		// The key stored here is also used as the zip password below, so the server can open the
		// archive with the key it finds through the attachment row.
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row auth = new Row("AttachmentAuthConfig");
		auth.set("AUTHENTICATIONKEY", "0a280c36b96b5810eacd");
		dataObject.addRow(auth);
		DataAccessUtil.getInstance().add(dataObject);
		File secret = new File(FOLDER, "secret.txt");
		Files.writeString(secret.toPath(), "secret content");
		ZipParameters parameters = new ZipParameters();
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(EncryptionMethod.AES);
		// The archive is named after the file with ".zip" added and encrypted with AES. The plain
		// file is then deleted, so only secret.txt.zip remains, while the row still names
		// secret.txt.
		try (ZipFile zip = new ZipFile(secret.getPath() + ".zip", "0a280c36b96b5810eacd".toCharArray())) {
			zip.addFile(secret, parameters);
		}
		assertTrue(secret.delete());
		// The auth row's ID is read only after it has been added, then linked to the attachment so
		// the download goes through the unzip path.
		store("fu-secret", "secret.txt", auth.getLong("ID"));

		assertEquals("secret content", download("task=fileDownloader&module=request&attachKey=fu-secret").body());
		// Removing the unzipped copy can finish after the response body arrives. The loop waits up
		// to 50 × 20 ms = 1 s before asserting that it is gone.
		for (int i = 0; i < 50 && secret.exists(); i++) {
			Thread.sleep(20);
		}
		assertFalse(secret.exists());

		// A client that goes away mid-download: the unzipped copy still goes.
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameter("task")).thenReturn("fileDownloader");
		when(request.getParameter("module")).thenReturn("request");
		when(request.getParameter("attachKey")).thenReturn("fu-secret");
		when(request.getProtocol()).thenReturn("HTTP/1.1");
		HttpServletResponse response = mock(HttpServletResponse.class);
		// Any error text written through the writer goes into a StringWriter that is discarded, so
		// only the byte stream fails.
		when(response.getWriter()).thenReturn(new PrintWriter(new StringWriter()));
		// Every write and flush throws IOException, as when a client drops the connection
		// mid-stream. The assertion after service shows the unzipped copy is removed even then.
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("Broken pipe");
			}
			public void flush() throws IOException {
				throw new IOException("Broken pipe");
			}
			public boolean isReady() {
				return true;
			}
			public void setWriteListener(WriteListener listener) {
			}
		});
		new FileUploader().service(request, response);
		assertFalse(secret.exists());
	}

	@Test
	void missingModuleAndOtherTasksAreRefused() throws Exception {
		// An empty module is refused with "Access denied" in the body. Any task other than
		// fileDownloader gets the JSON failure object.
		assertTrue(download("task=fileDownloader&module=&attachKey=fu-notes").body().contains("Access denied"));
		assertEquals("{\"failure\":\"Access denied.\"}", download("task=upload").body());
	}
}
