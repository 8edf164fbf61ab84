-- WeCom (企业微信) apps: in-app login (WxqyhAuthtication) and QR scan login (WxWorkConfigService)
CREATE TABLE IF NOT EXISTS bos_wxqy_config (fid BIGINT PRIMARY KEY, fcorpid VARCHAR(100), fagentid VARCHAR(100), fcorpsecret VARCHAR(255), fenable BOOLEAN DEFAULT TRUE);
-- Third-party (open API) apps of a data center and the users each app may act for (AppsService)
CREATE TABLE IF NOT EXISTS t_bas_open3rdapps (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fsyspwd VARCHAR(255), fenable CHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS t_bas_open3rdapps_user (fid BIGINT PRIMARY KEY, fappid BIGINT, fuserid BIGINT);
-- Share links (entity bos_svc_share): no-code form shares (NoCodeShareSerivce, fsharetype '0') and kdshare.do links
-- (ShareUrlService, fsharetype '1', fsharecontext_tag = JSON {formId, shareUserId, langName}). Times are epoch ms;
-- url / expiretime mirror furl / fexpiretime for the given SQL.
CREATE TABLE IF NOT EXISTS t_bas_share_url (fid BIGINT PRIMARY KEY, furl VARCHAR(1000), fname VARCHAR(255), fexpiretime BIGINT, fsharetime BIGINT, fstate CHAR(1) DEFAULT '0', fsharetype CHAR(1) DEFAULT '0', fsharecontext VARCHAR(2000), fsharecontext_tag CLOB, url VARCHAR(1000) GENERATED ALWAYS AS (furl), expiretime TIMESTAMP WITH TIME ZONE GENERATED ALWAYS AS (DATEADD(MILLISECOND, fexpiretime, TIMESTAMP WITH TIME ZONE '1970-01-01 00:00:00+00')));
-- Application / login operation log (LoginLogConsumer writes login and kick-out rows; LoginLogUtils.addAppLog writes
-- verification-code operations). Ids are strings built by the writers (user id + epoch ms).
CREATE TABLE IF NOT EXISTS t_log_app (fid VARCHAR(64) PRIMARY KEY, fuserid VARCHAR(64), fbizappid VARCHAR(64), fbizobjid VARCHAR(100), forgid VARCHAR(64), foptime TIMESTAMP, fclienttype VARCHAR(64), fclientip VARCHAR(100), farchivetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_log_app_l (fpkid VARCHAR(72) PRIMARY KEY, fid VARCHAR(64), flocaleid VARCHAR(20), fopname VARCHAR(255), fopdescription VARCHAR(2000), fclientname VARCHAR(255));
-- Third-party app (DingTalk 2, WeCom 3, Feishu 6, ...) login failures (ThirdAppLogUtils)
CREATE TABLE IF NOT EXISTS t_log_thirdapp (fid VARCHAR(64) PRIMARY KEY, fthirdtype BIGINT, fcorpid VARCHAR(100), fagentid VARCHAR(100), ferrorcode VARCHAR(50), fresourceid VARCHAR(100), fmessage VARCHAR(2000), furl VARCHAR(1000), fclientip VARCHAR(100), fcreatetime TIMESTAMP);
-- Users (entity bos_user = t_sec_user + t_sec_user_u joined on fid): main fields in t_sec_user, login and security
-- fields in t_sec_user_u. fpassword (and each entry of the comma list fpswhisstr) =
-- PasswordEncryptUtil.getEncryptePasswordWithSalt(password, LoginUtils.getCorrectUserIDSalt(fid)).
-- fislocked/ferrcount/flockdate: password-strategy lock (PswStrategyService); fpswstrategyid 0 = default strategy.
CREATE TABLE IF NOT EXISTS t_sec_user (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), ftruename VARCHAR(255), fphone VARCHAR(50), femail VARCHAR(100), fenable CHAR(1) DEFAULT '1', fusertype VARCHAR(10) DEFAULT '1', fuid VARCHAR(64), fopenid VARCHAR(100), fbizpartnerid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_sec_user_u (fid BIGINT PRIMARY KEY, fusername VARCHAR(100), fisforbidden CHAR(1) DEFAULT '0', fisactived CHAR(1) DEFAULT '1', fpassword VARCHAR(255), fpswhisstr VARCHAR(4000), fpsweffectivedate TIMESTAMP, fislocked CHAR(1) DEFAULT '0', ferrcount INT DEFAULT 0, flockdate TIMESTAMP, fpswstrategyid BIGINT DEFAULT 0, flastloginip VARCHAR(100), flastlogintime TIMESTAMP);
-- A user's departments (IpControlService, LoginUserService: forgid = first department)
CREATE TABLE IF NOT EXISTS t_sec_userposition (fid BIGINT, fdptid BIGINT);
-- Login IP rules per user or department (IpControlService); fip: comma list of IPs / ranges
CREATE TABLE IF NOT EXISTS t_sec_ipcontrol (fid BIGINT PRIMARY KEY, fuserid BIGINT, fdepartmentid BIGINT, fip VARCHAR(1000), fenable CHAR(1) DEFAULT '1');
-- Password strategies (PswStrategyService). fisdefault '1': used by users without fpswstrategyid. Length / character
-- kinds (of digit, lower, upper, other) / history count / valid days (0 never expires) / warn days before expiry /
-- wrong tries that lock (0 never) / lock minutes (0 until reset) / wrong tries before the verification code (0 never) /
-- floginoptions ('1' password, '2' '3' with a second factor, '4' e-mail code) / fneedverifycode on password change.
CREATE TABLE IF NOT EXISTS t_sec_pswstrategy (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fisdefault CHAR(1) DEFAULT '0', fminlength INT DEFAULT 6, fmaxlength INT DEFAULT 0, fcharkinds INT DEFAULT 1, fhistorycount INT DEFAULT 0, fvaliddays INT DEFAULT 0, fwarndays INT DEFAULT 0, flockcount INT DEFAULT 0, flockminutes INT DEFAULT 0, fvercodectrl INT DEFAULT 0, floginoptions VARCHAR(10) DEFAULT '1', fneedverifycode CHAR(1) DEFAULT '0');
-- Management-console users (MCLoginUserService); fpassword = PasswordEncryptUtil.getEncryptePasswordWithSalt(password)
CREATE TABLE IF NOT EXISTS t_mc_user (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fpassword VARCHAR(255), fphone VARCHAR(50), ftruename VARCHAR(255), fenable CHAR(1) DEFAULT '1');
-- Login configuration: login page settings (LoginConfigParamService), per-user portal choice (NewPortalService),
-- default parameters (DefaultParameterService), system parameters as JSON per form (ConfigureationService)
CREATE TABLE IF NOT EXISTS t_bas_login_config (fid BIGINT PRIMARY KEY, fkey VARCHAR(200), fvalue VARCHAR(4000), fis_syn_common CHAR(1) DEFAULT '0', flocaleid VARCHAR(20) DEFAULT 'zh_CN');
CREATE TABLE IF NOT EXISTS t_bas_user_paras_config (fuserid BIGINT PRIMARY KEY, fusenewportal VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_bas_default_params (fid BIGINT PRIMARY KEY, fparam_key VARCHAR(1000), fparam_value VARCHAR(4000), fparam_type VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_bas_sysparaconsole (fid BIGINT PRIMARY KEY, fappid VARCHAR(50), fformid VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_bas_sysparameter (fid BIGINT PRIMARY KEY, fparamid BIGINT, forgid BIGINT, fviewtypeid VARCHAR(20), fsubsystem VARCHAR(200), fdata CLOB);
-- Third-party integration (ThirdAppService): enterprise app configs per integration type (fimtype 2 DingTalk, 3 WeCom,
-- 4 WeLink, 6 Feishu, 0 the sky app), openid -> user mappings, WeCom base data (also WxqyhUtils), third-party SSO
-- servers (MultiTenantSSOAuth; fuserflag 0 user name, 1 mobile, 2 e-mail, 3 work number)
CREATE TABLE IF NOT EXISTS t_bas_thirdappsconfig (fid BIGINT PRIMARY KEY, fcorpid VARCHAR(100), fcorpsecret VARCHAR(255), fagentid VARCHAR(100), fimtype BIGINT, fenable CHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS t_bas_immapping (fid BIGINT PRIMARY KEY, fuserid BIGINT, fopenid VARCHAR(255), fencryopenid VARCHAR(255), fimtype BIGINT, fcorpid VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_bas_wxqyh (fid BIGINT PRIMARY KEY, fcorpid VARCHAR(100), fcorpsecret VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bas_thirdssoconfig (fid BIGINT PRIMARY KEY, furl VARCHAR(1000), fappid VARCHAR(100), faccountid VARCHAR(100), fappsecret VARCHAR(500), fthirduser VARCHAR(100), fuserflag CHAR(1) DEFAULT '0', fisdefault CHAR(1) DEFAULT '0', fenable CHAR(1) DEFAULT '1');
-- Privacy policies (entity bos_privacy_policy, PrivacyPolicyService): ftype '1' user agreement, '2' privacy policy;
-- fstatus '1' published; flocale 0 = any language, else a language whose number is flocale_number (likewise the
-- country); fcontent_tag the text shown. Signing records (bos_user_privacy_record): fopflag '1' signed, fsynstatus '1'
-- queued for upload to the resource cloud.
CREATE TABLE IF NOT EXISTS bos_privacy_policy (fid BIGINT PRIMARY KEY, ftype CHAR(1), fstatus CHAR(1) DEFAULT '0', fversion VARCHAR(50), flocale BIGINT DEFAULT 0, flocale_number VARCHAR(20), fcountry BIGINT DEFAULT 0, fcountry_number VARCHAR(20), fcontent_tag CLOB);
CREATE TABLE IF NOT EXISTS bos_user_privacy_record (fid BIGINT PRIMARY KEY, fuserid BIGINT, fprivacypolicyid BIGINT, foptime TIMESTAMP, fclienttype VARCHAR(50), fcountry VARCHAR(50), flocaleid VARCHAR(20), foptype VARCHAR(10), fopflag CHAR(1), fsynstatus CHAR(1) DEFAULT '0');
-- SMS signatures per language (entity bos_sms_signature, KDSMSSender); fstatus '1' enabled
CREATE TABLE IF NOT EXISTS bos_sms_signature (fid BIGINT PRIMARY KEY, fname VARCHAR(255), fsignid VARCHAR(100), flocale BIGINT DEFAULT 0, flocale_number VARCHAR(20), fstatus CHAR(1) DEFAULT '1');
-- Login plug-ins of third-party apps (entity bos_thirdapp_plugin, ThirdAppsServiceImpl): fimtype integration type
-- (2 DingTalk, 3 WeCom, 4 WeLink, 6 Feishu); fpluginconfig '1' the built-in plug-in of the type, '2' the class fpluginname
CREATE TABLE IF NOT EXISTS bos_thirdapp_plugin (fid BIGINT PRIMARY KEY, fimtype BIGINT, fpluginconfig CHAR(1) DEFAULT '1', fpluginname VARCHAR(500));
-- Form routes of a third-party light app (entity third_app_route_schemes, FormRouteServiceImpl): web and mobile source
-- form numbers and the forms opened instead
CREATE TABLE IF NOT EXISTS third_app_route_schemes (fid BIGINT PRIMARY KEY, fthirdappid VARCHAR(100), fenable CHAR(1) DEFAULT '1', fsourceform_number VARCHAR(100), fdestform_number VARCHAR(100), fmobilesourceform_number VARCHAR(100), fmobiledestform_number VARCHAR(100));
-- WeCom apps of the cloud-service suite (entity cts_wxqyh, WxqyhAuthStrategy)
CREATE TABLE IF NOT EXISTS cts_wxqyh (fid BIGINT PRIMARY KEY, fcorpid VARCHAR(100), fagentid VARCHAR(100), fcorpsecret VARCHAR(255));
-- Message channels (entity msg_channel, ResetPasswordAction mail; SmsService by fnumber, e.g. 'sms'): fcategory e.g.
-- 'email' / 'sms'; fenable '1' on; SMTP settings for mail; fmobileappconfig the channel's JSON settings (SMS signature)
CREATE TABLE IF NOT EXISTS t_msg_channel (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255), fcategory VARCHAR(50), fenable CHAR(1) DEFAULT '0', fsmtphost VARCHAR(255), fsmtpport VARCHAR(10), fusername VARCHAR(255), fpassword VARCHAR(500), ffromaccount VARCHAR(255), ffromusername VARCHAR(255), fdomain VARCHAR(255), fauth CHAR(1) DEFAULT '1', fmobileappconfig CLOB, fcreatedate TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
-- DingTalk apps (entity bos_dingding_config, DDUtils)
CREATE TABLE IF NOT EXISTS t_bas_dingding (fid BIGINT PRIMARY KEY, fappkey VARCHAR(100), fappsecret VARCHAR(255), fenable CHAR(1) DEFAULT '1');
-- Licences (LicenseService, ResetPasswordAction). Kept empty here: this host grants no licence.
CREATE TABLE IF NOT EXISTS t_lic_license (fid BIGINT PRIMARY KEY, fprodinstcode VARCHAR(100), fexpdate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_lic_licensedetail (fid BIGINT PRIMARY KEY, fgroupid BIGINT, ftotalcount INT DEFAULT 0);
-- Open API services (OpenApiService): fallowguest '1' callable without login; furlformat the path under /kapi
CREATE TABLE IF NOT EXISTS t_open_apiservice (fid BIGINT PRIMARY KEY, furl VARCHAR(1000), furlformat VARCHAR(1000), fallowguest CHAR(1) DEFAULT '0', fenable CHAR(1) DEFAULT '1');
-- Control schemas and their files (SchemaService)
CREATE TABLE IF NOT EXISTS t_meta_ctlschema (fid BIGINT PRIMARY KEY, fschemaid VARCHAR(100), fversion VARCHAR(50), fpreviewimg CLOB);
CREATE TABLE IF NOT EXISTS t_meta_ctlschemadetail (fid BIGINT, fentryid BIGINT, fseq INT, ffilecontent CLOB, ffilecontent_tag CLOB, ffiletype VARCHAR(50), ffilename VARCHAR(255), ffilefullpath VARCHAR(1000));
-- Management console database (MCInstall, MCService): common and own settings (names in t_mc_selfconf_l.fkey), database
-- connections, environment, machines
CREATE TABLE IF NOT EXISTS t_mc_commonconf (fid BIGINT PRIMARY KEY, fnumber VARCHAR(200), fvalue CLOB);
CREATE TABLE IF NOT EXISTS t_mc_selfconf (fid BIGINT PRIMARY KEY, fvalue CLOB);
CREATE TABLE IF NOT EXISTS t_mc_selfconf_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fkey VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_mc_dbconnection (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fstatus CHAR(1), fcreatorid BIGINT, fmodifierid BIGINT, fenable CHAR(1) DEFAULT '1', fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fmasterid BIGINT, fip VARCHAR(255), fpassword VARCHAR(500), fusername VARCHAR(100), fdbtype VARCHAR(20), fport INT, fconnectstatus CHAR(1), finstancename VARCHAR(100), finstancename_enp VARCHAR(100), fiscluster CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_mc_dbconnection_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_mc_dbconnection_urls (fid BIGINT, fentryid BIGINT, fseq INT, fip VARCHAR(255), fport INT);
CREATE TABLE IF NOT EXISTS t_mc_environment (fid BIGINT PRIMARY KEY, fstatic_rs_path VARCHAR(1000), fappstoremachineid BIGINT, fstatic_rs_machineid BIGINT, fpath VARCHAR(1000), furl VARCHAR(1000), fzkurl VARCHAR(1000), fserviceurl VARCHAR(1000));
CREATE TABLE IF NOT EXISTS t_mc_machine (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fstatus CHAR(1), fcreatorid BIGINT, fmodifierid BIGINT, fenable CHAR(1) DEFAULT '1', fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fmasterid BIGINT, fip VARCHAR(255), fport INT, floginuser VARCHAR(100), floginpassword VARCHAR(500));
CREATE TABLE IF NOT EXISTS t_mc_machine_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(255));
