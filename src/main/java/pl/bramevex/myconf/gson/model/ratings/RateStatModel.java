package pl.bramevex.myconf.gson.model.ratings;

/**
 * Rating summary of one item (id and type, "paper" or "session") of a congress: the number of
 * votes (nov) and their average.
 */
public class RateStatModel {

    private int id;
    private int congressId;
    private String type;
    private int nov;
    private double avg;

    public int getId() {
        return id;
    }

    public int getCongressId() {
        return congressId;
    }

    public String getType() {
        return type;
    }

    public int getNov() {
        return nov;
    }

    public double getAvg() {
        return avg;
    }
}
