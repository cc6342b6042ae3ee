-- Seed data: the default help desk, a first administrator (password admin), a technician
-- without the SDAdmin role (password technician), a requester (no role) who may not generate API keys
-- (guest, password guest) and the settings the security checks read.

INSERT INTO HelpDesk (HELPDESKID, NAME, STATUS, ISDEFAULT) VALUES (1, 'Default Desk', 'Active', TRUE);

INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'SDAdmin');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (2, 'SDTechnician');

INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'administrator');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (1, 1, 'administrator', '-');
INSERT INTO AaaPassword (LOGIN_ID, PASSWORD) VALUES (1, '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (1, 1);
INSERT INTO SDAuthorizedRole (SDROLEID, ACCOUNT_ID, ROLE_ID, HELPDESKID) VALUES (1, 1, 1, 1);

INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (2, 'technician');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (2, 2, 'technician', '-');
INSERT INTO AaaPassword (LOGIN_ID, PASSWORD) VALUES (2, '29ba9d9cef5a66461116a24938bb9307e005c35aa1bb909f16aa5e85bd767480');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (2, 2);
INSERT INTO SDAuthorizedRole (SDROLEID, ACCOUNT_ID, ROLE_ID, HELPDESKID) VALUES (2, 2, 2, 1);

INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SECURITY_SETTINGS', 'REMOVE_EXIF_METADATA', 'false');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SECURITY_SETTINGS', 'DISABLE_THROTTLES', 'false');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('FileAttachment', 'Upload_Throttle_Limit', '15');

INSERT INTO AttachmentConfig (PARAMETER, PARAMVALUE, DESCRIPTION) VALUES ('ALLOWED_EXTENSIONS', 'txt,pdf,png,jpg,jpeg,gif,zip,csv,xls,xlsx,doc,docx', 'Extensions an upload may have');
INSERT INTO AttachmentConfig (PARAMETER, PARAMVALUE, DESCRIPTION) VALUES ('MAX_ATTACHMENT_SIZE_KB', '10240', 'Largest upload, in KB');

INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (3, 'guest');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (3, 3, 'guest', '-');
INSERT INTO AaaPassword (LOGIN_ID, PASSWORD) VALUES (3, '84983c60f7daadc1cb8698621f802c0d9f9a3c3c295c810748fb048115c186ec');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (3, 3);

INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (1, 'Head Office');
INSERT INTO SiteDefinition (SITEID) VALUES (1);
INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (1, 'IT Services', 1);

INSERT INTO SDUser (USERID, CAN_GENERATE_AUTHTOKEN) VALUES (1, TRUE);
INSERT INTO SDUser (USERID, CAN_GENERATE_AUTHTOKEN) VALUES (2, TRUE);
INSERT INTO SDUser (USERID, CAN_GENERATE_AUTHTOKEN) VALUES (3, FALSE);
INSERT INTO UserDepartment (USERID, DEPTID) VALUES (2, 1);

INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SERVER', 'BUILD_TYPE', 'servicedesk');

INSERT INTO EntityCategories (CATEGORY_ID, NAME, DESCRIPTION) VALUES (1, 'Request', 'Fields of requests');
INSERT INTO EntityCategoryConfig (CONFIG_ID, CATEGORY_ID, MAX_FIELDS, TOTAL_FIELDS) VALUES (1, 1, 100, 0);

-- The System user, recorded for what the program does by itself (no login).
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (4, 'System');

-- The outgoing Exchange server: the loopback EWS replacement of stubs/ (see README). It asks for
-- no password, so none is stored.
INSERT INTO OutgoingEWSServer (EWSURL, USERNAME, PASSWORD, FROMADDRESS) VALUES ('http://127.0.0.1:8025/EWS/Exchange.asmx', 'servicedesk', '', 'servicedesk@example.com');

-- Impacts, urgencies and priorities that the priority matrix relates.
INSERT INTO Impact (IMPACTID, NAME) VALUES (1, 'High');
INSERT INTO Impact (IMPACTID, NAME) VALUES (2, 'Medium');
INSERT INTO Impact (IMPACTID, NAME) VALUES (3, 'Low');
INSERT INTO Urgency (URGENCYID, NAME) VALUES (1, 'Urgent');
INSERT INTO Urgency (URGENCYID, NAME) VALUES (2, 'Normal');
INSERT INTO Urgency (URGENCYID, NAME) VALUES (3, 'Low');
INSERT INTO Priority (PRIORITYID, NAME) VALUES (1, 'High');
INSERT INTO Priority (PRIORITYID, NAME) VALUES (2, 'Medium');
INSERT INTO Priority (PRIORITYID, NAME) VALUES (3, 'Low');

-- Approval reminders, on in every help desk: the approval reminder at 09:00 (540 minutes), the
-- clarification reminder at the default time. The seeded outgoing server is the default desk's.
INSERT INTO ApprovalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('APPROVAL_REMINDER', 'ISENABLED', 'true');
INSERT INTO ApprovalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('APPROVAL_REMINDER', 'ScheduleTime', '540');
INSERT INTO ApprovalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('APPROVAL_CLARIFICATION_REMINDER', 'ISENABLED', 'true');
UPDATE OutgoingEWSServer SET HELPDESKID = 1;

-- The web client's URL, which the OAuth redirect URI names: this machine, as `mvn jetty:run` serves it.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SERVER', 'SCHEME', 'http');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SERVER', 'SD_WEB_URL', 'localhost:8080');
-- The OAuth client of the mailbox at the loopback OAuth replacement of stubs/ (see README), and the
-- incoming EWS mailbox signing in with it; the outgoing Exchange server may use it too (AUTHTYPEID 2).
INSERT INTO OauthCredential (CREDENTIALID, CLIENTID, CLIENTSECRET, AUTHURL, TOKENURL, SCOPE) VALUES (1, 'servicedesk', 'servicedesk-secret',
	'http://127.0.0.1:8282/microsoft/oauth2/v2.0/authorize', 'http://127.0.0.1:8282/microsoft/oauth2/v2.0/token', 'https://outlook.office365.com/EWS.AccessAsUser.All offline_access');
INSERT INTO IncomingEWSServer (EMAILID, AUTHTYPEID, OAUTHCREDENTIALID) VALUES ('servicedesk@example.com', 2, 1);
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('MailSettings', 'INCOMING_SERVER', 'ews');
UPDATE OutgoingEWSServer SET OAUTHCREDENTIALID = 1;

-- The incoming Graph mailbox at the loopback Graph replacement of stubs/ (see README), which is reached
-- as graph.microsoft.com through server/conf/hosts; it signs in with the seeded OAuth credential.
INSERT INTO GraphMailServer (ISINCOMING, GRAPHENDPOINT, EMAILID, OAUTHCREDENTIALID) VALUES (TRUE, 'https://graph.microsoft.com:8283/v1.0', 'servicedesk@example.com', 1);
INSERT INTO CommonMailProperties (PROPERTYNAME, PROPERTYVALUE) VALUES ('maildebug', 'false');
-- Concurrent Graph calls of a help desk's jobs and of its web requests.
INSERT INTO MAILCONFIG (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('GRAPHSEMAPHORE', 'JOBPERMIT', '2');
INSERT INTO MAILCONFIG (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('GRAPHSEMAPHORE', 'USERPERMIT', '2');

-- Requests, their category of additional fields and their one default (not additional) field;
-- and a category of fields for changes, a module that needs a licence.
INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, CATEGORY_ID) VALUES (1, 'request', 1);
INSERT INTO ColumnAliases (COLUMNALIASESID, API_NAME, ALIASNAME, FIELD_TYPE, TABLENAME, COLUMNNAME, CATEGORY_ID, IS_UDF)
	VALUES (1, 'subject', 'sdp.common.title', 'Single Line', 'Request', 'SUBJECT', 1, FALSE);
INSERT INTO EntityFieldMapping (ENTITY_ID, FIELD_ID) VALUES (1, 1);
INSERT INTO EntityCategories (CATEGORY_ID, NAME, DESCRIPTION) VALUES (2, 'Change', 'Fields of changes');
INSERT INTO EntityCategoryConfig (CONFIG_ID, CATEGORY_ID, MAX_FIELDS, TOTAL_FIELDS) VALUES (2, 2, 100, 0);

-- Custom functions run before and after the operations of requests; global functions are the
-- administrator's to manage (HelpdeskConfig).
UPDATE EntityDefinition SET PRE_POST_HOOKS = TRUE WHERE API_NAME = 'request';
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (3, 'HelpdeskConfig');
INSERT INTO SDAuthorizedRole (SDROLEID, ACCOUNT_ID, ROLE_ID, HELPDESKID) VALUES (4, 1, 3, 1);
INSERT INTO SearchModule (NAME, TABLENAME) VALUES ('Request', 'Request'), ('Solution', NULL), ('Projects', NULL),
	('Announcement', NULL), ('User', 'AaaUser'), ('Asset', NULL), ('Purchase_Order', NULL);
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('LUCENE', 'isRequestIndexChangedAsMDHCompatible', 'false'),
	('LUCENE', 'isSolutionIndexChangedAsMDHCompatible', 'false'), ('LUCENE', 'isAnouncementIndexChangedAsMDHCompatible', 'false'),
	('LUCENE', 'isAssetIndexChangedAsMDHCompatible', 'false'), ('LUCENE', 'isUserIndexChangedAsMDHCompatible', 'false');

-- The base filters of the request list view, public and made by the administrator: what a requester
-- sees first, what a technician sees first, and the trash (no status holds a request there).
INSERT INTO CustomFilterDetails (FILTERID, FILTERNAME, INTERNALNAME, FILTERMODULE, CRITERIA, ISPUBLIC, CREATEDBY, UPDATEDBY)
	VALUES (1, 'sdp.requests.filter.allpendingrequester', 'All_Pending_Requester', 'request', '[{"field": "status", "condition": "is not", "value": "Closed"}]', TRUE, 1, 1);
INSERT INTO CustomFilterDetails (FILTERID, FILTERNAME, INTERNALNAME, FILTERMODULE, CRITERIA, ISPUBLIC, CREATEDBY, UPDATEDBY)
	VALUES (2, 'sdp.requests.filter.opensystem', 'Open_System', 'request', '[{"field": "status", "condition": "is", "value": "Open"}]', TRUE, 1, 1);
INSERT INTO CustomFilterDetails (FILTERID, FILTERNAME, INTERNALNAME, FILTERMODULE, CRITERIA, ISPUBLIC, CREATEDBY, UPDATEDBY)
	VALUES (3, 'sdp.requests.filter.trash', 'TRASH', 'request', '[{"field": "status", "condition": "is", "value": "Trash"}]', TRUE, 1, 1);
-- The dashboard's widget catalogue: each report a widget shows, its title key, module, stored settings and,
-- for a request widget whose chart counts requests, the Request column it counts by.
INSERT INTO DashBoardWidget (WIDGETID, REPORTNAME, DISPLAYNAME, MODULE, GROUPBYCOLUMN, PROPERTIES) VALUES
	(1, 'RequestsByTechnician', 'sdp.dashboard.displayname.requests.bytechnician', 'Request', 'TECHNICIANID', NULL),
	(2, 'RequestsByCategory', 'sdp.dashboard.displayname.requests.bycategory', 'Request', NULL, NULL),
	(3, 'RequestsByLevel', 'sdp.dashboard.displayname.requests.bylevel', 'Request', NULL, NULL),
	(4, 'RequestsByPriority', 'sdp.dashboard.displayname.requests.bypriority', 'Request', NULL, NULL),
	(5, 'RequestsByMode', 'sdp.dashboard.displayname.requests.bymode', 'Request', NULL, NULL),
	(6, 'RequestsByService', 'sdp.dashboard.displayname.requests.byservice', 'Request', NULL, NULL),
	(7, 'RequestSummaryByTime', 'sdp.dashboard.widget.RequestSummaryByTime', 'Request', 'STATUS', NULL),
	(8, 'OpenRequestsByLevel', 'sdp.dashboard.displayname.open.requests.bylevel', 'Request', NULL, NULL),
	(9, 'OpenRequestsByPriority', 'sdp.dashboard.displayname.open.requests.bypriority', 'Request', NULL, NULL),
	(10, 'OpenRequestsByMode', 'sdp.dashboard.displayname.open.requests.bymode', 'Request', NULL, NULL),
	(11, 'OpenRequestsByCategory', 'sdp.dashboard.displayname.open.requests.bycategory', 'Request', NULL, NULL),
	(12, 'OpenRequestsByServiceCategory', 'sdp.dashboard.displayname.open.requests.byservicecategory', 'Request', NULL, NULL),
	(13, 'SLAViolationByPriority', 'sdp.dashboard.displayname.slaviolated.requests.bypriority', 'Request', NULL, NULL),
	(14, 'SLAViolationByGroup', 'sdp.dashboard.displayname.slaviolated.requests.bygroup', 'Request', NULL, NULL),
	(15, 'SLAViolationByTechnician', 'sdp.dashboard.displayname.slaviolated.requests.bytechnician', 'Request', NULL, NULL),
	(16, 'SLAViolationByLevel', 'sdp.dashboard.displayname.slaviolated.requests.bylevel', 'Request', NULL, NULL),
	(17, 'SLAViolationByCategory', 'sdp.dashboard.displayname.slaviolated.requests.bycategory', 'Request', NULL, NULL),
	(18, 'SLAViolationByServiceCategory', 'sdp.dashboard.displayname.slaviolated.requests.byservicecategory', 'Request', NULL, NULL),
	(19, 'NewOpenRequests', 'sdp.dashboard.widget.NewOpenRequests', 'Request', NULL, NULL),
	(20, 'SLAViolatedRequests', 'sdp.dashboard.widget.SLAViolatedRequests', 'Request', NULL, NULL),
	(21, 'OLAViolatedRequests', 'sdp.dashboard.widget.OLAViolatedRequests', 'Request', NULL, NULL),
	(22, 'RequestsApproachingOLA', 'sdp.dashboard.widget.RequestsApproachingOLA', 'Request', NULL, NULL),
	(23, 'OLAViolationByGroup', 'group.ola.violation', 'Request', NULL, NULL),
	(24, 'RequestsApprochingSLA', 'sdp.dashboard.widget.RequestsApprochingSLA', 'Request', NULL, NULL),
	(25, 'RequestsReceivedInLastXDays', 'sdp.dashboard.widget.RequestsReceivedInLastXDays', 'Request', NULL, '{"Request_Received_In_Last_X_Days": "7"}'),
	(26, 'RequestsClosedInLastXDays', 'sdp.dashboard.widget.RequestsClosedInLastXDays', 'Request', NULL, '{"Request_Closed_In_Last_X_Days": "7"}'),
	(27, 'RequestsInflowByTime', 'sdp.dashboard.widget.RequestsInflowByTime', 'Request', 'STATUS', NULL),
	(28, 'OpenChangeByType', 'sdp.dashboard.widget.OpenChangeByType', 'Change', NULL, NULL),
	(29, 'UnapprovedChangeByType', 'sdp.dashboard.widget.UnapprovedChangeByType', 'Change', NULL, NULL),
	(30, 'ProblemByType', 'sdp.dashboard.widget.ProblemByType', 'Problem', NULL, NULL),
	(31, 'AssetSummary', 'sdp.dashboard.widget.AssetSummary', 'Asset', NULL, NULL),
	(32, 'ResourcesBySite', 'sdp.dashboard.widget.ResourcesBySite', 'Asset', NULL, NULL),
	(33, 'ResourcesByRegion', 'sdp.dashboard.widget.ResourcesByRegion', 'Asset', NULL, NULL),
	(34, 'ResourcesByState', 'sdp.dashboard.widget.ResourcesByState', 'Asset', NULL, NULL),
	(35, 'WSByOS', 'sdp.dashboard.widget.WSByOS', 'Asset', NULL, NULL),
	(36, 'WSByDomain', 'sdp.dashboard.widget.WSByDomain', 'Asset', NULL, NULL),
	(37, 'WSByManufacturer', 'sdp.dashboard.widget.WSByManufacturer', 'Asset', NULL, NULL),
	(38, 'WSByProcessorType', 'sdp.dashboard.widget.WSByProcessorType', 'Asset', NULL, NULL),
	(39, 'WSByDepartment', 'sdp.dashboard.widget.WSByDepartment', 'Asset', NULL, NULL),
	(40, 'WSBySite', 'sdp.dashboard.widget.WSBySite', 'Asset', NULL, NULL),
	(41, 'WSByRegion', 'sdp.dashboard.widget.WSByRegion', 'Asset', NULL, NULL),
	(42, 'WSUnaudited', 'sdp.dashboard.widget.WSUnaudited', 'Asset', NULL, NULL),
	(43, 'WSByStates', 'sdp.dashboard.widget.WSByStates', 'Asset', NULL, NULL),
	(44, 'SWVendorsByVolume', 'sdp.dashboard.widget.SWVendorsByVolume', 'Asset', NULL, NULL),
	(45, 'MicrosoftCompliance', 'sdp.dashboard.widget.MicrosoftCompliance', 'Asset', NULL, NULL),
	(46, 'AllSWCompliance', 'sdp.dashboard.widget.AllSWCompliance', 'Asset', NULL, NULL),
	(47, 'SWRarelyUsed', 'sdp.dashboard.widget.SWRarelyUsed', 'Asset', NULL, NULL),
	(48, 'SWByCategory', 'sdp.dashboard.widget.SWByCategory', 'Asset', NULL, NULL),
	(49, 'SWVendorNC', 'sdp.dashboard.widget.SWVendorNC', 'Asset', NULL, NULL),
	(50, 'POSummary', 'sdp.dashboard.widget.POSummary', 'Asset', NULL, NULL),
	(51, 'ContractSummary', 'sdp.dashboard.widget.ContractSummary', 'Asset', NULL, NULL),
	(52, 'ProjectCreatedNClosed', 'sdp.dashboard.widget.ProjectCreatedNClosed', 'Project', NULL, NULL),
	(53, 'ProjectDelayedNOnSchedule', 'sdp.dashboard.widget.ProjectDelayedNOnSchedule', 'Project', NULL, NULL),
	(54, 'Revenue', 'sdp.dashboard.widget.Revenue', 'MSP_Executive', NULL, NULL),
	(55, 'TimeSpent', 'sdp.dashboard.widget.TimeSpent', 'MSP_Executive', NULL, NULL),
	(56, 'TopServices_TimeSpent', 'sdp.dashboard.widget.TopServices_TimeSpent', 'MSP_Executive', NULL, NULL),
	(57, 'CSAT', 'sdp.dashboard.widget.CSAT', 'MSP_Executive', NULL, NULL),
	(58, 'CSAT_Tech', 'sdp.dashboard.widget.CSAT_Tech', 'MSP_Executive', NULL, NULL),
	(59, 'Revenue_Total', 'sdp.dashboard.widget.Revenue_Total', 'MSP_Executive', NULL, NULL),
	(60, 'Tech_Assoc', 'sdp.dashboard.widget.Tech_Assoc', 'MSP_Executive', NULL, NULL),
	(61, 'Hours_Billed', 'sdp.dashboard.widget.Hours_Billed', 'MSP_Executive', NULL, NULL),
	(62, 'Assets_Managed', 'sdp.dashboard.widget.Assets_Managed', 'MSP_Executive', NULL, NULL),
	(63, 'CSAT_Total', 'sdp.dashboard.widget.CSAT_Total', 'MSP_Executive', NULL, NULL),
	(64, 'Tickets_Total', 'sdp.dashboard.widget.Tickets_Total', 'MSP_Executive', NULL, NULL),
	(65, 'RequestFlow', 'sdp.dashboard.widget.RequestFlow', 'MSP_Executive', NULL, NULL),
	(66, 'TechTimeSpent', 'sdp.dashboard.widget.TechTimeSpent', 'MSP_Executive', NULL, NULL),
	(67, 'ReqSerTimeSpent', 'sdp.dashboard.widget.ReqSerTimeSpent', 'MSP_Executive', NULL, NULL),
	(68, 'Contract_Revenue', 'sdp.dashboard.widget.Contract_Revenue', 'MSP_Executive', NULL, NULL),
	(69, 'SLARequests', 'sdp.dashboard.widget.SLARequests', 'MSP_Executive', NULL, NULL),
	(70, 'WorklogCost', 'sdp.dashboard.widget.WorklogCost', 'MSP_Executive', NULL, NULL),
	(71, 'TopAccount_Product', 'sdp.dashboard.widget.TopAccount_Product', 'Customer', NULL, NULL),
	(72, 'TopAccount_Req', 'sdp.dashboard.widget.TopAccount_Req', 'Customer', NULL, NULL),
	(73, 'AccountsByTimeZone', 'sdp.dashboard.widget.AccountsByTimeZone', 'Customer', NULL, NULL),
	(74, 'AccountsByIndustry', 'sdp.dashboard.widget.AccountsByIndustry', 'Customer', NULL, NULL),
	(75, 'TopContacts_Req', 'sdp.dashboard.widget.TopContacts_Req', 'Requester', NULL, NULL),
	(76, 'AccountAndContactSummary', 'scp.dashboard.widget.name.AccountAndContactSummary', 'Requester', NULL, NULL),
	(77, 'RequestsVsProducts', 'sdp.dashboard.widget.RequestsVsProducts', 'Request', NULL, NULL),
	(78, 'RequestsVsContracts', 'sdp.dashboard.widget.RequestsVsContracts', 'Request', NULL, NULL),
	(79, 'ORByAccount', 'sdp.reports.reportHome.ORByAccount', 'Request', NULL, NULL),
	(80, 'ContractExpirySummary', 'scp.dashboard.widget.name.ContractExpirySummary', 'AccountContract', NULL, NULL),
	(81, 'ContractCreationSummary', 'scp.dashboard.widget.name.ContractCreationSummary', 'AccountContract', NULL, NULL),
	(82, 'BUPendingRequestsByStatus', 'scp.dashboard.widget.name.BUPendingRequestsByStatus', 'AllBU', NULL, NULL),
	(83, 'BUPendingRequestsBySrep', 'scp.dashboard.widget.name.BUPendingRequestsBySrep', 'AllBU', NULL, NULL),
	(84, 'RequestApprochingFRSLA', 'scp.dashboard.widget.name.RequestApprochingFRSLA', 'AllBU', NULL, NULL),
	(85, 'RequestApprochingSLA', 'scp.dashboard.widget.name.RequestApprochingSLA', 'AllBU', NULL, NULL),
	(86, 'BURequestsBySLA', 'sdp.dashboard.widget.BURequestsBySLA', 'AllBU', NULL, NULL),
	(87, 'BUInboundRequests', 'sdp.dashboard.widget.BUInboundRequests', 'AllBU', NULL, NULL),
	(88, 'BUContractSummary', 'scp.dashboard.widget.name.BUContractSummary', 'AllBUAccountContract', NULL, NULL);
-- The permission to view requests, a role; the technician holds it.
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (4, 'ViewRequests');
INSERT INTO SDAuthorizedRole (SDROLEID, ACCOUNT_ID, ROLE_ID, HELPDESKID) VALUES (5, 2, 4, 1);

-- Approvals: their statuses and stages, and whether approving by link needs a signed-in user.
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES (1, 'Pending Approval'), (2, 'Approved'), (3, 'Rejected');
INSERT INTO ApprovalStage (STAGEID, NAME) VALUES (1, 'Stage 1'), (2, 'Stage 2'), (3, 'Stage 3');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ApprovalAction', 'RequiresLogin', 'false');

-- The most options a field may have; the category of users' additional fields, and the user
-- templates (users, organization users, technicians) whose attributes they are.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('UDF_Framework', 'Max_Option_Limit', '1000');
INSERT INTO EntityCategories (CATEGORY_ID, NAME, DESCRIPTION) SELECT MAX(CATEGORY_ID) + 1, 'User', 'Fields of users' FROM EntityCategories;
INSERT INTO EntityCategoryConfig (CONFIG_ID, CATEGORY_ID, MAX_FIELDS, TOTAL_FIELDS) SELECT MAX(CONFIG_ID) + 1, (SELECT CATEGORY_ID FROM EntityCategories WHERE NAME = 'User'), 100, 0 FROM EntityCategoryConfig;
INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, CATEGORY_ID) SELECT MAX(ENTITY_ID) + 1, 'user', (SELECT CATEGORY_ID FROM EntityCategories WHERE NAME = 'User') FROM EntityDefinition;
INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, CATEGORY_ID) SELECT MAX(ENTITY_ID) + 1, 'orguser', (SELECT CATEGORY_ID FROM EntityCategories WHERE NAME = 'User') FROM EntityDefinition;
INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, CATEGORY_ID) SELECT MAX(ENTITY_ID) + 1, 'technician', (SELECT CATEGORY_ID FROM EntityCategories WHERE NAME = 'User') FROM EntityDefinition;

-- The statuses of requests, the approval statuses that placeholders name besides those above, and a support group
-- of the technician.
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, STATUSTYPE, STOPTIMER) VALUES (1, 'Open', 'pending', FALSE), (2, 'Onhold', 'pending', TRUE),
	(3, 'Resolved', 'completed', TRUE), (4, 'Closed', 'completed', TRUE), (5, 'Cancelled', 'cancelled', TRUE);
INSERT INTO SupportGroup (GROUPID, GROUPNAME) VALUES (1, 'Service Desk');
INSERT INTO Queue_Technician (QUEUEID, TECHNICIANID) VALUES (1, 2);
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES (4, 'To Be Sent'), (5, 'Pending Clarification');

-- The notification types: the i18n key of each one's text, and whether it is common to all help
-- desks. user-merge and site-association name a key for the others and one for the user who did it.
INSERT INTO NotificationAttributes (NOTIFY_TYPE, MESSAGE_KEY, ISCOMMONNOTIFICATION) VALUES
	('account-locked', 'sdp.notification.account-locked', TRUE),
	('throttle-exceed', 'sdp.notification.throttle-exceed', TRUE),
	('req-count', 'sdp.notification.req-count', TRUE),
	('tech-count', 'sdp.notification.tech-count', TRUE),
	('user-delete', 'sdp.notification.user-delete', TRUE),
	('failed-user-count', 'sdp.notification.failed-user-count', TRUE),
	('user-count', 'sdp.notification.user-count', TRUE),
	('user-count-with-failure', 'sdp.notification.user-count-with-failure', TRUE),
	('domain-error', 'sdp.notification.domain-error', TRUE),
	('user-merge', 'sdp.notification.admin.usermerge,sdp.notification.admin.usermergeself', TRUE),
	('site-association', 'sdp.notification.admin.site,sdp.notification.admin.site', TRUE),
	('broadcast_message', 'sdp.notification.broadcast_message', FALSE),
	('Announcement_ADD', 'sdp.notification.Announcement_ADD', FALSE),
	('Announcement_UPDATE', 'sdp.notification.Announcement_UPDATE', FALSE),
	('dc-announcement-failure', 'sdp.notification.dc-announcement-failure', FALSE),
	('integration-key-before-expiry', 'sdp.notification.integration-key-before-expiry', TRUE),
	('integration-key-after-expired', 'sdp.notification.integration-key-after-expired', TRUE),
	('integration-key-assigned-role-delete', 'sdp.notification.integration-key-assigned-role-delete', TRUE),
	('integration-key-reassign', 'sdp.notification.integration-key-reassign', TRUE),
	('request-notes-mention', 'sdp.notification.request-notes-mention', FALSE),
	('prob-note-mention', 'sdp.notification.prob-note-mention', FALSE),
	('release-notes-mention', 'sdp.notification.release-notes-mention', FALSE),
	('change-notes-mention', 'sdp.notification.change-notes-mention', FALSE),
	('req-approval', 'sdp.notification.req-approval', FALSE),
	('req-approved', 'sdp.notification.req-approved', FALSE),
	('req-rejected', 'sdp.notification.req-rejected', FALSE);
-- The technicians' notification bell: on, its count refreshed every minute; a locked account unlocks after 30 minutes.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('DYNAMICNOTIFICATIONS', 'ISENABLED', 'true');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('DYNAMICNOTIFICATIONS', 'REFRESHINTERVAL', '1');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ACCOUNT_LOCKOUT', 'UNLOCK_INTERVAL', '30');
