-- The management console's own database (MySQL / MariaDB): the tables that its first-install wizard
-- (MCServerAction.dbSetting, MCService) and the installer's step (MCInstall) read and write, and the rows that they
-- update. The wizard runs this file through the mysql client in the new database.
CREATE TABLE IF NOT EXISTS t_mc_dbconnection (FID BIGINT PRIMARY KEY, fnumber VARCHAR(100), fstatus CHAR(1),
  fcreatorid BIGINT, fmodifierid BIGINT, fenable CHAR(1), fcreatetime DATETIME, fmodifytime DATETIME, fmasterid BIGINT,
  fdbtype VARCHAR(50), fip VARCHAR(500), fport INT, fusername VARCHAR(100), fpassword VARCHAR(500),
  finstancename VARCHAR(100), finstancename_enp VARCHAR(500), fconnectstatus CHAR(1), fiscluster CHAR(1));
CREATE TABLE IF NOT EXISTS t_mc_dbconnection_l (FPKID VARCHAR(36) PRIMARY KEY, FID BIGINT, FLocaleID VARCHAR(20),
  fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_mc_dbconnection_urls (FID BIGINT, FEntryId BIGINT, FSeq INT, fip VARCHAR(100), fport INT,
  PRIMARY KEY (FID, FEntryId));
CREATE TABLE IF NOT EXISTS t_mc_selfconf (FID BIGINT PRIMARY KEY, fvalue TEXT);
CREATE TABLE IF NOT EXISTS t_mc_selfconf_l (FPKID VARCHAR(36) PRIMARY KEY, FID BIGINT, FLocaleID VARCHAR(20),
  fkey VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_mc_commonconf (FID BIGINT PRIMARY KEY, fnumber VARCHAR(200), fvalue TEXT);
CREATE TABLE IF NOT EXISTS t_mc_environment (FID BIGINT PRIMARY KEY, fpath VARCHAR(500), furl VARCHAR(500),
  fzkurl VARCHAR(500), fserviceurl VARCHAR(500), fstatic_rs_path VARCHAR(500), fstatic_rs_machineid BIGINT,
  fappstoremachineid BIGINT);
CREATE TABLE IF NOT EXISTS t_mc_machine (FID BIGINT PRIMARY KEY, fnumber VARCHAR(100), fstatus CHAR(1),
  fcreatorid BIGINT, fmodifierid BIGINT, fenable CHAR(1), fcreatetime DATETIME, fmodifytime DATETIME, fmasterid BIGINT,
  fip VARCHAR(100), fport INT, floginuser VARCHAR(100), floginpassword VARCHAR(500));
CREATE TABLE IF NOT EXISTS t_mc_machine_l (FPKID VARCHAR(36) PRIMARY KEY, FID BIGINT, FLocaleID VARCHAR(20),
  fname VARCHAR(200));
-- The common settings that are only updated: the console's address (wizard), the log configurations of the web and
-- the micro-service nodes (installer); and the platform's environment (installer).
INSERT IGNORE INTO t_mc_commonconf (FID, fnumber, fvalue) VALUES (1, 'mc.server.url', ' '),
  (612946159022900227, ' ', ' '), (612923093110752256, ' ', ' ');
INSERT IGNORE INTO t_mc_environment (FID) VALUES (678095010368848896);
