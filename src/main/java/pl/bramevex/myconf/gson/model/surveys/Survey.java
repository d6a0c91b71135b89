/*
 * Holds one survey listed by the surveys service, sortable by id and passable between Android
 * components as a Parcelable. The parcel constructor, reached through CREATOR, must read exactly
 * the fields writeToParcel writes, in the same order. The two booleans travel as the ints 1 and 0.
 */
package pl.bramevex.myconf.gson.model.surveys;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An external survey of a congress as the surveys service lists it. startDate and
 * notificationDate are "yyyy-MM-dd"; notified is kept locally once the user was told about it.
 * Sorted by id.
 */
public class Survey implements Comparable<Survey>, Parcelable {

    private int id;
    private String title;
    private String description;
    private String url;
    private boolean active;
    private String startDate;
    private String notificationDate;
    private boolean notified;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getNotificationDate() {
        return notificationDate;
    }

    public void setNotificationDate(String notificationDate) {
        this.notificationDate = notificationDate;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    @Override
    public int compareTo(Survey another) {
        // Compares the boxed ids numerically, so equal ids give 0 and no subtraction overflow can
        // arise; for example, ids 3 and 7 give a negative result.
        return Integer.valueOf(this.getId()).compareTo(another.getId());
    }

    /**
     * Android rebuilds Survey objects from a parcel through this public static field, which must
     * be named CREATOR. newArray only allocates an array of nulls.
     */
    public static final Creator<Survey> CREATOR = new Creator<Survey>() {
        public Survey createFromParcel(Parcel in) {
            return new Survey(in);
        }

        public Survey[] newArray(int size) {
            return new Survey[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private Survey(Parcel parcel) {
        this.id = parcel.readInt();
        this.title = parcel.readString();
        this.description = parcel.readString();
        this.url = parcel.readString();
        // Any nonzero int reads as true, matching the 1 that writeToParcel writes for true.
        this.active = parcel.readInt() != 0;
        this.startDate = parcel.readString();
        this.notificationDate = parcel.readString();
        this.notified = parcel.readInt() != 0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(url);
        // Booleans are written as ints, so any change to this encoding needs the same change in
        // the reading constructor.
        parcel.writeInt(active ? 1 : 0);
        parcel.writeString(startDate);
        parcel.writeString(notificationDate);
        parcel.writeInt(notified ? 1 : 0);
    }
}
