package pl.bramevex.myconf.agenda.model;

/**
 * Conference id and name, as listed in the agenda of a day
 */
public class SimpleConfModel {
	private int confId;
	private String confName;

	public SimpleConfModel(int confId, String confName) {
		this.confId = confId;
		this.confName = confName;
	}

	/**
	 * Copy constructor.
	 */
	public SimpleConfModel(SimpleConfModel model) {
		this.confId = model.confId;
		this.confName = model.confName;
	}

	public int getConfId() {
		return confId;
	}

	public String getConfName() {
		return confName;
	}
}
