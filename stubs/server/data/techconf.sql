-- Data of the local stand-in server (not the real service): congress "techconf", running from today.
-- t(day,'HH:MM') = local venue time <day> days from today, d(day) = that date at 00:00:00, u(path) = the stand-in's base URL + path.
INSERT INTO srv_congress VALUES (101, 'Stand-in Technology Congress', 'Poznan', 'Europe/Warsaw', '3.0', 'false', NULL);
INSERT INTO srv_param VALUES ('p_rating','true'),('s_rating','true'),('p_chat','true'),('s_chat','true'),('b2match','true'),
 ('b2match_url',u('/b2match/techconf/')),('stats','on'),('businessCards','true'),('votableExhibitions','1'),
 ('presentationAuthorsInSession','true'),('presentationSpeakersInSession','true'),('displayEmailsPeople','true');
INSERT INTO srv_survey VALUES (1,'Opening day feedback','Tell us how the first day went.',1,0,0),(2,'Final survey','Your opinion on the whole congress.',1,2,2),(3,'Next year topics','Opens after the congress.',0,5,5);
INSERT INTO srv_meeting VALUES ('anna42','m1','g1','Matchmaking morning',t(0,'11:00'),t(0,'11:30'),'Jan Kowal','Kowal Robotics','1:1','Hall B ','12'),
 ('anna42','m2','g1','Matchmaking morning',t(1,'11:00'),t(1,'11:30'),'Eva Lind','Nordic Sensors','1:1','Hall B ','7'),
 ('piotr7','m3','g1','Matchmaking morning',t(1,'12:00'),t(1,'12:30'),'Anna Nowak','Stand-in University','1:1','Hall B ','3');
INSERT INTO srv_tweet VALUES ('techconf','Technology Congress','Welcome to #techconf! Registration opens at 8:00.',t(-1,'18:00'),NULL),
 ('techconf','Technology Congress','Tomorrow 9:00: keynote in Hall A. #techconf',t(-1,'19:30'),'keynote_640x360'),
 ('ewa_dev','Ewa','Looking forward to the robots session at #techconf',t(-1,'20:10'),NULL),
 ('bot_rt','Retweeter','RT @techconf: Tomorrow 9:00: keynote in Hall A. #techconf',t(-1,'19:40'),NULL),
 ('techconf','Technology Congress','RT @ewa_dev: Looking forward to the robots session at #techconf',t(-1,'20:30'),NULL);

INSERT INTO image_data (id, image_link) VALUES (1,u('/img/techconf_logo_128x128.png')),(2,u('/img/techconf_hall_800x600.png')),
 (3,u('/img/techconf_expo_800x600.png')),(4,u('/img/photo_nowak_96x96.png')),(5,u('/img/photo_lind_96x96.png')),
 (6,u('/img/photo_kowal_96x96.png')),(7,u('/img/logo_university_128x64.png')),(8,u('/img/logo_sensors_128x64.png')),
 (9,u('/img/logo_robotics_128x64.png')),(10,u('/img/conference_ai_128x128.png'));
INSERT INTO image_bytes VALUES (11,'iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYPgPAAEDAQAIicLsAAAAAElFTkSuQmCC','dot.png');
INSERT INTO image_data (id) VALUES (11);
INSERT INTO contactinfo VALUES (1,'Congress','Office','office@techconf.example','+48 61 000 00 00','techconf.example'),
 (2,'Anna','Nowak','anna.nowak@uni.example','+48 600 100 200<br />office','uni.example/nowak'),
 (3,'Eva','Lind','eva@sensors.example','+46 70 123 45','sensors.example'),
 (4,'Jan','Kowal','jan@robotics.example','','robotics.example'),
 (5,'Marta','Zielinska','marta@uni.example',NULL,NULL),
 (6,'Stand','Desk','expo@techconf.example','+48 61 000 00 01','');
INSERT INTO person VALUES (2,2,4),(3,3,5),(4,4,6),(5,5,NULL);
INSERT INTO personrole VALUES (1,'Author'),(2,'Speaker'),(3,'Chair'),(4,'Discussant');
INSERT INTO venueinfo VALUES (1,'Poznan Congress Centre','Glogowska 14, Poznan. Halls A and B on the ground floor.','techconf.example/venue');
INSERT INTO congress VALUES (7,'Stand-in Technology Congress',t(0,'08:00'),t(2,'18:00'),1,1,1,'techconf');
INSERT INTO cedescription VALUES (1,'AI','AI and Robotics Conference','Talks on learning machines and robots.',d(0),d(2),10),
 (2,'NET','Networks Conference','Talks on networks and sensors.',d(0),d(1),11),
 (3,'EXPO','Technology Expo','Companies show their products.',d(0),d(2),NULL);
INSERT INTO conference VALUES (1,7,1),(2,7,2);
INSERT INTO exhibition VALUES (1,7,3,1);
INSERT INTO exhibition_extra VALUES (1,'{"vote":{"allow":"1"}}');
INSERT INTO map VALUES (1,2),(2,3);
INSERT INTO region VALUES (1,1,'2;20,20,380,280'),(2,1,'2;420,20,780,280'),(3,2,'2;20,320,780,580'),
 (4,2,'2;40,340,200,460'),(5,2,'2;240,340,400,460'),(6,2,'1;600,400,60');
INSERT INTO place VALUES (1,'Hall A','Main hall, 400 seats',1,1),(2,'Hall B','Workshop hall',2,1),(3,'Expo area','Exhibition floor',3,1);
INSERT INTO track VALUES (1,'Machine learning'),(2,'Robotics'),(3,'Networks');
INSERT INTO linkinfo VALUES (1,'native','hls'),(2,'webview','html');
INSERT INTO videostream VALUES (1,u('/hls/techconf_halla.m3u8'),1),(2,u('/stream/techconf_hallb.html'),2);
INSERT INTO tsession (id,name,description,abstract,place_id,start_time,end_time) VALUES
 (1,'Opening keynote','Welcome and keynote','How machines learn.',1,t(0,'09:00'),t(0,'10:30')),
 (2,'Robots in practice','Case studies','Robots in factories and homes.',2,t(0,'11:00'),t(0,'12:30')),
 (3,'Sensor networks','Networks session','Low power sensors.',1,t(1,'09:00'),t(1,'10:30')),
 (4,'Learning systems','Second day talks','Training and evaluation.',1,t(1,'11:00'),t(1,'12:30')),
 (5,'Closing panel','Panel and awards','Where next.',1,t(2,'14:00'),t(2,'15:30'));
INSERT INTO agenda VALUES (1,1),(1,2),(1,4),(1,5),(2,3);
INSERT INTO session_track VALUES (1,1),(2,2),(3,3),(4,1),(5,1);
INSERT INTO session_person VALUES (1,5,1),(3,3,1),(5,2,1);
INSERT INTO session_videostream VALUES (1,1),(2,2);
INSERT INTO event (id,session_id,title,abstract,start_time,end_time,sort_index,rating) VALUES
 (1,1,'Machines that learn','A keynote on learning.',t(0,'09:15'),t(0,'10:15'),1,0),
 (2,2,'Robot arms at work','Welding robots.',t(0,'11:00'),t(0,'11:40'),1,0),
 (3,2,'Home robots','Cleaning and care.',t(0,'11:45'),t(0,'12:25'),2,0),
 (4,3,'Tiny sensors','Sensors on a coin cell.',t(1,'09:00'),t(1,'09:45'),1,0),
 (5,4,'Evaluating models','Benchmarks that matter.',t(1,'11:00'),t(1,'11:45'),1,0),
 (6,5,'Panel: the next decade',NULL,NULL,NULL,1,0);
INSERT INTO event_person VALUES (1,2,2,1),(1,5,1,2),(2,4,2,1),(3,4,1,1),(3,2,4,2),(4,3,2,1),(5,2,1,1),(5,5,2,2),(6,3,2,1);
INSERT INTO event_videostream VALUES (1,1);
INSERT INTO document VALUES (1,'Keynote slides',u('/docs/techconf_keynote.html')),(4,'Sensor paper',u('/docs/techconf_sensors.html'));
INSERT INTO institution VALUES (1,'UNI','Stand-in University','Research partner.','uni.example',7,2),
 (2,'SENS','Nordic Sensors','Sensor maker.','sensors.example',8,3),(3,'KR','Kowal Robotics','Robot arms.','robotics.example',9,4);
INSERT INTO sponsortype VALUES (1,'Gold sponsor'),(2,'Partner');
INSERT INTO sponsor VALUES (2,1,1,1),(3,1,2,1),(1,2,1,2),(2,2,1,3);
INSERT INTO cedescription_institution VALUES (1,1),(2,2);
INSERT INTO stand VALUES (1,'Nordic Sensors','A1','Sensors you can touch.',8,4,3,2),(2,'Kowal Robotics','A2','Live robot demos.',9,5,4,3),
 (3,'Stand-in University','B1','Student projects.',7,6,6,1);
INSERT INTO exhibition_stand VALUES (1,1),(1,2),(1,3);
INSERT INTO stand_person VALUES (1,3),(2,4),(3,2);
INSERT INTO infotype VALUES (1,'Hotels',0),(2,'Transport',1),(3,'About',2),(4,'Hashtags',3),(5,'Food',1);
INSERT INTO information VALUES (1,'Hotel Centrum','Ul. Rynek 1, 5 min walk.','hotel-centrum.example'),
 (2,'Hotel Park','Near the lake, shuttle bus.','hotel-park.example'),(3,'Airport bus','Line 59 every 20 min.',NULL),
 (4,'Congress office','Open daily 8:00-18:00 in the lobby.','techconf.example/office'),(5,'techconf','techconf',NULL),
 (6,'Lunch','Served in the foyer at 12:30.',NULL),(7,'Stand info','Demos every hour.',''),(8,'Partner info','Ask for a test kit.','sensors.example/kit');
INSERT INTO location VALUES (1,'https://maps.example/?q=hotel+centrum'),(2,'https://maps.example/?q=hotel+park');
INSERT INTO info VALUES (1,1,1,1),(2,1,2,2),(3,2,3,NULL),(4,3,4,NULL),(5,4,5,NULL),(6,5,6,NULL),(7,NULL,7,NULL),(8,NULL,8,NULL);
INSERT INTO congress_info VALUES (7,1),(7,2),(7,3),(7,4),(7,5),(7,6);
INSERT INTO stand_info VALUES (1,7);
INSERT INTO institution_info VALUES (2,8);
INSERT INTO attendees VALUES (1,'Piotr','Wrona','piotr@example.org','Engineer.','Kowal Robotics',u('/img/att_wrona_96x96.png')),
 (2,'Lena','Berg','lena@example.org',NULL,'Nordic Sensors',NULL);
