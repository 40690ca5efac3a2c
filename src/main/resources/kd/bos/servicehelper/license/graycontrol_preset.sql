INSERT INTO t_lic_grayfeaturescheme (fid,fnumber,fminversion,fname,fintroduction,fdetailurl) VALUES (1001, 'GF001', '5.0.1', '灰度特性一', '灰度特性一的介绍', NULL);
INSERT INTO t_lic_grayfeaturescheme (fid,fnumber,fminversion,fname,fintroduction,fdetailurl) VALUES (1002, 'GF002', '5.0.2', '灰度特性二', '灰度特性二的介绍', NULL);
INSERT INTO t_lic_grayfeatschecld (fid,fentryid,fseq,fcloudid,fproduct,fcloudnum,fisblack) VALUES (1001, 100101, 1, 'cloud1', 'product1', 'cloud1', '0');
INSERT INTO t_lic_grayfeatscheapp (fid,fentryid,fseq,fappid,fproduct,fappnum,fisblack) VALUES (1001, 100111, 1, 'app1', 'product1', 'app1', '0');
INSERT INTO t_lic_grayfeatscheobj (fid,fentryid,fseq,fentityid,fproduct,fappid,fentitynum,fappnum,fisblack) VALUES (1001, 100121, 1, 'entity1', 'product1', 'app1', 'entity1', 'app1', '0');
INSERT INTO t_lic_grayfeatscheapp (fid,fentryid,fseq,fappid,fproduct,fappnum,fisblack) VALUES (1002, 100211, 1, 'app2', 'product1', 'app2', '0');
