/*
 * Mutable pair of a congress id held as a string and its AvailableCongresses object, made sortable
 * by its id.
 */
package pl.bramevex.myconf.user.settings;

import pl.bramevex.myconf.congresses.AvailableCongresses;

class LoadedCongress implements Comparable<Object> {

    /**
     * Ordering uses String.compareTo, which is lexicographic, so id "10" sorts before "9".
     */
    private String congressId;

    private AvailableCongresses congressObject;

    public String getCongressId() {
        return congressId;
    }

    public void setCongressId(String congressId) {
        this.congressId = congressId;
    }

    public AvailableCongresses getCongressObject() {
        return congressObject;
    }

    public void setCongressObject(AvailableCongresses congressObject) {
        this.congressObject = congressObject;
    }

    @Override
    public int compareTo(Object o) {
        // Compares against another LoadedCongress's id, or otherwise the argument's toString().
        // Throws NullPointerException if congressId was never set.
        String other = o instanceof LoadedCongress ? ((LoadedCongress) o).congressId : o.toString();
        return congressId.compareTo(other);
    }
}
