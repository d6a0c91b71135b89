/*
 * Carries one session's data from the code that builds it to the screens that read it. The
 * eight-argument constructor sets the display fields. The ten-argument one delegates to it and
 * then adds the UTC start and end times. sessionId is not a constructor argument, so it reads 0
 * until setSessionId is called. The two descriptions can be replaced after construction.
 */
package pl.bramevex.myconf.agenda.model;

/**
 * Model class of session. The location is the name of the session's place. The UTC times stay
 * null when built without them.
 */
public class SessionModel {
	private int sessionId;
	private String sessionName;
	private String shortDescription;
	private String longDescription;
	private String imageLocation;
	private String coordinates;
	private String startTime;
	private String endTime;
	private String location;
	private String startTimeUTC;
	private String endTimeUTC;

	public SessionModel(String sessionName, String shortDescription, String longDescription,
			String imageLocation, String coordinates, String startTime, String endTime,
			String location) {
		this.sessionName = sessionName;
		this.shortDescription = shortDescription;
		this.longDescription = longDescription;
		this.imageLocation = imageLocation;
		this.coordinates = coordinates;
		this.startTime = startTime;
		this.endTime = endTime;
		this.location = location;
	}

	public SessionModel(String sessionName, String shortDescription, String longDescription,
			String imageLocation, String coordinates, String startTime, String endTime,
			String location, String startTimeUTC, String endTimeUTC) {
		// Delegating first means the eight shared fields are set by one code path, and the UTC
		// fields are assigned afterwards. Passing null for both leaves the same state as the
		// shorter constructor.
		this(sessionName, shortDescription, longDescription, imageLocation, coordinates,
				startTime, endTime, location);
		this.startTimeUTC = startTimeUTC;
		this.endTimeUTC = endTimeUTC;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionName() {
		return sessionName;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	/**
	 * Overwrites the value given at construction. There is no null check, so a null is stored as
	 * it is.
	 */
	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getLocation() {
		return location;
	}

	public String getStartTimeUTC() {
		return startTimeUTC;
	}

	public String getEndTimeUTC() {
		return endTimeUTC;
	}
}
