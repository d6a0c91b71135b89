-- Data of the local stand-in server (not the real service): private congress "boardretreat" (keyword Retreat42), in 30 days.
INSERT INTO srv_congress VALUES (104, 'Stand-in Board Retreat', 'Krakow', 'Europe/Warsaw', '3.0', 'true', 'Retreat42');
INSERT INTO image_data (id, image_link) VALUES (1,u('/img/boardretreat_logo_128x128.png')),(2,u('/img/boardretreat_villa_800x600.png'));
INSERT INTO contactinfo VALUES (1,'Retreat','Host','host@retreat.example',NULL,NULL),(2,'Olga','Marek','olga@board.example',NULL,NULL),(3,'Villa','Catering','food@villa.example',NULL,NULL);
INSERT INTO person VALUES (2,2,NULL);
INSERT INTO personrole VALUES (1,'Author'),(2,'Speaker');
INSERT INTO venueinfo VALUES (1,'Villa Wawel','Private villa near Krakow.',NULL);
INSERT INTO congress VALUES (5,'Stand-in Board Retreat',t(30,'10:00'),t(31,'15:00'),1,1,1,'boardretreat');
INSERT INTO cedescription VALUES (1,'BR','Board Retreat','Strategy days.',d(30),d(31),NULL),(2,'BRX','Partner corner','Partners.',d(30),d(31),NULL);
INSERT INTO conference VALUES (1,5,1);
INSERT INTO exhibition VALUES (1,5,2,1);
INSERT INTO map VALUES (1,2);
INSERT INTO region VALUES (1,1,'2;20,20,400,300'),(2,1,'2;420,20,780,300'),(3,1,'2;440,40,560,140');
INSERT INTO place VALUES (1,'Library','Meetings',1,1),(2,'Garden room','Partners',2,1);
INSERT INTO track VALUES (1,'Strategy');
INSERT INTO linkinfo VALUES (1,'native','hls');
INSERT INTO videostream VALUES (1,u('/hls/boardretreat_library.m3u8'),1);
INSERT INTO tsession (id,name,description,abstract,place_id,start_time,end_time) VALUES
 (1,'Strategy morning','Day one',NULL,1,t(30,'10:00'),t(30,'12:00')),(2,'Budget','Day two',NULL,1,t(31,'10:00'),t(31,'12:00'));
INSERT INTO agenda VALUES (1,1),(1,2);
INSERT INTO session_track VALUES (1,1),(2,1);
INSERT INTO session_videostream VALUES (1,1);
INSERT INTO event (id,session_id,title,abstract,start_time,end_time,sort_index,rating) VALUES
 (1,1,'Five year plan',NULL,t(30,'10:00'),t(30,'11:00'),1,0),(2,2,'Budget review',NULL,t(31,'10:00'),t(31,'11:00'),1,0);
INSERT INTO event_person VALUES (1,2,2,1),(2,2,2,1);
INSERT INTO document VALUES (1,'Plan draft',u('/docs/boardretreat_plan.html'));
INSERT INTO institution VALUES (1,'VC','Villa Catering','Food and drinks.',NULL,NULL,3);
INSERT INTO sponsortype VALUES (1,'Host');
INSERT INTO sponsor VALUES (1,1,1,1);
INSERT INTO stand VALUES (1,'Villa Catering','P1','Coffee corner.',NULL,3,3,1);
INSERT INTO exhibition_stand VALUES (1,1);
INSERT INTO infotype VALUES (1,'Hotels',0),(2,'Practical',1),(3,'About',2),(4,'Hashtags',3);
INSERT INTO information VALUES (1,'Villa rooms','Rooms in the villa.',NULL),(2,'Dress code','Casual.',NULL),(3,'About','Closed meeting.',NULL),(4,'boardretreat','boardretreat',NULL);
INSERT INTO info VALUES (1,1,1,NULL),(2,2,2,NULL),(3,3,3,NULL),(4,4,4,NULL);
INSERT INTO congress_info VALUES (5,1),(5,2),(5,3),(5,4);
