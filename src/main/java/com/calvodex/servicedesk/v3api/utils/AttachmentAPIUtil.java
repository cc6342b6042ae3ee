/*
 * Handles attachment uploads for the V3 API: the upload rule built from the attachment settings,
 * and temporary uploads kept as TempAttachment rows with their files on disk. addTempAttachments
 * adds a row for each file and writes the file into a folder named by that row's ATTACHMENTID.
 * checkAttachmentCriteria and getUploadedTmpFile later find those rows by id, entity and uploader.
 * The folder layout of getTempDirectory is what links the rows to the files.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentAPIUtil {

	/** The download of an attachment of a record, e.g. /api/v3/requests/12/attachments/34/download */
	public static final Pattern ATTACHMENT_URL_PATTERN = Pattern.compile("/api/v3/[a-z0-9_]+/\\d+/attachments/\\d+/download");

	private static final AttachmentAPIUtil INSTANCE = new AttachmentAPIUtil();

	private AttachmentAPIUtil() {
	}

	public static AttachmentAPIUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The upload rule of the attachment settings (AttachmentConfig): the allowed extensions
	 * (ALLOWED_EXTENSIONS, comma separated; any when not set or when all files are allowed) and the
	 * largest size (MAX_ATTACHMENT_SIZE_KB; no limit when not set).
	 */
	public UploadFileRule getUploadFileRule(HttpServletRequest request, String fileName, String fieldName, boolean allowAllFiles) {
		// With allowAllFiles the extensions are not read, leaving null, which the rule takes as
		// any extension.
		String extensions = allowAllFiles ? null : getAttachmentConfig("ALLOWED_EXTENSIONS");
		String maxSize = getAttachmentConfig("MAX_ATTACHMENT_SIZE_KB");
		// The request and fileName are not read. An unset size gives 0, and a non-numeric one
		// throws NumberFormatException. "pdf, png ,doc" splits into pdf, png and doc, while spaces
		// around the whole text are kept.
		return new UploadFileRule(fieldName, null, maxSize == null ? 0 : Long.parseLong(maxSize.trim()),
				extensions == null ? null : extensions.split("\\s*,\\s*"), null, null);
	}

	private String getAttachmentConfig(String parameter) {
		try {
			// One query per call, so building a rule takes two reads.
			return (String) DBUtilities.getInstance().getResultObject("AttachmentConfig",
					new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), parameter, QueryConstants.EQUAL), "PARAMVALUE");
		} catch (DataAccessException e) {
			throw new IllegalStateException("Unable to read the attachment settings", e);
		}
	}

	/**
	 * Keeps the files of an upload to /api/v3/<entity>/_upload until a record or an import takes
	 * them: a TempAttachment row each, the file in fileAttachments/temp/<attachment id>/ under the
	 * attachment path. The id and name of each file.
	 */
	public JSONArray addTempAttachments(Collection<Part> parts, String entity, Long userId) throws DataAccessException, IOException {
		JSONArray files = new JSONArray();
		for (Part part : parts) {
			// Parts without a file name, such as plain form fields, give null and are skipped, and
			// so is a name made only of the stripped characters; "../x.txt" becomes "x.txt".
			String fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(part.getSubmittedFileName());
			if (fileName == null || fileName.isEmpty()) {
				continue;
			}
			Row row = new Row("TempAttachment");
			row.set("USERID", userId);
			row.set("ENTITY", entity);
			row.set("FILENAME", fileName);
			row.set("UPLOADEDTIME", System.currentTimeMillis());
			DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
			dataObject.addRow(row);
			// The row is stored before the file is written, because the folder is named by the
			// ATTACHMENTID read from the row after the add.
			DataAccessUtil.getInstance().add(dataObject);
			File file = new File(getTempDirectory(row.getLong("ATTACHMENTID")), fileName);
			// mkdirs makes temp/<id>/ and any missing parents, and its result is not checked.
			file.getParentFile().mkdirs();
			try (InputStream in = part.getInputStream()) {
				// REPLACE_EXISTING overwrites any file already at that path.
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// The size is in bytes of the written file, giving for example
			// {"id":34,"name":"a.pdf","size":1024}.
			files.put(new JSONObject().put("id", row.getLong("ATTACHMENTID")).put("name", fileName).put("size", file.length()));
		}
		return files;
	}

	private static File getTempDirectory(Long attachmentId) {
		// Attachment id 34 gives <attachment path>/fileAttachments/temp/34.
		return new File(ServiceDeskUtil.getInstance().getAttachmentPath(), "fileAttachments" + File.separator + "temp" + File.separator + attachmentId);
	}

	/**
	 * The ids of the files the user may use for the entity: those he uploaded at
	 * /api/v3/<entity>/_upload ("<entity>_import": uploaded to be imported into it), or anyone
	 * uploaded there when anyUploader is set.
	 */
	public ArrayList<Long> checkAttachmentCriteria(ArrayList<Long> attachmentIds, Long userId, String entity, boolean anyUploader) throws DataAccessException {
		// "requests_import" is looked up as "requests", and any other name is used as given.
		String uploadedTo = entity.endsWith("_import") ? entity.substring(0, entity.length() - "_import".length()) : entity;
		// Ids that do not exist or were uploaded for another entity are left out silently, so the
		// result lists only the ids that pass.
		Criteria criteria = new Criteria(Column.getColumn("TempAttachment", "ATTACHMENTID"), attachmentIds.toArray(), QueryConstants.IN)
				.and(new Criteria(Column.getColumn("TempAttachment", "ENTITY"), uploadedTo, QueryConstants.EQUAL));
		if (!anyUploader) {
			criteria = criteria.and(new Criteria(Column.getColumn("TempAttachment", "USERID"), userId, QueryConstants.EQUAL));
		}
		ArrayList<Long> allowed = new ArrayList<>();
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get("TempAttachment", criteria).getRows("TempAttachment"); rows.hasNext();) {
			allowed.add(rows.next().getLong("ATTACHMENTID"));
		}
		return allowed;
	}

	/** The file of the user's upload; FileNotFoundException when he has no such upload or its file is gone. */
	public File getUploadedTmpFile(Long attachmentId, Long userId) throws DataAccessException, FileNotFoundException {
		// Matching on USERID as well means only the uploader's own row is found.
		Criteria criteria = new Criteria(Column.getColumn("TempAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("TempAttachment", "USERID"), userId, QueryConstants.EQUAL));
		DataObject dataObject = DataAccessUtil.getInstance().get("TempAttachment", criteria);
		// The file name comes from the row, not from the caller.
		File file = dataObject.containsTable("TempAttachment") ? new File(getTempDirectory(attachmentId), (String) dataObject.getFirstValue("TempAttachment", "FILENAME")) : null;
		if (file == null || !file.isFile()) {
			throw new FileNotFoundException("No uploaded file " + attachmentId);
		}
		return file;
	}

	/** Deletes everything in the folder, which stays. */
	public void deleteDirectoryContents(File directory) throws IOException {
		// FileUtils.cleanDirectory deletes files and subfolders recursively.
		FileUtils.cleanDirectory(directory);
	}
}
