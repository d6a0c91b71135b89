/*
 * Carries a label, an offline-only flag and a URI filter string as one Parcelable value, so the
 * three settings travel together through a Parcel and are rebuilt through CREATOR. writeToParcel
 * and the private Parcel constructor must handle the fields in the same order: label, then flag,
 * then filter. Changing one order without the other mixes up the fields.
 */
package pl.bramevex.myconf.congressmanager;

import android.os.Parcel;
import android.os.Parcelable;

public class CongressesFragmentParam implements Parcelable {

    private String label;
    private boolean onlyOffline;
    private String uriFilter;

    public String getLabel() {
        return label;
    }

    public String getUriFilter(){
        return uriFilter;
    }

    public boolean isOnlyOffline(){
        return onlyOffline;
    }

    public CongressesFragmentParam(String label, boolean offline, String uriFilter) {
        this.label = label;
        this.onlyOffline = offline;
        this.uriFilter = uriFilter;
    }

    private CongressesFragmentParam(Parcel in) {
        label = in.readString();
        onlyOffline = in.readByte() != 0;
        uriFilter = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        // The flag is stored as one byte, 1 for true and 0 for false. When read back, any non-zero
        // byte counts as true.
        dest.writeByte((byte) (onlyOffline ? 1 : 0));
        dest.writeString(uriFilter);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CongressesFragmentParam> CREATOR = new Creator<CongressesFragmentParam>() {
        @Override
        public CongressesFragmentParam createFromParcel(Parcel in) {
            return new CongressesFragmentParam(in);
        }

        @Override
        public CongressesFragmentParam[] newArray(int size) {
            return new CongressesFragmentParam[size];
        }
    };
}
