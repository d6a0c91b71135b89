-- Data of the local stand-in server (not the real service): congress "brokenpkg", ended 240 days ago, whose package lacks a table the app needs.
INSERT INTO srv_congress VALUES (118, 'Stand-in Broken Package Meeting', 'Poznan', 'Europe/Warsaw', '3.0', 'false', NULL);
INSERT INTO congress VALUES (1,'Stand-in Broken Package Meeting',t(-241,'09:00'),t(-240,'17:00'),NULL,NULL,NULL,NULL);
DROP TABLE exhibition;
