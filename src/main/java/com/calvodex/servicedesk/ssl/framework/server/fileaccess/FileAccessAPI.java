/*
 * A shared instance that wraps java.nio.file.Files calls for string paths.
 */
package com.calvodex.servicedesk.ssl.framework.server.fileaccess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Creates and deletes the server's own files, such as trust stores. */
public class FileAccessAPI {

	private static final FileAccessAPI INSTANCE = new FileAccessAPI();

	private FileAccessAPI() {
	}

	public static FileAccessAPI getInstance() {
		return INSTANCE;
	}

	public void deleteFile(String path) throws IOException {
		// A missing file is not an error.
		Files.deleteIfExists(Paths.get(path));
	}

	public void createNewFile(String path) throws IOException {
		// Throws FileAlreadyExistsException when the path already exists.
		Files.createFile(Paths.get(path));
	}

	public boolean isDirectory(String path) {
		return Files.isDirectory(Paths.get(path));
	}

	/** Creates the folder and any missing parent. */
	public void createDirectory(String path) throws IOException {
		// No error when the path already exists as a folder.
		Files.createDirectories(Paths.get(path));
	}
}
