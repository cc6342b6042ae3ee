/*
 * Collects the values for an outgoing message through chained setters and turns them into an
 * OutgoingMail. Each setter stores its argument unchanged and returns this, so calls can be
 * chained in any order and a later call for the same field replaces an earlier one. build()
 * produces a mail without notification fields, while build(true) also copies the nine notification
 * values. The builder keeps its state after build, so it can produce several mails.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.servicedesk.common.MailUtilities;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class OutgoingMailBuilder {
    /**
     * These fields are package-private with no getters, so OutgoingMail, in the same package,
     * reads them directly.
     */
    String sender = null;
    String toAddress = null;
    String ccAddress = null;
    String bccAddress = null;
    String title = null;
    String description = null;
    String contentType = null;
    String[] fileAttachments = null;
    List<Long> attachmentIds = null;
    Long userId = null;
    Long queueId = null;
    String inReplyTo = null;
    String reportTitle = null;
    String module = null;
    Long moduleId = null;
    boolean sendPartial = false;
    boolean systemNotification = false;
    /**
     * Computed once when the builder is created; no setter exists, so this is the only source of
     * OutgoingMail.instanceId.
     */
    String instanceId = MailUtilities.getInstance().getInstanceIdHeaderValue();
    /**
     * Raw HashMap, so its key and value types are not checked at compile time.
     */
    HashMap inlineAttachments = null;
    String attachmentDataSourceType = null;
    ArrayList<String> reportTitles = null;
    ArrayList<ByteArrayOutputStream> generatedReports = null;
    boolean hasBase64Inline = false;

    // Notification properties
    public Long recipientId = null;
    public Long senderId = null;
    public String notificationType = null;
    public String messageId = null;
    public String attachmentSize = null;
    public boolean isPublic = false;
    public Long createdTime = null;
    public JSONObject notificationJson = null;
    public String notificationAttachments = null;

    /**
     * Stores the caller's map reference, so changes the caller makes afterwards also reach the
     * built mail.
     */
    public OutgoingMailBuilder setInlineAttachments(HashMap inlineAttachments) {
        this.inlineAttachments = inlineAttachments;
        return this;
    }

    public OutgoingMailBuilder setSystemNotification(boolean systemNotification) {
        this.systemNotification = systemNotification;
        return this;
    }

    public OutgoingMailBuilder setToAddress(String toAddress) {
        this.toAddress = toAddress;
        return this;
    }

    public OutgoingMailBuilder setSender(String sender) {
        this.sender = sender;
        return this;
    }

    public OutgoingMailBuilder setCcAddress(String ccAddress) {
        this.ccAddress = ccAddress;
        return this;
    }

    public OutgoingMailBuilder setBccAddress(String bccAddress) {
        this.bccAddress = bccAddress;
        return this;
    }

    /**
     * Kept raw here; sanitising happens only when OutgoingMail is constructed.
     */
    public OutgoingMailBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public OutgoingMailBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public OutgoingMailBuilder setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * The array reference itself is kept, not a copy of it.
     */
    public OutgoingMailBuilder setFileAttachments(String[] fileAttachments) {
        this.fileAttachments = fileAttachments;
        return this;
    }

    public OutgoingMailBuilder setAttachmentIds(List<Long> attachmentIds) {
        this.attachmentIds = attachmentIds;
        return this;
    }

    public OutgoingMailBuilder setUserId(Long userId) {
        this.userId = userId;
        return this;
    }

    public OutgoingMailBuilder setQueueId(Long queueId) {
        this.queueId = queueId;
        return this;
    }

    public OutgoingMailBuilder setInReplyTo(String inReplyTo) {
        this.inReplyTo = inReplyTo;
        return this;
    }

    public OutgoingMailBuilder setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
        return this;
    }

    public OutgoingMailBuilder setModule(String module) {
        this.module = module;
        return this;
    }

    public OutgoingMailBuilder setModuleId(Long moduleId) {
        this.moduleId = moduleId;
        return this;
    }

    public OutgoingMailBuilder setSendPartial(boolean sendPartial) {
        this.sendPartial = sendPartial;
        return this;
    }

    public OutgoingMailBuilder setAttachmentDataSourceType(String attachmentDataSourceType){
        this.attachmentDataSourceType = attachmentDataSourceType;
        return this;
    }

    /**
     * Sets the hasBase64Inline field despite the longer method name.
     */
    public OutgoingMailBuilder setHasBase64InlineImage(boolean hasBase64Inline){
        this.hasBase64Inline = hasBase64Inline;
        return this;
    }

    public OutgoingMailBuilder setReportTitles(ArrayList<String> reportTitles){
        this.reportTitles = reportTitles;
        return this;
    }

    public OutgoingMailBuilder setGeneratedReports(ArrayList<ByteArrayOutputStream> generatedReports){
        this.generatedReports = generatedReports;
        return this;
    }

    public OutgoingMailBuilder setRecipientId(Long recipientId) {
        this.recipientId = recipientId;
        return this;
    }

    public OutgoingMailBuilder setSenderId(Long senderId) {
        this.senderId = senderId;
        return this;
    }

    public OutgoingMailBuilder setNotificationType(String notificationType) {
        this.notificationType = notificationType;
        return this;
    }

    public OutgoingMailBuilder setMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    public OutgoingMailBuilder setAttachmentSize(String attachmentSize) {
        this.attachmentSize = attachmentSize;
        return this;
    }

    /**
     * Sets isPublic, which reaches the mail only through build(true) or
     * appendNotificationProperties.
     */
    public OutgoingMailBuilder setPublic(boolean aPublic) {
        isPublic = aPublic;
        return this;
    }

    public OutgoingMailBuilder setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
        return this;
    }

    public OutgoingMailBuilder setNotificationJson(JSONObject notificationJson) {
        this.notificationJson = notificationJson;
        return this;
    }

    public OutgoingMailBuilder setNotificationAttachments(String notificationAttachments) {
        this.notificationAttachments = notificationAttachments;
        return this;
    }

    /**
     * Same as build(false): notification values set on this builder are left out, so the mail's
     * recipientId, senderId and the rest stay null and isPublic stays false.
     */
    public OutgoingMail build(){
        return build(false);
    }

    /**
     * Creates a new OutgoingMail on each call; two builds from one builder share the same array,
     * list and map references.
     */
    public OutgoingMail build(boolean buildNotificationProperties){
        return new OutgoingMail(this, buildNotificationProperties);
    }
}
