-- Data of the local stand-in server (not the real service): congress "geoforum", ended 18 days ago.
INSERT INTO srv_congress VALUES (103, 'Stand-in Geoscience Forum', 'Lisbon', 'Europe/Lisbon', '3.0', 'false', NULL);
INSERT INTO srv_param VALUES ('p_rating','true'),('hideRatingResults','true');
INSERT INTO srv_tweet VALUES ('geoforum','Geoscience Forum','Thank you for coming to #geoforum!',t(-18,'19:00'),'geo_group_640x360');
INSERT INTO image_data (id, image_link) VALUES (1,u('/img/geoforum_logo_128x128.png')),(2,u('/img/geoforum_plan_800x600.png')),(3,u('/img/logo_survey_128x64.png'));
INSERT INTO contactinfo VALUES (1,'Forum','Office','office@geoforum.example',NULL,'geoforum.example'),(2,'Rui','Costa','rui@geo.example',NULL,NULL),
 (3,'Ines','Sousa','ines@geo.example',NULL,NULL),(4,'Survey','Desk','desk@survey.example',NULL,NULL);
INSERT INTO person VALUES (2,2,NULL),(3,3,NULL);
INSERT INTO personrole VALUES (1,'Author'),(2,'Speaker');
INSERT INTO venueinfo VALUES (1,'Lisbon Riverside Centre','Av. Brasilia, Lisbon.',NULL);
INSERT INTO congress VALUES (3,'Stand-in Geoscience Forum',t(-20,'09:00'),t(-18,'16:00'),1,1,1,'geoforum');
INSERT INTO cedescription VALUES (1,'GEO','Geoscience Forum','Earth and oceans.',d(-20),d(-18),NULL),(2,'GEX','Geo Expo','Instruments.',d(-20),d(-18),NULL);
INSERT INTO conference VALUES (1,3,1);
INSERT INTO exhibition VALUES (1,3,2,1);
INSERT INTO map VALUES (1,2);
INSERT INTO region VALUES (1,1,'2;20,20,400,400'),(2,1,'2;420,20,780,400'),(3,1,'1;600,200,50');
INSERT INTO place VALUES (1,'Auditorium','Talks',1,1),(2,'Foyer','Posters and expo',2,1);
INSERT INTO track VALUES (1,'Oceans'),(2,'Earthquakes');
INSERT INTO linkinfo VALUES (1,'native','hls');
INSERT INTO videostream VALUES (1,u('/hls/geoforum_recording.m3u8'),1);
INSERT INTO tsession (id,name,description,abstract,place_id,start_time,end_time) VALUES
 (1,'Ocean currents','Oceans','Measuring currents.',1,t(-20,'10:00'),t(-20,'12:00')),(2,'Quake warning','Earthquakes','Early warning.',1,t(-19,'10:00'),t(-19,'12:00')),
 (3,'Closing','Wrap up',NULL,1,t(-18,'14:00'),t(-18,'15:00'));
INSERT INTO agenda VALUES (1,1),(1,2),(1,3);
INSERT INTO session_track VALUES (1,1),(2,2);
INSERT INTO session_videostream VALUES (2,1);
INSERT INTO event (id,session_id,title,abstract,start_time,end_time,sort_index,rating) VALUES
 (1,1,'Drifting buoys','Cheap buoys.',t(-20,'10:00'),t(-20,'10:40'),1,0),(2,2,'Seconds that matter','Warning apps.',t(-19,'10:00'),t(-19,'10:40'),1,0);
INSERT INTO event_person VALUES (1,2,2,1),(2,3,2,1),(2,2,1,2);
INSERT INTO document VALUES (2,'Poster',u('/docs/geoforum_poster.html'));
INSERT INTO institution VALUES (1,'SV','Stand-in Survey Instruments','Seismometers.','survey.example',3,4);
INSERT INTO sponsortype VALUES (1,'Sponsor');
INSERT INTO sponsor VALUES (1,1,1,1);
INSERT INTO stand VALUES (1,'Survey Instruments','G1','Seismometers on show.',3,3,4,1);
INSERT INTO exhibition_stand VALUES (1,1);
INSERT INTO infotype VALUES (1,'Hotels',0),(2,'Getting there',1),(3,'About',2),(4,'Hashtags',3);
INSERT INTO information VALUES (1,'Hotel Tejo','River view.','tejo.example'),(2,'Metro','Green line.',NULL),(3,'About','Three days on the Earth.',NULL),(4,'geoforum','geoforum',NULL);
INSERT INTO info VALUES (1,1,1,NULL),(2,2,2,NULL),(3,3,3,NULL),(4,4,4,NULL);
INSERT INTO congress_info VALUES (3,1),(3,2),(3,3),(3,4);
