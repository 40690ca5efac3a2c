-- Stand-in for the host platform: the platform's own tables, created in each account database.
create sequence if not exists kd_id_seq start with 100000;
create table if not exists t_perm_admin (fuserid bigint, fadmintype varchar(10));
create table if not exists t_perm_userperm (fuserid bigint, fentity varchar(100), fpermitem varchar(100));
create table if not exists t_bas_appparam (fappid varchar(50), fkey varchar(100), fvalue varchar(2000));
create table if not exists t_msg_sms (fid bigint, fstatus char(1));
create table if not exists t_sec_user (fid bigint primary key, fnumber varchar(100), ftruename varchar(200), fphone varchar(50), femail varchar(100), fuid varchar(50));
