/*
 * Carries one survey's id, title, description, active value, congress id and its start and notify
 * strings. It can travel both as a Java Serializable and as an Android Parcelable. Ordering uses
 * only the id, ascending. writeToParcel writes the seven fields in a fixed order that the private
 * Parcel constructor reads back in the same order, so a field added or moved in one must be
 * changed in the other too. CREATOR is the hook the platform calls to rebuild instances and arrays
 * from a parcel.
 */
package pl.bramevex.myconf.gson.model.surveys;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SurveyMetadataModel implements Serializable, Comparable<SurveyMetadataModel>, Parcelable {

    /**
     * The fixed serialVersionUID lets data serialized earlier still deserialize while the field
     * layout stays compatible. Changing it makes earlier serialized data fail to load.
     */
    private static final long serialVersionUID = -7919774020112149433L;

    private int id;
    private String title;
    private String description;
    private int active;
    private int congressId;
    private String start_s;
    private String notify_s;

    /**
     * Creates a survey entry with only its id set.
     *
     * @param id - survey id
     */
    public SurveyMetadataModel(int id) {
        // All other fields keep their defaults (null strings, 0 ints). Since compareTo reads only
        // the id, such an instance compares equal to a fully filled one with the same id.
        this.id = id;
    }

    public SurveyMetadataModel(int id, String title, String description, int active, int congressId, String start_s, String notify_s) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.active = active;
        this.congressId = congressId;
        this.start_s = start_s;
        this.notify_s = notify_s;
    }

    public String getStart_s() {
        return start_s;
    }

    public String getNotify_s() {
        return notify_s;
    }

    public void setStart_s(String start_s) {
        this.start_s = start_s;
    }

    public void setNotify_s(String notify_s) {
        this.notify_s = notify_s;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getCongressId() {
        return congressId;
    }

    public void setCongressId(int congressId) {
        this.congressId = congressId;
    }

    @Override
    public int compareTo(SurveyMetadataModel another) {
        // Integer.compareTo returns a sign without subtracting, so extreme ids compare correctly.
        // For example, Integer.MIN_VALUE against 1 gives a negative result, while MIN_VALUE - 1
        // would overflow to a positive number.
        return Integer.valueOf(this.getId()).compareTo(another.getId());
    }

    public static final Creator<SurveyMetadataModel> CREATOR
            = new Creator<SurveyMetadataModel>() {
        public SurveyMetadataModel createFromParcel(Parcel in) {
            return new SurveyMetadataModel(in);
        }

        public SurveyMetadataModel[] newArray(int size) {
            return new SurveyMetadataModel[size];
        }
    };

    private SurveyMetadataModel(Parcel parcel) {
        this.id = parcel.readInt();
        this.title = parcel.readString();
        this.description = parcel.readString();
        this.active = parcel.readInt();
        this.congressId = parcel.readInt();
        this.start_s = parcel.readString();
        this.notify_s = parcel.readString();
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeInt(active);
        parcel.writeInt(congressId);
        parcel.writeString(start_s);
        parcel.writeString(notify_s);
    }
}
