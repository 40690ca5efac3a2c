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
