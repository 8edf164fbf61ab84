-- Stand-in for the host platform: its demo data, run on the embedded H2 database after login-schema.sql.
-- Host: tenants and their data centers (kd.bos.dc.utils.AccountUtils). fid of t_host_account is the account id;
-- fsourcetypes: comma list of admitted user source types (AccountType codes: 0 public cloud, 1 private cloud,
-- 2 self-created, 3 third party); fssoplugin: class of the third-party SSO plug-in; finitversion: product version the
-- data center was set up with (InitailVersionServiceHelper).
CREATE TABLE IF NOT EXISTS t_host_tenant (fid VARCHAR(64) PRIMARY KEY, fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_host_account (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), ftenantid VARCHAR(64), fisdefault CHAR(1) DEFAULT '0', feid VARCHAR(100), fsourcetypes VARCHAR(100) DEFAULT '2', fssoplugin VARCHAR(500), fkeyfile VARCHAR(4000), fdocdomain VARCHAR(500), finitversion INT DEFAULT 0);
-- Host: LTPA token settings per data center (LoginMCService)
CREATE TABLE IF NOT EXISTS t_host_ltpaparam (faccountid VARCHAR(64) PRIMARY KEY, fsecret VARCHAR(1000), fexpiration VARCHAR(50), fislmbcsencode VARCHAR(10));
-- Host: system parameters besides the app parameters of t_bas_sysparameter (kd.bos.servicehelper.parameter.HostParameters):
-- custom parameters by key, public parameters by parameter form and key (e.g. bos_fileserverconfig, enable_switch_bizpartner,
-- enable_new_portal)
CREATE TABLE IF NOT EXISTS t_host_customparam (fkey VARCHAR(200) PRIMARY KEY, fvalue VARCHAR(4000));
CREATE TABLE IF NOT EXISTS t_host_publicparam (fformid VARCHAR(100), fkey VARCHAR(200), fvalue VARCHAR(4000), PRIMARY KEY (fformid, fkey));
-- Host: languages enabled for login (InteServiceHelper), business partners of users (UserServiceHelper), message
-- templates of the message center (MessageCenterServiceHelper; fcontent JSON such as {"emailTitle":..,"emailContent":..})
CREATE TABLE IF NOT EXISTS t_host_language (fnumber VARCHAR(20) PRIMARY KEY, fname VARCHAR(100), fisdefault CHAR(1) DEFAULT '0', fenable CHAR(1) DEFAULT '1', fseq INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_host_bizpartneruser (fuserid BIGINT, fbizpartnerid BIGINT, fseq INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_host_msgtemplate (fid BIGINT AUTO_INCREMENT PRIMARY KEY, fmsgtype VARCHAR(50), fchannel VARCHAR(50), fscene VARCHAR(100), fentity VARCHAR(100), flang VARCHAR(20), fcontent CLOB);
-- Host: forms known to the form service (kd.bos.service.FormService): app of the form, guest access ('1' admits guests)
CREATE TABLE IF NOT EXISTS t_host_form (fformid VARCHAR(100) PRIMARY KEY, fappid VARCHAR(50), fguestaccess CHAR(1) DEFAULT '0');
-- Demo data: tenant "demo" with its default data center 100001 (self-created users)
MERGE INTO t_host_tenant (fid, fname) KEY (fid) VALUES ('demo', 'Demo');
MERGE INTO t_host_account (fid, fnumber, fname, ftenantid, fisdefault, fsourcetypes, finitversion) KEY (fid) VALUES ('100001', '100001', 'Demo account', 'demo', '1', '2', 0);
MERGE INTO t_host_language (fnumber, fname, fisdefault, fenable, fseq) KEY (fnumber) VALUES ('zh_CN', '简体中文', '1', '1', 1);
MERGE INTO t_host_language (fnumber, fname, fisdefault, fenable, fseq) KEY (fnumber) VALUES ('en_US', 'English', '0', '1', 2);
-- Demo data: users of data center 100001 (LoginUserService). Passwords (administrator: Admin@123456, demo: Demo@123456)
-- are stored as SHA-256 hex of (user id + password), i.e. PasswordEncryptUtil.getEncryptePasswordWithSalt(password,
-- LoginUtils.getCorrectUserIDSalt(fid)), also the one entry of the password history; fpswstrategyid 0 = the default
-- password strategy below.
MERGE INTO t_sec_user (fid, fnumber, fname, ftruename, fphone, femail, fenable, fusertype) KEY (fid) VALUES (1, 'administrator', 'Administrator', 'Administrator', '13800000001', 'admin@example.com', '1', '1');
MERGE INTO t_sec_user_u (fid, fusername, fisforbidden, fisactived, fpassword, fpswhisstr, fpsweffectivedate, fislocked, ferrcount, fpswstrategyid) KEY (fid) VALUES (1, 'administrator', '0', '1', 'a5db0dc7e01ff5aa3648b72ece4cc2fe581ead13f7741931744fc14dd39ea704', 'a5db0dc7e01ff5aa3648b72ece4cc2fe581ead13f7741931744fc14dd39ea704', CURRENT_TIMESTAMP, '0', 0, 0);
MERGE INTO t_sec_user (fid, fnumber, fname, ftruename, fphone, femail, fenable, fusertype) KEY (fid) VALUES (100, 'demo', 'Demo', 'Demo', '13800000002', 'demo@example.com', '1', '1');
MERGE INTO t_sec_user_u (fid, fusername, fisforbidden, fisactived, fpassword, fpswhisstr, fpsweffectivedate, fislocked, ferrcount, fpswstrategyid) KEY (fid) VALUES (100, 'demo', '0', '1', '370b3033fd5adb9355a7cb72daea0862074b56f1d5abb6a041b46bfd8959de81', '370b3033fd5adb9355a7cb72daea0862074b56f1d5abb6a041b46bfd8959de81', CURRENT_TIMESTAMP, '0', 0, 0);
-- user expired (Expired@123456), whose password was set 100 days ago: expired under the default strategy
MERGE INTO t_sec_user (fid, fnumber, fname, ftruename, fphone, femail, fenable, fusertype) KEY (fid) VALUES (101, 'expired', 'Expired', 'Expired', '13800000003', 'expired@example.com', '1', '1');
MERGE INTO t_sec_user_u (fid, fusername, fisforbidden, fisactived, fpassword, fpswhisstr, fpsweffectivedate, fislocked, ferrcount, fpswstrategyid) KEY (fid) VALUES (101, 'expired', '0', '1', '0f442ff6c4a42f1f5703b03bf8ae81ded605433d906ac958fd6a2271119c149b', '0f442ff6c4a42f1f5703b03bf8ae81ded605433d906ac958fd6a2271119c149b', DATEADD('DAY', -100, CURRENT_TIMESTAMP), '0', 0, 0);
-- Default password strategy (PswStrategyService): at least 8 characters of 3 kinds, not one of the last 3 passwords,
-- valid 90 days (warned 7 days before), 5 wrong tries lock the account for 30 minutes, the login page asks for a verification code from the 3rd wrong try on, password login.
MERGE INTO t_sec_pswstrategy (fid, fnumber, fname, fisdefault, fminlength, fmaxlength, fcharkinds, fhistorycount, fvaliddays, fwarndays, flockcount, flockminutes, fvercodectrl, floginoptions, fneedverifycode) KEY (fid) VALUES (1, 'default', 'Default', '1', 8, 20, 3, 3, 90, 7, 5, 30, 3, '1', '1');
-- Demo data: third-party app "demo_app" of data center 100001 (AppsService, ThirdAPIAPPUtils, the open-API gateway's
-- ApiAuthServiceImpl); secret DemoApp@Secret1 (fsyspwd in clear text, as LoginUtils.checkPassword and the host both
-- read it); the app acts for administrator (t_bas_open3rdapps_user).
MERGE INTO t_bas_open3rdapps (fid, fnumber, fname, fsyspwd, fenable) KEY (fid) VALUES (1001, 'demo_app', 'Demo app', 'DemoApp@Secret1', '1');
MERGE INTO t_bas_open3rdapps_user (fid, fappid, fuserid) KEY (fid) VALUES (1, 1001, 1);
-- Demo data: management-console user mcadmin / Mc@123456 (MCLoginUserService; fpassword is the unsalted SHA-256 hex)
MERGE INTO t_mc_user (fid, fnumber, fpassword, fphone, ftruename, fenable) KEY (fid) VALUES (9001, 'mcadmin', '711792911bd6911c653024ed9730ea08c2a97965433744bb0584a2940246b8b1', '13800000009', 'MC Admin', '1');
-- Demo data: the tenant's SMS channel, on, with its signature per language (MessageUtils.getSignature)
MERGE INTO t_msg_channel (fid, fnumber, fenable, fmobileappconfig) KEY (fid) VALUES (1, 'sms', '1', '{"signature":"{\"zh_CN\":\"演示平台\",\"en_US\":\"Demo\"}"}');
-- Demo data: LTPA single sign-on of data center 100001 (LtpaTokenManager): the shared key (Base64) an outside LTPA issuer
-- signs tokens with, tokens valid 30 minutes, user names UTF-8. No tenant property or custom parameter
-- bos_svc_ltpa_auth_config is set, so LtpaTokenManager takes the key from the data center's own fsecret.
MERGE INTO t_host_ltpaparam (faccountid, fsecret, fexpiration, fislmbcsencode) KEY (faccountid) VALUES ('100001', 'Nty+L5xbbrAi1HqZhRzNJCELXq4DYArg', '30', 'false');
-- Demo data: third-party SSO between two data centers of this host (MultiTenantSSOAuth). Tenant "sso" with data center
-- 100002 admits third-party users only (fsourcetypes '3', plug-in MultiTenantSSOAuth) and signs them in through data
-- center 100001: there it is the open-API app "sso_sp" (secret SsoSp@Secret1, stored as SHA-256 hex) acting for
-- administrator; its SSO configuration (t_bas_thirdssoconfig) names the other data center's address, app, secret and
-- the user the app signs in as, and matches users by user name (fuserflag 0).
MERGE INTO t_host_tenant (fid, fname) KEY (fid) VALUES ('sso', 'SSO demo');
MERGE INTO t_host_account (fid, fnumber, fname, ftenantid, fisdefault, fsourcetypes, fssoplugin, finitversion) KEY (fid) VALUES ('100002', '100002', 'SSO demo account', 'sso', '1', '3', 'kd.bos.login.sso.MultiTenantSSOAuth', 0);
MERGE INTO t_bas_open3rdapps (fid, fnumber, fname, fsyspwd, fenable) KEY (fid) VALUES (1002, 'sso_sp', 'SSO demo account 100002', 'c154cb17ffe1ac08429f1d0827666a9fb53487f3524ebb4f99d54c5a19a48231', '1');
MERGE INTO t_bas_open3rdapps_user (fid, fappid, fuserid) KEY (fid) VALUES (1002, 1002, 1);
MERGE INTO t_bas_thirdssoconfig (fid, furl, fappid, faccountid, fappsecret, fthirduser, fuserflag, fisdefault, fenable) KEY (fid) VALUES (1, 'http://127.0.0.1:8080/ierp', 'sso_sp', '100001', 'SsoSp@Secret1', 'administrator', '0', '1', '1');
-- Demo data: Yunzhijia scan login. Tenant "yzj" with data center 100003 takes its users from the private-cloud Yunzhijia
-- network 20003 (fsourcetypes '1', feid); administrator's openid in that network (fopenid) binds the two.
MERGE INTO t_host_tenant (fid, fname) KEY (fid) VALUES ('yzj', 'Yunzhijia demo');
MERGE INTO t_host_account (fid, fnumber, fname, ftenantid, fisdefault, feid, fsourcetypes, finitversion) KEY (fid) VALUES ('100003', '100003', 'Yunzhijia demo account', 'yzj', '1', '20003', '1', 0);
UPDATE t_sec_user SET fopenid = '5f0c2a7e9d4b11ef8a3d0242ac120002' WHERE fid = 1;
-- Demo data: the WeCom (企业微信) app of data center 100001 (corp ww7d1c5e9a3b2f4068, app 1000002, secret in clear text
-- as WxqyhAuthtication reads it), used for in-app login and QR scan login (WxWorkConfigService); the built-in WeCom
-- login plug-in (imtype 3) on; the WeCom member WeComAdmin bound to administrator (bas_immapping, imtype 3, openid = WeCom user id).
MERGE INTO bos_wxqy_config (fid, fcorpid, fagentid, fcorpsecret, fenable) KEY (fid) VALUES (1, 'ww7d1c5e9a3b2f4068', '1000002', 'WeComApp@Secret1', TRUE);
MERGE INTO bos_thirdapp_plugin (fid, fimtype, fpluginconfig) KEY (fid) VALUES (3, 3, '1');
MERGE INTO t_bas_immapping (fid, fuserid, fopenid, fimtype, fcorpid) KEY (fid) VALUES (3001, 1, 'WeComAdmin', 3, 'ww7d1c5e9a3b2f4068');
-- Demo data: the callback settings of that WeCom app, common parameters of data center 100001 (bos_base_parameter):
-- the Token and EncodingAESKey that ApiInterfaceAction.weChatCallBack checks WeCom's signed, encrypted calls with,
-- and the DingTalk corp id (ddcorpid) of the in-app login below.
MERGE INTO t_bas_sysparaconsole (fid, fappid, fformid) KEY (fid) VALUES (3101, '83bfebc8000037ac', 'bos_base_parameter');
MERGE INTO t_bas_sysparameter (fid, fparamid, forgid, fviewtypeid, fdata) KEY (fid) VALUES (3101, 3101, 100000, '15', '{"qywxh_stoken":"WeComCallback1","qywxh_aes_key":"LwFZjN8Pxt+4AZtChj8JgfHDzixw1vpCSPSFVIdlDys","ddcorpid":"dingdemocorp0001"}');
-- Demo data: in-app login of data center 100001 from DingTalk, Feishu and WeLink (LoginFilter → ThirdAppsServiceImpl;
-- open APIs: the stand-ins under /outside, kd.bos.launcher.outside). The built-in login plug-ins of integration types 2
-- DingTalk, 4 WeLink and 6 Feishu (bos_thirdapp_plugin); the DingTalk app (appkey, secret; also the one whose JS-API
-- signature the login page gets); the Feishu app (app id, secret)
-- and the WeLink app (client_id, secret) as enterprise app configs. Contacts are mapped to users by phone (DingTalk,
-- Feishu, WeLink) or e-mail (WeLink contacts without a phone; DingTalk with login type "email").
MERGE INTO bos_thirdapp_plugin (fid, fimtype, fpluginconfig) KEY (fid) VALUES (2, 2, '1');
MERGE INTO bos_thirdapp_plugin (fid, fimtype, fpluginconfig) KEY (fid) VALUES (4, 4, '1');
MERGE INTO bos_thirdapp_plugin (fid, fimtype, fpluginconfig) KEY (fid) VALUES (6, 6, '1');
MERGE INTO t_bas_dingding (fid, fappkey, fappsecret, fenable) KEY (fid) VALUES (1, 'dingdemoappkey01', 'DingDemo@Secret1', '1');
MERGE INTO t_bas_thirdappsconfig (fid, fcorpid, fcorpsecret, fimtype, fenable) KEY (fid) VALUES (6, 'cli_demofeishu0001', 'FeishuDemo@Secret1', 6, '1');
MERGE INTO t_bas_thirdappsconfig (fid, fcorpid, fcorpsecret, fimtype, fenable) KEY (fid) VALUES (4, '20230001welinkdemo', 'WeLinkDemo@Secret1', 4, '1');
-- Demo data: Yunzhijia public cloud. Tenant "yzjpub" with data center 100020 takes its users from the public-cloud
-- Yunzhijia network 20020 (fsourcetypes '0'); users are bound by their openid (administrator's, above) or their
-- passport uid (fuid: demo's is 880020020, the cloud passport account 13800000002 of outside-data.json).
MERGE INTO t_host_tenant (fid, fname) KEY (fid) VALUES ('yzjpub', 'Yunzhijia public cloud demo');
MERGE INTO t_host_account (fid, fnumber, fname, ftenantid, fisdefault, feid, fsourcetypes, finitversion) KEY (fid) VALUES ('100020', '100020', 'Yunzhijia public cloud demo account', 'yzjpub', '1', '20020', '0', 0);
UPDATE t_sec_user SET fuid = '880020020' WHERE fid = 100;
-- Host: developers of the cloud developer community who signed in through it (kd.bos.cloudcommunity.api.CloudCommunityService)
CREATE TABLE IF NOT EXISTS t_host_clouddeveloper (fuid BIGINT PRIMARY KEY, fnickname VARCHAR(255), fmobile VARCHAR(50), femail VARCHAR(100), favatar VARCHAR(500), fmodifytime TIMESTAMP);
-- Demo data: the common developer user that CloudDeveloperManage signs the community's developers in as (found by its
-- mobile: setting <tenantId>_login_cloud_developer_mobile, default 17299999999); no password.
MERGE INTO t_sec_user (fid, fnumber, fname, ftruename, fphone, fenable, fusertype) KEY (fid) VALUES (200, 'clouddeveloper', 'Cloud Developer', 'Cloud Developer', '17299999999', '1', '1');
MERGE INTO t_sec_user_u (fid, fusername) KEY (fid) VALUES (200, 'clouddeveloper');
-- Demo data: LDAP password login. Data center 100004 of tenant demo admits self-created and LDAP users (fsourcetypes
-- '2,4'); its common parameters ldap_url and ldap_user_dn name the directory the launcher starts on this machine
-- (outside-data.json) and the DN a user name binds as. User ldapuser has no password here: the directory's counts.
MERGE INTO t_host_account (fid, fnumber, fname, ftenantid, fisdefault, fsourcetypes, finitversion) KEY (fid) VALUES ('100004', '100004', 'LDAP demo account', 'demo', '0', '2,4', 0);
MERGE INTO t_bas_sysparaconsole (fid, fappid, fformid) KEY (fid) VALUES (3102, '83bfebc8000037ac', 'bos_base_parameter');
MERGE INTO t_bas_sysparameter (fid, fparamid, forgid, fviewtypeid, fdata) KEY (fid) VALUES (3102, 3102, 100000, '15', '{"ldap_url":"ldap://localhost:10389","ldap_user_dn":"uid={0},dc=example,dc=com"}');
MERGE INTO t_sec_user (fid, fnumber, fname, ftruename, fenable, fusertype) KEY (fid) VALUES (201, 'ldapuser', 'Ldap User', 'Ldap User', '1', '1');
MERGE INTO t_sec_user_u (fid, fusername, fpsweffectivedate) KEY (fid) VALUES (201, 'ldapuser', CURRENT_TIMESTAMP);
-- Demo data: the tenant's mail channel (ResetPasswordAction mails the reset link through it): an SMTP server on this
-- machine, port 2525, plain SMTP, with login mailer / Mail@123456
MERGE INTO t_msg_channel (fid, fnumber, fname, fcategory, fenable, fsmtphost, fsmtpport, fusername, fpassword, ffromaccount, ffromusername, fdomain, fauth, fmobileappconfig) KEY (fid) VALUES (2, 'email', 'Mail', 'email', '1', 'localhost', '2525', 'mailer', 'Mail@123456', 'noreply@example.com', 'Demo platform', '', '1', '{"smtpProtocol":"none"}');
-- Host: attachments of metadata objects by their primary key (FormService.getAttachmentUrlsByPkId), in fseq order:
-- where to download each (furl), its file name and type ('zip' packages are unpacked)
CREATE TABLE IF NOT EXISTS t_host_attachment (fpkid VARCHAR(64), fseq INT DEFAULT 0, furl VARCHAR(1000), fname VARCHAR(255), ftype VARCHAR(20));
-- Demo data: the custom login-page template "demo_login" of data center 100001 (ApiInterfaceAction.getDetailByPath,
-- /ierp/kdctlres/demo_login/<file>); its package login.js + login.css, packed by the host's file server (FileServerServlet)
-- from stubs/src/main/resources/fileserver/demo-login-template/
MERGE INTO t_meta_ctlschema (fid, fschemaid, fversion) KEY (fid) VALUES (1001, 'demo_login', '1.0');
MERGE INTO t_host_attachment (fpkid, fseq, furl, fname, ftype) KEY (fpkid, fseq) VALUES ('1001', 1, 'http://localhost:8080/fileserver/demo-login-template.zip', 'demo-login-template.zip', 'zip');
-- Demo data: two forms of the form service: demo_guest_form admits guests (?userId=Guest&formId=demo_guest_form),
-- demo_member_form does not
MERGE INTO t_host_form (fformid, fappid, fguestaccess) KEY (fformid) VALUES ('demo_guest_form', 'bos', '1');
MERGE INTO t_host_form (fformid, fappid, fguestaccess) KEY (fformid) VALUES ('demo_member_form', 'bos', '0');
-- Host: default parameters (DefaultParameterService, type 1; key and value Base64 written backwards): the user and
-- password of the platform's system database on this machine's MariaDB (cosmic_sys_dbUser cosmic,
-- cosmic_sys_dbPassword Cosmic@123456), read by the installer's management-console step (MCInstall)
MERGE INTO t_bas_default_params (fid, fparam_key, fparam_value, fparam_type) KEY (fid) VALUES (1, '=IXZzVlYk91c5N3XjlWbz92Y', 'jlWbz92Y', '1');
MERGE INTO t_bas_default_params (fid, fparam_key, fparam_value, fparam_type) KEY (fid) VALUES (2, 'kJ3b3N3chBlYk91c5N3XjlWbz92Y', '==gN1QzMyEDQjlWbz92Q', '1');
