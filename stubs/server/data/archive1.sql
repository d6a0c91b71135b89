-- Data of the local stand-in server (not the real service): congress "archive1", an old one that fills the lists past a page.
INSERT INTO srv_congress VALUES (111, 'Stand-in Archive Meeting 1', 'Poznan', 'Europe/Warsaw', '3.0', 'false', NULL);
INSERT INTO congress VALUES (1,'Stand-in Archive Meeting 1',t(-360,'09:00'),t(-359,'17:00'),NULL,NULL,NULL,NULL);
