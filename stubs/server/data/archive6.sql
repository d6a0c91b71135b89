-- Data of the local stand-in server (not the real service): congress "archive6", an old one that fills the lists past a page.
INSERT INTO srv_congress VALUES (116, 'Stand-in Archive Meeting 6', 'Poznan', 'Europe/Warsaw', '3.0', 'false', NULL);
INSERT INTO congress VALUES (1,'Stand-in Archive Meeting 6',t(-660,'09:00'),t(-659,'17:00'),NULL,NULL,NULL,NULL);
