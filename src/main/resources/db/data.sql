-- The data the program needs to run: the severity levels (1 lowest to 5 highest) and the event sources
-- (dictionary group 1, CODE = SOURCEID), which the receive check reads. Loading it again changes nothing.
INSERT IGNORE INTO MON_SYS_SEVERITY (ID, SEVERITY, CHINESE_NAME, ENGLISH_NAME) VALUES
	(1, 1, '提示', 'Info'), (2, 2, '警告', 'Warning'), (3, 3, '次要', 'Minor'), (4, 4, '重要', 'Major'), (5, 5, '严重', 'Critical');
INSERT IGNORE INTO MON_SYS_DICT_GROUP (ID, GROUP_NAME) VALUES (1, 'Event source');
INSERT IGNORE INTO MON_SYS_DICT (ID, GROUP_ID, CODE, CHINESE_NAME, ENGLISH_NAME) VALUES
	(1, 1, '1', '监控平台', 'Monitor'), (2, 1, '2', '应用性能', 'APM');
