-- Data of the local stand-in server (not the real service): congress "archive4", an old one that fills the lists past a page.
INSERT INTO srv_congress VALUES (114, 'Stand-in Archive Meeting 4', 'Poznan', 'Europe/Warsaw', '3.0', 'false', NULL);
INSERT INTO congress VALUES (1,'Stand-in Archive Meeting 4',t(-540,'09:00'),t(-539,'17:00'),NULL,NULL,NULL,NULL);
