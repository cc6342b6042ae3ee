/*
 * Handles password-protected attachment zips: checking that one exists, unzipping it with the key
 * read from AttachmentAuthConfig, and removing the unzipped copy. The unzip must come before the
 * file is read and deleteAttachmentFile after it, so the plain copy exists only in between.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.ZipFile;

/**
 * Secure attachments: the file <path> is kept as the password-protected zip <path>.zip, whose
 * password is the AUTHENTICATIONKEY of its AttachmentAuthConfig row. For a download it is
 * unzipped to <path>, which is deleted afterwards.
 */
public class AttachmentUtil {

	private static final Logger LOGGER = Logger.getLogger(AttachmentUtil.class.getName());
	private static final AttachmentUtil INSTANCE = new AttachmentUtil();

	private AttachmentUtil() {
	}

	public static AttachmentUtil getInstance() {
		return INSTANCE;
	}

	public boolean isPasswordProtectedZipFileExist(String filePath) throws Exception {
		File zip = new File(filePath + ".zip");
		// True only for an existing regular file that zip4j reports as encrypted; a plain zip
		// gives false.
		return zip.isFile() && new ZipFile(zip).isEncrypted();
	}

	/** Unzips <filePath>.zip next to it with the attachment key; true when the file is there. */
	public boolean unzipPasswordProtectedAttachment(String filePath, Long authenticationId) throws Exception {
		DataObject config = DataAccessUtil.getInstance().get("AttachmentAuthConfig",
				new Criteria(Column.getColumn("AttachmentAuthConfig", "ID"), authenticationId, QueryConstants.EQUAL));
		// An id with no config row gives false without touching the zip.
		if (!config.containsTable("AttachmentAuthConfig")) {
			return false;
		}
		String password = (String) config.getFirstValue("AttachmentAuthConfig", "AUTHENTICATIONKEY");
		File file = new File(filePath);
		try (ZipFile zip = new ZipFile(filePath + ".zip", password.toCharArray())) {
			// The entry is looked up by the file's bare name and written to the file's own folder,
			// so it lands at filePath.
			zip.extractFile(file.getName(), file.getParent());
		}
		return file.isFile();
	}

	public void deleteAttachmentFile(File file) {
		// A failed delete is only logged, which leaves the plain file on disk.
		if (file.exists() && !file.delete()) {
			LOGGER.log(Level.WARNING, "Unable to delete the unzipped attachment {0}", file);
		}
	}
}
