package pl.bramevex.myconf.congresses;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One congress of the server's list ("tCongresses"). name is the package (database file) name,
 * id the server id, localId the congress id inside the package. The optional parts (and_p
 * features, icon, banner, priv, the raw JSON) are set after construction. version is the lowest
 * app version the congress needs, null when the list gave none.
 */
public class AvailableCongresses implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date startDate;
	private Date endDate;
	private String path;
	private int id;
	private int localId;
	private String name;
	private String longname;
	private String place;
	private String version;

	private HashMap<String, String> andP;
	private String icon;
	private String banner;
	private String priv;

	/**
	 * JSONObject is not serializable, so the raw JSON is kept as text and parsed again on demand.
	 */
	private String json;
	private transient JSONObject jsonObject;

	public AvailableCongresses(Date startDate, Date endDate, String path, int id, int localId, String name,
			String longname, String place) {
		this(startDate, endDate, path, id, localId, name, longname, place, null);
	}

	public AvailableCongresses(Date startDate, Date endDate, String path, int id, int localId, String name,
			String longname, String place, String version) {
		this.startDate = startDate;
		this.endDate = endDate;
		this.path = path;
		this.id = id;
		this.localId = localId;
		this.name = name;
		this.longname = longname;
		this.place = place;
		this.version = version;
	}

	/**
	 * A copy that shares nothing mutable with the given congress.
	 */
	public static AvailableCongresses getCopy(AvailableCongresses availableCongresses) {
		AvailableCongresses ac = availableCongresses;
		AvailableCongresses copy = new AvailableCongresses(
				ac.startDate != null ? new Date(ac.startDate.getTime()) : null,
				ac.endDate != null ? new Date(ac.endDate.getTime()) : null, ac.path, ac.id, ac.localId, ac.name,
				ac.longname, ac.place, ac.version);
		if (ac.andP != null) {
			copy.andP = new HashMap<String, String>(ac.andP);
		}
		copy.icon = ac.icon;
		copy.banner = ac.banner;
		copy.priv = ac.priv;
		copy.json = ac.json;
		return copy;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public int getId() {
		return id;
	}

	public int getLocalId() {
		return localId;
	}

	public String getName() {
		return name;
	}

	public String getLongname() {
		return longname;
	}

	public String getPlace() {
		return place;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Feature switches of the congress ("and_p" keyV -> valV), null when the list gave none.
	 */
	public HashMap<String, String> getAndP() {
		return andP;
	}

	public void setAndP(HashMap<String, String> andParametersMap) {
		this.andP = andParametersMap;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getBanner() {
		return banner;
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}

	/**
	 * "true" (any case) marks a private congress that needs a keyword.
	 */
	public String getPriv() {
		return priv;
	}

	public void setPriv(String priv) {
		this.priv = priv;
	}

	/**
	 * The list item this congress was built from, null when none was set.
	 */
	public JSONObject getJsonObject() {
		if (jsonObject == null && json != null) {
			try {
				jsonObject = new JSONObject(json);
			} catch (JSONException e) {
				return null;
			}
		}
		return jsonObject;
	}

	public void setJsonObject(JSONObject jcong) {
		this.jsonObject = jcong;
		this.json = jcong != null ? jcong.toString() : null;
	}
}
