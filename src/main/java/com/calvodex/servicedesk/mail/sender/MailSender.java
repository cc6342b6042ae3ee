/*
 * Holds the parts of one outgoing mail for a concrete sender. setMail copies them from an
 * OutgoingMail after the connection map is set, since the from address may come from it.
 * Subclasses then send the mail, or a sample mail, from these fields.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.mailutils.MailAttachment;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends one outgoing mail through the configured outgoing server. MailSenderFactory gives each
 * sender its connection and the mail, whose parts are copied into the fields below.
 */
public abstract class MailSender {

	protected SDResourceBundle bnd = new SDResourceBundle((javax.servlet.http.HttpServletRequest) null);
	protected SenderConnectionMap senderConnectionMap;

	protected String fromAddress;
	protected String toAddress;
	protected String ccAddress;
	protected String bccAddress;
	protected String title;
	protected String description;
	protected String contentType;
	protected String inReplyTo;
	protected String instanceId;
	protected boolean systemNotification;
	/**
	 * setMail appends to this list, so calling it twice on one sender attaches everything twice.
	 */
	protected List<MailAttachment> attachments = new ArrayList<>();

	/** Sends the mail and returns its Internet message id. */
	abstract String send() throws MailException;

	/** Sends the sample mail of the connection's settings; the outcome is in the result. */
	public abstract JSONObject sendSampleMail(OutgoingMail outgoingMail) throws MailException;

	public abstract String getSampleMailContent();

	public abstract String getSampleSubject();

	boolean isPlainTextMail() {
		// Only the exact type text/plain counts. Null or any other type, including text/plain with
		// a charset, is not plain.
		return "text/plain".equals(contentType);
	}

	/**
	 * Takes the mail's addresses, content and parts. The from address is the mail's sender, else
	 * the connection's. Files and generated reports are attached; inline parts map their content id
	 * to a file path, or to base64 text when the mail says it has base64 inline parts.
	 */
	void setMail(OutgoingMail mail) {
		// For a mail without a sender, senderConnectionMap must already be set.
		fromAddress = mail.sender != null ? mail.sender : senderConnectionMap.getFromAddress();
		toAddress = mail.toAddress;
		ccAddress = mail.ccAddress;
		bccAddress = mail.bccAddress;
		title = mail.title;
		description = mail.description;
		contentType = mail.contentType;
		inReplyTo = mail.inReplyTo;
		instanceId = mail.instanceId;
		systemNotification = mail.systemNotification;
		if (mail.fileAttachments != null) {
			for (String filePath : mail.fileAttachments) {
				attachments.add(MailAttachment.fromFile(filePath));
			}
		}
		if (mail.generatedReports != null) {
			// Reports pair with reportTitles by index, so the titles list must be at least as
			// long.
			for (int i = 0; i < mail.generatedReports.size(); i++) {
				ByteArrayOutputStream report = mail.generatedReports.get(i);
				attachments.add(MailAttachment.fromBytes(mail.reportTitles.get(i), report.toByteArray()));
			}
		}
		if (mail.inlineAttachments != null) {
			for (Object entry : mail.inlineAttachments.entrySet()) {
				// Keys and values become text through String.valueOf, so a null becomes the text
				// null.
				String contentId = String.valueOf(((Map.Entry) entry).getKey());
				String value = String.valueOf(((Map.Entry) entry).getValue());
				// The single hasBase64Inline flag decides for every inline part whether its value
				// is base64 text or a file path.
				attachments.add(mail.hasBase64Inline ? MailAttachment.inlineFromBase64(contentId, value) : MailAttachment.inlineFromFile(contentId, value));
			}
		}
	}
}
