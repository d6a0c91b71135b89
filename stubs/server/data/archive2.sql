-- Data of the local stand-in server (not the real service): congress "archive2", an old one that fills the lists past a page.
INSERT INTO srv_congress VALUES (112, 'Stand-in Archive Meeting 2', 'Poznan', 'Europe/Warsaw', '3.0', 'false', NULL);
INSERT INTO congress VALUES (1,'Stand-in Archive Meeting 2',t(-420,'09:00'),t(-419,'17:00'),NULL,NULL,NULL,NULL);
