-- Data of the local stand-in server (not the real service): congress "medsummit", starting in 10 days.
INSERT INTO srv_congress VALUES (102, 'Stand-in Medical Summit', 'Gdansk', 'Europe/Warsaw', '3.0', 'false', NULL);
INSERT INTO srv_param VALUES ('displayEmailsPeople','false');
INSERT INTO srv_survey VALUES (1,'Pre-summit poll','Which workshop do you plan to attend?',1,-2,-1);
INSERT INTO srv_tweet VALUES ('medsummit','Medical Summit','Programme of #medsummit is online.',t(-3,'12:00'),NULL);
INSERT INTO image_data (id, image_link) VALUES (1,u('/img/medsummit_logo_128x128.png')),(2,u('/img/medsummit_floor_800x600.png')),
 (3,u('/img/photo_berg_96x96.png')),(4,u('/img/logo_pharma_128x64.png'));
INSERT INTO contactinfo VALUES (1,'Summit','Desk','desk@medsummit.example','+48 58 000 00 00','medsummit.example'),
 (2,'Lena','Berg','lena@clinic.example',NULL,'clinic.example'),(3,'Tomasz','Lis','tomasz@clinic.example',NULL,NULL),
 (4,'Pharma','Desk','info@pharma.example','','pharma.example');
INSERT INTO person VALUES (2,2,3),(3,3,NULL);
INSERT INTO personrole VALUES (1,'Author'),(2,'Speaker');
INSERT INTO venueinfo VALUES (1,'Gdansk Expo Hall','Zaglowa 11, Gdansk.','medsummit.example/venue');
INSERT INTO congress VALUES (12,'Stand-in Medical Summit',t(10,'09:00'),t(11,'17:00'),1,1,1,'medsummit');
INSERT INTO cedescription VALUES (1,'MED','Medical Summit','Clinical talks.',d(10),d(11),NULL),(2,'FAIR','Medical Fair','Devices and drugs.',d(10),d(11),NULL);
INSERT INTO conference VALUES (1,12,1);
INSERT INTO exhibition VALUES (1,12,2,1);
INSERT INTO map VALUES (1,2);
INSERT INTO region VALUES (1,1,'2;20,20,500,300'),(2,1,'2;520,20,780,300'),(3,1,'2;540,40,640,140');
INSERT INTO place VALUES (1,'Room 1','Plenary room',1,1),(2,'Fair hall','Exhibitors',2,1);
INSERT INTO track VALUES (1,'Cardiology'),(2,'Imaging');
INSERT INTO linkinfo VALUES (1,'native','hls');
INSERT INTO videostream VALUES (1,u('/hls/medsummit_room1.m3u8'),1);
INSERT INTO tsession (id,name,description,abstract,place_id,start_time,end_time) VALUES
 (1,'Heart health','Cardiology morning','Prevention first.',1,t(10,'09:30'),t(10,'11:00')),
 (2,'Imaging today','Imaging session','New scanners.',1,t(11,'09:30'),t(11,'11:00'));
INSERT INTO agenda VALUES (1,1),(1,2);
INSERT INTO session_track VALUES (1,1),(2,2);
INSERT INTO session_person VALUES (1,3,1);
INSERT INTO session_videostream VALUES (1,1);
INSERT INTO event (id,session_id,title,abstract,start_time,end_time,sort_index,rating) VALUES
 (1,1,'Preventing heart disease','Simple steps.',t(10,'09:30'),t(10,'10:15'),1,0),(2,2,'Low dose imaging','Less radiation.',t(11,'09:30'),t(11,'10:15'),1,0);
INSERT INTO event_person VALUES (1,2,2,1),(1,3,1,2),(2,2,1,1);
INSERT INTO document VALUES (1,'Abstract',u('/docs/medsummit_abstract.html'));
INSERT INTO institution VALUES (1,'PH','Stand-in Pharma','Medicines.','pharma.example',4,4);
INSERT INTO sponsortype VALUES (1,'Main sponsor');
INSERT INTO sponsor VALUES (1,1,1,1);
INSERT INTO stand VALUES (1,'Stand-in Pharma','F1','New medicines.',4,3,4,1);
INSERT INTO exhibition_stand VALUES (1,1);
INSERT INTO stand_person VALUES (1,3);
INSERT INTO infotype VALUES (1,'Hotels',0),(2,'Practical',1),(3,'About',2),(4,'Hashtags',3);
INSERT INTO information VALUES (1,'Hotel Mariner','By the harbour.','mariner.example'),(2,'Taxi','Call 19 19.',NULL),
 (3,'About the summit','Two days of clinical talks.',NULL),(4,'medsummit','medsummit',NULL);
INSERT INTO location VALUES (1,'https://maps.example/?q=mariner');
INSERT INTO info VALUES (1,1,1,1),(2,2,2,NULL),(3,3,3,NULL),(4,4,4,NULL);
INSERT INTO congress_info VALUES (12,1),(12,2),(12,3),(12,4);
