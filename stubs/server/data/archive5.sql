-- Data of the local stand-in server (not the real service): congress "archive5", an old one that fills the lists past a page.
INSERT INTO srv_congress VALUES (115, 'Stand-in Archive Meeting 5', 'Poznan', 'Europe/Warsaw', '3.0', 'false', NULL);
INSERT INTO congress VALUES (1,'Stand-in Archive Meeting 5',t(-600,'09:00'),t(-599,'17:00'),NULL,NULL,NULL,NULL);
