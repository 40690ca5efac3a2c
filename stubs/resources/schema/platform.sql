-- Stand-in for the host platform: the platform's own tables, created in each account database.
create sequence if not exists kd_id_seq start with 100000;
create table if not exists t_perm_admin (fuserid bigint, fadmintype varchar(10));
create table if not exists t_perm_userperm (fuserid bigint, fentity varchar(100), fpermitem varchar(100));
-- Organizations (bos_org); fiscorporate '1' = a legal-person company.
create table if not exists t_org_org (fid bigint primary key, fnumber varchar(100), fname varchar(200), fiscorporate char(1) default '0');
-- App parameters by app id and key.
create table if not exists t_sys_appparam (fappid varchar(50), fkey varchar(100), fvalue varchar(2000));
-- Text messages sent by the message centre (fsuccess '1' = delivered).
create table if not exists t_msg_sms (fid bigint, fsuccess char(1));
-- Workflow process definitions (fenable '1' = enabled).
create table if not exists t_wf_procdef (fid bigint, fenable char(1));
-- Form metadata (bos_formmeta) and the entity objects of the forms (bos_entityobject) share ids.
create table if not exists t_meta_formdesign (fid varchar(100) primary key, fnumber varchar(100), fname varchar(200), fmodeltype varchar(50), ftype char(1), fisv varchar(50));
-- Apps of the developer portal (bos_devportal_bizapp); fdeploystatus '2' = deployed.
create table if not exists t_meta_bizapp (fid varchar(100) primary key, fnumber varchar(100), fname varchar(200), fisv varchar(50), fdeploystatus char(1));
