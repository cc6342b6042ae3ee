-- Seed data: the default help desk and a first administrator.

INSERT INTO HelpDesk (HELPDESKID, NAME, STATUS, ISDEFAULT) VALUES (1, 'Default Desk', 'Active', TRUE);

INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'SDAdmin');

INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'administrator');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (1, 1, 'administrator', '-');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (1, 1);
INSERT INTO SDAuthorizedRole (SDROLEID, ACCOUNT_ID, ROLE_ID, HELPDESKID) VALUES (1, 1, 1, 1);
