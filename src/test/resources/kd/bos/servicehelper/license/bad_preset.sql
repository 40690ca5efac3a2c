INSERT INTO t_lic_grayfeaturescheme (fid,fnumber,fminversion,fname,fintroduction,fdetailurl) VALUES (1, 'B1', '5.0', 'B', 'B', NULL);
DELETE FROM t_lic_grayfeature;
