-- Seed data: the default help desk, a first administrator (password admin), a technician
-- without the SDAdmin role (password technician) and the settings the security checks read.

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
