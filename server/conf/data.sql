-- Seed data: the default help desk, a first administrator (password admin), a technician
-- without the SDAdmin role (password technician), a user who may not generate API keys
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
INSERT INTO SDAuthorizedRole (SDROLEID, ACCOUNT_ID, ROLE_ID, HELPDESKID) VALUES (3, 3, 2, 1);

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

-- The most options a field may have; the category of users' additional fields, and the user
-- templates (users, organization users, technicians) whose attributes they are.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('UDF_Framework', 'Max_Option_Limit', '1000');
INSERT INTO EntityCategories (CATEGORY_ID, NAME, DESCRIPTION) SELECT MAX(CATEGORY_ID) + 1, 'User', 'Fields of users' FROM EntityCategories;
INSERT INTO EntityCategoryConfig (CONFIG_ID, CATEGORY_ID, MAX_FIELDS, TOTAL_FIELDS) SELECT MAX(CONFIG_ID) + 1, (SELECT CATEGORY_ID FROM EntityCategories WHERE NAME = 'User'), 100, 0 FROM EntityCategoryConfig;
INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, CATEGORY_ID) SELECT MAX(ENTITY_ID) + 1, 'user', (SELECT CATEGORY_ID FROM EntityCategories WHERE NAME = 'User') FROM EntityDefinition;
INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, CATEGORY_ID) SELECT MAX(ENTITY_ID) + 1, 'orguser', (SELECT CATEGORY_ID FROM EntityCategories WHERE NAME = 'User') FROM EntityDefinition;
INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, CATEGORY_ID) SELECT MAX(ENTITY_ID) + 1, 'technician', (SELECT CATEGORY_ID FROM EntityCategories WHERE NAME = 'User') FROM EntityDefinition;
