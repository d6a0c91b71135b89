package pl.bramevex.myconf.gson.model.ratings;

/**
 * One vote sent to the ratings service: a random uuid per vote, the rated item (id and type,
 * "paper" or "session") of the congress, the stars and an optional comment and token.
 */
public class RateModel {

    private String uuid;
    private int id;
    private int congressId;
    private String comment;
    private String type;
    private int rate;
    private String token;

    public RateModel(String uuid, int id, int congressId, String comment, String type, int rate, String token) {
        this.uuid = uuid;
        this.id = id;
        this.congressId = congressId;
        this.comment = comment;
        this.type = type;
        this.rate = rate;
        this.token = token;
    }
}
