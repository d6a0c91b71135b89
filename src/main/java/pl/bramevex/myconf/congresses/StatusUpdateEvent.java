package pl.bramevex.myconf.congresses;

/**
 * Posted on the bus when a congress changes state in the list. Status: 1 available, 2 downloading
 * (progress 0-100), 3 downloaded, 4 being removed.
 */
public class StatusUpdateEvent {

	private int congressId;

	private int status;

	private int progress;

	public StatusUpdateEvent(int congressId, int status, int progress) {
		this.congressId = congressId;
		this.status = status;
		this.progress = progress;
	}

	public int getCongressId() {
		return congressId;
	}

	public int getStatus() {
		return status;
	}

	public int getProgress() {
		return progress;
	}
}
