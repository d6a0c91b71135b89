-- Data of the local stand-in server (not the real service): congress "archive3", an old one that fills the lists past a page.
INSERT INTO srv_congress VALUES (113, 'Stand-in Archive Meeting 3', 'Poznan', 'Europe/Warsaw', '3.0', 'false', NULL);
INSERT INTO congress VALUES (1,'Stand-in Archive Meeting 3',t(-480,'09:00'),t(-479,'17:00'),NULL,NULL,NULL,NULL);
