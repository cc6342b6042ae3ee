/*
 * Sends outgoing mail and test mails through a new EWSMailSender made for each call and given the
 * outgoing server read from the database. Both public methods read the server first, then give the
 * sender its mail, then send, so a missing server fails before any mail is built.
 */
package com.calvodex.servicedesk.mail.sender;

import com.calvodex.servicedesk.mailutils.MailErrorCodes;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

import org.json.JSONObject;

/** Sends mail through the configured outgoing server, which is an Exchange server (EWS). */
public class MailSenderFactory {

	private MailSenderFactory() {
	}

	private static MailSender getMailSender() throws MailException {
		MailSender sender = new EWSMailSender();
		// A MailException, such as NO_MAIL_SERVER_CONFIGURED, passes through with its own code;
		// any other failure while reading the server is wrapped as MAIL_SENDING_FAILED.
		try {
			sender.senderConnectionMap = SenderConnectionMap.getOutgoingEWSServer();
		} catch (MailException e) {
			throw e;
		} catch (Exception e) {
			throw new MailException("Unable to read the outgoing mail server.", e, MailErrorCodes.MAIL_SENDING_FAILED);
		}
		return sender;
	}

	/** Sends the mail; returns its Internet message id. */
	public static String sendMail(OutgoingMail mail) throws MailException {
		MailSender sender = getMailSender();
		sender.setMail(mail);
		return sender.send();
	}

	/** Sends the sample mail of the outgoing server's settings to the address; the outcome is in the result. */
	public static JSONObject sendSampleMail(String toAddress) throws MailException {
		MailSender sender = getMailSender();
		OutgoingMail sample = new OutgoingMailBuilder().setToAddress(toAddress).setTitle(sender.getSampleSubject())
				.setDescription(sender.getSampleMailContent()).setContentType("text/html").build();
		return sender.sendSampleMail(sample);
	}
}
