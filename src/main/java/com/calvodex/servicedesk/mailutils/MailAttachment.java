/*
 * Holds one attachment with exactly one source, a file path, a byte array or a base64 string,
 * chosen by the static factory that made it; the is methods tell the sender which source to read.
 * The constructor is private, so every instance comes from a factory and carries a name for its
 * content type.
 */
package com.calvodex.servicedesk.mailutils;

import java.io.File;
import java.net.URLConnection;

/**
 * One part attached to an outgoing mail: a file, bytes (a generated report) or an inline part
 * that the body refers to by its content id, given as a file or as base64 text.
 */
public class MailAttachment {

	private String name;
	private String filePath;
	private byte[] contentBytes;
	private String base64EncodedInlineString;
	private String contentId;

	private MailAttachment(String name) {
		this.name = name;
	}

	public static MailAttachment fromFile(String filePath) {
		// The name is the path's last element, e.g. a path ending in logo.png gives logo.png.
		MailAttachment attachment = new MailAttachment(new File(filePath).getName());
		attachment.filePath = filePath;
		return attachment;
	}

	public static MailAttachment fromBytes(String name, byte[] contentBytes) {
		MailAttachment attachment = new MailAttachment(name);
		attachment.contentBytes = contentBytes;
		return attachment;
	}

	public static MailAttachment inlineFromFile(String contentId, String filePath) {
		// Keeps the file source and name from fromFile; only the content id marks it inline, so
		// isInline is true and isBase64EncodedInline false.
		MailAttachment attachment = fromFile(filePath);
		attachment.contentId = contentId;
		return attachment;
	}

	/** The part is named after its content id. */
	public static MailAttachment inlineFromBase64(String contentId, String base64EncodedInlineString) {
		MailAttachment attachment = new MailAttachment(contentId);
		attachment.contentId = contentId;
		attachment.base64EncodedInlineString = base64EncodedInlineString;
		return attachment;
	}

	public String getName() {
		return name;
	}

	public String getFilePath() {
		return filePath;
	}

	public byte[] getContentBytes() {
		return contentBytes;
	}

	public String getBase64EncodedInlineString() {
		return base64EncodedInlineString;
	}

	public String getContentId() {
		return contentId;
	}

	/** Guessed from the name; null when the name says nothing. */
	public String getContentType() {
		// E.g. logo.png gives image/png; an inline base64 part whose content id has no known
		// extension gives null.
		return URLConnection.guessContentTypeFromName(name);
	}

	public boolean isInline() {
		return contentId != null;
	}

	public boolean isBase64EncodedInline() {
		return base64EncodedInlineString != null;
	}

	public boolean isByteArrayAttachment() {
		return contentBytes != null;
	}
}
