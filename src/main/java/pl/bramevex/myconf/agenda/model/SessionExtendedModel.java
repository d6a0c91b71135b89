/*
 * Adds an int session id to SessionModel, overriding the parent's getter and setter so both use
 * the field declared here.
 */
package pl.bramevex.myconf.agenda.model;

/**
 * Model class of extended session
 */
public class SessionExtendedModel extends SessionModel {
	private int sessionId;
	
	/**
	 * All other values go to the SessionModel constructor, and only the id is kept in this class.
	 */
	public SessionExtendedModel(int sessionId, String sessionTitle,
			String sessionStartTime, String sessionEndTime, String chairs,
			String authors, String readers, String videoURL, String streamURL) {
		super(sessionTitle, sessionStartTime, sessionEndTime, chairs, authors,
				readers, videoURL, streamURL);
		this.sessionId = sessionId;
	}

	@Override
	public int getSessionId() {
		return sessionId;
	}

	@Override
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
}
