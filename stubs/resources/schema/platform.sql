-- Stand-in for the host platform: the platform's own tables, created in each account database.
create sequence if not exists kd_id_seq start with 100000;
create table if not exists t_perm_admin (fuserid bigint, fadmintype varchar(10));
create table if not exists t_perm_userperm (fuserid bigint, fentity varchar(100), fpermitem varchar(100));
create table if not exists t_sec_user (fid bigint primary key, fnumber varchar(100), ftruename varchar(200), fphone varchar(50), femail varchar(100), fuid varchar(50));
create table if not exists t_sec_user_l (fid bigint, flocaleid varchar(20), ftruename varchar(200));
create table if not exists t_sec_user_u (fid bigint primary key, fusername varchar(100), fisactived char(1), fisregisted char(1), flastlogintime timestamp);
create table if not exists t_sec_userposition (fentryid bigint primary key, fid bigint, fispartjob char(1) default '0', forgstructureid bigint, fdptid bigint);
create table if not exists t_org_structure (fid bigint primary key, ffullname varchar(500));
create table if not exists t_org_structure_l (fid bigint, flocaleid varchar(20), ffullname varchar(500));
create table if not exists t_dc_account (faccountid varchar(50), ftenantid varchar(50));
create table if not exists t_meta_appinfo (fid varchar(50) primary key, fname varchar(200), fhomenum varchar(100));
create table if not exists t_meta_menuruntime (fid varchar(50) primary key, fappid varchar(50), fformid varchar(100), fname varchar(200), fparamtype varchar(50), fparams varchar(1000));
merge into t_meta_appinfo key(fid) values ('secm', '安全管理', 'secm_home');
merge into t_meta_menuruntime key(fid) values ('secm_lic_grayfeature', 'secm', 'lic_grayfeature', '灰度特性', '', '');
create table if not exists t_bas_appparam (fappid varchar(50), fkey varchar(100), fvalue varchar(1000));
-- Organizations (bos_org); fiscorporate '1' = a legal-person company.
create table if not exists t_org_org (fid bigint primary key, fnumber varchar(100), fname varchar(200), fiscorporate char(1) default '0');
-- Text messages sent by the message centre (fsuccess '1' = delivered).
create table if not exists t_msg_sms (fid bigint, fsuccess char(1));
-- Workflow process definitions (fenable '1' = enabled).
create table if not exists t_wf_procdef (fid bigint, fenable char(1));
-- Form metadata (bos_formmeta) and the entity objects of the forms (bos_entityobject) share ids: a form's number.
create table if not exists t_meta_formdesign (fid varchar(100) primary key, fnumber varchar(100), fname varchar(200), fmodeltype varchar(50), ftype char(1), fisv varchar(50));
-- Apps of the developer portal (bos_devportal_bizapp); fdeploystatus '2' = deployed.
create table if not exists t_meta_bizapp (fid varchar(100) primary key, fnumber varchar(100), fname varchar(200), fisv varchar(50), fdeploystatus char(1));
alter table t_sec_user add column if not exists fenable char(1) default '1';
alter table t_sec_user add column if not exists fisforbidden char(1) default '0';
create table if not exists t_open_3rdapps (fid bigint primary key);
merge into t_open_3rdapps key (fid) values (1773307281585239040);
create table if not exists t_perm_admincharge (fuserid bigint, forgid bigint);
create table if not exists t_perm_permitem (fid varchar(50) primary key, fname varchar(200));
-- Text messages the message service was asked to send.
create table if not exists t_msg_shortmessage (fcountrycode varchar(10), fphone varchar(50), fsignature varchar(100), fmessage varchar(500));
create table if not exists t_log_operation (fuserid bigint, fappid varchar(50), fobjid varchar(100), fopname varchar(200), fopdesc varchar(2000), foptime timestamp);
