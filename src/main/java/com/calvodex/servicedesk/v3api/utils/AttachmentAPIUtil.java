package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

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
		String extensions = allowAllFiles ? null : getAttachmentConfig("ALLOWED_EXTENSIONS");
		String maxSize = getAttachmentConfig("MAX_ATTACHMENT_SIZE_KB");
		return new UploadFileRule(fieldName, null, maxSize == null ? 0 : Long.parseLong(maxSize.trim()),
				extensions == null ? null : extensions.split("\\s*,\\s*"), null, null);
	}

	private String getAttachmentConfig(String parameter) {
		try {
			return (String) DBUtilities.getInstance().getResultObject("AttachmentConfig",
					new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), parameter, QueryConstants.EQUAL), "PARAMVALUE");
		} catch (DataAccessException e) {
			throw new IllegalStateException("Unable to read the attachment settings", e);
		}
	}
}
