/*
 * Plain data holder for one person's contact details: names, image location, email, phone, link, a
 * string identifier and a picture link, each with a getter and a setter. The constructors fill
 * different subsets of these fields. Any field a constructor does not take stays null, or 0 for
 * the id. The package-private copy constructor copies all nine fields.
 */
package pl.bramevex.myconf.speakers.model;

public class SpeakerModel {
		private int contactInfoID;
		private String name;
		private String familyName;
		private String imageLocation;
		private String email;
		private String phone;
		/**
		 * Filled from the last argument of the eight-argument constructor. The provider puts the
		 * attendee row id here as text and passes null for contact-info people.
		 */
		private String otherUniqueIdentifier;
		private String attendeePictureLink;

		public String getPhone() {
			return phone;
		}
		public String getLink() {
			return link;
		}
		public void setPhone(String phone) {
			this.phone = phone;
		}
		public void setLink(String link) {
			this.link = link;
		}
		/**
		 * No constructor except the copy constructor sets this field, so for new objects it is
		 * filled only through setLink.
		 */
		private String link;
		
		public int getContactInfoID() {
			return contactInfoID;
		}
		public void setContactInfoID(int contactInfoID) {
			this.contactInfoID = contactInfoID;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getFamilyName() {
			return familyName;
		}
		public void setFamilyName(String familyName) {
			this.familyName = familyName;
		}
		public String getImageLocation() {
			return imageLocation;
		}
		public void setImageLocation(String imageLocation) {
			this.imageLocation = imageLocation;
		}
			
		public SpeakerModel(int contactInfoID, String name, String familyName, String imageLocation) {
			this.contactInfoID = contactInfoID;
			this.name = name;
			this.familyName = familyName;
			this.imageLocation = imageLocation;
		}
		
		/**
		 * Copies every field one by one, link included. PersonSearchModel calls it before copying
		 * its own role set.
		 */
		SpeakerModel(SpeakerModel model){
			this.contactInfoID = model.contactInfoID;
			this.name = model.name;
			this.familyName = model.familyName;
			this.imageLocation = model.imageLocation;
			this.email = model.email;
			this.phone = model.phone;
			this.link = model.link;
			this.otherUniqueIdentifier = model.otherUniqueIdentifier;
			this.attendeePictureLink = model.attendeePictureLink;
		}
		
		public SpeakerModel(int contactInfoID, String name, String familyName, String imageLocation, String email) {
			this.contactInfoID = contactInfoID;
			this.name = name;
			this.familyName = familyName;
			this.imageLocation = imageLocation;
			this.email = email;
		}	
		
		/**
		 * The argument order differs from the field order: the picture link comes seventh and the
		 * id eighth, so callers must pass them in that order. This constructor leaves link null.
		 */
		public SpeakerModel(int contactInfoID, String name, String familyName, String imageLocation, String email, String phone, String attendeePictureLink,  String id) {
			this.contactInfoID = contactInfoID;
			this.name = name;
			this.familyName = familyName;
			this.imageLocation = imageLocation;
			this.email = email;
			this.phone = phone;
			this.otherUniqueIdentifier = id;
			this.attendeePictureLink = attendeePictureLink;
		}
		
		public String getEmail() {
			return email;
		}
		public void setEmail(String email) {
			this.email = email;
		}
		public String getOtherUniqueIdentifier() {
			return otherUniqueIdentifier;
		}
		public void setOtherUniqueIdentifier(String otherUniqueIdentifier) {
			this.otherUniqueIdentifier = otherUniqueIdentifier;
		}
		public String getAttendeePictureLink() {
			return attendeePictureLink;
		}
		public void setAttendeePictureLink(String attendeePictureLink) {
			this.attendeePictureLink = attendeePictureLink;
		}

}
