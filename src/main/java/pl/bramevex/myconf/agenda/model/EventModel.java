/*
 * Holds one agenda event: local and UTC start and end times as strings, title, description, and
 * lists of speakers, authors, other persons and document links. The six constructors each fill a
 * different subset of these fields. Any field a constructor does not take stays null, and the
 * fields hasStream and sessionId are set only through setters. Through EventLabel the title
 * doubles as the label for notes.
 */
package pl.bramevex.myconf.agenda.model;

import java.util.ArrayList;

import pl.bramevex.myconf.gson.model.notes.EventLabel;
import pl.bramevex.myconf.stand.model.PersonModel;

/**
 * Model class of event
 */
public class EventModel implements EventLabel {
	/**
	 * No constructor sets this, so it is false until setHasStream is called.
	 */
	private boolean hasStream;
	private String id;
	/**
	 * Only setSessionId fills this; every constructor leaves it null.
	 */
	private String sessionId;
	private String startTime;
	/**
	 * The UTC times are kept as separate strings; nothing in this class converts between them and
	 * the local times.
	 */
	private String startTimeUTC;
	private String endTime;
	private String endTimeUTC;
	private String title;
	private String description;
	/**
	 * Lists are stored as given, without copying, so the caller and this model share them, and
	 * they may be null.
	 */
	private ArrayList<PersonModel> eventSpeakers;
	private ArrayList<PersonModel> eventAuthors;
	private ArrayList<OtherEventPersons> eventOtherPersons;
	private ArrayList<DocumentModel> eventDocumentLinks;
	
	/**
	 * Leaves id, the UTC times, other persons and document links null.
	 */
	public EventModel(String startTime, String endTime, String title,
			String description, ArrayList<PersonModel> eventSpeakers,
			ArrayList<PersonModel> eventAuthors) {
		super();
		this.startTime = startTime;
		this.endTime = endTime;
		this.title = title;
		this.description = description;
		this.eventSpeakers = eventSpeakers;
		this.eventAuthors = eventAuthors;
	}	

	/**
	 * Same as the previous constructor, but also sets the event id.
	 */
	public EventModel(String id, String startTime, String endTime,
			String title, String description,
			ArrayList<PersonModel> eventSpeakers,
			ArrayList<PersonModel> eventAuthors) {
		super();
		this.id = id;
		this.startTime = startTime;
		this.endTime = endTime;
		this.title = title;
		this.description = description;
		this.eventSpeakers = eventSpeakers;
		this.eventAuthors = eventAuthors;
	}

	/**
	 * Adds other persons and document links, but id and the UTC times stay null.
	 */
	public EventModel(String startTime, String endTime, String title,
			String description, ArrayList<PersonModel> eventSpeakers,
			ArrayList<PersonModel> eventAuthors,
			ArrayList<OtherEventPersons> eventOtherPersons,
			ArrayList<DocumentModel> eventDocumentLinks) {
		super();
		this.startTime = startTime;
		this.endTime = endTime;
		this.title = title;
		this.description = description;
		this.eventSpeakers = eventSpeakers;
		this.eventAuthors = eventAuthors;
		this.eventOtherPersons = eventOtherPersons;
		this.eventDocumentLinks = eventDocumentLinks;
	}

	/**
	 * Takes the UTC times in place of other persons and document links, which stay null along with
	 * id.
	 */
	public EventModel(String startTime, String endTime, String title,
			String description, ArrayList<PersonModel> eventSpeakers,
			ArrayList<PersonModel> eventAuthors,
			String startTimeUTC,
			String endTimeUTC) {
		super();
		this.startTime = startTime;
		this.endTime = endTime;
		this.title = title;
		this.description = description;
		this.eventSpeakers = eventSpeakers;
		this.eventAuthors = eventAuthors;
		this.startTimeUTC = startTimeUTC;
		this.endTimeUTC = endTimeUTC;
	}

	/**
	 * The only constructor that sets both id and the UTC times; other persons and document links
	 * stay null.
	 */
	public EventModel(String id, String startTime, String endTime,
			String title, String description,
			ArrayList<PersonModel> eventSpeakers,
			ArrayList<PersonModel> eventAuthors,
			String startTimeUTC,
			String endTimeUTC) {
		super();
		this.id = id;
		this.startTime = startTime;
		this.endTime = endTime;
		this.title = title;
		this.description = description;
		this.eventSpeakers = eventSpeakers;
		this.eventAuthors = eventAuthors;
		this.startTimeUTC = startTimeUTC;
		this.endTimeUTC = endTimeUTC;
	}
	
	/**
	 * Fills every field taken by the constructors except id, which is left for setId.
	 */
	public EventModel(String startTime, String endTime, String title,
			String description, ArrayList<PersonModel> eventSpeakers,
			ArrayList<PersonModel> eventAuthors,
			ArrayList<OtherEventPersons> eventOtherPersons,
			ArrayList<DocumentModel> eventDocumentLinks,
			String startTimeUTC,
			String endTimeUTC) {
		super();
		this.startTime = startTime;
		this.endTime = endTime;
		this.title = title;
		this.description = description;
		this.eventSpeakers = eventSpeakers;
		this.eventAuthors = eventAuthors;
		this.eventOtherPersons = eventOtherPersons;
		this.eventDocumentLinks = eventDocumentLinks;
		this.startTimeUTC = startTimeUTC;
		this.endTimeUTC = endTimeUTC;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<PersonModel> getEventSpeakers() {
		return eventSpeakers;
	}

	public void setEventSpeakers(ArrayList<PersonModel> eventSpeakers) {
		this.eventSpeakers = eventSpeakers;
	}

	public ArrayList<PersonModel> getEventAuthors() {
		return eventAuthors;
	}

	public void setEventAuthors(ArrayList<PersonModel> eventAuthors) {
		this.eventAuthors = eventAuthors;
	}

	public ArrayList<OtherEventPersons> getEventOtherPersons() {
		return eventOtherPersons;
	}

	public void setEventOtherPersons(ArrayList<OtherEventPersons> eventOtherPersons) {
		this.eventOtherPersons = eventOtherPersons;
	}

	public ArrayList<DocumentModel> getEventDocumentLinks() {
		return eventDocumentLinks;
	}

	public void setEventDocumentLinks(ArrayList<DocumentModel> eventDocumentLinks) {
		this.eventDocumentLinks = eventDocumentLinks;
	}
	
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getStartTimeUTC() {
		return startTimeUTC;
	}

	public void setStartTimeUTC(String startTimeUTC) {
		this.startTimeUTC = startTimeUTC;
	}

	public String getEndTimeUTC() {
		return endTimeUTC;
	}

	public void setEndTimeUTC(String endTimeUTC) {
		this.endTimeUTC = endTimeUTC;
	}

	/**
	 * Returns the title, so a note label is null whenever the title is.
	 */
	@Override
	public String getLabelForNote() {
		return title;
	}

	public boolean hasStream() {
		return hasStream;
	}

	public void setHasStream(boolean hasStream) {
		this.hasStream = hasStream;
	}
}
