/*
 * Carries one outgoing message as public fields copied from an OutgoingMailBuilder. The protected
 * constructor takes every mail field from the builder and passes the title and description through
 * MailUtilities.sanitizeContent. It copies the nine notification fields only when asked to.
 * appendNotificationProperties can also copy those notification fields from a builder after
 * construction.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.servicedesk.common.MailUtilities;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class OutgoingMail {
    public String sender = null;
    public String toAddress = null;
    public String ccAddress = null;
    public String bccAddress = null;
    public String title = null;
    public String description = null;
    public String contentType = null;
    public String[] fileAttachments = null;
    public List<Long> attachmentIds = null;
    public Long userId = null;
    public Long queueId = null;
    public String inReplyTo = null;
    public String reportTitle = null;
    public String module = null;
    public Long moduleId = null;
    public boolean sendPartial = false;
    public boolean systemNotification = false;
    /**
     * The constructor always overwrites this with the builder's value, so this empty default does
     * not survive construction.
     */
    public String instanceId = "";
    public HashMap inlineAttachments = null;
    public String attachmentDataSourceType = null;
    public boolean hasBase64Inline = false;
    public ArrayList<String> reportTitles = null;
    public ArrayList<ByteArrayOutputStream> generatedReports = null;
    /**
     * Field initialisers run before the constructor body, so this is already set when the
     * constructor sanitises the title and description.
     */
    private MailUtilities mailUtilities = MailUtilities.getInstance();

    // Notification properties
    public Long recipientId;
    public Long senderId;
    public String notificationType;
    public String messageId;
    public String attachmentSize;
    public boolean isPublic;
    public Long createdTime;
    public JSONObject notificationJson;
    public String notificationAttachments = null;

    /**
     * Being protected, this can only be called from this package or a subclass;
     * OutgoingMailBuilder.build is the route shown.
     */
    protected OutgoingMail(OutgoingMailBuilder outgoingMailBuilder, boolean buildNotificationProperties){
        // Plain assignments copy references, so arrays, lists and maps from the builder are shared
        // rather than duplicated, and later changes to them show up here.
        this.sender = outgoingMailBuilder.sender;
        this.toAddress = outgoingMailBuilder.toAddress;
        this.ccAddress = outgoingMailBuilder.ccAddress;
        this.bccAddress = outgoingMailBuilder.bccAddress;
        this.title = mailUtilities.sanitizeContent(outgoingMailBuilder.title);
        this.description = mailUtilities.sanitizeContent(outgoingMailBuilder.description);
        this.contentType = outgoingMailBuilder.contentType;
        this.fileAttachments = outgoingMailBuilder.fileAttachments;
        this.attachmentIds = outgoingMailBuilder.attachmentIds;
        this.userId = outgoingMailBuilder.userId;
        this.queueId = outgoingMailBuilder.queueId;
        this.inReplyTo = outgoingMailBuilder.inReplyTo;
        this.reportTitle = outgoingMailBuilder.reportTitle;
        this.module = outgoingMailBuilder.module;
        this.moduleId = outgoingMailBuilder.moduleId;
        this.sendPartial = outgoingMailBuilder.sendPartial;
        this.systemNotification = outgoingMailBuilder.systemNotification;
        this.instanceId = outgoingMailBuilder.instanceId;
        this.inlineAttachments = outgoingMailBuilder.inlineAttachments;
        this.attachmentDataSourceType = outgoingMailBuilder.attachmentDataSourceType;
        this.hasBase64Inline = outgoingMailBuilder.hasBase64Inline;
        this.reportTitles = outgoingMailBuilder.reportTitles;
        this.generatedReports = outgoingMailBuilder.generatedReports;
        // With false, the builder's notification values are ignored even if they were set.
        if(buildNotificationProperties){
            appendNotificationProperties(outgoingMailBuilder);
        }
    }

    /**
     * Overwrites all nine notification fields, writing nulls for any the given builder never set.
     */
    public void appendNotificationProperties(OutgoingMailBuilder outgoingMailBuilder){
        this.recipientId = outgoingMailBuilder.recipientId;
        this.senderId = outgoingMailBuilder.senderId;
        this.notificationType = outgoingMailBuilder.notificationType;
        this.messageId = outgoingMailBuilder.messageId;
        this.attachmentSize = outgoingMailBuilder.attachmentSize;
        this.isPublic = outgoingMailBuilder.isPublic;
        this.createdTime = outgoingMailBuilder.createdTime;
        this.notificationJson = outgoingMailBuilder.notificationJson;
        this.notificationAttachments = outgoingMailBuilder.notificationAttachments;
    }
}
