-- Tables of the licence-management module (created in each account database on first use).
create table if not exists t_lic_license (fid bigint primary key, fname varchar(200), fproductno varchar(100), fproductid varchar(100), fprodid bigint, fproductversion varchar(20), ftype char(1), factivedate timestamp, fexpdate timestamp, findustry varchar(100));
create table if not exists t_lic_licensedetail (fentryid bigint primary key, fid bigint, fgroupid bigint, ftotalcount int default 0, fassignedcount int default 0, fremaincount int default 0, fbegindate timestamp, fenddate timestamp);
create table if not exists t_lic_licensegroupapps (fentryid bigint, fbizappid varchar(100), fmoduleid varchar(100), fmodulebegindate timestamp, fmoduleenddate timestamp);
create table if not exists t_lic_license_trial (fid bigint primary key, fname varchar(200), fproductno varchar(100), fproductid varchar(100), fprodid bigint, fproductversion varchar(20), ftype char(1), factivedate timestamp, fexpdate timestamp, findustry varchar(100));
create table if not exists t_lic_licdetail_trial (fentryid bigint primary key, fid bigint, fgroupid bigint, ftotalcount int default 0, fassignedcount int default 0, fremaincount int default 0, fbegindate timestamp, fenddate timestamp);
create table if not exists t_lic_group (fid bigint primary key, fnumber varchar(100), ftype char(1), fgroupdes varchar(500));
create table if not exists t_lic_group_l (fid bigint, flocaleid varchar(20), fname varchar(200));
create table if not exists t_lic_isvprod (fid bigint primary key);
create table if not exists t_lic_isvprod_l (fid bigint, flocaleid varchar(20), fname varchar(200));
create table if not exists t_lic_legalassign (fid bigint primary key, fgroupid bigint, forgid bigint, fassignednum int default 0, fusednum int default 0);
create table if not exists t_lic_userlicensegroup (fid bigint primary key, fuserid bigint, fgroupid bigint, forgid bigint default 0, fsyncstatus char(1) default '1', fstatus char(1) default '1', flicensesource char(1), fassigntime timestamp, fsynclogid bigint default 0);
create table if not exists t_lic_userlicgroup_trial (fid bigint primary key, fuserid bigint, fgroupid bigint, forgid bigint default 0, fsyncstatus char(1) default '1', fstatus char(1) default '1', flicensesource char(1), fassigntime timestamp, fsynclogid bigint default 0);
create table if not exists t_lic_userbitmapindex (fid bigint primary key, fbitmapindex int);
create table if not exists t_lic_groupbitmap (fgroupid bigint primary key, fbitmap varbinary(1000000));
create table if not exists t_lic_assignlogsetting (fid bigint primary key, fretaindays int);
create table if not exists t_lic_assignlog (fid bigint primary key, fassignuserid bigint, fgroupid bigint, foperate char(1), fstatus char(1), fdescription varchar(2000), foptime timestamp, foperatorid bigint, ftype int);
create table if not exists t_lic_log (fid bigint primary key, fopname varchar(200), fcontent varchar(4000), fuserid bigint, foptime timestamp);
create table if not exists t_lic_licsynclog (fid bigint primary key, fuserid bigint, foptime timestamp, foperation varchar(50));
create table if not exists t_lic_licsyncdetail (fid bigint primary key, ftaskid bigint, flogtype char(1), fuser varchar(200), fphone varchar(50), femail varchar(100), fsuccess boolean, fdescription varchar(2000), freason varchar(2000), foperation varchar(50));
create table if not exists t_lic_licuselog (fuserid bigint, fgroupid bigint, fusedate timestamp);
create table if not exists t_lic_snapshot (fid bigint primary key, fdata clob, fsnapshottype varchar(10));
create table if not exists t_lic_standdevconfig (fid bigint primary key, fentitytypeid varchar(100), fstatus varchar(10), fcomment varchar(50), fcreaterid bigint, fmodifytime timestamp, fbizappid varchar(100));
create table if not exists t_lic_appwhitelist (fid bigint primary key, fbizappid varchar(100));
create table if not exists t_lic_expirenotice (fid bigint primary key, fopennotice int);
create table if not exists t_lic_grayfeature (fid bigint primary key, fschemeid bigint, fremindersign char(1), fstatus varchar(4));
create table if not exists t_lic_grayfeaturescheme (fid bigint primary key, fnumber varchar(100), fminversion varchar(50), fname varchar(200), fintroduction varchar(2000), fdetailurl varchar(500));
create table if not exists t_lic_grayfeatschecld (fid bigint, fentryid bigint primary key, fseq int, fcloudid varchar(100), fproduct varchar(100), fcloudnum varchar(100), fisblack char(1));
create table if not exists t_lic_grayfeatscheapp (fid bigint, fentryid bigint primary key, fseq int, fappid varchar(100), fproduct varchar(100), fappnum varchar(100), fisblack char(1));
create table if not exists t_lic_grayfeatscheobj (fid bigint, fentryid bigint primary key, fseq int, fentityid varchar(100), fproduct varchar(100), fappid varchar(100), fentitynum varchar(100), fappnum varchar(100), fisblack char(1));
create table if not exists t_lic_prod (fid bigint primary key, fproductid varchar(100));
create table if not exists t_lic_prod_l (fid bigint, flocaleid varchar(20), fname varchar(200));
create table if not exists t_lic_module (fid bigint primary key, fnumber varchar(100));
create table if not exists t_lic_module_l (fid bigint, flocaleid varchar(20), fname varchar(200));
create table if not exists t_lic_handshakenotice (fid bigint primary key, ftype varchar(20), ftext varchar(2000));
create table if not exists t_lic_graylicense (fid bigint primary key, fnumber varchar(100), fbegindate timestamp, fenddate timestamp);
-- Kit (suite) groups of the installed licence and the modules each brings (licence data).
create table if not exists t_lic_kitgroupmodule (fgroupid bigint, fmoduleid varchar(100), fbegindate timestamp, fenddate timestamp);
-- Commercial mode of an installed licence (2 and 4 are special).
alter table t_lic_license add column if not exists fmodetype int default 0;
alter table t_lic_license_trial add column if not exists fmodetype int default 0;
-- An installed licence controlled by amount ('1'), as the licence data says.
alter table t_lic_license add column if not exists fctrlamount char(1) default '0';
alter table t_lic_license_trial add column if not exists fctrlamount char(1) default '0';
