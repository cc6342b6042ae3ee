/*
 * Sends outgoing mail through Exchange Web Services, using the connection settings and message
 * fields inherited from MailSender. send builds an EmailMessage from the recipient lists, subject,
 * body, optional system headers and attachments. It saves the message to the mailbox first so that
 * the server assigns an Internet message ID, reads that ID back, then sends the message, keeps a
 * copy and returns the ID. sendSampleMail sends a simple test message and reports success or
 * failure as JSON instead of throwing. getSampleMailContent and getSampleSubject build the
 * localized text for that test.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.notification.util.Base64Coder;
import com.calvodex.servicedesk.mailutils.MailAttachment;
import com.calvodex.servicedesk.mailutils.MailErrorCodes;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.InternetAddress;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.DefaultExtendedPropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;

import org.json.JSONObject;

public class EWSMailSender extends MailSender {
	
	private static Logger logger = Logger.getLogger(EWSMailSender.class.getName());
	
	EWSMailSender() {
		logger.log(Level.INFO, "Going to send mail using ews sender");
	}

	@Override
	String send() throws MailException {
		long startTime = System.currentTimeMillis();
		try{
			ExchangeService service = senderConnectionMap.getExchangeService();
			EmailMessage emailMessage = new EmailMessage(service);
			EmailAddress fromEmailAddress = new EmailAddress(fromAddress);
			emailMessage.setFrom(fromEmailAddress);
			
			String[] addresses = toAddress.split(",");
			
			for (String address : addresses) {
				address = address.trim();
				if(!address.isEmpty()){
					emailMessage.getToRecipients().add(new InternetAddress(address).getAddress());
				}
			}
			
			if (ccAddress != null && !"".equals(ccAddress)) {
				addresses = ccAddress.split(",");
				for (String address : addresses) {
					address = address.trim();
					if(!address.isEmpty()){
						emailMessage.getCcRecipients().add(new InternetAddress(address).getAddress());
					}
				}
			}
			// Only null is checked here. An empty string splits to a single blank entry, which the
			// loop skips.
			if(bccAddress != null){
				addresses = bccAddress.split(",");
				for (String address : addresses) {
					address = address.trim();
					if(!address.isEmpty()){
						emailMessage.getBccRecipients().add(new InternetAddress(address).getAddress());
					}
				}
			}
			
			emailMessage.setSubject(title);
			// Only an exact "text/plain" gives a text body. Any other value, null included, is
			// sent as HTML.
			if("text/plain".equals(contentType)) {
				emailMessage.setBody(new MessageBody(BodyType.Text, description));
			} else {
				emailMessage.setBody(new MessageBody(BodyType.HTML, description));
			}
			
			if(inReplyTo != null){
				logger.log(Level.FINE,"IRT is not null so setting it to mess obj");
				emailMessage.setInReplyTo(inReplyTo);
			}
			
			// These two extended properties are added to the message as custom internet headers,
			// "sdp-system-mail" and "sdp-instance-id".
			if(systemNotification)
			{
				logger.log(Level.INFO,"System Header is set and instance id is set as : "+instanceId+".");
				emailMessage.setExtendedProperty(new ExtendedPropertyDefinition(DefaultExtendedPropertySet.InternetHeaders, "sdp-system-mail", MapiPropertyType.String), "yes");
				emailMessage.setExtendedProperty(new ExtendedPropertyDefinition(DefaultExtendedPropertySet.InternetHeaders, "sdp-instance-id", MapiPropertyType.String), instanceId);
			}
			
			if(attachments.size() > 0) {
				FileAttachment fileAttachment;
				for(MailAttachment attachment : attachments){
					// Inline parts are dropped from plain-text mail. For HTML mail they carry a
					// content ID that the body can reference, and they come either from decoded
					// base64 text or from a file path.
					if(attachment.isInline()) {
						if(isPlainTextMail()) {
							continue;
						} else {
							if(attachment.isBase64EncodedInline()) {
								fileAttachment = emailMessage.getAttachments().addFileAttachment(attachment.getName(), Base64Coder.decode(attachment.getBase64EncodedInlineString()));
							} else {
								fileAttachment = emailMessage.getAttachments().addFileAttachment(attachment.getName(), attachment.getFilePath());
							}
							fileAttachment.setIsInline(true);
							fileAttachment.setContentId(attachment.getContentId());
							fileAttachment.setContentType(attachment.getContentType());
						}
					} else {
						if(attachment.isByteArrayAttachment()) {
							fileAttachment = emailMessage.getAttachments().addFileAttachment(attachment.getName(), attachment.getContentBytes());
						} else {
							fileAttachment = emailMessage.getAttachments().addFileAttachment(attachment.getName(), attachment.getFilePath());
						}
						fileAttachment.setIsInline(false);
						// The content type is set only when known, otherwise the service's own
						// handling applies.
						if(attachment.getContentType() != null ) { 
							 fileAttachment.setContentType(attachment.getContentType());
						}
					}
				}
			} 
			// The message needs to exist on the server before load can fetch its
			// InternetMessageId. Without this save there would be no ID to return.
			emailMessage.save();
			
			// Asks only for the item ID plus the message ID, so the load does not fetch the whole
			// message.
			PropertySet propertySet = new PropertySet(BasePropertySet.IdOnly, new PropertyDefinitionBase[] { EmailMessageSchema.InternetMessageId });
			emailMessage.load(propertySet);
			String messageID = emailMessage.getInternetMessageId();
			
			emailMessage.sendAndSaveCopy();
			
			logger.log(Level.INFO,"__DEBUG__: Notification sent by EWS ---> mail sent in {0} ms ---> messageId {1}",new Object[]{System.currentTimeMillis()-startTime,messageID});
			return messageID;
		} catch (MailException mse) {
			throw mse;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new MailException("Mail sending failed by EWS.", ex, MailErrorCodes.MAIL_SENDING_FAILED);
		}
	}

	@Override
	public JSONObject sendSampleMail(OutgoingMail outgoingMail) throws MailException {
		JSONObject result = new JSONObject();
		result.put("protocol", bnd.getString("sdp.admin.testmail.protocol", new String[]{bnd.getString("sdp.admin.mailserver.option.ewsapi")}));
		Long proxyId = senderConnectionMap.getProxyId();
		try {
			ExchangeService service = senderConnectionMap.getExchangeService();
			EmailMessage emailMessage = new EmailMessage(service);
			EmailAddress fromEmailAddress = new EmailAddress(senderConnectionMap.getFromAddress());
			emailMessage.setFrom(fromEmailAddress);
			emailMessage.getToRecipients().add(outgoingMail.toAddress);
			emailMessage.setSubject(outgoingMail.title);
			emailMessage.setBody(new MessageBody(BodyType.HTML, outgoingMail.description));
			emailMessage.send();
			result.put("response_status", MailUtilities.constructResponseMessage("success", bnd.getString("sdp.admin.testmail.outgoing.success")));
		} catch (Exception ex) {
			ex.printStackTrace();
			int errorId;
			if (proxyId != null) {
				errorId = MailUtilities.getInstance().getErrorIdForProxyException(ex, "ews");
			} else {
				errorId = MailUtilities.getInstance().getEWSErrorIdForException(ex);
			}
			result.put("response_status", MailUtilities.constructResponseMessage("failure", bnd.getString("sdp.admin.testmail.outgoing.failed"), MailUtilities.getInstance().getMailErrorMessage(errorId)));
		}
		return result;
	}

	@Override
	public String getSampleMailContent() {
		String content = "<html><body><div>"+bnd.getString("sdp.admin.samplemail.content")+"</div><br>";
		content += "<table><tr><td>"+bnd.getString("sdp.admin.mailserver.ewsurl")+"</td><td>:</td><td>" + senderConnectionMap.getHost() + "</td></tr>";
		content += "<tr><td>"+bnd.getString("common.server.port")+"</td><td>:</td><td>"+senderConnectionMap.getPortNumber()+"</td></tr>";
		content += "<tr><td>"+bnd.getString("common.protocol")+"</td><td>:</td><td>"+bnd.getString("sdp.admin.mailserver.option.ewsapi")+"</td></tr></table></body></html>";
		return content;
	}

	@Override
	public String getSampleSubject() {
		// The EWS protocol label is substituted into the localized subject template.
		return  bnd.getString("sdp.admin.samplemail.subject", new String[]{bnd.getString("sdp.admin.mailserver.option.ewsapi")});
	}
	
}
