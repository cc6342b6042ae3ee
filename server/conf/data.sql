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

-- Requests, their category of additional fields and their one default (not additional) field;
-- and a category of fields for changes, a module that needs a licence.
INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, CATEGORY_ID) VALUES (1, 'request', 1);
INSERT INTO ColumnAliases (COLUMNALIASESID, API_NAME, ALIASNAME, FIELD_TYPE, TABLENAME, COLUMNNAME, CATEGORY_ID, IS_UDF)
	VALUES (1, 'subject', 'sdp.common.title', 'Single Line', 'Request', 'SUBJECT', 1, FALSE);
INSERT INTO EntityFieldMapping (ENTITY_ID, FIELD_ID) VALUES (1, 1);
INSERT INTO EntityCategories (CATEGORY_ID, NAME, DESCRIPTION) VALUES (2, 'Change', 'Fields of changes');
INSERT INTO EntityCategoryConfig (CONFIG_ID, CATEGORY_ID, MAX_FIELDS, TOTAL_FIELDS) VALUES (2, 2, 100, 0);
