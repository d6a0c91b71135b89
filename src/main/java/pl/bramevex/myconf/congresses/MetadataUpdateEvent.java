/*
 * Pairs a list of updated congress wrappers with an int holding a receiver's hash code. Both
 * fields are stored as given and can be replaced through setters. The event does no matching or
 * copying itself.
 */
package pl.bramevex.myconf.congresses;

import java.util.ArrayList;

import pl.bramevex.myconf.fragments.CongressesListUiFragment;

public class MetadataUpdateEvent {

    private ArrayList<CongressesListUiFragment.CongressesWrapper> updatedCongresses;

    /**
     * Kept as a plain int, so the receiver is identified only by the number, not by a reference to
     * it.
     */
    private int reveicerHashCode;

    /**
     * The list is kept by reference, so changes the sender makes later are visible through
     * getUpdatedCongresses.
     */
    public MetadataUpdateEvent(ArrayList<CongressesListUiFragment.CongressesWrapper> updatedCongresses, int reveicerHashCode) {
        this.updatedCongresses = updatedCongresses;
        this.reveicerHashCode = reveicerHashCode;
    }

    public ArrayList<CongressesListUiFragment.CongressesWrapper> getUpdatedCongresses() {
        return updatedCongresses;
    }

    public void setUpdatedCongresses(ArrayList<CongressesListUiFragment.CongressesWrapper> updatedCongresses) {
        this.updatedCongresses = updatedCongresses;
    }

    public int getReveicerHashCode() {
        return reveicerHashCode;
    }

    public void setReveicerHashCode(int reveicerHashCode) {
        this.reveicerHashCode = reveicerHashCode;
    }

}
