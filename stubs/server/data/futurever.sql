-- Data of the local stand-in server (not the real service): congress "futurever", starting in 200 days, needs app version 9.0.
INSERT INTO srv_congress VALUES (117, 'Stand-in Future Version Congress', 'Poznan', 'Europe/Warsaw', '9.0', 'false', NULL);
INSERT INTO congress VALUES (1,'Stand-in Future Version Congress',t(200,'09:00'),t(201,'17:00'),NULL,NULL,NULL,NULL);
